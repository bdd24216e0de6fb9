/*
 * Field names must match the init response's JSON keys, since Gson maps them by name; absent keys
 * leave 0 or null.
 */
package com.selvodex.pwsdk.util;

//初始化信息，由初始化接口的返回数据经Gson生成
public class PW_InitInfo {
	public String wechat_appid;
	public int indulge;               //1开启防沉迷
	public int is_review;             //1审核期间
	public int open_register;
	public int open_tourist_login;
	public int open_wx_login;
	public int open_float_view;       //1开启浮点
	public String marquee;            //滚动公告，无公告为"null"
	public String marquee_url;        //公告链接，无链接为"null"
	public String toutiao_app_id;
	public String toutiao_app_channel;
}
