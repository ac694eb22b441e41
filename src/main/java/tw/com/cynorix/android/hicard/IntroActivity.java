/*
 * Shows the intro screen and, each time it resumes, sets up its buttons, reads the saved English
 * first and last name from the default shared preferences and starts two background threads. One
 * thread may wait for HiCardConstants.DELAY_PAGE_TIME and then posts to handleDelay, which
 * dismisses the "Preparing..." dialog and turns clicks back on. The other thread checks the
 * network and posts to handler, which warns the user when there is no connection. Tapping next, or
 * the tappable view, opens NameEntryActivity when either saved name is empty, and NameActivity
 * otherwise, and then finishes this screen. State is shared through the static HiCardConstants
 * fields IS_DELAY, IS_INTERNET_OK and PROFILE.
 */
package tw.com.cynorix.android.hicard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;

import tw.com.cynorix.android.hicard.bean.NameBean;
import tw.com.cynorix.android.hicard.util.ErrorCodeUtils;
import tw.com.cynorix.android.hicard.util.HiCardConstants;
import tw.com.cynorix.android.hicard.util.HiCardUtils;

public class IntroActivity extends Activity {

	private Button btnBack = null;
	private Button btnNext = null;
	private View view = null;
	private TextView version = null;
	/**
	 * Stops a second start of the next screen when next and the view are both tapped, or one is
	 * tapped twice; onResume sets it back to false.
	 */
	private boolean isCalledNext = false;
	private ProgressDialog dialog = null;
	/**
	 * Set to true by loadSavedInfo when either saved name is empty, and read when choosing the
	 * next activity.
	 */
	private boolean isNew = false;

	/**
	 * Created on the main thread, so a message sent from the DelayOperate thread is handled here,
	 * where the dialog and views may be touched.
	 */
	private Handler handleDelay = new Handler() {
		public void handleMessage(Message message) {
			if (dialog != null) {
				dialog.dismiss();
			}
			lockClick(false);
			btnBack.setEnabled(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("HICARD", "ON Intro create......");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	private void initUI() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lockClick(true);
				finish();
			}
		});

		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isCalledNext) {
					isCalledNext = true;
					lockClick(true);
					// With IS_DELAY cleared, a later delay() sends its message at once instead of
					// sleeping first.
					HiCardConstants.IS_DELAY = false;
					Intent intent;
					if (isNew) {
						intent = new Intent(IntroActivity.this, NameEntryActivity.class);
					} else {
						intent = new Intent(IntroActivity.this, NameActivity.class);
					}
					startActivity(intent);
					IntroActivity.this.finish();
				}
			}
		});

		view = findViewById(R.id.view_button);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isCalledNext) {
					isCalledNext = true;
					lockClick(true);
					HiCardConstants.IS_DELAY = false;
					Intent intent;
					if (isNew) {
						intent = new Intent(IntroActivity.this, NameEntryActivity.class);
					} else {
						intent = new Intent(IntroActivity.this, NameActivity.class);
					}
					startActivity(intent);
					IntroActivity.this.finish();
				}
			}
		});

		version = (TextView) findViewById(R.id.version);
		version.setText("v1.1.75.49");
	}

	private void delay() {
		lockClick(true);
		// The dialog is kept in a field so that handleDelay can dismiss it once the background
		// thread reports back.
		dialog = ProgressDialog.show(this, "Hi NiHao", "Preparing...", false);
		new Thread(new DelayOperate()).start();
	}

	/**
	 * Dereferences all three views, so it must not be called before initUI has looked them up.
	 */
	private void lockClick(boolean flag) {
		btnBack.setClickable(!flag);
		btnNext.setClickable(!flag);
		view.setClickable(!flag);
	}

	private void checkInternet() {
		InternetCheck netCheck = new InternetCheck(this);
		new Thread(netCheck).start();
	}

	private void loadSavedInfo() {
		try {
			Context context = getApplicationContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			HiCardConstants.PROFILE.getName().setEFirstName(prefs.getString("e_first_name", ""));
			HiCardConstants.PROFILE.getName().setELastName(prefs.getString("e_last_name", ""));

			// For example, a saved first name "Ann" with an empty last name makes isNew true, so
			// next opens NameEntryActivity.
			if (HiCardUtils.isStringEmpty(HiCardConstants.PROFILE.getName().getEFirstName()) || HiCardUtils.isStringEmpty(HiCardConstants.PROFILE.getName().getELastName())) {
				isNew = true;
			}
		} catch (Exception e) {
			Log.i("HICARD", "Error on reading prevoius setting, " + e.toString());
			e.printStackTrace();
			showAlertDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_12));
		}
	}

	/**
	 * Stores the hasPhoto flag on the profile; for PHOTO_YES it decodes the fixed external storage
	 * file in two passes, and otherwise it clears the profile photo.
	 */
	private void setPhoto(int hasPhoto) throws Exception {
		// Prepare photo on name card
		Log.i("HICARD", "Has photo: " + hasPhoto);
		HiCardConstants.PROFILE.getName().setHasPhoto(hasPhoto);
		if (hasPhoto == NameBean.PHOTO_YES) {
			InputStream is = null;
			Bitmap bmp = null;

			try {
				// Load and downsample the photo
				String hiCardFile = Environment.getExternalStorageDirectory() + "/hi_ni_hao_photo.jpg";

				BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
				bitmapFactoryOptions.inPurgeable = true;

				try {
					// inNativeAlloc is set by reflection since the field may not exist
					BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(bitmapFactoryOptions, true);
				} catch (IllegalArgumentException iare) {
					iare.printStackTrace();
				} catch (SecurityException se) {
					se.printStackTrace();
				} catch (IllegalAccessException iase) {
					iase.printStackTrace();
				} catch (NoSuchFieldException nsfe) {
					nsfe.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				is = new FileInputStream(hiCardFile);

				// This pass fills outWidth and outHeight, which the sample size below is computed
				// from, and decodes no pixels.
				bitmapFactoryOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, bitmapFactoryOptions);
				bitmapFactoryOptions.inJustDecodeBounds = false;
				is.close();

				Log.d("HICARD", "Before width: " + bitmapFactoryOptions.outWidth + ", height: " + bitmapFactoryOptions.outHeight);

				is = new FileInputStream(hiCardFile);
				// The sample size is taken from the smaller of the two width/400 and height/250
				// ratios; for a 1600x1000 image both are 4, so the photo is decoded at 400x250. An
				// image narrower than 400 gives 0, which BitmapFactory handles as 1, so it is not
				// scaled down.
				bitmapFactoryOptions.inSampleSize = Math.min(bitmapFactoryOptions.outWidth / 400, bitmapFactoryOptions.outHeight / 250);
				bmp = BitmapFactory.decodeStream(is, null, bitmapFactoryOptions);

				Log.d("HICARD", "After width: " + bitmapFactoryOptions.outWidth + ", height: " + bitmapFactoryOptions.outHeight);

				if (bmp != null) {
					HiCardConstants.PROFILE.getName().setPhoto(bmp);
				}
			} catch (Exception e) {
				Log.e("HICARD", "Error on loading/resizing image, " + e.toString());
				e.printStackTrace();
				// On any load or decode failure the profile is left with no photo rather than a
				// partial one.
				HiCardConstants.PROFILE.getName().setPhoto(null);
			} finally {
				if (is != null) {
					is.close();
				}
				// Only a bitmap that the profile did not keep is recycled.
				if (bmp != null && bmp != HiCardConstants.PROFILE.getName().getPhoto()) {
					bmp.recycle();
				}
			}
		} else {
			HiCardConstants.PROFILE.getName().setPhoto(null);
		}
	}

	private void showAlertDialog(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Hi NiHao");
		alertDialog.setMessage(message);

		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		alertDialog.setNeutralButton("OK", okClick);
		alertDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// initUI runs first because delay() and lockClick use the views it looks up.
		initUI();
		loadSavedInfo();
		delay();
		checkInternet();
		System.gc();
		lockClick(false);
		// Cleared so that next works again when the user comes back to this screen.
		isCalledNext = false;
	}

	@Override
	public void onBackPressed() {
		System.gc();
		// Sends the whole task to the background instead of finishing this activity.
		moveTaskToBack(true);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e("HICARD", "System memory is low, invoking onLowMemory()...");
		System.gc();
		// Finishes the activity when the system reports low memory.
		finish();
	}

	/**
	 * Runs the network check on its own thread, then sends an empty message so that the result is
	 * shown from the main thread by handler.
	 */
	private class InternetCheck implements Runnable {
		private Context context = null;

		@SuppressWarnings("unused")
		private InternetCheck() {

		}

		private InternetCheck(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			// The result is stored in the shared static field before the message is sent, so
			// handler reads the new value.
			HiCardConstants.IS_INTERNET_OK = HiCardUtils.isNetworkAvailable(context);
			handler.sendEmptyMessage(0);
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			if (!HiCardConstants.IS_INTERNET_OK) {
				showAlertDialog("No internet connection found !\r\n\r\nSome feature needs internet connection to get work, but you can enjoy most feature right now.");
			}
		}
	};

	private class DelayOperate implements Runnable {

		@Override
		public void run() {
			// Sleeps only while IS_DELAY is set; if the sleep is interrupted, the interruption is
			// ignored and the message is still sent, so the dialog is always dismissed.
			if (HiCardConstants.IS_DELAY) {
				try {
					Thread.sleep(HiCardConstants.DELAY_PAGE_TIME);
				} catch (InterruptedException ie) {

				}
			}
			handleDelay.sendEmptyMessage(0);
		}
	}
}
