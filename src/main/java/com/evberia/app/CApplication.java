/*
 * Holds two app-wide flags, close and account, which HomeActivity sets and clears through
 * getApplication().
 */
package com.evberia.app;

import android.app.Application;

public class CApplication extends Application{
	
	public boolean close=false;
	public boolean account=false;
	
	@Override
	public void onCreate() {
		
		super.onCreate();
	}

}
