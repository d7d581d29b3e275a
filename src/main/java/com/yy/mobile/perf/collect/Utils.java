/*
 * Shared helpers for the collector: a null-safe string compare, a cached debuggable flag,
 * timestamp formatting, the local perf directory, int parsing and reading the first line of a
 * file. The debuggable flag, the directory path and the process name are cached in static fields
 * once they are worked out.
 */
package com.yy.mobile.perf.collect;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import com.yy.mobile.perf.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

	public static boolean equal(final String s1, final String s2){
		return equal(s1, s2, false);
	}
	
	/**
	 * Two nulls compare equal, and a null against a non-null compares unequal.
	 */
	public static boolean equal(final String s1, final String s2, boolean ignoreCase){
		if(s1 != null && s2 != null){
			return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
		}else if(s1 == null && s2 == null){
			return true;
		}
		
		return false;
	}
	
	private static volatile boolean sIsDebugable = false;
	private static volatile boolean sIsDebugableInited = false;
	private static Date sDate;
	private static SimpleDateFormat sDateFormat;

	/**
	 * The flag is cached only after a successful read. Calls made before EnvSettings has an
	 * Application return false without caching, so later calls try again.
	 */
	public static boolean isApkDebugable() {// 通过Manifest.xml 读取debug字段
		if (sIsDebugableInited) {
			return sIsDebugable;
		}
		if (null == EnvSettings.getApplication()) {
			return false;
		}
		try {
			ApplicationInfo info = EnvSettings.getApplication().getApplicationInfo();
			sIsDebugable = (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
			sIsDebugableInited = true;
			return sIsDebugable;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Synchronized because the shared Date and SimpleDateFormat are reused across calls and are
	 * not thread-safe.
	 */
	public synchronized static String getDateAndTime(long timeMs) {
		if (sDateFormat == null) {
			sDate = new Date();
			sDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.SIMPLIFIED_CHINESE);
		}

		sDate.setTime(timeMs);
		String result = sDateFormat.format(sDate);
		if (result == null) {
			result = "";
		}
		return result;
	}
	private static volatile String sLocalPerfPath;
	private static volatile String appName;
	/**
	 * 本地性能数据目录
	 * 
	 * @return 目录路径，外部不要修改该目录
	 */
	public static String getLocalPerfPath() {
		if (sLocalPerfPath != null) {
			return sLocalPerfPath;
		}

		// The directory is <root>/<process name>/localPerf.
		String logPath = getAppName(EnvSettings.getApplication()) + File.separator + "localPerf" + File.separator;

		File logFileDir = null;
		String sdCardState = Environment.getExternalStorageState();
		// The external storage root is used when it is mounted, and the app cache directory
		// otherwise.
		if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
			logFileDir = new File(Environment.getExternalStorageDirectory().getPath());
		} else {
			logFileDir = EnvSettings.getApplication().getCacheDir();
		}

		if (logFileDir != null) {
			File localAppInfoPath = new File(logFileDir.getAbsolutePath(), logPath);
			// The result of mkdirs is not checked, so the path is cached whether or not the
			// directory was created.
			localAppInfoPath.mkdirs();
			sLocalPerfPath = localAppInfoPath.getAbsolutePath();
		}

		return sLocalPerfPath == null ? "" : sLocalPerfPath;
	}
	
	public static String getAppName(Context context) {
	    if(appName != null){
	        return appName;
	    }
		// Looks for the running process whose pid matches this one. If none matches, null is
		// returned and nothing is cached, so the next call searches again.
		int pid = android.os.Process.myPid();
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
		for(ActivityManager.RunningAppProcessInfo info : infos){
			if(info.pid == pid){
				appName = info.processName;
			}
		}
		return appName;
	}
	
	
	/**
	 * Returns -1 for null or non-numeric input, which callers cannot tell apart from a parsed
	 * "-1".
	 */
	public static Integer strToInt(String str){
		try{  
			return Integer.valueOf(str);
		} catch(Exception ex) { 
			Log.e("Utils", ex, "strToInt error");
		}
		return -1;
	}
	
	/**
	 * Returns null when the file is missing, unreadable or empty.
	 */
	public static String readFirstLine(File file){
		String result = null;
		BufferedReader buffreader = null;
		try {   
			InputStream instream = new FileInputStream(file);
			if (instream != null) {   
				InputStreamReader inputreader = new InputStreamReader(instream);   
				buffreader = new BufferedReader(inputreader);
				String line = null;
				if ((line = buffreader.readLine()) != null){
					result = line;
				}
				buffreader.close();
			}   
		} catch (FileNotFoundException e) {   
		} catch (IOException e) {   
		}finally{
			try{
				if(buffreader != null){
					buffreader.close();
				}
			}catch(Exception ex){}
		}
		return result;
	}
}
