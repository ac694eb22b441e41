/*
 * Shows the saved nationality (flag, Chinese name with pinyin, and English name) and lets the user
 * hear it spoken, change it or move on. onResume copies the stored values into the shared
 * HiCardConstants.PROFILE and binds the views through initUI. It then starts the wait dialog via
 * delay, fills the views and looks up a voice code that the play button later feeds to the voice
 * module. initUI has to run before delay and lockButtons, because both touch the button fields.
 * Each exit path locks the buttons, starts the next activity and finishes this one; Back and Next
 * also set the shared IS_DELAY flag.
 */
package tw.com.cynorix.android.hicard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import tw.com.cynorix.android.hicard.bean.NameBean;
import tw.com.cynorix.android.hicard.exception.AudioHardwareException;
import tw.com.cynorix.android.hicard.exception.AudioResourceException;
import tw.com.cynorix.android.hicard.util.ErrorCodeUtils;
import tw.com.cynorix.android.hicard.util.HiCardConstants;
import tw.com.cynorix.android.hicard.util.HiCardDictionaryUtils;
import tw.com.cynorix.android.hicard.util.HiCardUtils;
import tw.com.cynorix.android.hicard.util.HiCardVoiceUtils;

public class NationActivity extends Activity {
	
	/**
	 * 字典模組
	 */
	private HiCardDictionaryUtils diction = null;
	/**
	 * 聲音模組
	 */
	private HiCardVoiceUtils voice = null;
	/**
	 * 返回按鈕
	 */
	private Button btnBack = null;
	/**
	 * 下一頁按鈕
	 */
	private Button btnNext = null;
	/**
	 * 播放按鈕
	 */
	private Button btnPlay = null;
	/**
	 * 選擇按鈕
	 */
	private Button btnSelect = null;
	/**
	 * 框架(顯示中文字及拼音)
	 */
	private LinearLayout textRoot = null;
	/**
	 * 國名
	 */
	private TextView nation = null;
	/**
	 * 國旗
	 */
	private ImageView flag = null;
	/**
	 * 等待視窗
	 */
	private ProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("HICARD", "ON Nation create......");
		super.onCreate(savedInstanceState);
		// Only the layout and volume stream are set here; views, profile data and audio are
		// rebuilt in onResume, so each return to this screen reloads them.
		setContentView(R.layout.nation);
		
		// 控制音量
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	}
	
	/**
	 * 初始化UI
	 */
	private void initUI() {
		// Every clickable view, the flag included, gets a ButtonClickHandler, which tells them
		// apart by comparing the clicked view with these fields.
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new ButtonClickHandler());
		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new ButtonClickHandler());
		btnPlay = (Button) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new ButtonClickHandler());
		btnSelect = (Button) findViewById(R.id.btnSelect);
		btnSelect.setOnClickListener(new ButtonClickHandler());

		flag = (ImageView) findViewById(R.id.flag);
		flag.setOnClickListener(new ButtonClickHandler());

		textRoot = (LinearLayout) findViewById(R.id.name_root);
		nation = (TextView) findViewById(R.id.nation);
	}
	
	/**
	 * 顯示例外對話窗
	 * @param message 	訊息
	 */
	private void showErrorDialog(String message) {
		// Non-cancelable dialog whose OK finishes the activity, so the user cannot stay on a
		// screen whose data failed; showAlertDialog below only closes itself.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Hi NiHao");
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		alertDialog.setNeutralButton("OK", okClick);
		alertDialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilt on each resume; used below to turn the stored numbered pinyin into a voice code.
		diction = new HiCardDictionaryUtils(this);
		// onResume can run several times on one instance, so the previous voice module is released
		// before a new one replaces it.
		if(voice != null) {
			voice.release();
		}
		voice = new HiCardVoiceUtils(this);
		try {
			Context context = this.getApplicationContext();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			// Saved values go into the shared profile that other screens read; missing keys fall
			// back to male and Canada, so a first run still has a nation to show.
			HiCardConstants.PROFILE.getName().setSex(settings.getInt("sex", NameBean.SEX_MALE));
			HiCardConstants.PROFILE.getNation().setCName(settings.getString("c_nation", "加拿大"));
			HiCardConstants.PROFILE.getNation().setEName(settings.getString("e_nation", "Canada"));
			HiCardConstants.PROFILE.getNation().setPinyin(settings.getString("c_nation_p1", "jiā ná dà"));
			HiCardConstants.PROFILE.getNation().setPinyin2(settings.getString("c_nation_p2", "jia1 na2 da4"));
			HiCardConstants.PROFILE.getNation().setFileName(settings.getString("nation_flag", "flag/jia1na2da4.jpg"));
		} catch(Exception e) {
			Log.i("HICARD", "Error on reading prevoius setting, " + e.toString());
			e.printStackTrace();
			// A read failure only warns with a dismissible alert; the profile keeps whatever was
			// set before the failing key.
			showAlertDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_12));
		}

		// Views must be bound before delay and lockButtons touch the button fields.
		this.initUI();
		
		// delay shows the wait dialog and starts the thread whose message later dismisses it and
		// unlocks the buttons.
		delay();
		lockButtons(false);
		
		// 如果有設定國籍
		if(HiCardConstants.PROFILE.getNation().isAvailable()) {
			// 國旗
			try {
				// A null drawable leaves the layout's default image, while an IOException finishes
				// the screen through showErrorDialog.
				Drawable d = HiCardUtils.getNationFlagByFileName(this, HiCardConstants.PROFILE.getNation().getFileName());
				if(d != null) {
					flag.setImageDrawable(d);
				}
				
			} catch (IOException ioe) {
				Log.i("HICARD", "Error on getting nation flag drawable resource, " + ioe.toString());
				ioe.printStackTrace();
				showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_11));
			}
			
			// 中文
			textRoot.removeAllViews();
			textRoot.addView(HiCardUtils.applyChineseWordLayoutByString(
					HiCardConstants.PROFILE.getNation().getCName(), textRoot.getWidth(),
					Color.BLACK, 0, 0, this));
			// 拼音
			textRoot.addView(HiCardUtils.applyEnglishWordLayoutByString(
					HiCardConstants.PROFILE.getNation().getPinyin(), textRoot.getWidth(),
					Color.BLACK, 0, 0, this));
			
			// 英文
			try {
				String text = HiCardConstants.PROFILE.getNation().getEName();
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Names over 20 characters get smaller text and a smaller top margin; e.g.
				// "Canada" (6 characters) is shown at 26dip with a 30px top margin.
				if(text.length()>20) {
					params.setMargins(5, 20, 0, 0);
					nation.setLayoutParams(params);
					nation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				} else {
					params.setMargins(5, 30, 0, 0);
					nation.setLayoutParams(params);
					nation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
				}
				nation.setText(text);
				
				// 取得發音代碼
				String[] phonics = {HiCardConstants.PROFILE.getNation().getPinyin2()};
				// The lookup takes an array, here one element holding the whole numbered pinyin
				// such as "jia1 na2 da4"; the result is kept on the profile for the play button.
				HiCardConstants.PROFILE.setVoiceCodeNation(diction.queryVoiceCode(phonics, HiCardConstants.PROFILE.getName().getSex()));
			} catch(Exception e) {
				Log.i("HICARD", "Error on parsing nation info, " + e.toString());
				e.printStackTrace();
				showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_12));
			}
			
		}
	}
	
	/**
	 * 顯示 alert 對話窗
	 * @param message 	顯示字串
	 */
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

	/**
	 * The system back key is ignored; this screen is left only through its own buttons.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
		return;
	}
	
	/**
	 * 按鈕動作處理
	 */
	private class ButtonClickHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(v == btnBack) {
				lockButtons(true);
				// Back sets IS_DELAY true and Next sets it false; DelayOperate reads this shared
				// flag to decide whether to sleep.
				HiCardConstants.IS_DELAY = true;
				// The flag's background is cleared and the field nulled before leaving, after
				// which lockButtons skips the flag.
				if(flag!=null) {
					flag.setBackgroundDrawable(null);
					flag=null;
				}
				Intent intent = new Intent(NationActivity.this, NameActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
			if(v == btnNext) {
				lockButtons(true);
				// 如果目前尚未設定國籍
				if(!HiCardConstants.PROFILE.getNation().isAvailable()) {
					// Without a nation there is nothing to advance to, so the buttons are unlocked
					// again and the screen stays.
					Toast.makeText(NationActivity.this, "Press > to select your nationality", Toast.LENGTH_LONG).show();
					lockButtons(false);
					return;
				}
				
				HiCardConstants.IS_DELAY = false;
				if(flag!=null) {
					flag.setBackgroundDrawable(null);
					flag=null;
				}
				Intent intent = new Intent(NationActivity.this, ChineseZodiacActivity.class);
				startActivity(intent);
				finish();
			}
			if(v == btnSelect) {
				lockButtons(true);
				if(flag!=null) {
					flag.setBackgroundDrawable(null);
					flag=null;
				}
				Intent intent = new Intent(NationActivity.this, NationEntryActivity.class);
				startActivity(intent);
				finish();
			}
			// Tapping the flag opens the same picker as the select button.
			if(v == flag) {
				lockButtons(true);
				if(flag!=null) {
					flag.setBackgroundDrawable(null);
					flag=null;
				}
				Intent intent = new Intent(NationActivity.this, NationEntryActivity.class);
				startActivity(intent);
				finish();
			}
			if(v == btnPlay) {
				// 如果有設定國籍
				if(HiCardConstants.PROFILE.getNation().isAvailable()) {
					lockButtons(true);
					try {
						// The buffer is filled from the stored voice code and sex before playSound
						// runs; the finally unlocks the buttons whether or not playback failed.
						voice.fillVoiceBuffer(HiCardConstants.PROFILE.getVoiceCodeNation(),
								HiCardConstants.PROFILE.getName().getSex());
						voice.playSound();
					} catch(AudioResourceException are) { 
						Log.e("HICARD", "Error on playing voice(Nation), " + are.toString());
						are.printStackTrace();
						showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_01));
					} catch(AudioHardwareException ahe) { 
						Log.e("HICARD", "Error on playing voice(Nation), " + ahe.toString());
						ahe.printStackTrace();
						showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_02));
					} catch(Exception e) {
						Log.e("HICARD", "Error on playing voice(Nation), " + e.toString());
						e.printStackTrace();
						showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_99));
					}finally {
						lockButtons(false);
					}
				} else {
					Toast.makeText(NationActivity.this, "Press > to select your nationality", Toast.LENGTH_LONG).show();
				}
			}
		}

	}
	
	/**
	 * 延遲更新並顯示等待視窗
	 */
	private void delay() {
		lockButtons(true);
		// The buttons stay locked by the line above until handleDelay receives the worker thread's
		// message.
		dialog = ProgressDialog.show(this, "Hi NiHao", "Preparing...", false);
		new Thread(new DelayOperate()).start();
	}
	
	/**
	 * 延遲更新
	 */
	private Handler handleDelay = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread that created this Handler, so it may dismiss the dialog and
			// change the buttons, which the worker thread cannot.
			if(dialog!=null) {
				dialog.dismiss();
			}
			lockButtons(false);
			btnBack.setEnabled(true);
		}
		
	};
	
	/**
	 * 延遲執行緒
	 */
	private class DelayOperate implements Runnable {

		@Override
		public void run() {
			// Sleeps only when IS_DELAY is set, otherwise posts at once; an interrupt just ends
			// the wait early.
			if(HiCardConstants.IS_DELAY) {
				try {
					Thread.sleep(HiCardConstants.DELAY_PAGE_TIME);
				} catch (InterruptedException e) {
				}
			}
			handleDelay.sendEmptyMessage(0);
		}
	
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e("HICARD", "System memory is low, invoking onLowMemory()...");
		finish();
	}
	
	/**
	 * 鎖定按鈕(避免連點導致當機)
	 * @param lock		鎖定
	 */
	private void lockButtons(boolean lock) {
		// Only clickability changes; the enabled state and look of the buttons are left as they
		// are.
		btnBack.setClickable(!lock);
		btnNext.setClickable(!lock);
		btnPlay.setClickable(!lock);
		btnSelect.setClickable(!lock);
		// Leaving this screen drops the flag.
		if(flag != null) {
			flag.setClickable(!lock);
		}
	}
	
}
