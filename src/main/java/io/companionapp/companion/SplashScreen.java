/*
 * Shows the splash layout, starts Optimizely, then after 500 ms opens Onboarding when no token is
 * stored or Home otherwise, and finishes itself.
 */
package io.companionapp.companion;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.optimizely.Optimizely;

import io.companionapp.companion.Onboarding.Onboarding;

public class SplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme_NoAB);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing token means the user has not completed login, which selects Onboarding below.
		final String token = prefs.getString("token", null);
        Optimizely.startOptimizely("YOUR_OPTIMIZELY_API_TOKEN", getApplication());
        Optimizely.setEditGestureEnabled(false);
        new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Intent intent;
				if(token == null) {
					intent = new Intent(SplashScreen.this, Onboarding.class);
				} else {
					intent = new Intent(SplashScreen.this, Home.class);
				}
				
				SplashScreen.this.startActivity(intent);
				// Finishing removes the splash from the back stack, so Back does not return to it.
				SplashScreen.this.finish();
			}
		}, 500);
	}
	
}
