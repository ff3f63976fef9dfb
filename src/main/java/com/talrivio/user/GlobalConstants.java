/*
 * Shared app-wide settings read as static fields: network timeout, retry count and charset, the
 * server base address, a logging switch, the cache folder name and the database version.
 */
package com.talrivio.user;

public class GlobalConstants {

	/***************************** 网络参数 *******************************************/

	/** 请求超时时间，单位ms */
	public static final int TIME_OUT = 6000;

	/** 重试次数 */
	public static final int RETRY_TIMES = 2;

	/** 编码 */
	public static final String ENCODING = "utf-8";
	
	/***************************** 网络参数 *******************************************/

	public static String BASE_URL = "http://203.0.113.10:8084/";

	/** 日志开关 */
	public static final boolean LOGABLE = true;


	/** Cache目录名称 */
	public static final String CACHE_DIRECTORY_NAME = "talrivio";


	/** 数据库版本号 */
	public static int DATABASE_VERSION = 1;
}
