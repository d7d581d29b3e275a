/*
 * Static environment values set by the Collecter constructor. Each getter returns null until then.
 */
package com.yy.mobile.perf.collect;

import android.app.Application;

/**
 * 一些常用的环境变量
 */
public class EnvSettings {
	/**
	 * 版本appId
	 */
	static String sAppId;
	
	/**
	 * 版本号
	 */
	static String sVersion;
	
	static Application sApplication;
	
	public static Application getApplication(){
		return sApplication;
	}
	
	public static String getAppId(){
		return sAppId;
	}
	
	public static String getAppVersion(){
		return sVersion;
	}
}
