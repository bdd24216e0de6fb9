package com.selvodex.pwsdk.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.selvodex.pwsdk.service.PW_MainService;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.RequestBody;

//工具类：日志、请求参数、图片转换
public class PW_Util {

	public static void printMsg(String msg) {
		printMsg("PW_SDK", msg);
	}

	public static void printMsg(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	/**
	 * Form body of the given fields plus the common fields: game ids, device ids, time and, once
	 * logged in, the user's token. sign is the md5 of every field as key=value, sorted by key and
	 * joined with '&', followed by "&key=" and the client secret. Fields without a value are left
	 * out.
	 */
	public static RequestBody getRequestBody(Map<String, String> map) {
		PW_MainService service = PW_MainService.getInstance();
		TreeMap<String, String> fields = new TreeMap<>();
		if (map != null) {
			fields.putAll(map);
		}
		fields.put("game_id", service.game_id + "");
		fields.put("game_pack_id", service.game_pack_id + "");
		fields.put("udid", service.getDeviceUUID());
		fields.put("imei", service.getDeviceIMEI());
		fields.put("oaid", service.oaid);
		fields.put("time", System.currentTimeMillis() / 1000 + "");
		PW_UserInfo userInfo = service.getPwUserInfo();
		if (userInfo != null) fields.put("token", userInfo.getToken());

		StringBuilder source = new StringBuilder();
		FormBody.Builder builder = new FormBody.Builder();
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			if (entry.getValue() == null) continue;
			source.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
			builder.add(entry.getKey(), entry.getValue());
		}
		source.append("key=").append(service.client_screct);
		builder.add("sign", PW_MainService.md5(source.toString()));
		return builder.build();
	}

	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
