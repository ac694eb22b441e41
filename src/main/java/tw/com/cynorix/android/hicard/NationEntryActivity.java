/*
 * Lists every nationality read from the raw nationality resource, lets the user jump through it by
 * typing an English-name prefix, and saves the chosen one. onCreate shows a wait dialog and starts
 * LoadNationThread, which parses the file into flagList off the UI thread and then messages
 * handler to attach FlagListAdapter. A tap on any part of a row calls doClick, which writes the
 * choice to preferences and the shared profile, then returns to NationActivity. Back works only
 * once a nation is set, and returns after a short timed dialog.
 */
package tw.com.cynorix.android.hicard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

import tw.com.cynorix.android.hicard.bean.NationBean;
import tw.com.cynorix.android.hicard.util.ErrorCodeUtils;
import tw.com.cynorix.android.hicard.util.HiCardConstants;
import tw.com.cynorix.android.hicard.util.HiCardUtils;

/**
 * 國籍列表入口
 */
public class NationEntryActivity extends Activity {
	
	/**
	 * 返回按鈕
	 */
	private Button btnBack = null;
	/**
	 * 清除文字按鈕
	 */
	private Button btnX = null;
	/**
	 * 輸入框
	 */
	private EditText key = null;
	/**
	 * 國籍列表
	 */
	private ListView list = null;
	
	/**
	 * Filled by the loader thread, then read by the adapter and the prefix search; order follows
	 * the resource file, which the first-match search depends on.
	 */
	private LinkedList<NationBean> flagList = null;
	/**
	 * 等待視窗
	 */
	private ProgressDialog dialog = null;
	private LoadNationThread thread = new LoadNationThread();
	/**
	 * Set by the first pick so a second tap, from the row, flag or text listener, cannot save and
	 * launch twice; nothing here resets it.
	 */
	private boolean isClick = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("HICARD", "ON Nation Entry create......");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nation_entry);
		
		// 控制音量
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// initUI must create flagList before the loader thread starts adding to it.
		initUI();
		
		dialog = ProgressDialog.show(this, "Hi NiHao", "Preparing...", false);
		new Thread(thread).start();
		
		System.gc();
		
	}
	
	/**
	 * 初始化UI
	 */
	private void initUI() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new ButtonClickHandler());
		btnX = (Button) findViewById(R.id.btnX);
		btnX.setOnClickListener(new ButtonClickHandler());
		key = (EditText) findViewById(R.id.key);
		key.addTextChangedListener(new TextListener());
		list = (ListView) findViewById(R.id.list);
		flagList = new LinkedList<NationBean>();
	}
	
	/**
	 * 顯示例外對話窗
	 * @param message 	訊息
	 */
	private void showErrorDialog(String message) {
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
	
	/**
	 * 讀入國籍檔並建立國旗列表
	 */
	private void fillFlagList() {
		// Each line that starts with <string> after trimming, e.g. "<string>Canada|加拿大|jiā ná
		// dà|jia1 na2 da4</string>", becomes one bean; blank and other lines are skipped.
		InputStream input = getResources().openRawResource(R.raw.nationality);
		BufferedReader reader = null;
		String line = "";
		try {
			reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			// line starts as an empty string so the loop is entered; readLine returning null at
			// the end stops it.
			while(line != null) {
				line = reader.readLine();
				if(line != null && !"".equals(line)) {
					line = line.trim();
					if(line.startsWith("<string>")) {
						NationBean bean = new NationBean();
						// 8 is the length of "<string>", and the 9 cut from the end is the length
						// of "</string>", leaving the four bar-separated fields.
						int startPos = line.indexOf("<string>") + 8;
						line = line.substring(startPos, line.length()-9);
						// Fields are English name, Chinese name, marked pinyin, numbered pinyin;
						// the bar is escaped because split takes a regex.
						String[] section = line.split("\\|");
						bean.setCName(section[1]);
						bean.setEName(section[0]);
						bean.setPinyin(section[2]);
						bean.setPinyin2(section[3]);
						
						// The flag path comes from the numbered pinyin with spaces removed: "jia1
						// na2 da4" gives "flag/jia1na2da4.jpg", the same default NationActivity
						// uses.
						String fileName = "flag/" + section[3].replaceAll(" ", "") + ".jpg";
						
						bean.setFileName(fileName);
						flagList.add(bean);
					}
					

				}
			}
		} catch(Exception e) {
			// Any error, such as a line with fewer than four fields, stops reading; beans parsed
			// before it stay in the list, and the error dialog finishes the screen.
			Log.i("HICARD", "Error on fillFlagList - " + e.toString());
			e.printStackTrace();
			// This runs on the load thread; the dialog is shown on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_11));
				}
			});
		} finally {
			try {
				reader.close();
				input.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * 國籍串列刷新
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread after loading ends, so the adapter is attached only once
			// flagList is complete.
			list.setAdapter(new FlagListAdapter());
			dialog.dismiss();
		}
		
	};
	
	/**
	 * 國籍列表載入執行緒
	 */
	private class LoadNationThread implements Runnable {
		
		@Override
		public void run() {
			fillFlagList();
			handler.sendEmptyMessage(0);
		}
		
	}
	
	/**
	 * 自訂列表物件
	 */
	private class FlagListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return flagList.size();
		}

		@Override
		public Object getItem(int position) {
			return flagList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are told apart by position.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final NationBean nation = flagList.get(position);
			View row = convertView;
			ViewHolder holder = null;
			// A recycled row keeps its holder in its tag, which saves the view lookups; contents
			// and listeners are set again below for the current position.
			if(row == null) {
				row = View.inflate(NationEntryActivity.this, R.layout.nation_sub, null);
				holder = new ViewHolder();
				holder.flag = (ImageView) row.findViewById(R.id.flag);
				holder.text = (TextView) row.findViewById(R.id.text);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			
			if(nation!=null) {

				try {
					holder.flag.setBackgroundDrawable(HiCardUtils.getNationFlagByFileName(NationEntryActivity.this, nation.getFileName()));
				} catch(Exception e) {
					Log.e("HICARD", "Error on reading flag, " + e.toString());
					e.printStackTrace();
					// When the flag can't be read the row shows a placeholder image instead of
					// failing.
					holder.flag.setBackgroundResource(R.drawable.nation_no_nation);
				}
				holder.text.setText(nation.getEName());

				// Row, flag and text each get a listener bound to this position's bean, so a
				// recycled row never acts on the nation it showed before.
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doClick(nation);
					}
					
				});
				holder.flag.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						doClick(nation);
					}
				});
				holder.text.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						doClick(nation);
					}
				});
				
			}

			return row;
		}
		
		/**
		 * 按鈕點下儲存國籍資料
		 */
		private void doClick(NationBean nation) {
			try {
				if(!isClick) {
					isClick = true;
					// 如果有變更國籍
					if(! nation.getEName().equals(HiCardConstants.PROFILE.getNation().getEName())) {
						HiCardConstants.PROFILE.setNation(nation);

						Context context = NationEntryActivity.this.getApplicationContext();
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("c_nation", nation.getCName());
						editor.putString("e_nation", nation.getEName());
						editor.putString("c_nation_p1", nation.getPinyin());
						editor.putString("c_nation_p2", nation.getPinyin2());
						editor.putString("nation_flag", nation.getFileName());
						// A new nation resets the third practice: its stored score, the profile
						// score at index 2 and its cached practice file.
						editor.putInt("practice3", 0);
						editor.commit();
						HiCardConstants.PROFILE.setPracticeScoreByIndex(2, 0);
						HiCardConstants.PRACTICE_FILE[2] = null;
					}
					// With IS_DELAY false, NationActivity's delay thread posts at once without
					// sleeping.
					HiCardConstants.IS_DELAY = false;
					Intent intent = new Intent(NationEntryActivity.this, NationActivity.class);
					startActivity(intent);
					finish();
				}
			} catch(Exception e) {
				Log.e("HICARD", "Error on saving name when ok(NationEntry), " + e.toString());
				e.printStackTrace();
				showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_12));
			}
		}
		
	}
	
	static class ViewHolder {
		ImageView flag = null;
		TextView text = null;
	}
	
	@Override
	public void onBackPressed() {
		return;
	}
	
	/**
	 * 按鈕動作處理
	 */
	private class ButtonClickHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(v == btnBack) {
				// With no nation set, back only shows a toast and the screen stays.
				if(!HiCardConstants.PROFILE.getNation().isAvailable()) {
					Toast.makeText(NationEntryActivity.this, "Select your nationality, and proud of it", Toast.LENGTH_LONG).show();
				} else {
					dialog = ProgressDialog.show(NationEntryActivity.this, "Hi NiHao", "Preparing...", false);
					new Thread(new DelayClose()).start();
				}
			}
			if(v == btnX) {
				key.setText("");
			}

		}

	}
	
	/**
	 * 延遲關閉後返回國籍頁
	 */
	private Handler handlerDelayClose = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread: closes the wait dialog, then returns to NationActivity with
			// IS_DELAY false so that screen does not wait again.
			if(dialog!=null) {
				dialog.dismiss();
			}
			HiCardConstants.IS_DELAY = false;
			Intent intent = new Intent(NationEntryActivity.this, NationActivity.class);
			startActivity(intent);
			finish();
		}
		
	};
	
	/**
	 * 延遲關閉
	 */
	private class DelayClose implements Runnable {
		
		@Override
		public void run() {
			try {
				// Waits DELAY_CLOSE_TIME before posting; an interrupt only shortens the wait.
				Thread.sleep(HiCardConstants.DELAY_CLOSE_TIME);
			} catch (InterruptedException e) {
			}
			handlerDelayClose.sendEmptyMessage(0);
		}
		
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e("HICARD", "System memory is low, invoking onLowMemory()...");
		finish();
	}
	
	/**
	 * 輸入框文字變更監聽
	 */
	private class TextListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Lowercased to match getKeyPosition, which lowercases each name; e.g. typing "Ca"
			// scrolls to the first name starting with "ca".
			String text = s.toString().toLowerCase();
			Log.i("HICARD", "Text changed - " + text);
			int pos = getKeyPosition(text);
			// Empty text would match the first name anyway; either way the list scrolls to the
			// top.
			if(pos==0||"".equals(text)) {
				pos=0;
			}
			list.setSelection(pos);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
	}
	
	/**
	 * 取得輸入字串在陣列中的位置
	 * @param key	關鍵字
	 * @return 		關鍵字在 FlagList 中的位置
	 */
	private int getKeyPosition(String key) {
		// Linear scan that returns the first match, or 0 when nothing matches, so a miss scrolls
		// to the top just like a match on the first row.
		int ret = 0;
		for(int i=0; i<flagList.size(); i++) {
			NationBean bean = flagList.get(i);
			if(bean.getEName().toLowerCase().startsWith(key)) {
				ret = i;
				break;
			}
		}
		return ret;
	}
	
}
