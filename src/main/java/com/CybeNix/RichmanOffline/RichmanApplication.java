/*
 * Loads the native megjb library when the application object is created, before any activity
 * starts; an Exception from the load is only printed.
 */
package com.CybeNix.RichmanOffline;

import android.app.Application;
import android.util.Log;

public class RichmanApplication extends Application{

	private static String _Tag = "RichmanApplication";
	
	@Override
	public void onCreate(){
		super.onCreate();
		Log.e(_Tag, "loadLibrary_megjb");
		try {
			System.loadLibrary("megjb");
		} catch (Exception e1) {
			System.out.println(e1);
		}
	}

}
