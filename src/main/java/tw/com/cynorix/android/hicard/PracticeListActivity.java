/*
 * Shows a seven-row conversation practice list built from the shared profile in
 * HiCardConstants.PROFILE, which onResume reloads from default shared preferences each time the
 * screen comes to the front. Each row fills template sentences in Chinese, English and spelled
 * form by replacing "#0#" with a profile field, shows a score image, and opens
 * PracticeSpeakActivity with that row's strings and index. On a resume not flagged FROM_FB, a
 * background thread writes the profile to a cache file, posts it to the server as a multipart form
 * and then deletes the file. The Back and Next buttons replace this activity with
 * OccupationActivity or the share screen, while the hardware back and search keys are swallowed.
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
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import tw.com.cynorix.android.hicard.bean.NameBean;
import tw.com.cynorix.android.hicard.util.ErrorCodeUtils;
import tw.com.cynorix.android.hicard.util.HiCardConstants;
import tw.com.cynorix.android.hicard.util.HiCardUtils;

/**
 * 會話練習列表介面
 */
public class PracticeListActivity extends Activity {
	/**
	 * Language codes for getListString and getFacebookPostString; TYPE_SPELL is handled only by
	 * getListString, so getFacebookPostString returns "" for it.
	 */
	private final int TYPE_CHINESE = 1;
	private final int TYPE_ENGLISH = 2;
	private final int TYPE_SPELL = 3;

	private Button btnBack = null;
	private Button btnNext = null;
	private ListView list = null;

	/**
	 * One Runnable for the whole activity; isUploaded is set before the thread starts and never
	 * reset, so this instance starts the upload at most once.
	 */
	private UploadProFile upload = new UploadProFile();
	private boolean isUploaded = false;
	private PracticeListAdapter listAdp = null;
	private ProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("HICARD", "ON Practice List create......");
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.practice);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		listAdp = new PracticeListAdapter();
	}

	/**
	 * Runs on every resume, so it attaches new ButtonClickHandler instances and reattaches the
	 * same adapter each time.
	 */
	private void initUI() {
		this.btnBack = (Button) this.findViewById(R.id.btnBack);
		this.btnBack.setOnClickListener(new ButtonClickHandler());
		this.btnNext = (Button) this.findViewById(R.id.btnNext);
		this.btnNext.setOnClickListener(new ButtonClickHandler());
		this.list = (ListView) this.findViewById(R.id.list);
		this.list.setAdapter(this.listAdp);
	}

	/**
	 * Must be called on the UI thread, which is why the upload thread posts it through
	 * runOnUiThread; the empty OK listener just lets the button dismiss the dialog.
	 */
	private void showAlertDialog(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		// set title
		alertDialog.setTitle("Hi NiHao");

		// set dialog message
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
	 * Post使用者的資料至伺服器
	 * @return 是否成功
	 */
	private boolean uploadInfo() {
		// Set to true only after the whole request body is sent and a response is read; every
		// catch path leaves it false.
		boolean ret = false;

		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		FileInputStream fis = null;
		File f = null;

		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";
		// Caps each read chunk at 1 * 1024 * 1024 = 1,048,576 bytes.
		int maxBufferSize = 1 * 1024 * 1024;

		try {
			// Stored in the shared flag so the NullPointerException handler below can tell a
			// missing network apart from other null failures.
			HiCardConstants.IS_INTERNET_OK = HiCardUtils.isNetworkAvailable(this);
			if(!HiCardConstants.IS_INTERNET_OK) {
				Log.i("HICARD", "No internet connection.");
				// Thrown before any file or connection exists, so the finally block has nothing to
				// close or delete.
				throw new NullPointerException("No internet connection.");
			}
			
			Log.i("HICARD", "Connecting to info post URL...");

			// If getTempFile returns null, the FileInputStream constructor throws
			// NullPointerException; the network flag is true then, so that failure is only logged.
			f = this.getTempFile();
			fis = new FileInputStream(f);

			URL url = new URL("http://" + HiCardConstants.SERVER_IP + "/post_info_and.php");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(20000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			Log.i("HICARD", "Setting post...");
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			// The header declares the boundary "*****"; each part opens with "--" plus the
			// boundary, and the body is closed with "--" plus the boundary plus "--".
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			dos = new DataOutputStream(conn.getOutputStream());

			dos.writeBytes(twoHyphens + boundary + lineEnd);
			// The form field's filename is the full local path of the cache file, including its
			// generated random part.
			dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + f.getPath() + "\""+ lineEnd);
			dos.writeBytes(lineEnd);

			// For a file, available() gives the bytes still unread. A 2,500,000-byte file is read
			// as 1,048,576, 1,048,576 and 402,824 bytes; then available() is 0, a zero-length read
			// returns 0 and the loop ends. An empty file skips the loop and sends an empty part.
			int bytesAvailable = fis.available();
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			int bytesRead = fis.read(buffer, 0, bufferSize);

			Log.i("HICARD", "Writting(uploading)...");
			while (bytesRead > 0) {
				dos.write(buffer, 0, bufferSize);
				bytesAvailable = fis.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fis.read(buffer, 0, bufferSize);
			}

			Log.i("HICARD", "Upload finished...");

			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

			// Reading the response code makes the connection send the request and wait for the
			// reply. Both results are discarded, so any HTTP status that comes back without an
			// exception counts as success.
			conn.getResponseCode();
			conn.getResponseMessage();

			Log.i("HICARD", "Get response...");

			dos.flush();

			ret = true;
		} catch (NullPointerException npe) {
			Log.i("HICARD", "Error on uploading user info, " + npe.toString());
			// 對話框需在UI執行緒顯示
			// Only a missing network is reported as one.
			if(!HiCardConstants.IS_INTERNET_OK) {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showAlertDialog("No internet connection found!\r\nPlease check network status.");
					}
				});
			}
			
		} catch (Exception e) {
			// I/O, URL and server errors land here and are only logged; no dialog is shown for
			// them.
			Log.i("HICARD", "Error on uploading user info, " + e.toString());
			e.printStackTrace();
			ret = false;
			
		} catch (Throwable t) {
			// 其他錯誤忽略
		} finally {
			// The closes have their own try so a failing close cannot stop the disconnect and file
			// delete after it.
			try {
				if(fis != null) {
					fis.close();
				}
				if(dos != null) {
					dos.close();
				}
			} catch (Exception e) {
			}
			if(conn != null) {
				conn.disconnect();
			}
			// The profile file is sent, or not, and is no longer needed.
			if(f != null) {
				f.delete();
			}
		}

		System.gc();
		return ret;
	}

	/**
	 * 建立暫存的檔案
	 * @return 暫存檔
	 */
	private File getTempFile() {
		// Creates the file in the app's cache directory with getTempFileName as prefix and ".txt"
		// as suffix; createTempFile inserts generated characters between them. Returns null if
		// creation fails, and the created file even if writing to it fails.
		File f = null;
		FileWriter fw = null;

		try {
			File outputDir = this.getCacheDir();
			f = File.createTempFile(this.getTempFileName(), ".txt", outputDir);

			fw = new FileWriter(f);
			fw.write(getFileContent());
			fw.flush();
			
		} catch (IOException e) {
			Log.i("HICARD", "Error on creating temp file, " + e.toString());
			e.printStackTrace();
			
		} catch (Throwable t) {
			// 其他錯誤忽略
		} finally {
			try {
				if(fw != null) {
					fw.close();
				}
			} catch (IOException e) {
			}
		}

		return f;
	}

	/**
	 * 取得暫存檔的檔案名稱
	 * @return 暫存檔檔名
	 */
	private String getTempFileName() {
		// Joins English first and last name, birthday as yyyyMMdd, a sex letter, the nation and
		// occupation English names. With first name X, last name Y, birthday 1985-06-01, female,
		// Canada and the default occupation this gives "XY19850601-ninhao-F-Canada-
		// Accountant-userinfo", keeping the default's leading space.
		StringBuffer sb = new StringBuffer();

		sb.append(HiCardConstants.PROFILE.getName().getEFirstName());
		sb.append(HiCardConstants.PROFILE.getName().getELastName());
		sb.append(HiCardUtils.toFormatDate(HiCardConstants.PROFILE.getZodiac().getBirthDay(), "yyyyMMdd"));
		sb.append("-ninhao-");
		// Any sex value other than SEX_FEMALE, including the SEX_MALE default, yields "M-".
		if (HiCardConstants.PROFILE.getName().getSex() == NameBean.SEX_FEMALE) {
			sb.append("F-");
		} else {
			sb.append("M-");
		}
		sb.append(HiCardConstants.PROFILE.getNation().getEName());
		sb.append("-");
		sb.append(HiCardConstants.PROFILE.getOccupation().getEName());
		sb.append("-userinfo");

		return sb.toString();
	}

	/**
	 * 取得暫存檔內容字串
	 * @return 檔案內容
	 */
	private String getFileContent() {
		// Builds CRLF-separated lines with tab separators: the same ID prefix as the file name,
		// English name then Chinese name (surname first), nation in English and Chinese, the birth
		// year written twice, and the occupation. The last line has no trailing line break.
		StringBuffer sb = new StringBuffer();

		sb.append("User ID\t");
		sb.append(HiCardConstants.PROFILE.getName().getEFirstName());
		sb.append(HiCardConstants.PROFILE.getName().getELastName());
		sb.append(HiCardUtils.toFormatDate(HiCardConstants.PROFILE.getZodiac().getBirthDay(), "yyyyMMdd"));
		sb.append("\r\n");
		sb.append(HiCardConstants.PROFILE.getName().getEFirstName());
		sb.append(" ");
		sb.append(HiCardConstants.PROFILE.getName().getELastName());
		sb.append("\t");
		sb.append(HiCardConstants.PROFILE.getName().getCLastName());
		sb.append(HiCardConstants.PROFILE.getName().getCFirstName());
		sb.append("\r\n");
		sb.append(HiCardConstants.PROFILE.getNation().getEName());
		sb.append(" ");
		sb.append(HiCardConstants.PROFILE.getNation().getCName());
		sb.append("\r\n");
		sb.append(HiCardUtils.toFormatDate(HiCardConstants.PROFILE.getZodiac().getBirthDay(), "yyyy"));
		sb.append("\t");
		sb.append(HiCardUtils.toFormatDate(HiCardConstants.PROFILE.getZodiac().getBirthDay(), "yyyy"));
		sb.append("\r\n");
		sb.append(HiCardConstants.PROFILE.getOccupation().getEName());
		sb.append("\t");
		sb.append(HiCardConstants.PROFILE.getOccupation().getCName());

		return sb.toString();
	}

	/**
	 * 取得Facebook發文的文字.
	 * @param type 語系類別代碼
	 * @return Facebook發文文字資料
	 */
	protected String getFacebookPostString(int type) {
		// Joins practice sentences 0, 1, 2 and 6. Chinese uses full-width marks, so the result
		// reads s0！s1，s2，s6。, and English reads "s0, s1. s2. s6.".
		StringBuffer sb = new StringBuffer();

		switch (type) {
		case TYPE_CHINESE:
			sb.append(getChineseString(0));
			sb.append("！");
			sb.append(getChineseString(1));
			sb.append("，");
			sb.append(getChineseString(2));
			sb.append("，");
			sb.append(getChineseString(6));
			sb.append("。");
			break;

		case TYPE_ENGLISH:
			sb.append(getEnglishString(0));
			sb.append(", ");
			sb.append(getEnglishString(1));
			sb.append(". ");
			sb.append(getEnglishString(2));
			sb.append(". ");
			sb.append(getEnglishString(6));
			sb.append(".");
			break;
		}

		return sb.toString();
	}

	/**
	 * 取得會話清單內容資料.
	 * @param position 要取得資料的索引值
	 * @param type 語言類別
	 * @return 返回字串
	 */
	protected String getListString(int position, int type) {
		// Picks the getter for the language; an unknown type gives "".
		String ret = "";

		switch (type) {
		case TYPE_CHINESE:
			ret = this.getChineseString(position);
			break;

		case TYPE_ENGLISH:
			ret = this.getEnglishString(position);
			break;

		case TYPE_SPELL:
			ret = this.getSpellString(position);
			break;
		}

		return ret;
	}

	/**
	 * 取得中文資料字串.
	 * @param position index 列表資料索引值
	 * @return String 傳回中文字串
	 */
	private String getChineseString(int position) {
		// Positions 0 and 6 are used unchanged, positions 1 to 5 replace every "#0#" with a
		// profile field, and any other position returns "".
		String ret = "";

		switch (position) {
		case 0:
			ret = HiCardConstants.PRACTICE_STRING_CHINESE[position];
			break;

		case 1:
			// The Chinese name is written surname first, with no space between the parts.
			ret = HiCardConstants.PRACTICE_STRING_CHINESE[position].replaceAll("#0#", HiCardConstants.PROFILE.getName().getCLastName() + HiCardConstants.PROFILE.getName().getCFirstName());
			break;

		case 2:
			ret = HiCardConstants.PRACTICE_STRING_CHINESE[position].replaceAll("#0#", HiCardConstants.PROFILE.getNation().getCName());
			break;

		case 3:
			// The age string from getAge is converted by getChineseAge before being inserted.
			ret = HiCardConstants.PRACTICE_STRING_CHINESE[position].replaceAll("#0#", HiCardUtils.getChineseAge(HiCardUtils.getAge(HiCardConstants.PROFILE.getZodiac().getBirthDay())));
			break;

		case 4:
			ret = HiCardConstants.PRACTICE_STRING_CHINESE[position].replaceAll("#0#", HiCardConstants.PROFILE.getZodiac().getCName());
			break;

		case 5:
			ret = HiCardConstants.PRACTICE_STRING_CHINESE[position].replaceAll("#0#", HiCardConstants.PROFILE.getOccupation().getCName());
			break;

		case 6:
			ret = HiCardConstants.PRACTICE_STRING_CHINESE[position];
			break;
		}

		return ret;
	}

	/**
	 * 取得英文資料字串.
	 * @param position index 列表資料索引值
	 * @return String 傳回英文字串
	 */
	private String getEnglishString(int position) {
		String ret = "";

		switch (position) {
		case 0:
			ret = HiCardConstants.PRACTICE_STRING_ENGLISH[position];
			break;

		case 1:
			// Each English name part goes through forceLimitLength with 8 before the two parts are
			// joined by one space.
			ret = HiCardConstants.PRACTICE_STRING_ENGLISH[position]
					.replaceAll(
							"#0#",
							HiCardUtils.forceLimitLength(HiCardConstants.PROFILE.getName().getEFirstName(), 8)
									+ " "
									+ HiCardUtils.forceLimitLength(HiCardConstants.PROFILE.getName().getELastName(), 8));
			break;

		case 2:
			ret = HiCardConstants.PRACTICE_STRING_ENGLISH[position]
					.replaceAll("#0#", HiCardConstants.PROFILE.getNation().getEName());
			break;

		case 3:
			String age = HiCardUtils.getAge(HiCardConstants.PROFILE
					.getZodiac().getBirthDay());
			ret = HiCardConstants.PRACTICE_STRING_ENGLISH[position]
					.replaceAll("#0#", age);

			// When the age string is exactly "1", every "years" in the filled sentence becomes
			// "year".
			if ("1".equals(age)) {
				ret = ret.replaceAll("years", "year");
			}
			break;

		case 4:
			ret = HiCardConstants.PRACTICE_STRING_ENGLISH[position]
					.replaceAll("#0#", HiCardConstants.PROFILE.getZodiac().getEName());
			break;

		case 5:
			ret = HiCardConstants.PRACTICE_STRING_ENGLISH[position]
					.replaceAll("#0#", HiCardConstants.PROFILE.getOccupation().getEName());
			break;

		case 6:
			ret = HiCardConstants.PRACTICE_STRING_ENGLISH[position];
			break;
		}

		return ret;
	}

	/**
	 * 取得拼音資料字串.
	 * @param position index 列表資料索引值
	 * @return String 傳回拼音字串
	 */
	private String getSpellString(int position) {
		// Mirrors getChineseString using pinyin fields; the name is surname first with a space,
		// and position 3 uses the zodiac's getCAgeSpeak instead of a computed age.
		String ret = "";

		switch (position) {
		case 0:
			ret = HiCardConstants.PRACTICE_STRING_SPELL[position];
			break;

		case 1:
			ret = HiCardConstants.PRACTICE_STRING_SPELL[position]
					.replaceAll("#0#", HiCardConstants.PROFILE.getName().getLastNamePinyin() + " "
							+ HiCardConstants.PROFILE.getName().getFirstNamePinyin());
			break;

		case 2:
			ret = HiCardConstants.PRACTICE_STRING_SPELL[position].replaceAll(
					"#0#", HiCardConstants.PROFILE.getNation().getPinyin());
			break;

		case 3:
			ret = HiCardConstants.PRACTICE_STRING_SPELL[position].replaceAll(
					"#0#",
					HiCardConstants.PROFILE.getZodiac().getCAgeSpeak());
			break;

		case 4:
			ret = HiCardConstants.PRACTICE_STRING_SPELL[position].replaceAll(
					"#0#", HiCardConstants.PROFILE.getZodiac().getSpeak());
			break;

		case 5:
			ret = HiCardConstants.PRACTICE_STRING_SPELL[position].replaceAll(
					"#0#",
					HiCardConstants.PROFILE.getOccupation().getPinyin());
			break;

		case 6:
			ret = HiCardConstants.PRACTICE_STRING_SPELL[position];
			break;
		}

		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true keeps back and search from reaching the default handling, so the
		// on-screen Back button is the only way back to the occupation screen.
		if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Do nothing to prevent exit the program.
	 */
	@Override
	public void onBackPressed() {
		
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e("HICARD", "System memory is low, invoking onLowMemory()...");
		// Finishes this screen instead of keeping it while memory is low.
		this.finish();
	}	

	@Override
	protected void onResume() {
		// Reloading on every resume picks up profile edits made on other screens; defaults are
		// used for any key not yet stored.
		super.onResume();
		
		try {
			Context context = this.getApplicationContext();
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			
			HiCardConstants.PROFILE.getName().setEFirstName(p.getString("e_first_name", ""));
			HiCardConstants.PROFILE.getName().setELastName(p.getString("e_last_name", ""));
			HiCardConstants.PROFILE.getName().setSex(p.getInt("sex", NameBean.SEX_MALE));
			HiCardConstants.PROFILE.getNation().setCName(p.getString("c_nation", "加拿大"));
			HiCardConstants.PROFILE.getNation().setEName(p.getString("e_nation", "Canada"));
			HiCardConstants.PROFILE.getNation().setPinyin(p.getString("c_nation_p1", "jiā ná dà"));
			HiCardConstants.PROFILE.getNation().setPinyin2(p.getString("c_nation_p2", "jia1 na2 da4"));
			HiCardConstants.PROFILE.getNation().setFileName(p.getString("nation_flag", "flag/jia1na2da4.jpg"));
			// The birthday is stored as "yyyy-MM-dd" text and parsed back into a date.
			HiCardConstants.PROFILE.getZodiac().setBirthDay(HiCardUtils.stringToDate(p.getString("birthday", "1985-06-01"), "yyyy-MM-dd"));
			HiCardConstants.PROFILE.getOccupation().setIndex(p.getInt("ocupa_idx", -1));
			HiCardConstants.PROFILE.getOccupation().setCName(p.getString("ocupa_c", "會計師"));
			HiCardConstants.PROFILE.getOccupation().setEName(p.getString("ocupa_e", " Accountant"));
			HiCardConstants.PROFILE.getOccupation().setPinyin(p.getString("ocupa_p1", "kuài jì shī"));
			HiCardConstants.PROFILE.getOccupation().setPinyin2(p.getString("ocupa_p2", "kuai4 ji4 shi1"));
			
			// Keys practice1 to practice7 map to score indices 0 to 6, one for each list row.
			HiCardConstants.PROFILE.setPracticeScoreByIndex(0, p.getInt("practice1", 0));
			HiCardConstants.PROFILE.setPracticeScoreByIndex(1, p.getInt("practice2", 0));
			HiCardConstants.PROFILE.setPracticeScoreByIndex(2, p.getInt("practice3", 0));
			HiCardConstants.PROFILE.setPracticeScoreByIndex(3, p.getInt("practice4", 0));
			HiCardConstants.PROFILE.setPracticeScoreByIndex(4, p.getInt("practice5", 0));
			HiCardConstants.PROFILE.setPracticeScoreByIndex(5, p.getInt("practice6", 0));
			HiCardConstants.PROFILE.setPracticeScoreByIndex(6, p.getInt("practice7", 0));
			
		} catch (Exception e) {
			Log.i("HICARD", "Error on reading prevoius setting, " + e.toString());
			e.printStackTrace();
			// After a read failure the fields set before it keep their new values and the rest
			// keep their old ones; the screen still initializes below.
			this.showAlertDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_12));
		}			
		
		this.initUI();
		
		// FROM_FB comes from the launching intent's extras and defaults to false when it is
		// absent.
		boolean fromFb = this.getIntent().getExtras().getBoolean("FROM_FB", false);
		// Sent once for each arrival from the occupation, not again on each resume.
		if(!fromFb && !isUploaded) {
			isUploaded = true;
			new Thread(this.upload).start();
		}
		
		// Rebuilds every row so it reflects the reloaded profile and scores.
		this.listAdp.notifyDataSetChanged();
		System.gc();
	}

	/**
	 * 回上一頁或進入下一頁之按鈕事件處理器.
	 */
	private class ButtonClickHandler implements View.OnClickListener {
		/**
		 * Each branch starts the next screen and then finishes this one, so the list does not stay
		 * on the back stack.
		 */
		@Override
		public void onClick(View v) {
			// 回上一頁==>職業選擇頁
			if (v == btnBack) {
				Intent intent = new Intent(PracticeListActivity.this,
						OccupationActivity.class);
				PracticeListActivity.this.startActivity(intent);
				PracticeListActivity.this.finish();
				PracticeListActivity.this.overridePendingTransition(
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}

			if (v == btnNext) {
				Bundle b = new Bundle();
				// Both share sentences are built from the profile as it is at the moment of the
				// click.
				b.putString("C_SHARE", getFacebookPostString(TYPE_CHINESE));
				b.putString("E_SHARE", getFacebookPostString(TYPE_ENGLISH));

				Intent intent = new Intent(PracticeListActivity.this,
						FacebookShareActivity.class);
				intent.putExtras(b);
				PracticeListActivity.this.startActivity(intent);
				PracticeListActivity.this.finish();
			}
		}
	}

	/**
	 * 使用者資料上傳類別
	 */
	private class UploadProFile implements Runnable {
		@Override
		public void run() {
			// The boolean result is discarded; the thread only sends the request, logs, and may
			// post the alert.
			uploadInfo();
		}
	}

	/**
	 * 會話練習清單列表之Adapter類別.
	 */
	private class PracticeListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A fixed seven rows, matching positions 0 to 6 of the string getters and the score
			// indices.
			return 7;
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return constants; the rows are built directly from position
			// and never use them.
			return "";
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			// Each call inflates a new row from practice_sub.
			View row = inflater.inflate(R.layout.practice_sub, parent, false);

			final String c_str = getListString(position, TYPE_CHINESE);
			final String e_str = getListString(position, TYPE_ENGLISH);
			final String c_spell = getListString(position, TYPE_SPELL);

			ImageView star = (ImageView) row.findViewById(R.id.star);
			star.setImageResource(HiCardUtils.getPracticeResultImageID(
					HiCardConstants.PROFILE.getPracticeScoreByIndex(position)));

			TextView cText = (TextView) row.findViewById(R.id.c_text);
			TextView eText = (TextView) row.findViewById(R.id.e_text);
			cText.setText(c_str);
			eText.setText(e_str);

			// Long lines are shrunk to 14sp: a Chinese line of 10 or more characters, or an
			// English line of 28 or more. A 27-character English line keeps the layout's own size.
			if (c_str.length() >= 10) {
				cText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			}

			if (e_str.length() >= 28) {
				eText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			}

			// Passes the row's three strings and its position as INDEX to PracticeSpeakActivity,
			// then finishes this list.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putString("C_STR", c_str);
					b.putString("E_STR", e_str);
					b.putString("C_SPELL", c_spell);
					b.putInt("INDEX", position);

					Intent intent = new Intent(PracticeListActivity.this,
							PracticeSpeakActivity.class);
					intent.putExtras(b);
					PracticeListActivity.this.startActivity(intent);
					PracticeListActivity.this.finish();
				}
			});

			return row;
		}
	}
}
