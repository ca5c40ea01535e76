/*
 * Shows the splash layout and, after a two-second delay, opens either login or ContainerActivity.
 * The choice depends on whether "idUsuario" in the "settings" preferences is non-empty. It is made
 * again on every resume, and onPause cancels the pending timer.
 */
package com.alrovia.qrgun;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("QRGun (SplashActivity)", "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
	}

	@Override
	protected void onStart() {
		Log.i("QRGun (SplashActivity)", "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.i("QRGun (SplashActivity)", "onResume");
		super.onResume();

		//Comprobamos si el usuario ya se registró anteriormente
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
		String usuarioID = settings.getString("idUsuario", "");

		// An empty value, including the "" default used when the key is missing, means no stored
		// user.
		if (usuarioID.length() == 0) {
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					Intent inte = new Intent(SplashActivity.this, login.class);                
					SplashActivity.this.startActivity(inte);

					// Runs on the timer's thread; finishing removes the splash from the back
					// stack.
					finish();
				}
			};

			// A new timer is scheduled each time onResume runs; onPause cancels the one before.
			timer = new Timer();
			timer.schedule(timerTask, 2000);
		}
		else {
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					Intent intent = new Intent().setClass(SplashActivity.this, ContainerActivity.class);
					SplashActivity.this.startActivity(intent);

					finish();
				}
			};

			timer = new Timer();
			timer.schedule(timerTask, 2000);
		}
	}

	@Override
	protected void onPause() {
		Log.i("QRGun (SplashActivity)", "onPause");
		super.onPause();
		// Cancelling drops the pending task, so leaving during the delay does not launch the next
		// screen.
		timer.cancel();
	}

	@Override
	protected void onStop() {
		Log.i("QRGun (SplashActivity)", "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.i("QRGun (SplashActivity)", "onDestroy");
		super.onDestroy();
	}
}
