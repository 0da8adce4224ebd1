/*
 * Holds an app-wide Context and a language flag in static fields, set and read through static
 * accessors.
 */
package com.pd.activity;

import android.content.Context;

public class CameraApplication {
	/**
	 * Null until setCxt runs; getContext returns whatever was stored last.
	 */
	private static Context cxt;
	private static boolean ischineseversion; //true:chinese false:english
	public static Context getContext(){
		return cxt;
	}
	public static void setCxt(Context context){
		cxt = context;
	}
	public static boolean isChineseVersion(){
		return ischineseversion;
	}
	public static void setisChineseVersion(boolean isChineseVersion){
		ischineseversion = isChineseVersion;
	}
}
