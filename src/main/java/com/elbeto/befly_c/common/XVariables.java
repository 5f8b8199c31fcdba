/*
 * Process-wide string table. getInstance creates the one instance and its private preferences
 * editor on the first call. put can also stage a value in that editor, and commit writes the
 * staged values to storage.
 */
package com.elbeto.befly_c.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;

public class XVariables extends Hashtable<String, String> {
	private static final long serialVersionUID = 1L;
	static XVariables instance = null;
	static SharedPreferences.Editor mEditor;
	static SharedPreferences mPref;

	private XVariables() {
		super();
	}

	public static XVariables getInstance(Context context) {

		if (instance == null) {
			instance = new XVariables();
			mPref = context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
			mEditor = mPref.edit();
		}
		return instance;
	}

	public synchronized String put(String key, String value, boolean savedPref) {
		// Hashtable rejects null values, so a null value is stored as an empty string.
		if (value == null) {
			value = "";
		}

		if (savedPref) {
			mEditor.putString(key, value);
		}
		return super.put(key, value);
	}

	public synchronized String get(String key) {
		String res = "";
		// A missing key gives an empty string rather than null.
		if (instance.containsKey(key)) {
			res = super.get(key);
		}
		return res;
	}
	

	public synchronized void commit() {
		mEditor.commit();
	}
}
