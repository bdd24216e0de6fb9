/*
 * Wraps the WeChat Open SDK for login and sharing. `init` must run first with a non-empty app id:
 * it creates and registers the `IWXAPI` that all requests go through. Login sends an auth request
 * to the WeChat client, and the code that comes back is passed to `loginWeiXin`, which forwards it
 * to `PW_LoginService` with the interface saved by `sendAuthRequest`. Sharing sends either a web
 * page with the app icon as thumbnail or an image from a file or assets. `sharedSuccessWeiXin`
 * later notifies the saved share interface once.
 */
package com.selvodex.pwsdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;

import com.selvodex.pwsdk.login.PW_LoginInterface;
import com.selvodex.pwsdk.login.PW_ShareInterface;
import com.selvodex.pwsdk.util.PW_Util;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;

public class PW_WeiXinService {

    private static PW_WeiXinService _instance = null;
    /**
     * Stays empty until `init` receives a non-empty id. The share methods test this to decide
     * whether sharing is available.
     */
    private String APP_ID = "";

    private PW_LoginInterface pwLoginInterface;
    private PW_ShareInterface pwShareInterface;
    private IWXAPI api;
    private BroadcastReceiver broadcastReceiver;


    public static PW_WeiXinService getInstance() {
        if (_instance == null) {
            _instance = new PW_WeiXinService();
        }
        return _instance;
    }

    /**
     * Unregisters the receiver only when one is set, then clears the field, so calling this twice
     * does not unregister twice.
     */
    public void destroy(){
        if (broadcastReceiver != null){
            PW_MainService.getInstance().getContext().unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = null;
    }

    /**
     * A `BitmapDrawable` returns its existing bitmap. A nine-patch is drawn into a new bitmap at
     * its intrinsic size, using ARGB_8888 when not opaque and RGB_565 when opaque. Any other
     * drawable type yields null.
     */
    Bitmap drawable2Bitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof NinePatchDrawable) {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * Decodes the app's launcher icon and scales it to 150×150 with filtering. The full-size
     * bitmap is recycled, and only the scaled copy is returned for use as a share thumbnail.
     */
    public Bitmap getBitmap() {
        Context context = PW_MainService.getInstance().getContext();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = context.getApplicationContext().getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {

        }

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), applicationInfo.icon);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, 150, 150, true);
        bm.recycle();

        return thumbBmp;
    }

    public IWXAPI getWeiXinApi(){
        return api;
    }

    /**
     * @param _appid 微信开放平台申请到的app_id
     */
    public void init(String _appid) {

        // An empty id leaves both `APP_ID` and `api` unset, so no request can be sent afterwards.
        if (TextUtils.isEmpty(_appid)) {
            return;
        }

        APP_ID = _appid;
        api = WXAPIFactory.createWXAPI(PW_MainService.getInstance().getContext(), APP_ID, false);
        api.registerApp(APP_ID);
    }


    /**
     * Uses the interface stored by the most recent `sendAuthRequest`, so that call has to come
     * first for the login result to reach the caller.
     */
    public void loginWeiXin(String code) {
        PW_LoginService.getInstance().loginAction("wechat", code,"", pwLoginInterface, null);
    }

    /**
     * 调用微信客户端进行登录操作
     */
    public void sendAuthRequest(PW_LoginInterface _pwLoginInterface) {
        this.pwLoginInterface = _pwLoginInterface;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";//授权scope
        // WeChat returns this state string unchanged in its auth response, so the reply can be
        // matched to this request.
        req.state = "selvodex_sdk_android_login_req";//回调时原样带回的state
        api.sendReq(req);//调用微信登录
    }

    /**
     * 调用微信客户端进行分享操作，分享的是 网页链接加缩略图类型
     */
    public void shareWeiXin(String shareUrl, String title, String description, PW_ShareInterface _pwShareInterface) {
        if (TextUtils.isEmpty(APP_ID)) {
            PW_MainService.getInstance().showToastMessage("暂不支持微信分享");
            return;
        }

        this.pwShareInterface = _pwShareInterface;

        // 初始化一个WXWebPageObject对象
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;

        // The second argument asks the helper to also release the thumbnail bitmap, since it is no
        // longer needed once converted to bytes.
        msg.thumbData = PW_Util.bmpToByteArray(getBitmap(), true);  // 设置缩略图


        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage";
        req.message = msg;
        // `WXSceneSession` targets a chat conversation rather than moments or favorites.
        req.scene = SendMessageToWX.Req.WXSceneSession;

        // 调用api接口发送数据到微信
        api.sendReq(req);
    }

    /**
     * 微信回调后的执行
     */
    public void sharedSuccessWeiXin() {
        if (pwShareInterface != null) {
            pwShareInterface.shareSuccess();
        }
        // Cleared after notifying, so a repeated callback does not report the same share twice.
        pwShareInterface = null;
    }


    /**
     * 分享本地或者assets里的图片
     */
    public void shareWeiXin(String picPath, PW_ShareInterface _pwShareInterface) {
        if (TextUtils.isEmpty(picPath)) {
            return;
        }

        if (TextUtils.isEmpty(APP_ID)) {
            PW_MainService.getInstance().showToastMessage("暂不支持微信分享");
            return;
        }

        this.pwShareInterface = _pwShareInterface;
        try {

            Bitmap bmp;
            Context context = PW_MainService.getInstance().getContext();
            // A leading "/" is treated as an absolute file path; anything else is read from the
            // app's assets.
            if (picPath.startsWith("/")) {
                PW_Util.printMsg("分享图片path:" + picPath);
                bmp = BitmapFactory.decodeFile(picPath);
            } else {
                if (picPath.startsWith("assets/")) {
                    // Strips the 7-character "assets/" prefix, because asset paths are relative to
                    // the assets root. For example, "assets/share/a.png" opens "share/a.png".
                    picPath = picPath.substring(7);
                }
                PW_Util.printMsg("分享图片assets:" + picPath);
                try (InputStream in = context.getAssets().open(picPath)) {
                    bmp = BitmapFactory.decodeStream(in);
                }
            }
            WXImageObject imgObj = new WXImageObject(bmp);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            // The bitmap is recycled after the image object and message have been built from it.
            bmp.recycle();

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "img";
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            // Any exception from decoding or sending is swallowed, so the share interface is not
            // told about a failure.
            api.sendReq(req);
        }catch (Exception ex){

        }

    }
}
