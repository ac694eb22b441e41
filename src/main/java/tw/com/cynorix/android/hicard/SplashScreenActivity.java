package tw.com.cynorix.android.hicard;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import tw.com.cynorix.android.hicard.util.HiCardConstants;

public class SplashScreenActivity extends Activity {
	private volatile DelayTimer timer = null;
	/**
	 * 計時器內增一個handler
	 */
	private Handler handler = new Handler(){
		// The handler is built with the activity on the main thread, so this runs on the UI thread
		// while DelayTimer sleeps elsewhere.
		@Override
		public void handleMessage(Message msg) {
			// Cleared before the intro starts, so the flag is already false by the time
			// IntroActivity runs.
			HiCardConstants.IS_DELAY = false;
			Intent mainIntent = new Intent(SplashScreenActivity.this, IntroActivity.class);
			startActivity(mainIntent);
			finish();
			// Called right after startActivity and finish so the fade replaces the default
			// transition of this switch.
			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
		}	
	};

	
	protected void onCreate(Bundle savedInstanceState){
		Log.i("HICARD", "ON Splash Screen create......");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		timer = new DelayTimer();
		new Thread(timer).start();
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while the splash screen is shown.
	}
	
	/**
	 * A timer still sleeping opens no intro once this splash screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer = null;
	}
	
	/**
	 * Frees memory and closes the splash screen when the system runs low on memory.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e("HICARD", "System memory is low, invoking onLowMemory()...");
		System.gc();
		finish();
	}
	
	/**
	 * 延遲兩秒後發送標誌給handler
	 */
	private class DelayTimer implements Runnable {
		public void run(){			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// Do nothing.
			}
			if (timer == this) {
				handler.sendEmptyMessage(0);
			}
		}		
	}
}
