/*
 * Base activity that fetches the shared XVariables table in onCreate and wraps its put, get and
 * commit. Before onCreate the wrappers do nothing and getVariable returns an empty string. The
 * two-argument putVariable keeps the value in memory only, and onPostExecute is an empty hook for
 * subclasses.
 */
package com.elbeto.befly_c.common;

import android.app.Activity;
import android.os.Bundle;

public class XActivity extends Activity implements XKeys {
	XVariables mVariables;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVariables = XVariables.getInstance(getApplicationContext());		
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	public void putVariable(String key, String value){
		if(mVariables != null) mVariables.put(key, value, false);		
	}
	public void putVariable(String key, String value, boolean savedPref){
		if(mVariables != null) mVariables.put(key, value, savedPref);		
	}
	public String getVariable(String key){
		return mVariables != null ? mVariables.get(key) : "";
	}
	public void commitVariables(){
		if(mVariables != null) mVariables.commit();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	
	
	public void onPostExecute(Boolean result){
	}
}
