package com.selvodex.playwahlesdk;

/**
 * Holds resource ids as static ints. The private constructors mean these classes are never
 * instantiated.
 */
public final class R {
    private R() {}

    /**
     * The fields are static but not final, so javac does not inline them at use sites and reads
     * them at runtime. For the same reason they cannot be switch case labels, which is why click
     * handlers compare ids with if/else chains.
     */
    public static final class color {
        private color() {}

        /**
         * Every value must equal the id that the packaged resources give to the same name.
         * setContentView, findViewById and getDrawable resolve only through these numbers, so a
         * wrong value loads a different resource or throws Resources.NotFoundException.
         */
        public static int black2 = 2130968606;
        public static int blackColor = 2130968607;
        public static int colorAccent = 2130968616;
        public static int colorPrimary = 2130968617;
        public static int colorPrimaryDark = 2130968618;
        public static int greenColor = 2130968628;
        public static int transparent = 2130968668;
        public static int yellowColor = 2130968743;
    }

    /**
     * These are drawable resource ids, not images. Pass them to getResources().getDrawable or
     * setImageResource. Changing the value with the name kept swaps the image shown everywhere the
     * name is used.
     */
    public static final class drawable {
        private drawable() {}

        public static int pw_account_icon = 2131099756;
        public static int pw_agreement_checked = 2131099757;
        public static int pw_agreement_choice_bg = 2131099758;
        public static int pw_agreement_unchecked = 2131099759;
        public static int pw_bg_progressbar = 2131099760;
        public static int pw_bind_btn_bg = 2131099761;
        public static int pw_check_select_bg = 2131099762;
        public static int pw_checkbox = 2131099763;
        public static int pw_closebtn_bg = 2131099764;
        public static int pw_common_bg = 2131099765;
        public static int pw_editcancel_bg = 2131099766;
        public static int pw_eye_open = 2131099767;
        public static int pw_float_back_bg = 2131099768;
        public static int pw_float_bg = 2131099769;
        public static int pw_float_box_bg = 2131099770;
        public static int pw_float_people_bg = 2131099771;
        public static int pw_idcard_user = 2131099772;
        public static int pw_image_float_left = 2131099773;
        public static int pw_image_float_right = 2131099774;
        public static int pw_img_loading = 2131099775;
        public static int pw_login_bg = 2131099776;
        public static int pw_login_name_bg = 2131099777;
        public static int pw_login_primary_bg = 2131099778;
        public static int pw_login_pw = 2131099779;
        public static int pw_login_user = 2131099780;
        public static int pw_loginbtn_bg = 2131099781;
        public static int pw_password_show = 2131099782;
        public static int pw_phone_register_bg = 2131099783;
        public static int pw_selvodex_logo = 2131099784;
        public static int pw_register = 2131099785;
        public static int pw_register_bg = 2131099786;
        public static int pw_register_checkbox_bg = 2131099787;
        public static int pw_register_code_bg = 2131099788;
        public static int pw_register_password_bg = 2131099789;
        public static int pw_register_pwagain_bg = 2131099790;
        public static int pw_saved_account_bg = 2131099791;
        public static int pw_term_service_bg = 2131099792;
        public static int pw_tourist_login_bg = 2131099793;
        public static int pw_wechat_login_bg = 2131099794;
    }

    /**
     * findViewById returns null for an id that is not in the current content view, and the next
     * call on the cast result then throws NullPointerException. Names differing only in case, such
     * as pw_bind_Btn and pw_bind_btn, are separate entries, and each must match its view exactly.
     */
    public static final class id {
        private id() {}

        public static int backBtn = 2131165267;
        public static int code_cancel_btn = 2131165284;
        public static int linear_layout = 2131165328;
        public static int logLayout = 2131165333;
        public static int password_cancel_btn = 2131165350;
        public static int phone_cancel_btn = 2131165353;
        public static int progress = 2131165355;
        public static int pw_account_exit = 2131165359;
        public static int pw_auto_login_confirm_button = 2131165360;
        public static int pw_auto_login_username = 2131165361;
        public static int pw_auto_login_username_edit = 2131165362;
        public static int pw_bind_Btn = 2131165363;
        public static int pw_bind_PW_edit = 2131165364;
        public static int pw_bind_backBtn = 2131165365;
        public static int pw_bind_btn = 2131165366;
        public static int pw_bind_close = 2131165367;
        public static int pw_bind_code_btn = 2131165368;
        public static int pw_bind_code_cancel_btn = 2131165369;
        public static int pw_bind_code_id = 2131165370;
        public static int pw_bind_ent_id = 2131165371;
        public static int pw_bind_password_cancel_btn = 2131165372;
        public static int pw_bind_password_show = 2131165373;
        public static int pw_bind_phone_cancel_btn = 2131165374;
        public static int pw_bind_phone_edit = 2131165375;
        public static int pw_bind_smsCode_edit = 2131165376;
        public static int pw_bind_user_id = 2131165377;
        public static int pw_cancel_auto_login_button = 2131165378;
        public static int pw_cancel_btn = 2131165379;
        public static int pw_check_secrecy_clause = 2131165380;
        public static int pw_close_btn = 2131165381;
        public static int pw_close_marquee_btn = 2131165382;
        public static int pw_code_btn = 2131165383;
        public static int pw_code_id = 2131165384;
        public static int pw_confirm_btn = 2131165385;
        public static int pw_ent_id = 2131165386;
        public static int pw_entagain_id = 2131165387;
        public static int pw_feedback_btn = 2131165388;
        public static int pw_float_backBtn = 2131165389;
        public static int pw_float_giftBtn = 2131165390;
        public static int pw_float_ll_menu = 2131165391;
        public static int pw_float_open_view = 2131165392;
        public static int pw_float_peopleBtn = 2131165393;
        public static int pw_float_view = 2131165394;
        public static int pw_float_view_icon_imageView = 2131165395;
        public static int pw_forgetPw_code_btn = 2131165396;
        public static int pw_forgetTv1 = 2131165397;
        public static int pw_forget_password_show = 2131165398;
        public static int pw_forgetpw_btn = 2131165399;
        public static int pw_forgetpw_closeBtn = 2131165400;
        public static int pw_forgetpw_code = 2131165401;
        public static int pw_forgetpw_newpw1 = 2131165402;
        public static int pw_forgetpw_newpw2 = 2131165403;
        public static int pw_forgetpw_phone = 2131165404;
        public static int pw_freame = 2131165405;
        public static int pw_gift_box_btn = 2131165406;
        public static int pw_identify_edit = 2131165407;
        public static int pw_know_btn = 2131165408;
        public static int pw_ll_menu = 2131165409;
        public static int pw_login_exit_btn = 2131165410;
        public static int pw_login_loginBtn = 2131165411;
        public static int pw_login_password = 2131165412;
        public static int pw_login_registerBtn = 2131165413;
        public static int pw_login_username = 2131165414;
        public static int pw_marquee_view11 = 2131165415;
        public static int pw_new_float_view = 2131165416;
        public static int pw_password = 2131165417;
        public static int pw_password_bind_edit = 2131165418;
        public static int pw_password_cancel = 2131165419;
        public static int pw_pay_web = 2131165420;
        public static int pw_policy_agreement_checkbox = 2131165421;
        public static int pw_policy_agreement_links = 2131165422;
        public static int pw_realName_btn = 2131165423;
        public static int pw_realName_close = 2131165424;
        public static int pw_realName_edit = 2131165425;
        public static int pw_real_user_id_image = 2131165426;
        public static int pw_real_user_num_image = 2131165427;
        public static int pw_regist_password_show = 2131165428;
        public static int pw_register_PW_edit = 2131165429;
        public static int pw_register_againPW_edit = 2131165430;
        public static int pw_register_phone_edit = 2131165431;
        public static int pw_register_smsCode_edit = 2131165432;
        public static int pw_register_user_id = 2131165433;
        public static int pw_secrecy_clause_closeBtn = 2131165434;
        public static int pw_showPw_btn = 2131165435;
        public static int pw_term_service_closeBtn = 2131165436;
        public static int pw_tips_content = 2131165437;
        public static int pw_tips_game_time_content = 2131165438;
        public static int pw_tips_game_time_ok_btn = 2131165439;
        public static int pw_tips_ok_btn = 2131165440;
        public static int pw_tourist_bind_btn = 2131165441;
        public static int pw_tourist_button = 2131165442;
        public static int pw_tourist_ok_des = 2131165443;
        public static int pw_tourist_tips_label = 2131165444;
        public static int pw_userinfo_web = 2131165445;
        public static int pw_username = 2131165446;
        public static int pw_username_bind_edit = 2131165447;
        public static int pw_username_cancel = 2131165448;
        public static int pw_wechat_login_btn = 2131165449;
        public static int pw_wechat_login_node = 2131165450;
        public static int regBtn = 2131165452;
        public static int scroll_view = 2131165460;
        public static int spin_kit = 2131165477;
        public static int tsTv1 = 2131165510;
        public static int tv11 = 2131165537;
    }

    /**
     * Layout ids passed to setContentView. The view ids looked up afterwards must come from the
     * layout set here.
     */
    public static final class layout {
        private layout() {}

        public static int pw_forget_password_layout = 2131361838;
        public static int pw_login_auto_layout = 2131361839;
        public static int pw_login_exit_layout = 2131361840;
        public static int pw_login_layout = 2131361841;
        public static int pw_marquee_all_view_layout = 2131361842;
        public static int pw_pay_web_layout = 2131361843;
        public static int pw_privacy_agreement = 2131361844;
        public static int pw_real_name_layout = 2131361845;
        public static int pw_regist_layout = 2131361846;
        public static int pw_secrecy_clause_layout = 2131361847;
        public static int pw_terms_service_layout = 2131361848;
        public static int pw_tips_game_time_layout = 2131361849;
        public static int pw_tips_real_layout = 2131361850;
        public static int pw_tourist_bind_by_phone_layout = 2131361851;
        public static int pw_tourist_bind_layout = 2131361852;
        public static int pw_user_info_layout = 2131361853;
        public static int pw_username_bind_layout = 2131361854;
        public static int pw_wait_dialog_layout = 2131361855;
        public static int pw_wait_dialog_loading = 2131361856;
        public static int pw_widget_float_view = 2131361857;
        public static int pw_widget_float_view_max = 2131361858;
    }

    /**
     * These hold string resource ids, not text. setText(int) resolves them. Concatenating one into
     * a String prints the number instead of the text.
     */
    public static final class string {
        private string() {}

        public static int pw_real_game_time_tips_info = 2131558434;
        public static int pw_real_name_info = 2131558435;
        public static int pw_real_tips_info = 2131558436;
        public static int pw_secrecy_clause_content = 2131558437;
        public static int pw_terms_service_content = 2131558438;
        public static int pw_tourist_login_content = 2131558439;
    }

    /**
     * Style resource ids, for use only where an API expects a style or theme resource id.
     */
    public static final class style {
        private style() {}

        public static int pw_checkBox = 2131624362;
        public static int pw_translucent = 2131624363;
    }

    /**
     * Because the field is not final, any assignment at runtime changes what every later lookup
     * through this name resolves to.
     */
    public static final class xml {
        private xml() {}

        /**
         * An XML resource id. The number means nothing outside the resource table it was issued
         * from.
         */
        public static int network_security_config = 2131755008;
    }
}
