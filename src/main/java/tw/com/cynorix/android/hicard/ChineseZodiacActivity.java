/*
 * Shows a Chinese zodiac card for the user's birthday and lets them change that date, hear the
 * zodiac read aloud, and move back to the nation screen or forward to the occupation screen.
 * onResume loads the stored sex and birthday into the shared HiCardConstants.PROFILE, resets the
 * calendar and views, then runs setZodiacInfo. setZodiacInfo derives ages, voice codes and a
 * zodiac index from the birthday, reads that sign's text from raw resources, and has fillInfo copy
 * the profile into the views. A date picked in the dialog goes through dateSetListener, which
 * checks the date, saves it to default shared preferences and takes the same setZodiacInfo path.
 */
package tw.com.cynorix.android.hicard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tw.com.cynorix.android.hicard.bean.NameBean;
import tw.com.cynorix.android.hicard.exception.AudioHardwareException;
import tw.com.cynorix.android.hicard.exception.AudioResourceException;
import tw.com.cynorix.android.hicard.util.ErrorCodeUtils;
import tw.com.cynorix.android.hicard.util.HiCardConstants;
import tw.com.cynorix.android.hicard.util.HiCardDictionaryUtils;
import tw.com.cynorix.android.hicard.util.HiCardUtils;
import tw.com.cynorix.android.hicard.util.HiCardVoiceUtils;

public class ChineseZodiacActivity extends Activity {
	
	/**
	 * Created again on every onResume, so it is null until the activity first resumes.
	 */
	private HiCardDictionaryUtils diction = null;
	/**
	 * Released and replaced on each onResume so that only one player is held at a time.
	 */
	private HiCardVoiceUtils voice = null;
	
	private Button btnBack = null;
	private Button btnNext = null;
	private Button btnSelect = null;
	private Button btnPlay = null;
	
	/**
	 * Date shown by the picker; onCreateDialog reads it, onDateSet writes the chosen date into it,
	 * and syncDate resets it to the stored birthday. It is created in onResume.
	 */
	private Calendar cal = null;
	
	// Active area
	private TextView date = null;
	private ImageView pic = null;

	private TextView cName = null;		// 中文名稱
	private TextView speak = null;		// 諺語
	private TextView eName = null;		// 英文名稱
	private TextView annotate = null;	// 注釋
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("HICARD", "ON Chinese Zodiac create......");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chinese_zodiac);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Looks up the views and gives each button its own click handler; it must run before
	 * lockButtons or fillInfo, which use these fields.
	 */
	private void initUI() {
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new ButtonClickHandler());
		
		btnNext = (Button)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new ButtonClickHandler());
		
		btnSelect = (Button)findViewById(R.id.btnSelect);
		btnSelect.setOnClickListener(new ButtonClickHandler());
		
		btnPlay = (Button)findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new ButtonClickHandler());
		
		date = (TextView)findViewById(R.id.date);
		date.setOnClickListener(new ButtonClickHandler());
		
		cName = (TextView)findViewById(R.id.cname);
		speak = (TextView)findViewById(R.id.cspeak);
		eName = (TextView)findViewById(R.id.ename);
		
		annotate = (TextView)findViewById(R.id.annotate);
		
		pic =  (ImageView)findViewById(R.id.pic);
	}

	/** 顯示 Alert Dialog */
	private void showErrorDialog(String message) {  
	    // Cannot be cancelled and closes the activity when OK is pressed, so it is used for errors
	    // the screen cannot continue past.
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);  
	    
	    alertDialog.setTitle("Hi NiHao");
	    alertDialog.setMessage(message);  
	    alertDialog.setCancelable(false);
	    DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ChineseZodiacActivity.this.finish();
			}  
	    };
	    alertDialog.setNeutralButton("OK", okClick);
	  
	    alertDialog.show();  
	}
	
	private class ButtonClickHandler implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Before leaving, the picture background is cleared and the field nulled, and the
			// slide animation is applied after finish().
			if(v == btnBack) {
				lockButtons(true);
				if(pic != null) {
					pic.setBackgroundDrawable(null);
					pic = null;
				}
				Intent intent = new Intent(ChineseZodiacActivity.this, NationActivity.class);
				startActivity(intent);
				ChineseZodiacActivity.this.finish();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
			if(v == btnNext) {
				lockButtons(true);
				// The next screen opens only once a zodiac is set; otherwise the buttons are
				// unlocked again so the user can choose a date.
				if(!HiCardConstants.PROFILE.getZodiac().isAvailable()) {
					Toast.makeText(ChineseZodiacActivity.this, "Press > to set your birthday", Toast.LENGTH_LONG).show();
					lockButtons(false);
				} else {
					if(pic != null) {
						pic.setBackgroundDrawable(null);
						pic = null;
					}
					Intent intent = new Intent(ChineseZodiacActivity.this, OccupationActivity.class);
					startActivity(intent);
					ChineseZodiacActivity.this.finish();
				}
			}
			if(v == btnSelect) {
				lockButtons(true);
				doSetBirthday();
				lockButtons(false);
			}
			if(v == btnPlay) {
				if(!HiCardConstants.PROFILE.getZodiac().isAvailable()) {
					Toast.makeText(ChineseZodiacActivity.this, "Press > to set your birthday", Toast.LENGTH_LONG).show();
				} else {
					lockButtons(true);
					try {
						// Plays the zodiac voice code that fillInfo stored in the profile, with
						// the voice matching the profile's sex. Each failure type maps to its own
						// error code, and the error dialog closes the activity.
						voice.fillVoiceBuffer(HiCardConstants.PROFILE.getVoiceCodeZodiac(),
								HiCardConstants.PROFILE.getName().getSex());
						voice.playSound();
					} catch (AudioResourceException are) {
						Log.e("HICARD", "Error on playing voice(ChineseZodiac), " + are.toString());
						are.printStackTrace();
						showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_01));
					} catch (AudioHardwareException ahe) {
						Log.e("HICARD", "Error on playing voice(ChineseZodiac), " + ahe.toString());
						ahe.printStackTrace();
						showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_02));
					} catch (Exception e) {
						Log.e("HICARD", "Error on playing voice(ChineseZodiac), " + e.toString());
						e.printStackTrace();
						showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_99));
					}
					lockButtons(false);
				}
			}
			if(v == date) {
				lockButtons(true);
				doSetBirthday();
				lockButtons(false);
			}
		}
	}  
	
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener(){  
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {  
			// The picker month is zero-based, as Calendar.set expects, so it is passed on
			// unchanged.
			cal.set(year, monthOfYear, dayOfMonth);
			
			Date now = Calendar.getInstance().getTime();
			Date set = cal.getTime();
			
			// A date that is not before the current moment gets only a toast, and nothing is
			// saved.
			if(set.before(now)) {
				DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
				df.setCalendar(cal);
				// Ages above 100 are not supported
				if(HiCardUtils.getRealAge(df.getCalendar().getTime()) > 100) {
					ShowAlertDialog("Support age is 1 ~ 100");
					syncDate();
				} else {
					// Preferences are written only when the date differs from the stored birthday,
					// so picking the same date again keeps the practice scores.
					if(!df.getCalendar().getTime().equals(HiCardConstants.PROFILE.getZodiac().getBirthDay())) {
						try {
							Context context = getApplicationContext();				
							SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor e = p.edit(); 
							e.putString("birthday", HiCardUtils.toFormatDate(df.getCalendar().getTime()));
							// We reset practice score due to the birthday had been changed
							e.putInt("practice4", 0);
							e.putInt("practice5", 0);
							e.commit();
							HiCardConstants.PROFILE.setPracticeScoreByIndex(3, 0);
							HiCardConstants.PROFILE.setPracticeScoreByIndex(4, 0);
						} catch (Exception e) {
							Log.e("HICARD", "Error on setting zhdiac(ChineseZodiac), " + e.toString());
							e.printStackTrace();
							showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_11));
						}
					}
					// Runs whether or not the date changed, so the card is redrawn for the chosen
					// date either way.
					setZodiacInfo(year, df.getCalendar().getTime());
				}
			} else {
				Toast.makeText(ChineseZodiacActivity.this, "Are you kidding me, you come from the future ?", Toast.LENGTH_LONG).show();
			}
		}  
	};  

	private void syncDate() {
		// A null birthday leaves cal at whatever it held before, which in onResume is the current
		// time.
		Date birthDay = HiCardConstants.PROFILE.getZodiac().getBirthDay();
		if(birthDay != null) {
			cal.setTime(birthDay);
		}
	}
	
	private void doSetBirthday() {
		// The id passed here is the one onCreateDialog receives; it ignores the id and always
		// builds the date picker.
		showDialog(0);
	}
	
	private void fillInfo() {
		// Nothing is filled until a zodiac is set, so the views keep their layout defaults.
		if(HiCardConstants.PROFILE.getZodiac().isAvailable()) {
			date.setText(HiCardConstants.PROFILE.getZodiac().getBirthDayStringInLocal());
			cName.setText(HiCardConstants.PROFILE.getZodiac().getCName());
			speak.setText(HiCardConstants.PROFILE.getZodiac().getSpeak());
			eName.setText(HiCardConstants.PROFILE.getZodiac().getEName());			
			annotate.setText(Html.fromHtml(HiCardConstants.PROFILE.getZodiac().getAnnotate()));
			pic.setImageResource(getPicResourceID(HiCardConstants.PROFILE.getZodiac().getPic()));
			
			// Compose the zodiac voice code
			String[] s1 = {HiCardConstants.PROFILE.getZodiac().getVoiceCode()};
			// The zodiac's raw voice code is wrapped in a one-element array and looked up by sex;
			// btnPlay later plays the result.
			HiCardConstants.PROFILE.setVoiceCodeZodiac(diction.queryVoiceCode(s1, HiCardConstants.PROFILE.getName().getSex()));
		}
	}

	// Maps zodiac index 0-11 to drawables a0-a11
	private int getPicResourceID (int index) {
		// Any index outside 0 to 11 falls through to default and returns -9999.
		int ret = -9999;
		switch(index) {
			case 0:
				ret = R.drawable.a0; 
				break; 
			case 1: 
				ret = R.drawable.a1; 
				break; 
	        case 2: 
	        	ret = R.drawable.a2;  
	        	break;  
	        case 3: 
	        	ret = R.drawable.a3; 
	        	break;  
	        case 4:
	        	ret = R.drawable.a4;  
	        	break;
	        case 5: 
	        	ret = R.drawable.a5; 
	        	break;  
	        case 6: 
	        	ret = R.drawable.a6; 
	        	break;  
	        case 7: 
	        	ret = R.drawable.a7; 
	        	break;  
	        case 8: 
	        	ret = R.drawable.a8; 
	        	break;  
	        case 9: 
	        	ret = R.drawable.a9; 
	        	break;  
	        case 10: 
	        	ret = R.drawable.a10; 
	        	break;  
	        case 11: 
	        	ret = R.drawable.a11; 
	        	break;  
	        default:
		}
		return ret;
	}
	
	/**
	 * Index 0 to 11 chooses the matching raw zodiac text file.
	 */
	private void loadAnnotate(int index) throws Exception {
		InputStream is = null;
		switch(index) {
			case 0: 
				is = getResources().openRawResource(R.raw.zodiac_0); 
				break; 
	        case 1: 
	        	is = getResources().openRawResource(R.raw.zodiac_1); 
	        	break; 
	        case 2: 
	        	is = getResources().openRawResource(R.raw.zodiac_2);  
	        	break;  
	        case 3: 
	        	is = getResources().openRawResource(R.raw.zodiac_3); 
	        	break;  
	        case 4: 
	        	is = getResources().openRawResource(R.raw.zodiac_4);  
	        	break;  
	        case 5: 
	        	is = getResources().openRawResource(R.raw.zodiac_5); 
	        	break;  
	        case 6: 
	        	is = getResources().openRawResource(R.raw.zodiac_6); 
	        	break;  
	        case 7: 
	        	is = getResources().openRawResource(R.raw.zodiac_7); 
	        	break;  
	        case 8: 
	        	is = getResources().openRawResource(R.raw.zodiac_8); 
	        	break;  
	        case 9: 
	        	is = getResources().openRawResource(R.raw.zodiac_9); 
	        	break;  
	        case 10: 
	        	is = getResources().openRawResource(R.raw.zodiac_10); 
	        	break;  
	        case 11: 
	        	is = getResources().openRawResource(R.raw.zodiac_11); 
	        	break;  
	        default: 
		}
		
		BufferedReader br = null;
		String tmp = "";
		StringBuffer sb = new StringBuffer();
		try {
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			// Each line gets "<br>" appended so that Html.fromHtml in fillInfo keeps the line
			// breaks; a line that reads exactly "null" is skipped.
			while(tmp != null) {
				tmp = br.readLine ();
				if(tmp != null && !"null".equals(tmp)) {
					sb.append(tmp);
					sb.append("<br>");
				}
			}
		} catch (IOException ioe) {
			Log.i("HICARD", "Error on loading Chinese Zodiac annotate, index " + index);
			ioe.printStackTrace();
		} finally {
			try {
				br.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Stored in the finally block, so whatever text was read before an IOException is
			// still set as the annotation.
			HiCardConstants.PROFILE.getZodiac().setAnnotate(sb.toString());
		}
	}
	
	/**
	 * Sets the birthday and both ages on the profile, then the age voice code, zodiac index, name
	 * fields and annotation, and finally refreshes the views. Any failure after the age lookup
	 * shows the closing error dialog.
	 */
	private void setZodiacInfo(int year, Date date) {
		HiCardConstants.PROFILE.getZodiac().setBirthDay(date);
		HiCardConstants.PROFILE.getZodiac().setEAge(HiCardUtils.getAge(date));
		HiCardConstants.PROFILE.getZodiac().setCAge(HiCardUtils.getChineseAge(
				Integer.parseInt(HiCardConstants.PROFILE.getZodiac().getEAge())));
		
		// The age dictionary entry is split on "|"; field 1 is the spoken age text and field 2 its
		// voice code.
		String[] c = diction.queryDic(HiCardConstants.PROFILE.getZodiac().getCAge(), HiCardDictionaryUtils.TYPE_AGE).split("\\|");
		HiCardConstants.PROFILE.getZodiac().setCAgeSpeak(c[1]);
		HiCardConstants.PROFILE.getZodiac().setCAgeVoiceCode(c[2]);
		
		if(HiCardUtils.getRealAge(HiCardConstants.PROFILE.getZodiac().getBirthDay()) < 100) {
			// Under 100 the voice code and "sui4" are passed as one joined string; otherwise they
			// are passed as two separate elements.
			String[] s = {c[2] + " sui4"};
			HiCardConstants.PROFILE.setVoiceCodeAge(diction.queryVoiceCode(s, HiCardConstants.PROFILE.getName().getSex()));
		} else {
			String[] s = {c[2], "sui4"};
			HiCardConstants.PROFILE.setVoiceCodeAge(diction.queryVoiceCode(s, HiCardConstants.PROFILE.getName().getSex()));
		}
		
		// The index is the year minus 4, modulo 12. For a birthday in 1985: (1985 - 4) % 12 = 1981
		// % 12 = 1, so picture a1 and zodiac_1 are used.
		int index = (year - 4) % 12;
		HiCardConstants.PROFILE.getZodiac().setPic(index);
		
		InputStream is = getResources().openRawResource(R.raw.zodiac);
		BufferedReader br = null;
		
		int count = index;
		String tmp = "";
		try {
			br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			while (tmp != null) {  
				tmp = br.readLine ();
				if(count == 0) {
					// An empty target line leaves count at zero, so the next non-empty line is
					// taken instead.
					if(tmp != null && !"".equals(tmp)) {
						// Comma-separated fields in order: English name, Chinese name, saying,
						// voice code.
						String[] t = tmp.split(",");
						HiCardConstants.PROFILE.getZodiac().setEName(t[0]);
						HiCardConstants.PROFILE.getZodiac().setCName(t[1]);
						HiCardConstants.PROFILE.getZodiac().setSpeak(t[2]);
						HiCardConstants.PROFILE.getZodiac().setVoiceCode(t[3]);
						break;
					}						
				} else {
					count--;
				}
			}
			
			// The annotation must be loaded before fillInfo, which renders it as HTML.
			loadAnnotate(index);
			fillInfo();
		} catch (Exception e) {  
			Log.i("HICARD", "Error on getting Chinese Zodiac picture, index " + index);
			e.printStackTrace();
			showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_11));
		} finally {
			try {
				br.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The Activity framework calls this only the first time an id is shown and reuses that
		// dialog afterward, so cal's value at that first call sets the initial date.
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		return new DatePickerDialog(this, dateSetListener, year, month, day);
	}
	
	/** 顯示 Alert Dialog */  
	private void ShowAlertDialog(String message) {  
	    // Unlike showErrorDialog, this dialog can be cancelled and OK leaves the activity open.
	    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);  
	    
	    alertDialog.setTitle("Hi NiHao");
	    alertDialog.setMessage(message);  
	  
	    DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK / Do nothing.	
			}
	    };
	    alertDialog.setNeutralButton("OK", okClick);
	    alertDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("HICARD", "Zodiac resume...!");

		// Dictionary and voice helpers are rebuilt here rather than in onCreate, so they are ready
		// again after every resume.
		diction = new HiCardDictionaryUtils(this);
		if (voice != null) {
			voice.release();
		}
		voice = new HiCardVoiceUtils(this);
		
		try {
			Context context = getApplicationContext();				
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			
			HiCardConstants.PROFILE.getName().setSex(p.getInt("sex", NameBean.SEX_MALE));
			// With no saved birthday, the stored default date is used, so a zodiac is normally
			// shown on first launch.
			HiCardConstants.PROFILE.getZodiac().setBirthDay(
					HiCardUtils.stringToDate(p.getString("birthday", "1985-06-01"), "yyyy-MM-dd"));
		} catch (Exception e) {
			Log.i("HICARD", "Error on reading prevoius setting, " + e.toString());
			e.printStackTrace();
			showAlertDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_12));
		}

		// cal must exist before syncDate and any picker dialog; it starts at now and is then moved
		// to the stored birthday.
		cal = Calendar.getInstance();
		syncDate();

		initUI();
		// Unlocks the buttons, which a click may have left locked before the activity paused.
		lockButtons(false);
		try {
			if(HiCardConstants.PROFILE.getZodiac().isAvailable()) {
				// The year is taken from the birthday as a four-digit string and parsed into the
				// year argument of setZodiacInfo.
				String year = HiCardUtils.toFormatDate(
						HiCardConstants.PROFILE.getZodiac().getBirthDay(), "yyyy");
				if(year == null || "".equals(year)) {
					// do nothing
				} else {
					setZodiacInfo(Integer.parseInt(year), HiCardConstants.PROFILE.getZodiac().getBirthDay());
				}
			}
		} catch (Exception e) {
			// no matter what we catch the exception, we just write it down
			Log.i("HICARD", "Error on parsing pervious proerties at ChineseZodiacActivity, " + e.toString());
			e.printStackTrace();
		}
	}

	private void showAlertDialog(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);  
	    
	    alertDialog.setTitle("Hi NiHao");
	    alertDialog.setMessage(message);
	  
	    DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK / Do nothing	
			}  
	    };
	    alertDialog.setNeutralButton("OK", okClick);
	    alertDialog.show();
	}

	/**
	 * Covers only the four buttons; the date view stays clickable.
	 */
	private void lockButtons(boolean b) {
		btnBack.setClickable(!b);
		btnNext.setClickable(!b);
		btnSelect.setClickable(!b);
		btnPlay.setClickable(!b);
	}	

	@Override
	public void onBackPressed() {
		// The system back key is ignored, so the screen is left only through the Back and Next
		// buttons.
		return;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e("HICARD", "System memory is low, invoking onLowMemory()...");
		// The activity closes itself when the system reports low memory.
		finish();
	}
}
