/*
 * Titleless settings screen whose two buttons either ask PowerManager to reboot the device or
 * relaunch MainActivity in a fresh task and close this screen.
 */
package net.selrovex.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;

/**
 * Reboots the device or restarts the home screen.
 */
public class GeneralSettings extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_general);

		findViewById(R.id.settings_general_reboot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PowerManager) getSystemService(Context.POWER_SERVICE)).reboot(null);
			}
		});
		findViewById(R.id.settings_general_restarthome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// NEW_TASK with CLEAR_TASK drops every activity of the existing task, so the home
				// screen is created anew rather than brought forward.
				startActivity(new Intent(GeneralSettings.this, MainActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				finish();
			}
		});
	}
}
