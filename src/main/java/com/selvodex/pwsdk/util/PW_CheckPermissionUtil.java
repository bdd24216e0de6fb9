package com.selvodex.pwsdk.util;

//权限检查工具
public class PW_CheckPermissionUtil {
}
