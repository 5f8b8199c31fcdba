/*
 * Gathers start-up facts about the device into the shared XVariables table: the connection type
 * under KEY_ZONE, the OS release, the model and the app's version name. initApplicationInfo runs
 * the three collectors in turn. Each collector fetches the singleton itself, so each can also be
 * called alone. Every value goes through the plain two-argument Hashtable put, so it stays in
 * memory and nothing is staged in the preferences editor.
 */
package com.elbeto.befly_c.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.elbeto.befly_c.R;

public class XAppInfo {

	/**
	 * 애플리케이션이 시작될 때 필요한 정보들을 조회한다.
	 * @param app 애플리케이션 참조
	 */
	public static void initApplicationInfo(Application app){
		//네트워크 연결 방식
		connectionState(app);	//결과값은 XVariables() 의 zone 이름으로 저장된다.
		//OS Info 등을 수집한다.
		osInfo(app);
		//어플리케이션 버전을 조회한다.
		appVersionInfo(app);
	}
	
	public static void connectionState(Application app){
		XVariables variables = XVariables.getInstance(app.getApplicationContext());
		
		ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A missing or unavailable network stores the unknown-zone string. An available network
		// that is neither Wi-Fi nor mobile leaves KEY_ZONE as it was.
		if((ni !=null)  && (ni.isAvailable()) ) {
		      if (ni.getType() == ConnectivityManager.TYPE_WIFI)
		    	  variables.put(XKeys.KEY_ZONE, app.getResources().getString(R.string.zone_wifi));//WIFI로 접속됨
		      else if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
		    	  variables.put(XKeys.KEY_ZONE, app.getResources().getString(R.string.zone_3g));// 3G
		  }else{
			  variables.put(XKeys.KEY_ZONE, app.getResources().getString(R.string.zone_unknown));//인터넷 안됨.
		}
	}

	public static void osInfo(Application app){
		XVariables variables = XVariables.getInstance(app.getApplicationContext());
		
		TelephonyManager systemService = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
		variables.put(XKeys.KEY_OS_VERSION, Build.VERSION.RELEASE);	// SDK 릴리즈 버전	
		// Spaces in the model name become the URL escape %20, e.g. a model "A B" is stored as
		// "A%20B".
		variables.put(XKeys.KEY_MODEL, Build.MODEL.replace(" ", "%20"));				// 모델명
	}
	
	public static void appVersionInfo(Application app){
		XVariables variables = XVariables.getInstance(app.getApplicationContext());
		PackageInfo pi = null;
		try {
			pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		variables.put(XKeys.KEY_APP_VERSION,pi.versionName);//버전 체크
	}
	
}
