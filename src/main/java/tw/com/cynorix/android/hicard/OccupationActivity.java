/*
 * Shows a searchable list of occupations, stores the user's choice, plays its spoken form and
 * moves on to other screens. Each onResume rebuilds the dictionary and voice helpers and restores
 * the saved occupation from SharedPreferences into the shared HiCardConstants.PROFILE. It then
 * binds the views in initUI and starts LoadOccupationThread, which parses the raw resource into
 * ocupaList while a progress dialog is up. The thread then messages handler, which dismisses the
 * dialog and attaches the adapter. Picking a row saves it to preferences and the profile, resets
 * one practice score, and redraws the Chinese and pinyin through setInfo.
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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

import tw.com.cynorix.android.hicard.bean.NameBean;
import tw.com.cynorix.android.hicard.bean.OccupationBean;
import tw.com.cynorix.android.hicard.exception.AudioHardwareException;
import tw.com.cynorix.android.hicard.exception.AudioResourceException;
import tw.com.cynorix.android.hicard.util.ErrorCodeUtils;
import tw.com.cynorix.android.hicard.util.HiCardConstants;
import tw.com.cynorix.android.hicard.util.HiCardDictionaryUtils;
import tw.com.cynorix.android.hicard.util.HiCardUtils;
import tw.com.cynorix.android.hicard.util.HiCardVoiceUtils;

/**
 * The empty onBackPressed means this screen is left only through btnBack, btnNext, an error
 * dialog's OK or onLowMemory.
 */
public class OccupationActivity extends Activity {

	/**
	 * Both helpers are replaced on every onResume; the previous voice is released first.
	 */
	private HiCardDictionaryUtils diction = null;
	private HiCardVoiceUtils voice = null;

	private Button btnBack = null;
	private Button btnNext = null;

	private Button btnX = null;

	private Button btnPlay = null;

	private EditText key = null;

	private LinearLayout textRoot = null;

	private ListView list = null;

	/**
	 * Filled on the load thread and read by the adapter only after handler attaches it; initUI
	 * replaces it on every resume, so the list is parsed again each time.
	 */
	private LinkedList<OccupationBean> ocupaList = null;

	/**
	 * Shared by the loading dialog and the delayed-close dialog; each handler dismisses whichever
	 * one is current.
	 */
	private ProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("HICARD", "ON Occupation create......");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.occupation);
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	}

	/**
	 * Runs from onResume before lockButtons and setInfo, which need these fields to be non-null.
	 */
	private void initUI() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new ButtonClickHandler());
		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new ButtonClickHandler());

		btnX = (Button) findViewById(R.id.btnX);
		btnX.setOnClickListener(new ButtonClickHandler());

		btnPlay = (Button) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new ButtonClickHandler());

		key = (EditText) findViewById(R.id.key);
		key.addTextChangedListener(new TextListener());

		// Returning true consumes D-pad up/down and Enter so they never reach the field's default
		// handling; all other keys return false and are handled normally.
		key.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP
						|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});

		textRoot = (LinearLayout) findViewById(R.id.name_root);

		list = (ListView) findViewById(R.id.list);
		list.setItemsCanFocus(true);

		ocupaList = new LinkedList<OccupationBean>();

	}

	/**
	 * Each button gets its own instance; the click is dispatched by comparing the view against the
	 * button fields.
	 */
	private class ButtonClickHandler implements View.OnClickListener {

		public void onClick(View v) {
			if (v == btnBack) {
				lockButtons(true);
				
				// If the profile's occupation does not report isAvailable, only a toast is shown
				// and the buttons are unlocked again, so nothing navigates.
				if (!HiCardConstants.PROFILE.getOccupation().isAvailable()) {
					Toast.makeText(OccupationActivity.this,
							"Please select your occupation", Toast.LENGTH_LONG)
							.show();
					lockButtons(false);
				} else {

					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(OccupationActivity.this
							.findViewById(R.id.key).getWindowToken(), 0);

					// While the search field is focused or has a selection, it is disabled and a
					// progress dialog shows until DelayClose hands off to handlerDelayClose.
					// Otherwise the same navigation happens at once.
					if (key.hasFocus() || key.hasSelection()) {

						key.setSelection(0, 0);
						key.setClickable(false);
						key.setFocusable(false);
						key.removeTextChangedListener(null);
						key.setEnabled(false);

						dialog = ProgressDialog.show(OccupationActivity.this,
								"Hi NiHao", "Preparing...", false);
						(new Thread(new DelayClose())).start();
					} else {
						key.setSelection(0, 0);
						Intent intent = new Intent(OccupationActivity.this,
								ChineseZodiacActivity.class);
						startActivity(intent);
						// Set in the same way as in handlerDelayClose, so both paths back leave
						// the profile in the same state.
						HiCardConstants.IS_DELAY = true;
						finish();
						overridePendingTransition(android.R.anim.slide_in_left,
								android.R.anim.slide_out_right);
					}
				}
			}

			if (v == btnNext) {
				lockButtons(true);
				
				if (!HiCardConstants.PROFILE.getOccupation().isAvailable()) {
					Toast.makeText(OccupationActivity.this,
							"Please select your occupation", Toast.LENGTH_LONG)
							.show();
					lockButtons(false);
				} else {
					System.gc();
					Bundle b = new Bundle();
					// PracticeListActivity receives FROM_FB as false.
					b.putBoolean("FROM_FB", false);
					Intent intent = new Intent(OccupationActivity.this,
							PracticeListActivity.class);
					intent.putExtras(b);
					startActivity(intent);
					finish();
				}

			}

			if (v == btnX) {
				// Clearing the text fires afterTextChanged with an empty string, which scrolls the
				// list back to the top.
				key.setText("");
			}

			// Only the valid branch locks and unlocks the buttons. The voice code comes from
			// setInfo, so it reflects the last occupation shown.
			if (v == btnPlay) {
				if (!HiCardConstants.PROFILE.getOccupation().isAvailable()) {
					Toast.makeText(OccupationActivity.this,
							"Please select your occupation", Toast.LENGTH_LONG)
							.show();
				} else {
					lockButtons(true);
					
					try {

						voice.fillVoiceBuffer(HiCardConstants.PROFILE
								.getVoiceOccupation(),
								HiCardConstants.PROFILE.getName().getSex());
						voice.playSound();
					} catch (AudioResourceException are) {
						Log.e("HICARD", "Error on playing voice(Occupation), "
								+ are.toString());
						are.printStackTrace();
						showErrorDialog(ErrorCodeUtils
								.parseCodeToString(ErrorCodeUtils.ERROR_01));
					} catch (AudioHardwareException ahe) {
						Log.e("HICARD", "Error on playing voice(Occupation), "
								+ ahe.toString());
						ahe.printStackTrace();
						showErrorDialog(ErrorCodeUtils
								.parseCodeToString(ErrorCodeUtils.ERROR_02));
					} catch (Exception e) {
						Log.e("HICARD", "Error on playing voice(Occupation), "
								+ e.toString());
						e.printStackTrace();
						showErrorDialog(ErrorCodeUtils
								.parseCodeToString(ErrorCodeUtils.ERROR_99));
					}

					lockButtons(false);
				}
			}
		}

	}

	/**
	 * Linear scan for the first entry whose lowercased English name starts with key; the caller
	 * has already lowercased key. With names [Actor, Accountant], "acc" gives 1, while "act" and
	 * "zz" both give 0, so a match on the first row cannot be told apart from no match.
	 */
	private int getKeyPosition(String key) {
		int ret = 0;

		for (int i = 0; i < ocupaList.size(); i++) {
			OccupationBean ocupa = ocupaList.get(i);
			if (ocupa.getEName().toLowerCase().startsWith(key)) {
				ret = i;
				break;
			}
		}

		return ret;
	}

	/**
	 * Cannot be cancelled; pressing OK finishes the activity, so it is used where the screen
	 * cannot go on.
	 */
	private void showErrorDialog(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Hi NiHao");
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);

		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		alertDialog.setNeutralButton("OK", okClick);

		// Showing Alert Message
		alertDialog.show();
	}

	// Entry lines look like <string>english|chinese|pinyin|numbered pinyin</string>
	private void fillOccupationInfo() {
		// Runs on LoadOccupationThread, not the UI thread.
		InputStream stream = getResources().openRawResource(R.raw.occupation);
		BufferedReader reader = null;
		String line = "";

		try {
			reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			int s = 0;
			// At end of file readLine returns null; continue goes back to the loop test, which
			// then stops. Blank lines are skipped.
			while (line != null) {
				line = reader.readLine();

				if (line == null || "".equals(line)) {
					continue;
				}

				line = line.trim();
				if (line.startsWith("<string>")) {
					OccupationBean ocupa = new OccupationBean();

					// Drops the 8-character opening tag and the last 9 characters, the closing
					// tag, so "<string>a|b|c|d</string>" becomes "a|b|c|d".
					s = line.indexOf("<string>");
					s = s + 8;
					line = line.substring(s, line.length() - 9);
					
					// The pipe is escaped because split takes a regular expression.
					String[] section = line.split("\\|");
					
					// Fields are taken in file order: English, Chinese, tone-marked pinyin,
					// numbered pinyin. A line with fewer than four fields throws and ends parsing
					// in the catch below.
					ocupa.setCName(section[1]);
					ocupa.setEName(section[0]);
					ocupa.setPinyin(section[2]);
					ocupa.setPinyin2(section[3]);

					ocupaList.add(ocupa);
				}
			}
		} catch (Exception e) {
			Log.i("HICARD", "Error on fillOccupationList - " + e.toString());
			e.printStackTrace();
			// This runs on the load thread; the dialog is shown on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					showErrorDialog(ErrorCodeUtils
							.parseCodeToString(ErrorCodeUtils.ERROR_11));
				}
			});
		} finally {
			try {
				reader.close();
				stream.close();
			} catch (IOException ioe) {
				Log.i("HICARD", "Error on closing input stream resource, "
						+ ioe.toString());
				ioe.printStackTrace();
			}
		}
	}

	private class TextListener implements TextWatcher {

		public void afterTextChanged(Editable s) {

			String str = s.toString().toLowerCase();

			Log.i("HICARD", "Text changed - " + str);

			// Typing "ac" scrolls to the first English name beginning with "ac"; with no match the
			// list goes to the top.
			int position = getKeyPosition(str);
			if (position == 0 || "".equals(str)) {
				position = 0;
			}
			list.setSelection(position);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	}

	@Override
	protected void onResume() {
		Log.i("HICARD", "Occu resume...!!");
		super.onResume();

		// Recreated on every resume; the last resume's voice is released first.
		diction = new HiCardDictionaryUtils(this);
		// The old player is released before being replaced, since onResume can run many times.
		if (voice != null) {
			voice.release();
		}
		voice = new HiCardVoiceUtils(this);

		try {
			Context context = getApplicationContext();
			SharedPreferences p = PreferenceManager
					.getDefaultSharedPreferences(context);
			// When nothing has been saved, these defaults give a male profile and a preset
			// occupation with index -1.
			HiCardConstants.PROFILE.getName().setSex(p.getInt("sex", NameBean.SEX_MALE));
			HiCardConstants.PROFILE.getOccupation().setIndex(
					p.getInt("ocupa_idx", -1));
			HiCardConstants.PROFILE.getOccupation().setCName(
					p.getString("ocupa_c", "會計師"));
			HiCardConstants.PROFILE.getOccupation().setEName(
					p.getString("ocupa_e", " Accountant"));
			HiCardConstants.PROFILE.getOccupation().setPinyin(
					p.getString("ocupa_p1", "kuài jì shī"));
			HiCardConstants.PROFILE.getOccupation().setPinyin2(
					p.getString("ocupa_p2", "kuai4 ji4 shi1"));
		} catch (Exception e) {
			Log.i("HICARD", "Error on reading prevoius setting, "
					+ e.toString());
			e.printStackTrace();
			// Unlike showErrorDialog, this dialog leaves the activity open.
			showAlertDialog(ErrorCodeUtils
					.parseCodeToString(ErrorCodeUtils.ERROR_12));
		}

		// Must run before lockButtons and setInfo below, which use the views it binds.
		initUI();

		dialog = ProgressDialog.show(OccupationActivity.this, "Hi NiHao",
				"Preparing...", false);

		(new Thread(new LoadOccupationThread())).start();
		
		lockButtons(false);

		try {

			// setInfo ignores the 0 passed here and scrolls using the saved index instead.
			if (HiCardConstants.PROFILE.getOccupation().isAvailable())
				setInfo(HiCardConstants.PROFILE.getOccupation(), 0);

		} catch (Exception e) {
			Log.i("HICARD", "Error on parsing pervious proerties at OccupationActivity, "
					+ e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs on the UI
	 * thread, where the dialog and list may be touched.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (dialog != null) {
				dialog.dismiss();
			}
			list.setAdapter(new OccupationListAdapter());
		}

	};

	/**
	 * Runs on the UI thread after DelayClose's wait and performs the same navigation as the
	 * immediate branch of btnBack.
	 */
	private Handler handlerDelayClose = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (dialog != null) {
				dialog.dismiss();
			}

			Intent intent = new Intent(OccupationActivity.this,
					ChineseZodiacActivity.class);
			startActivity(intent);
			HiCardConstants.IS_DELAY = true;
			finish();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
		}

	};

	private class LoadOccupationThread implements Runnable {

		public void run() {
			fillOccupationInfo();
			// Sent even when parsing failed, so the progress dialog is always dismissed.
			handler.sendEmptyMessage(0);
		}

	}

	/**
	 * Keeps the progress dialog up for 1.5 s before handlerDelayClose leaves for
	 * ChineseZodiacActivity. An interrupt only shortens the wait.
	 */
	private class DelayClose implements Runnable {

		public void run() {
			try {
				Thread.sleep(HiCardConstants.DELAY_CLOSE_TIME);
			} catch (InterruptedException e) {
			}
			handlerDelayClose.sendEmptyMessage(0);
		}

	}

	/**
	 * Reads ocupaList directly; every item id is 0.
	 */
	private class OccupationListAdapter extends BaseAdapter {

		public int getCount() {
			return ocupaList.size();
		}

		public Object getItem(int position) {
			return ocupaList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final OccupationBean ocupa = ocupaList.get(position);
			ViewHolder holder;

			// A new row is inflated and its TextView cached in a ViewHolder; a recycled row reuses
			// the holder and drops its focus before rebinding.
			if (convertView == null) {
				convertView = View.inflate(OccupationActivity.this,
						R.layout.occupation_sub, null);

				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				convertView.clearFocus();
			}

			if (ocupa != null) {
				holder.text.setFocusableInTouchMode(true);
				holder.text.setText(ocupa.getEName());
				// Gaining focus performs a click, so moving onto a row with the D-pad selects it
				// just as a tap does. Both listeners are set again on each bind so they capture
				// this row's bean and position.
				holder.text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							v.performClick();
						}
					}
				});
				holder.text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doClick(ocupa, position);
					}
				});
			}

			return convertView;
		}

		/**
		 * Skips all work when the English name equals the current one, so choosing the same
		 * occupation again keeps its practice score.
		 */
		private void doClick(final OccupationBean ocupa, int position) {
			lockButtons(true);
			if (!ocupa.getEName().equals(
					HiCardConstants.PROFILE.getOccupation().getEName())) {
				try {
					HiCardConstants.PROFILE.setOccupation(ocupa);

					Context context = getApplicationContext();
					SharedPreferences p = PreferenceManager
							.getDefaultSharedPreferences(context);
					SharedPreferences.Editor e = p.edit();
					e.putInt("ocupa_idx", position);
					e.putString("ocupa_c", ocupa.getCName());
					e.putString("ocupa_e", ocupa.getEName());
					e.putString("ocupa_p1", ocupa.getPinyin());
					e.putString("ocupa_p2", ocupa.getPinyin2());
					// The stored "practice6" and profile practice score index 5 are both zeroed
					// whenever the occupation changes.
					e.putInt("practice6", 0);
					e.commit();

					HiCardConstants.PROFILE.setPracticeScoreByIndex(5, 0);

					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// Hides the soft keyboard using tmpText's window token.
					imm.hideSoftInputFromWindow(OccupationActivity.this
							.findViewById(R.id.tmpText).getWindowToken(), 0);
					setInfo(ocupa, position);
				} catch (Exception e) {
					Log.e("HICARD", "Error on saving setting(Occupation), "
							+ e.toString());
					e.printStackTrace();
					showErrorDialog(ErrorCodeUtils
							.parseCodeToString(ErrorCodeUtils.ERROR_12));

				}
			}
			lockButtons(false);
		}

	}

	/**
	 * Rebuilds textRoot from the Chinese name and tone-marked pinyin at textRoot's current width.
	 * It scrolls to the profile's stored index unless that is -1; the position argument is not
	 * read. The voice code comes from the numbered pinyin and the user's sex, and btnPlay plays
	 * it.
	 */
	private void setInfo(OccupationBean ocupa, int position) {
		textRoot.removeAllViews();
		textRoot.addView(HiCardUtils.applyChineseWordLayoutByString(
				ocupa.getCName(), textRoot.getWidth(), Color.BLACK, 0, 0, this));
		textRoot.addView(HiCardUtils.applyEnglishWordLayoutByString(
				ocupa.getPinyin(), textRoot.getWidth(), Color.BLACK, 0, 0, this));

		int index = HiCardConstants.PROFILE.getOccupation().getIndex();
		if (index != -1) {
			list.setSelection(index);
		}

		String[] pinyinArray = { ocupa.getPinyin2() };
		HiCardConstants.PROFILE
				.setVoiceOccupation(diction.queryVoiceCode(pinyinArray,
						HiCardConstants.PROFILE.getName().getSex()));

	}

	/**
	 * Changes only clickability; the list rows and the search field stay active.
	 */
	private void lockButtons(boolean b) {
		btnBack.setClickable(!b);
		btnNext.setClickable(!b);
		btnX.setClickable(!b);
		btnPlay.setClickable(!b);

	}

	static class ViewHolder {
		TextView text;
	}
	
	/**
	 * Cancelable, and its OK does nothing, so the screen continues after a failed preference read.
	 */
	private void showAlertDialog(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Hi NiHao");
		alertDialog.setMessage(message);

		// Setting OK Button
		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		};

		alertDialog.setNeutralButton("OK", okClick);

		// Showing Alert Message
		alertDialog.show();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e("HICARD", "System memory is low, invoking onLowMemory()...");
		// Closes this screen whenever the system reports low memory.
		finish();
	}

	@Override
	public void onBackPressed() {
		
	}
}
