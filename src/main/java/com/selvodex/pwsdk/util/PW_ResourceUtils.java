/*
 * Looks up resource ids by name within the app's own package; getIdentifier returns 0 when no
 * resource of that name and type exists, so callers must check for 0 before using an id.
 */
package com.selvodex.pwsdk.util;

import android.content.Context;

//按名称查找资源id
public class PW_ResourceUtils {

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getDrawableId(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	private static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
