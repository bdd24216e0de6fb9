/*
 * Holds the SDK's process-wide state in one lazily created instance: game identifiers, the
 * server's init configuration, the logged-in user and device identifiers. initSDK stores the game
 * Activity, starts the initialize request with retries, starts OAID lookup and a periodic timer
 * whose ticks reach checkIndulge through a Handler. login() waits until initialization has
 * succeeded, then opens the manual or automatic login screen depending on saved preferences. Other
 * services report back through setPwUserInfo, checkLoginSuccess and loginSuccess, which apply
 * anti-addiction rules before calling the game's callback. Many methods cast the stored context to
 * Activity, so initSDK must run first.
 */
package com.selvodex.pwsdk.service;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.google.gson.Gson;
import com.selvodex.pwsdk.login.PW_LoginActivity;
import com.selvodex.pwsdk.login.PW_LoginAutoActivity;
import com.selvodex.pwsdk.login.PW_LoginInterface;
import com.selvodex.pwsdk.login.PW_LogoutInterface;
import com.selvodex.pwsdk.login.PW_ShareInterface;
import com.selvodex.pwsdk.pay.PW_PayInterface;
import com.selvodex.pwsdk.util.PW_CheckPermissionUtil;
import com.selvodex.pwsdk.util.PW_InitInfo;
import com.selvodex.pwsdk.util.PW_UserInfo;
import com.selvodex.pwsdk.util.PW_Util;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

//主服务，管理全局所有的请求
public class PW_MainService {
	/**
	 * Created on the first getInstance call; every later call returns this same object, so all
	 * fields below are shared across the SDK.
	 */
	private static PW_MainService _instance = null;
	/**
	 * Set only by initSDK to the game's Activity; getActivity, showToastMessage and the dialogs
	 * cast it back to Activity.
	 */
	private static Context _context;

	/**
	 * Both callbacks are stored by loginSDK; logoutSDK replaces the logout one only when given a
	 * non-null callback.
	 */
	private PW_LoginInterface loginCallback;
	private PW_LogoutInterface logoutCallback;

	//游戏信息
	public int game_id;
	public int game_pack_id;
	public String client_screct;

	private PW_CheckPermissionUtil pw_checkPermissionUtil;

	private PW_MainService() {

	}

	public static PW_MainService getInstance() {
		if (_instance == null) {
			_instance = new PW_MainService();
		}
		return _instance;
	}

	//平台接口地址
	public final String mainUrl = "https://sdkserver-v2.gamesdk.example/";
	public final String userCenterMainUrl = "https://sdkadmin.gamesdk.example/Public/sdk_account?";
	public final String payMainUrl = "https://sdkadmin.gamesdk.example/Public/pay?";
	/**
	 * Becomes true only in refreshInitInfo after a reply with err 200, and destroy clears it;
	 * login and the retry paths branch on it.
	 */
	private boolean initFinish = false;    //初始化是否完成
	/**
	 * Set when login is asked for before init finishes; refreshInitInfo clears it and calls login.
	 * It also turns on the failure dialogs in startInitData.
	 */
	private boolean needShowLoginActivity = false;
	private boolean openRegister = false;//是否开启注册
	public boolean isCanTouristLogin = false;//是否开启游客登录
	public boolean isIndulge = false;
	public boolean isReview = false;//是否审核期间
	private boolean openWxLogin = false;//是否开启微信登录
	private String marqueeText = "";//滚动公告文字
	private String marqueeUrl;//公告跳转链接
	private boolean isMarqueeUrl = false;//是否开启公告跳转链接
	private boolean toutiaoSDK = false;	//头条SDK标记
	private PW_InitInfo initInfo;   //初始化信息
	private PW_UserInfo pwUserInfo;  //用户信息，这是每次登录后回拿的数据
    public int bind_phone = 0;  //是否需要进行绑定手机
	private boolean debug = false;

	private Timer tipsTimer;
	private Handler handler;
	/**
	 * In milliseconds, so 900000 is 15 minutes. It is read once, when initSDK schedules the timer,
	 * so a later setDelayPeriodTime only affects timers scheduled after it.
	 */
	private long delayPeriodTime = 900000L;//游戏防沉迷时间节点间隔时间，默认15分钟一次
	private boolean curActivityActive;

	//设备标识
	public String oaid = "";
	/**
	 * Counts polls started by delayInitOaid; nothing resets it, destroy included.
	 */
	private int queryOaidTimes = 0;
	private String imei = null;
	private String android_id = null;


	//手机IMEI号码
	public String getDeviceIMEI() {
		// The result is cached even when empty, so on Android 10 and above, or without
		// READ_PHONE_STATE, every later call returns "" for the life of the process.
		if (imei == null) {
			TelephonyManager telephonyManager = (TelephonyManager) _context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				//android10 已经权限不够了
				imei = "";
			} else if (ContextCompat.checkSelfPermission(_context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				imei = "";
			} else {
				imei = telephonyManager.getDeviceId();
			}
		}
		return imei;
	}

	//获取设备uuid
	public String getDeviceUUID() {
		if (android_id == null) {
			String newId = Settings.Secure.getString(_context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			// When ANDROID_ID equals this fixed value, a random UUID is used instead. It is kept
			// only in this field, so in that case the id differs on each process start.
			if ("9774d56d682e549c".equals(newId)) {
				android_id = UUID.randomUUID().toString();
			} else {
				android_id = newId;
			}
		}
		return android_id;
	}

	//应用初始化
	public void applicationInit(Application application) {
		try {
			// Needs the Application object; any failure is printed and swallowed, so startup
			// carries on.
			JLibrary.InitEntry(application);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//初始化SDK，在主Activity中执行
	public void initSDK(final Activity activity, final int game_id, final int game_pack_id, final String client_screct) {
		_context = activity;
		// The Handler belongs to the thread that calls initSDK. Timer ticks post message 0 to it,
		// so checkIndulge runs there rather than on the timer thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					checkIndulge();
				}
			}
		};
		curActivityActive = true;
		tipsTimer = new Timer();
		this.game_id = game_id;
		this.game_pack_id = game_pack_id;
		this.client_screct = client_screct;
		// Gives each initSDK call a fresh retry budget in startInitData.
		failedTimes = 0;

		//先读取本地文件的内容
		initOaidByPreferences();

		startInitData(false);

		// If the identifier arrives after init has finished, initialize is posted again; if it
		// arrives earlier, only the field is set here.
		MdidSdkHelper.InitSdk(_context, true, new IIdentifierListener() {
			@Override
			public void OnSupport(boolean isSupport, IdSupplier idSupplier) {
				if (null == idSupplier || !idSupplier.isSupported()) {
					return;
				}
				oaid = idSupplier.getOAID();
				Log.e("PW_MainService", "PWSDK获取到OAID:" + oaid);
				if (initFinish) {
					initAndOaid();
				}
			}
		});

		//定时器，防沉迷
		tipsTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 0;
				handler.sendMessage(message);
			}
		}, 60 * 1000, delayPeriodTime);

	}

	private void checkIndulge() {
		// A tick does nothing unless a login has completed, the activity is between onResume and
		// onPause, and the server enabled anti-addiction.
		if (loginGameSuccess && curActivityActive && isIndulge) {
			PW_RealNameService.getInstance().checkGameStatus();
		}
	}

	/**
	 * Posts initialize once more; the reply is closed unread and a failure is ignored, with no
	 * retry.
	 */
	private void initAndOaid() {
		//把Oaid传给服务端
		PW_Util.printMsg("PW_MainService", "SDK请求oaid初始化数据");
		OkHttpClient okHttpClient = new OkHttpClient();
		Request request = new Request.Builder()
				.url(mainUrl + "api/initialize")
				.post(PW_Util.getRequestBody(null))
				.build();
		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) {
				response.close();
			}
		});
	}

	//Oaid等待时间，不然获取不到
	private void delayInitOaid() {
		// At most six polls run, 500 ms apart. The counter is never reset, so the budget is per
		// instance.
		if (queryOaidTimes > 5) {
			//重试次数已用完
			return;
		}
		// Each poll sleeps 500 ms on a new thread. Only an OAID found in preferences leads to
		// initAndOaid; if the field was already set, the thread just uses up another poll.
		queryOaidTimes++;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
					if (!TextUtils.isEmpty(oaid)) {
						delayInitOaid();
						return;
					}

					if (!initOaidByPreferences()) {
						delayInitOaid();
						return;
					}

					PW_Util.printMsg("配置文件中查询到oaid=" + oaid);
					initAndOaid();

				} catch (Exception e) {
					e.printStackTrace();
					delayInitOaid();
				}
			}
		}).start();
	}

	//查询本地配置中Oaid
	private boolean initOaidByPreferences() {
		try {
			SharedPreferences sharedPreferences = _context.getSharedPreferences("applog_stats", Context.MODE_PRIVATE);
			Map<String, ?> settingsList = sharedPreferences.getAll();
			String oaidKey = "";
			// Picks the key whose lowercase form contains both "oaid" and "success"; if several
			// match, the last one iterated wins.
			for (String key : settingsList.keySet()) {
				String tempKey = key.toLowerCase();
				if (tempKey.contains("oaid") && tempKey.contains("success")) {
					oaidKey = key;
				}
			}
			String value = sharedPreferences.getString(oaidKey, "");
			if (TextUtils.isEmpty(value)) {
				return false;
			}
			// The stored value is parsed as JSON, preferring "oaid" over "id"; a parse error or
			// any other exception returns false.
			JSONObject jb = new JSONObject(value);
			if (jb.has("oaid")) {
				oaid = jb.getString("oaid");
			} else if (jb.has("id")) {
				oaid = jb.getString("id");
			}
			// If the JSON has neither key, the field keeps its earlier value, so a previously
			// known OAID still returns true.
			if (TextUtils.isEmpty(oaid)) {
				return false;
			}
			return true;
		} catch (Exception e) {

		}
		return false;
	}

	//MD5摘要
	public static String md5(String strObj) {
		// Null or empty input gives "" without hashing; if MD5 is unavailable the result is also
		// "".
		if (TextUtils.isEmpty(strObj)) {
			return "";
		}
		String resultString = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] results = md.digest(strObj.getBytes());
			for (byte result : results) {
				// Masking with 0xFF maps negative bytes to 0..255, so byte -1 becomes "ff".
				// Padding turns 0x0a's "a" into "0a", so the digest is always 32 hex characters.
				String str = Integer.toHexString(result & 0x000000FF);
				if (str.length() == 1) {
					// 补齐为两位十六进制
					str = "0" + str;
				}
				resultString = resultString + str;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return resultString;
	}

	private int failedTimes;

	private void startInitData(boolean isHidden) {
		// Trace without a pending login: entries with failedTimes 0..10 each start one request, so
		// 11 attempts, then only this toast. With a pending login, the process-exit dialog is
		// shown here.
		if (failedTimes > 10) {
			//出错
			showToastMessage("初始化失败");
			if (needShowLoginActivity) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(_context);
						builder.setTitle("提示");
						builder.setMessage("初始化失败,请检测网络");
						builder.setCancelable(false);
						builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								System.exit(0);
							}
						});
						builder.show();
					}
				});
			}

			return;
		}
		failedTimes++;
		// With a pending login, only the first six failures retry on their own. From the seventh
		// to the eleventh, the user must confirm each retry, and the button calls requestInitData
		// directly.
		if (needShowLoginActivity && failedTimes > 6) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//显示错误框，点击重新初始化
					AlertDialog.Builder builder = new AlertDialog.Builder(_context);
					builder.setTitle("提示");
					builder.setMessage("初始化失败,请重试");
					builder.setCancelable(false);
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestInitData();
						}
					});
					builder.show();
				}
			});
			return;
		}
		// Each automatic retry waits 200 ms on its own thread, so the OkHttp callback thread that
		// failed is not blocked.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				requestInitData();
			}
		}).start();
	}

	//平台初始化请求
	private void requestInitData() {
		PW_Util.printMsg("PW_MainService", "SDK请求初始化数据");
		// A new OkHttpClient is built per request. A network failure always leads back to
		// startInitData, whether or not init has already finished.
		OkHttpClient okHttpClient = new OkHttpClient();
		Request request = new Request.Builder()
				.url(mainUrl + "api/initialize")
				.post(PW_Util.getRequestBody(null))
				.build();
		okHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				//重试
				PW_Util.printMsg("PW_MainService", "初始化onFailure");
				startInitData(false);
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					String string = response.body().string();
					PW_Util.printMsg(string);
					JSONObject jo = new JSONObject(string);
					// Only err 200 is success; field "c" holds the configuration that Gson maps
					// onto PW_InitInfo.
					if (jo.getInt("err") == 200) {
						PW_Util.printMsg("PW_MainService", "SDK初始化成功");
						Gson gson = new Gson();
						initInfo = gson.fromJson(jo.getJSONObject("c").toString(), PW_InitInfo.class);
						refreshInitInfo();
					} else if (!initFinish) {
						// The server refused: counts as a failed attempt, like an unreadable reply.
						startInitData(false);
					}
				} catch (Exception e) {
					// A bad body, bad JSON or a missing key retries only while init is still
					// unfinished.
					if (initFinish) {
						return;
					} else {
						PW_Util.printMsg("PW_MainService", "初始化出错了！！！");
						startInitData(false);
					}
				}
			}
		});
	}

	/**
	 * Runs on the OkHttp callback thread. A value of 1 turns indulge and review on, while any
	 * non-zero value turns on register, tourist and WeChat login.
	 */
	private void refreshInitInfo() {
		//初始化微信
		PW_WeiXinService.getInstance().init(initInfo.wechat_appid);
		isIndulge = initInfo.indulge == 1;
		isReview = initInfo.is_review == 1;
		openRegister = initInfo.open_register != 0;
		isCanTouristLogin = initInfo.open_tourist_login != 0;
		openWxLogin = initInfo.open_wx_login != 0;
		marqueeText = initInfo.marquee;
		marqueeUrl = initInfo.marquee_url;
		// The jump link counts as present only when it is non-empty and not the literal text
		// "null".
		isMarqueeUrl = !TextUtils.isEmpty(marqueeUrl) && !"null".equals(marqueeUrl);

		openRegister = initInfo.open_register != 0;
		// Set before the follow-up setup and before login() below, so that call passes the
		// initFinish check instead of restarting init.
		initFinish = true;
		//初始化浮点
		PW_FloatViewController.getInstance().init(_context, initInfo.open_float_view == 1);
		//初始化公告
		PW_MarqueeService.getInstance().initMarquee(_context);
		//初始化头条SDK
		if (!TextUtils.isEmpty(initInfo.toutiao_app_channel) && !TextUtils.isEmpty(initInfo.toutiao_app_id)) {
			InitConfig config = new InitConfig(initInfo.toutiao_app_id, initInfo.toutiao_app_channel);
			config.setUriConfig(0);
			config.setEnablePlay(true);
			if (debug) {
				config.setLogger((msg, error) -> PW_Util.printMsg(msg));
			}
			config.setAbEnable(true);
			AppLog.init(_context, config);
			PW_Util.printMsg("头条初始化");
			toutiaoSDK = true;
		}
		// 获取oaid
		if (TextUtils.isEmpty(oaid)) {
			//延时多次尝试获取
			delayInitOaid();
		}
		if (needShowLoginActivity) {
			needShowLoginActivity = false;
			PW_Util.printMsg("PW_MainService", "初始化完成，需要主动调登录界面");
			login();
		} else {
			PW_Util.printMsg("PW_MainService", "初始化完成，不需要主动调登录界面");
		}
	}

	public void login() {
		// Remembers the request, resets the retry budget and restarts init; refreshInitInfo calls
		// login again once init succeeds.
		if (!initFinish) {
			needShowLoginActivity = true;
			failedTimes = 0;
			PW_Util.printMsg("PW_MainService", "登录界面没有调起，因为还没初始化完成");
			startInitData(false);
			return;
		}

		PW_Util.printMsg("PW_MainService", "准备调起登录界面");
		//显示登录窗口
		loginGameSuccess = false;
		pwUserInfo = null;
		bind_phone = 0;
		//隐藏浮点View
		PW_FloatViewController.getInstance().hideFloatView();
		PW_MarqueeService.getInstance().closeMarquee();

		//判断是否已经有账号密码存在，自动登录
		SharedPreferences sharedPreferences = _context.getSharedPreferences("pw_sdk_info", Context.MODE_PRIVATE);
		boolean auto_login = sharedPreferences.getBoolean("auto_login", false);
		String last_login_username = sharedPreferences.getString("last_login_username", "");
		String last_login_weixin_code = sharedPreferences.getString("last_login_weixin_code", "");
		String last_login_type = sharedPreferences.getString("last_login_type", "");
		// Because && binds tighter than ||, this picks manual login unless auto_login is on and
		// the saved data matches its type. For example, type "wechat" with a saved code goes to
		// the automatic screen, but type "normal" with an empty username goes to the manual one.
		if (!auto_login || (TextUtils.isEmpty(last_login_username) || !last_login_type.equals("normal")) && (TextUtils.isEmpty(last_login_weixin_code) || !last_login_type.equals("wechat"))) {
			PW_Util.printMsg("PW_MainService", "准备调起手动登录界面");
			//调起登录UI
			canLoginStatusCallback = false;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PW_Util.printMsg("PW_MainService", "Intent PW_LoginActivity");
					Intent intent = new Intent(_context, PW_LoginActivity.class);
					_context.startActivity(intent);
				}
			});

		} else {
			PW_Util.printMsg("PW_MainService", "准备调起自动登录界面");
			canLoginStatusCallback = true;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PW_Util.printMsg("PW_MainService", "Intent PW_LoginAutoActivity");
					Intent intent = new Intent(_context, PW_LoginAutoActivity.class);
					_context.startActivity(intent);
				}
			});

		}
	}

	//登录SDK
	public void loginSDK(PW_LoginInterface loginCallback, PW_LogoutInterface logoutCallback) {
		this.logoutCallback = logoutCallback;
		this.loginCallback = loginCallback;
		login();
	}

	public boolean loginGameSuccess = false;
	public boolean canLoginStatusCallback = true;

	//游戏登录成功的回调
	public void checkLoginSuccess() {
		// Runs only on the automatic-login path, at most once per login, and only after user data
		// has been set.
		if (!canLoginStatusCallback) {
			//不可以执行登录成功的回调，可做防沉迷校验
			return;
		}
		if (loginGameSuccess) {
			//已经登录成功，不需要执行了
			return;
		}
		if (pwUserInfo == null) {
			return;
		}
		//是否开启防沉迷
		if (!isIndulge) {
			loginSuccess();
			return;
		}
		//防沉迷开启，按照服务端给的规则进行执行
		switch (pwUserInfo.login_status_action) {
			case 1:
				//正常继续
				loginSuccess();
				break;
			case 2:
				//登录成功，但是防沉迷提示
				PW_RealNameService.getInstance().startHintActivity();
				if (pwUserInfo.indulgence_is_login == 0) {
					showToastMessage(pwUserInfo.indulgence);
				}
				break;
			case 3:
				//认证
				PW_RealNameService.getInstance().startOpenActivity();
				break;
			case 4:
				//游客绑定
				PW_TouristBindService.getInstance().startOpenActivity();
				break;
			default:
				//错误数据
				loginSuccess();
		}

	}

	public void loginSuccess() {
		if (pwUserInfo == null) {
			//用户数据为空，不回调
			return;
		}
        // With anti-addiction off, a pending phone binding opens the bind screen instead.
        // bind_phone is reset first, so the next call completes the login.
        if (bind_phone == 1 && !isIndulge) {
            bind_phone = 0;
            //打开绑定界面
            PW_TouristBindService.getInstance().startOpenActivity();
            return;
        }
		// Setting this lets timer ticks reach PW_RealNameService.checkGameStatus.
		loginGameSuccess = true;
		if (toutiaoSDK) {
			AppLog.setUserUniqueID(pwUserInfo.user_id);
		}
		// Login is reported to GameReportHelper whether or not toutiaoSDK is set.
		GameReportHelper.onEventLogin("", true);
		//显示浮点View
		PW_FloatViewController.getInstance().showFloatView();
		PW_MarqueeService.getInstance().openMarquee();

		if (loginCallback != null && pwUserInfo != null) {
			loginCallback.loginSuccess(pwUserInfo);
		}
	}

	/**
	 * Same as logoutSDK but keeps the stored logout callback.
	 */
	public void logout() {
		//游戏主要调用这个接口
		loginGameSuccess = false;
		PW_LogoutService.getInstance().logoutAction();
	}

	public void logoutSDK(PW_LogoutInterface callback) {
		if (callback != null) {
			this.logoutCallback = callback;
		}
		loginGameSuccess = false;
		PW_LogoutService.getInstance().logoutAction();
	}

	/**
	 * Undoes loginSuccess's AppLog user id, float view and marquee, then calls the game's logout
	 * callback if one is set.
	 */
	public void logoutSuccess() {
		if (toutiaoSDK){
			AppLog.setUserUniqueID(null);
		}
		PW_FloatViewController.getInstance().hideFloatView();
		PW_MarqueeService.getInstance().closeMarquee();
		if (logoutCallback != null) {
			logoutCallback.logoutSuccess();
		}
	}


	public String getMarqueeText() {
		return marqueeText;
	}

	//获取用户信息
	public PW_UserInfo getPwUserInfo() {
		return pwUserInfo;
	}


	//获取游戏上下文
	public Context getContext() {
		return _context;
	}

	//获取活动
	public Activity getActivity() {
		return (Activity) _context;
	}

	//展示短吐司
	public void showToastMessage(final String message) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	//微信处理过程
	public void handleIntentWeiXin(Intent intent, IWXAPIEventHandler eventHandler) {
		PW_WeiXinService.getInstance().getWeiXinApi().handleIntent(intent, eventHandler);
	}

	//微信分享
	public void shareWeiXin(final String shareUrl, final String title, final String description, final PW_ShareInterface shareInterface) {
		//平台处理
		if (toutiaoSDK) {
			PW_PayService.getInstance().simulationToutiaoPay();
		}
		// Sharing follows the server's WeChat-login switch; when it is off, only a toast is shown.
		if (!openWxLogin){
			showToastMessage("暂未开放分享");
			return;
		}
		PW_WeiXinService.getInstance().shareWeiXin(shareUrl, title, description, shareInterface);
	}

	public void shareWeiXin(final String picPath, final PW_ShareInterface shareInterface) {
		//平台处理
		if (toutiaoSDK) {
			PW_PayService.getInstance().simulationToutiaoPay();
		}
		if (!openWxLogin){
			showToastMessage("暂未开放分享");
			return;
		}
		PW_WeiXinService.getInstance().shareWeiXin(picPath, shareInterface);
	}

	//微信授权返回code后登录
	public void loginWeiXin(String code) {
		PW_WeiXinService.getInstance().loginWeiXin(code);
	}

	public void sharedSuccessWeiXin() {
		PW_WeiXinService.getInstance().sharedSuccessWeiXin();
	}

	//上传用户数据
	public void upperUserInfo(int server_id, String role_id, int role_level, int vip_level, long role_create_time, String user_name) {
		// The role level is also reported to GameReportHelper as an upgrade event.
		PW_UserInfoService.getInstance().upUserInfo(server_id, role_id, role_level, vip_level, role_create_time, user_name);
		GameReportHelper.onEventUpgrade(role_level);
	}

	public String getMarqueeUrl() {
		return marqueeUrl;
	}

	public boolean judgeMarqueeUrl() {
		return isMarqueeUrl;
	}

	//支付接口
	public void pay(String cp_order_id, int price, String role_id, String role_name, int role_level, String server_id, String product_id, String recharge_id, String product_name, String notify_url) {
		PW_PayService.getInstance().pay(cp_order_id, price, role_id, role_name, role_level, server_id, product_id, recharge_id, product_name, notify_url);
	}

	public void setPayCallback(PW_PayInterface payCallback) {
		PW_PayService.getInstance().setPayCallback(payCallback);
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	//是否开启用户注册
	public boolean isOpenRegister() {
		return openRegister;
	}

	//是否开启微信登录
	public boolean isOpenWxLogin() {
		return openWxLogin;
	}

	//是否使用了头条SDK
	public boolean isToutiaoSDK() {
		return toutiaoSDK;
	}

	public void setDelayPeriodTime(long delayPeriodTime) {
		// Takes seconds, for example 600 becomes 600000 ms; see delayPeriodTime for when it takes
		// effect.
		this.delayPeriodTime = delayPeriodTime * 1000;
	}

	public void onResume() {
		// AppLog.onResume runs even when toutiaoSDK is false.
		curActivityActive = true;
		AppLog.onResume(_context);
	}

	public void onPause() {
		// While paused, anti-addiction ticks are skipped in checkIndulge.
		curActivityActive = false;
		AppLog.onPause(_context);
	}

	public void destroy() {
		// A cancelled Timer cannot be reused, so initSDK must run again to resume ticks. Clearing
		// initFinish and failedTimes makes the next login start init over.
		tipsTimer.cancel();
		initFinish = false;
		failedTimes = 0;
		pwUserInfo = null;
		PW_WeiXinService.getInstance().destroy();
	}

	/**
	 * Called by other services with the server's user data; checkLoginSuccess and loginSuccess do
	 * nothing while it is null.
	 */
	public void setPwUserInfo(PW_UserInfo pwUserInfo) {
		this.pwUserInfo = pwUserInfo;
	}
}
