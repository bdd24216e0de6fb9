package com.selvodex.pwsdk.util;

//用户信息，由登录和刷新接口的返回数据经Gson生成
public class PW_UserInfo {
	public String user_id;
	public String token;
	public String game_pack_id;
	public int login_status_action;    //防沉迷动作：1正常 2提示 3实名 4游客绑定
	public int indulgence_is_login;    //1可以进入游戏
	public String indulgence;          //防沉迷提示语
	public int bind_phone;             //1需要绑定手机

	public String getToken() {
		return token;
	}
}
