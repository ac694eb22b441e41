/*
 * Shows the stored English name as a Chinese name with pinyin, plus a sex icon and an optional
 * photo, and lets the user hear the name or move to the neighbouring screens. onResume loads the
 * saved name, sex and photo flag from the default shared preferences into the shared
 * HiCardConstants.PROFILE and builds the dictionary and voice helpers. showName then fills in the
 * Chinese characters and sound keys, and those keys are used to query the voice codes. A message
 * to handler either opens name entry when no name is available, or shows a progress dialog while
 * DelayOperate waits on a worker thread, after which handleDelay unlocks the screen. lockButtons
 * blocks taps during waits and transitions, and release frees both helpers before the screen is
 * left.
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
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.InputStream;

import tw.com.cynorix.android.hicard.bean.NameBean;
import tw.com.cynorix.android.hicard.exception.AudioHardwareException;
import tw.com.cynorix.android.hicard.exception.AudioResourceException;
import tw.com.cynorix.android.hicard.exception.DatabaseException;
import tw.com.cynorix.android.hicard.util.ErrorCodeUtils;
import tw.com.cynorix.android.hicard.util.HiCardConstants;
import tw.com.cynorix.android.hicard.util.HiCardDictionaryUtils;
import tw.com.cynorix.android.hicard.util.HiCardUtils;
import tw.com.cynorix.android.hicard.util.HiCardVoiceUtils;

public class NameActivity extends Activity{
	
	private HiCardDictionaryUtils diction = null;
	private HiCardVoiceUtils voice = null;
	/**
	 * Two slots filled by showName: index 0 from the last-name entry and index 1 from the
	 * first-name entry. queryVoiceCode in onResume must only read it after showName has run.
	 */
	private String[] soundKey = new String[]{"", ""};

    private Button btnBack = null;
    private Button btnNext = null;
    private Button btnSpeak = null;
	private LinearLayout textRoot = null;
	private TextView name = null;
	private ImageView sex = null;
	private ImageView photo = null;
	private ProgressDialog dialog = null;
	private Bitmap bmp = null;
	
	/**
	 * Runs on the main thread once DelayOperate finishes. It dismisses the progress dialog and
	 * makes all four tap targets clickable again.
	 */
	private Handler handleDelay = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
			if (null != dialog) {
				dialog.dismiss();
			}
			lockButtons(false);
			btnBack.setEnabled(true);
        }
	};
	
	/**
	 * Sent once from onResume and handled only after onResume returns, because the message waits
	 * in the main-thread queue. By then the views are bound and the name lookups are done. With no
	 * name available it fakes a tap on the name area, which opens NameEntryActivity.
	 */
	private Handler handler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			if (!HiCardConstants.PROFILE.getName().isAvailable()) {
				textRoot.performClick();
			} else {
				delay();
			}
        }		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("HICARD", "ON Name create......");
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.name);
		// Makes the hardware volume keys change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Called on every onResume, before lockButtons, which needs all four views to be non-null.
	 * Each view gets its own ButtonClickHandler, which tells the views apart by identity.
	 */
	private void initUI() {
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new ButtonClickHandler());
		
		btnNext = (Button)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new ButtonClickHandler());
		
		btnSpeak = (Button)findViewById(R.id.btnSpeak);
		btnSpeak.setOnClickListener(new ButtonClickHandler());
		
		textRoot = (LinearLayout)findViewById(R.id.name_root);
		textRoot.setOnClickListener(new ButtonClickHandler());
		
		name = (TextView)findViewById(R.id.name);
		sex = (ImageView)findViewById(R.id.sex);
		photo = (ImageView)findViewById(R.id.photo);
	}	
	
	/**
	 * Locks the taps first so nothing can be pressed while the dialog is up. The worker thread
	 * hands control back through handleDelay, not by touching views itself.
	 */
	private void delay() {
		lockButtons(true);
		dialog = ProgressDialog.show(NameActivity.this, "Hi NiHao", "Preparing...", false);
        new Thread(new DelayOperate()).start();
	}	
	
	/**
	 * A sex value that is neither female nor male leaves the icon as it is. Each name part goes
	 * through forceLimitLength with a limit of 8 before the parts are joined with one space.
	 */
	private void setSex() {
		if (NameBean.SEX_FEMALE == HiCardConstants.PROFILE.getName().getSex()) {
			sex.setBackgroundResource(R.drawable.name_female);
		}
		if (NameBean.SEX_MALE == HiCardConstants.PROFILE.getName().getSex()) {
			sex.setBackgroundResource(R.drawable.name_male);
		}		
		String nameStr = HiCardUtils.forceLimitLength(HiCardConstants.PROFILE.getName().getEFirstName(), 8);
		nameStr += " ";
		nameStr += HiCardUtils.forceLimitLength(HiCardConstants.PROFILE.getName().getELastName(), 8);
		name.setText(nameStr);
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Both helpers are rebuilt on each resume because onPause releases them.
		diction = new HiCardDictionaryUtils(this);
		voice = new HiCardVoiceUtils(this);
		try {
            Context context = getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            HiCardConstants.PROFILE.getName().setEFirstName(prefs.getString("e_first_name", ""));
            HiCardConstants.PROFILE.getName().setELastName(prefs.getString("e_last_name", ""));
            // With no stored value, sex defaults to male and the photo flag defaults to PHOTO_NO.
            HiCardConstants.PROFILE.getName().setSex(prefs.getInt("sex", NameBean.SEX_MALE));
            setPhoto(prefs.getInt("photo", NameBean.PHOTO_NO));
        } catch (Exception e) {
            Log.i("HICARD", "Error on reading prevoius setting, " + e.toString());
            e.printStackTrace();
            // This failure only shows a dismissible alert. The screen goes on with whatever
            // profile values were set before the exception.
            showAlertDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_12));
		}	
		initUI();
		System.gc();
		// Sending the message here still lets the lookups below run first, since the message is
		// handled after onResume.
		handler.sendEmptyMessage(0);
		lockButtons(false);
		try {				
			if (HiCardConstants.PROFILE.getName().isAvailable()) {
				setSex();
				showName(HiCardConstants.PROFILE.getName().getEFirstName().toLowerCase(), HiCardConstants.PROFILE.getName().getELastName().toLowerCase());
				// Relies on soundKey, which showName fills on the line above, so these two calls
				// must stay in this order.
				HiCardConstants.PROFILE.setVoiceCodeName(diction.queryVoiceCode(soundKey, HiCardConstants.PROFILE.getName().getSex()));
				String c[] = HiCardConstants.PROFILE.getVoiceCodeName();
				for (int i = 0; i < c.length; i++) {
					Log.i("HICARD", "Voice code: " + c[i]);
				}
				bmp = HiCardConstants.PROFILE.getName().getPhoto();
				Log.d("HICARD", "Resume name, photo - " + String.valueOf(bmp == null));
				if (null != bmp) {
					Log.d("HICARD", "Resume name, set photo...");
					photo.setImageBitmap(bmp);
				} else {
					photo.setImageResource(R.drawable.name_no_photo);
				}
			}
		} catch (Exception e) {
			Log.e("HICARD", "Erro on parse name, " + e.toString());
			e.printStackTrace();
			// showErrorDialog closes the activity when OK is pressed, so a failed lookup ends this
			// screen.
			showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_11));
		}
	}

	/**
	 * Records the flag in the profile. On PHOTO_YES it reads a fixed file on external storage
	 * twice: first for its bounds only, then for a scaled-down bitmap. Any decode failure sets the
	 * profile photo to null instead of passing the error on.
	 */
	private void setPhoto(int p) throws Exception {
		Log.i("HICARD", "Has photo: " + p);
		HiCardConstants.PROFILE.getName().setHasPhoto(p);
		if (p == NameBean.PHOTO_YES) {
			InputStream in = null;
			try {
				String filename = Environment.getExternalStorageDirectory() + "/hi_ni_hao_photo.jpg";
				BitmapFactory.Options o = new BitmapFactory.Options();  
				//decode size
				o.inJustDecodeBounds = true;  
				in = new FileInputStream(filename);
				BitmapFactory.decodeStream(in, null, o);
                in.close();
                Log.d("HICARD", "Before width: " + o.outWidth + ", height: " + o.outHeight);    
                in = new FileInputStream(filename);
                //resize
                o.inSampleSize = Math.max(o.outWidth / 300, o.outHeight / 188);
                o.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeStream(in, null, o);
                // After decoding, outWidth and outHeight hold the scaled size.
                Log.d("HICARD", "After width: " + o.outWidth + ", height: " + o.outHeight);
                if (null != bmp) {
                	HiCardConstants.PROFILE.getName().setPhoto(bmp);
                }
			} catch (Exception e) {
				Log.e("HICARD", "Error on loading/resizing image, " + e.toString());
				e.printStackTrace();
				HiCardConstants.PROFILE.getName().setPhoto(null);
			} finally {
				// The stream is closed even after a decode error; an exception from this close is
				// the only one setPhoto passes on.
				if (null != in) {
					in.close();
				}
			}
		} else {
			HiCardConstants.PROFILE.getName().setPhoto(null);
		}
	}
	
	/**
	 * Unlike showErrorDialog, OK here only dismisses the alert and the screen stays open.
	 */
	private void showAlertDialog(String message) {    
		AlertDialog.Builder dialog = new AlertDialog.Builder(NameActivity.this);    
		dialog.setTitle("Hi NiHao");  
		dialog.setMessage(message);    
		DialogInterface.OnClickListener dialNeutral = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		dialog.setNeutralButton("OK", dialNeutral);   
		dialog.show();
	}
	
	/**
	 * Each dictionary result is split on '|': field 1 is used as the Chinese characters, field 2
	 * as pinyin and field 3 as the sound key. A result with fewer than four fields throws, and
	 * onResume reports that as ERROR_11. Characters from the last name come first in chName,
	 * followed by those of the first name.
	 */
	private void showName(String firstName, String lastName) {
		Log.i("HICARD", firstName + ", " + lastName);
		String chName = "";
		String enName = "";
		String output = diction.queryDic(lastName, HiCardDictionaryUtils.TYPE_NAME_LAST);
		String[] words = output.split("\\|");
		chName += words[1];
		enName += words[2] + " ";
		soundKey[0] = words[3];
		HiCardConstants.PROFILE.getName().setCLastName(words[1]);
		HiCardConstants.PROFILE.getName().setLastNamePinyin(words[2]);
		HiCardConstants.PROFILE.getName().setLastNamePinyin2(words[3]);
		
		if (HiCardConstants.PROFILE.getName().getSex() == NameBean.SEX_FEMALE) {
			output = diction.queryDic(firstName, HiCardDictionaryUtils.TYPE_NAME_FEMALE);
		}
		if (HiCardConstants.PROFILE.getName().getSex() == NameBean.SEX_MALE) {
			output = diction.queryDic(firstName, HiCardDictionaryUtils.TYPE_NAME_MALE);
		}
		words = output.split("\\|");
		chName += words[1];
		enName += words[2] + " ";
		soundKey[1] = words[3];
		HiCardConstants.PROFILE.getName().setCFirstName(words[1]);
		HiCardConstants.PROFILE.getName().setFirstNamePinyin(words[2]);
		HiCardConstants.PROFILE.getName().setFirstNamePinyin2(words[3]);

		// Replaces any earlier layout so that repeated resumes do not stack the name views twice.
		textRoot.removeAllViews();
		textRoot.addView(HiCardUtils.applyChineseWordLayoutByString(chName, textRoot.getWidth(), 
				Color.BLACK, 25, 0, this));
		textRoot.addView(HiCardUtils.applyEnglishWordLayoutByString(enName, textRoot.getWidth(), 
				Color.WHITE, 18, 0, this));
	}	
	
	private class ButtonClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Back and Next leave only when release succeeds. Otherwise the screen stays, and
			// release shows an error dialog for the two typed failures.
			if (v == btnBack) {
				if (release()) {
					lockButtons(true);
					// DelayOperate sleeps only while IS_DELAY is true. Going back sets it, and
					// going forward to NationActivity clears it.
					HiCardConstants.IS_DELAY = true;
					// The view drops the bitmap before the bitmap is recycled, so the ImageView
					// never draws a recycled bitmap.
					photo.setImageBitmap(null);
					photo=null;
					if (null != bmp) {
						bmp.recycle();
						bmp = null;
					}
					Intent intent = new Intent(NameActivity.this, IntroActivity.class); 
					startActivity(intent);
					finish();
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				}
        	}
        	if (v == btnNext) {
        		if (release()) {
        			lockButtons(true);
        			if (!HiCardConstants.PROFILE.getName().isAvailable()) {
        				Toast.makeText(NameActivity.this, "Press white area to fill your name", 
        						Toast.LENGTH_LONG).show();
				// The screen stays open, so taps are unlocked again.
				lockButtons(false);
        			} else {        				
        				photo.setImageBitmap(null);
        				photo = null;
        				if (null != bmp) {
        					bmp.recycle();
        					bmp = null;
        				}
        				HiCardConstants.IS_DELAY = false;
        				Intent intent = new Intent(NameActivity.this, NationActivity.class); 
        				startActivity(intent);
        				finish();
        			}
        		}
        	}
        	if (v == btnSpeak) {
        		if (!HiCardConstants.PROFILE.getName().isAvailable()) {
        			Toast.makeText(NameActivity.this, "Press white area to fill your name", 
        					Toast.LENGTH_LONG).show();
        		} else {
	        		// Taps are locked only around the fill-and-play calls and are unlocked on
	        		// every path, including after an error dialog.
	        		lockButtons(true);
	        		try {
	        			voice.fillVoiceBuffer(HiCardConstants.PROFILE.getVoiceCodeName(), HiCardConstants.PROFILE.getName().getSex());
						voice.playSound();
					} catch (AudioResourceException are) {
						Log.e("HICARD", "Error on playing voice(Name), " + are.toString());
						are.printStackTrace();
						showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_01));
					} catch (AudioHardwareException ahe) {
						Log.e("HICARD", "Error on playing voice(Name), " + ahe.toString());
						ahe.printStackTrace();
						showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_02));
					} catch (Exception e) {
						Log.e("HICARD", "Error on playing voice(Name), " + e.toString());
						e.printStackTrace();
						showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_99));
					}
	        		lockButtons(false);
        		}
        	}
        	if (v == textRoot) {
    			// The helpers are released in onPause.
    			lockButtons(true);
        		Intent intent = new Intent(NameActivity.this, NameEntryActivity.class); 
        		startActivity(intent);
        		finish();
        	}
		}		
	}
	
	/**
	 * Runs on a worker thread. If interrupted, it simply stops sleeping early. It always posts to
	 * handleDelay, so the dialog and buttons are changed only on the main thread.
	 */
	private class DelayOperate implements Runnable {    	
		
		@Override
	    public void run() {
			if (HiCardConstants.IS_DELAY) {
					try {
						Thread.sleep(HiCardConstants.DELAY_PAGE_TIME);
					} catch (InterruptedException e) {
					}	
				}
				handleDelay.sendEmptyMessage(0);
			}
		};
	
	/**
	 * Every way out of the screen, and every pause, releases the helpers that onResume builds.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		release();
	}

	/**
	 * The back key does nothing. The screen is left only through its own buttons, the name area,
	 * an error dialog or low memory.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Changes only clickability, not the enabled state, so the views look the same while locked.
	 */
	private void lockButtons(boolean lock) {
		btnBack.setClickable(!lock);
		btnNext.setClickable(!lock);
		btnSpeak.setClickable(!lock);
		textRoot.setClickable(!lock);
	}	
	
	private void showErrorDialog(String message) {    
		AlertDialog.Builder dialog = new AlertDialog.Builder(NameActivity.this);    
		dialog.setTitle("Hi NiHao");  
		dialog.setMessage(message);    
		dialog.setCancelable(false);
		DialogInterface.OnClickListener dialNeutral = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		dialog.setNeutralButton("OK", dialNeutral);   
		dialog.show();
	}	
		
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e("HICARD", "System memory is low, invoking onLowMemory()...");
		// Finishing on low memory lets onPause run release and frees this screen's resources.
		finish();
	}
	
	/**
	 * Returns true only if both helpers are released without an exception. Voice is released
	 * first, so a failure there skips releasing the dictionary.
	 */
	private boolean release() {
		boolean b;
		try {			
			voice.release();
			diction.release();
			b = true;
		} catch (AudioHardwareException ahe) {
			Log.e("HICARD", "Error on playing voice(Name), " + ahe.toString());
			ahe.printStackTrace();
			showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_02));
			b = false;
		} catch (DatabaseException de) {
			Log.e("HICARD", "Error on playing voice(Name), " + de.toString());
			de.printStackTrace();
			showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_11));
			b = false;
		} catch (Exception e) {
			Log.e("HICARD", "Error on releasing NameActivity, " + e.toString());
			e.printStackTrace();
			b = false;
		}
		return b;
	}
}
