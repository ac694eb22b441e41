/*
 * Static helpers used across the app: string checks and formatting, date parsing and age
 * arithmetic, bitmap scaling and asset loading, random codes, practice-result lookups, and
 * builders that lay out a word as a row of centred TextViews. Apart from constants, no method
 * keeps state of its own. The practice-upload methods read the shared
 * HiCardConstants.PRACTICE_FILE array and SERVER_IP, and getPracticeUploadURL and
 * getPracticeFilesToUpload both work from the count of non-null slots in that array. Each date
 * helper builds a new SimpleDateFormat per call, so no formatter is shared between calls or
 * threads.
 */
package tw.com.cynorix.android.hicard.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import tw.com.cynorix.android.hicard.R;

public class HiCardUtils {

	//日期格式
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
	
	//英文格式
	private static final String PATTERN_ENGLISH = "^[A-Za-z]+$";
	
	/**
	 * 檢查字串是否為空字串或NULL
	 * @param string
	 * @return
	 */
	public static boolean isStringEmpty(String string){
		// Whitespace-only input counts as empty, so "  " returns true. Null is tested first, so
		// trim() is never called on it.
		if(null == string || "".equals(string.trim())){
			return true;
		}else{
			return false;
		}
	}

	
	/**
	 * 調整圖片大小
	 * @param bitmap
	 * @param newWidth
	 * @param newHeight
	 * @return
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
	    // Each scale factor is the new size over the current size, computed in float so it is not
	    // truncated. A 200x100 bitmap resized to 100x100 gets 0.5 horizontally and 1.0 vertically.
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    Matrix matrix = new Matrix();
	    matrix.postScale(scaleWidth, scaleHeight);
	    // The final false turns filtering off, so the scaled pixels are not smoothed.
	    return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
	}
	
	/**
	 * 網路判斷
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		 ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 // Only the presence of an active network is tested; its connected state is not checked.
		 NetworkInfo info = connectivity.getActiveNetworkInfo();
		 if (info  == null)
		   return false;
		  return true;
	}
	
	/**
	 * 從assets取得NATION國旗圖示
	 * @param nationCode 國旗檔案
	 * @param context 來源Context
	 * @return
	 * @throws IOException
	 */
	public static Drawable getNationFlagByFileName(Context context, String nationCode) throws IOException{
		// nationCode is used directly as a path inside the app's assets, and a missing asset makes
		// open throw IOException to the caller.
		InputStream is = context.getAssets().open(nationCode);
		try {
			return Drawable.createFromStream(is, null);
		} finally {
			// The stream is closed whether or not decoding succeeds.
			is.close();
		}
	}
	
	/**
	 * 從String轉換成Date
	 * @param selectDate 選填日期
	 * @param dateFormat 日期格式
	 * @return
	 */
	public static Date stringToDate(String selectDate, String dateFormat) {
		// Text that does not match dateFormat leaves date null, so callers must check the result
		// for null instead of catching an exception.
		Date date = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			date = sdf.parse(selectDate);
		} catch (ParseException e) {
		}
		return date;
	}
	/**
	 * 是否是英文字串
	 * @param string
	 * @return
	 */
	public static boolean isEnglishString(String string){
		// Only ASCII letters match, and at least one is required, so an empty string, digits,
		// spaces or accented letters all return false.
		return Pattern.matches(PATTERN_ENGLISH, string);
	}
	
	/**
	 * Get the CRLF on current system
	 * @return
	 */
	public static String getSystemCRLF(){
		// String.valueOf turns a missing property into the text "null" rather than a null
		// reference.
		return String.valueOf(System.getProperty("line.separator"));
	}
	
	/**
	 * 根據傳入的日期Object轉換成日期
	 * @param date 日期
	 * @return YYYY-MM-DD
	 */
	public static String toFormatDate(Date date){
		DateFormat dateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
		return dateFormat.format(date);
	}
	
	/**
	 * 根據傳入的日期Object轉換成日期
	 * @param date 日期
	 * @param format 日期格式
	 * @return 依format格式化的日期
	 */
	public static String toFormatDate(Date date, String format){
		DateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(date);
	}
	
	/**
	 * 取得當前日期
	 * @return
	 */
	public static String getDate() { 
		SimpleDateFormat setDateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
		return setDateFormat.format(Calendar.getInstance().getTime());
	}
	
	/**
	 * 根據出生日期取得年齡
	 * @param bornDate 出生日期
	 * @return 回傳歲
	 */
	public static String getAge(Date bornDate) {
		Date now = Calendar.getInstance().getTime();
		long dateDiff = now.getTime() - bornDate.getTime();
		// Age is whole days divided by 365, ignoring leap days, so 3650 days gives 10. The day
		// length of 86,400,000 ms fits in an int, and the long division happens before the cast.
		int ret = (int) ((dateDiff / (1000 * 60 * 60 * 24)) / 365);
		// The result is clamped to 1..100. A newborn or a future birth date reads 1, and anything
		// over a century reads 100, which keeps it within the range getChineseAge(int) can spell
		// out.
		if (ret < 1) ret = 1;
		if (ret > 100) ret = 100;
		return String.valueOf(ret);
	}
	
	/**
	 * 根據出生日期取得年齡
	 * @param bornDate 出生日期
	 * @return 回傳歲
	 */
	public static int getRealAge(Date bornDate) {
		Date now = Calendar.getInstance().getTime();
		long dateDiff = now.getTime() - bornDate.getTime();
		// Same arithmetic as getAge but without the clamp, so a future birth date yields zero or a
		// negative number.
		int ret = (int) ((dateDiff / (1000 * 60 * 60 * 24)) / 365);
		return ret;
	}
	
	/**
	 * 產生任意字元 ('1' 到 '[')
	 * @return
	 */
	public static char getRandomChar() {
		double rand = Math.random();
		// Math.random is in [0,1), so value lies in [49, 92). The cast truncates it to codes 49
		// through 91, which is '1' through '['; '0' can never be produced.
		double value = (rand * 43 + 1) + 48;
		return (char) value;
	}
	
	/**
	 * 產生指定長度的亂數字串 (過濾符號)
	 * @param length
	 * @return
	 */
	public static String getRandomStringByLength(int length){
		int count = 0;
		StringBuffer sb = new StringBuffer();
		while (count < length) {
			char sCur = getRandomChar();
			// Characters in this list are discarded and drawn again, which removes ':' through '@'
			// and '[' from the range, so only '1'-'9' and 'A'-'Z' are kept. count advances only on
			// an accepted character, so the loop runs until length characters are kept. A length
			// of zero or less gives an empty string.
			if (("~!@#$%^&*()-+:;<=>?@[\\]^_`".indexOf(sCur) == -1)) {
				sb.append(sCur);
				count++;
			}
		}
		String string = sb.toString();
		sb.setLength(0);
		return string;
	}
	
	/**
	 * 練習題主要的Key
	 * @param step 進度
	 * @return
	 */
	public static String getPracticeKey(int step) {
		String ret = "";
		// Steps 0 through 6 map to practice1 through practice7; any other step returns the empty
		// string.
		switch(step) {
			case 0:
				ret = "practice1";
				break;
			case 1:
				ret = "practice2";
				break;
			case 2:
				ret = "practice3";
				break;
			case 3:
				ret = "practice4";
				break;
			case 4:
				ret = "practice5";
				break;
			case 5:
				ret = "practice6";
				break;
			case 6:
				ret = "practice7";
				break;
		}
		return ret;
	}
	
	/**
	 * 取得星星圖案
	 * @param progress
	 * @return
	 */
	public static int getPracticeResultImageID(int progress){
		// A score of 80 or more is gold and 60 to 79 is silver. Anything below 60, negatives
		// included, is gray.
		if (progress >= 80) {
			return R.drawable.practice_star_gold;
		}
		else if (progress >= 60 && progress < 80) {
			return R.drawable.practice_star_silver;
		}
		else {
			return R.drawable.practice_star_gray;
		}
	}
	
	/**
	 * 取得中文數字年齡
	 * @param str
	 * @return
	 */
	public static String getChineseAge(String str) {
		int age = 1;
		try {
			// Unparseable or null text leaves age at its default of 1, so the result is "一" rather
			// than an error.
			age = Integer.parseInt(str);
		}catch(NumberFormatException ne){
		}catch(Throwable e){
		}
		return HiCardUtils.getChineseAge(age);
	}
	
	public static String getChineseAge(int age) { 
		// Ages 1 to 99 are each spelled out, and every age of 100 or more reads "一百". Zero and
		// negative ages fall through to the empty string.
		return age == 1 ? "一" :
			age == 2 ? "兩" :
			age == 3 ? "三" :
			age == 4 ? "四" :
			age == 5 ? "五" :
			age == 6 ? "六" :
			age == 7 ? "七" :
			age == 8 ? "八" :
			age == 9 ? "九" :
			age == 10 ? "十" :
			age == 11 ? "十一" :
			age == 12 ? "十二" :
			age == 13 ? "十三" :
			age == 14 ? "十四" :
			age == 15 ? "十五" :
			age == 16 ? "十六" :
			age == 17 ? "十七" :
			age == 18 ? "十八" : 
			age == 19 ? "十九" :
			age == 20 ? "二十" :
			age == 21 ? "二十一" :
			age == 22 ? "二十二" :
			age == 23 ? "二十三" :
			age == 24 ? "二十四" :
			age == 25 ? "二十五" :
			age == 26 ? "二十六" :
			age == 27 ? "二十七" :
			age == 28 ? "二十八" : 
			age == 29 ? "二十九" :
			age == 30 ? "三十" :
			age == 31 ? "三十一" :
			age == 32 ? "三十二" :
			age == 33 ? "三十三" :
			age == 34 ? "三十四" :
			age == 35 ? "三十五" :
			age == 36 ? "三十六" :
			age == 37 ? "三十七" :
			age == 38 ? "三十八" : 
			age == 39 ? "三十九" :
			age == 40 ? "四十" :
			age == 41 ? "四十一" :
			age == 42 ? "四十二" :
			age == 43 ? "四十三" :
			age == 44 ? "四十四" :
			age == 45 ? "四十五" :
			age == 46 ? "四十六" :
			age == 47 ? "四十七" :
			age == 48 ? "四十八" : 
			age == 49 ? "四十九" :
			age == 50 ? "五十" :
			age == 51 ? "五十一" :
			age == 52 ? "五十二" :
			age == 53 ? "五十三" :
			age == 54 ? "五十四" :
			age == 55 ? "五十五" :
			age == 56 ? "五十六" :
			age == 57 ? "五十七" :
			age == 58 ? "五十八" : 
			age == 59 ? "五十九" :
			age == 60 ? "六十" :
			age == 61 ? "六十一" :
			age == 62 ? "六十二" :
			age == 63 ? "六十三" :
			age == 64 ? "六十四" :
			age == 65 ? "六十五" :
			age == 66 ? "六十六" :
			age == 67 ? "六十七" :
			age == 68 ? "六十八" : 
			age == 69 ? "六十九" :
			age == 70 ? "七十" :
			age == 71 ? "七十一" :
			age == 72 ? "七十二" :
			age == 73 ? "七十三" :
			age == 74 ? "七十四" :
			age == 75 ? "七十五" :
			age == 76 ? "七十六" :
			age == 77 ? "七十七" :
			age == 78 ? "七十八" : 
			age == 79 ? "七十九" :
			age == 80 ? "八十" :
			age == 81 ? "八十一" :
			age == 82 ? "八十二" :
			age == 83 ? "八十三" :
			age == 84 ? "八十四" :
			age == 85 ? "八十五" :
			age == 86 ? "八十六" :
			age == 87 ? "八十七" :
			age == 88 ? "八十八" : 
			age == 89 ? "八十九" :
			age == 90 ? "九十" :
			age == 91 ? "九十一" :
			age == 92 ? "九十二" :
			age == 93 ? "九十三" :
			age == 94 ? "九十四" :
			age == 95 ? "九十五" :
			age == 96 ? "九十六" :
			age == 97 ? "九十七" :
			age == 98 ? "九十八" : 
			age == 99 ? "九十九" :
			age >= 100 ? "一百" :
			"";
	}
	
	/**
	 * 取得上傳練習題URL位址
	 * @return
	 */
	public static String getPracticeUploadURL(){
		if (HiCardConstants.PRACTICE_FILE != null) {
			int count = 0;
			// Only non-null slots are counted, so gaps in the array do not change which script is
			// picked.
			for (int idx = 0; idx < HiCardConstants.PRACTICE_FILE.length; idx++) {
				if (HiCardConstants.PRACTICE_FILE[idx] != null) {
					count++;
				}
			}
			// The count picks a script for that many audio files, so one file goes to
			// post_audiox1_amr.php and four go to post_audiox4_amr.php. Zero files, more than
			// four, or a null array all return the empty string.
			switch (count) {
				case 1:
					return "http://" + HiCardConstants.SERVER_IP + "/post_audiox1_amr.php";
				case 2:
					return "http://" + HiCardConstants.SERVER_IP + "/post_audiox2_amr.php";
				case 3:
					return "http://" + HiCardConstants.SERVER_IP + "/post_audiox3_amr.php";
				case 4:
					return "http://" + HiCardConstants.SERVER_IP + "/post_audiox4_amr.php";
			}
		}
		return "";
	}
	
	/**
	 * 取得要上傳的題目數量
	 * @return
	 */
	public static int getPracticeUploadCount() {
		if (HiCardConstants.PRACTICE_FILE == null) {
			return 0;
		}
		else {
			int count = 0;
			for (int idx = 0; idx < HiCardConstants.PRACTICE_FILE.length; idx++) {
				if (HiCardConstants.PRACTICE_FILE[idx] != null) {
					count++;
				}
			}
			return count;
		}
	}
	
	/**
	 * 取得要上傳的檔案清單
	 * @return
	 */
	public static File[] getPracticeFilesToUpload() {
		// The result array is sized by the same non-null count, so idx2 never runs past its end.
		// The files keep their PRACTICE_FILE order, with the nulls squeezed out.
		int length = getPracticeUploadCount();
		File[] files = new File[length];
		int idx2 = 0;
		for (int idx = 0; idx < HiCardConstants.PRACTICE_FILE.length; idx++) {
			if (HiCardConstants.PRACTICE_FILE[idx] != null) {
				files[idx2] = HiCardConstants.PRACTICE_FILE[idx];
				idx2++;
			}
		}
		return files;
	}
	
	/**
	 * 替名字加上間隔
	 * @param name
	 * @return
	 */
	public static String addSpaceForName(String name){
		int length = name.length();
		// A name of up to seven characters gets a space between each pair of characters, so "ABC"
		// becomes "A B C", and trim removes the trailing space. Longer names are returned
		// unchanged.
		if (length <= 7) {
			StringBuffer sb = new StringBuffer();
			for (int idx = 0; idx < length; idx++) {
				sb.append(name.substring(idx, idx+1));
				sb.append(" ");
			}
			return sb.toString().trim();
		}
		return name;
	}
	
	/**
	 * 取得中文字排列layout
	 * 
	 * @param chStr
	 * @param rootWidth
	 * @param colorCode
	 * @return
	 */
	public static LinearLayout applyChineseWordLayoutByString(String chStr,
			int rootWidth, int colorCode, int paddingTop, int paddingBottom,
			Context context) {
		try {
			int count = chStr.length();
			// Each character gets an equal share of rootWidth, so 700 across 3 characters gives
			// 233 each. An empty string divides by zero and a null string fails on length(); both
			// go to the catch below and return null.
			int width = rootWidth / count;
			// More than seven characters lowers the text size from 36 to 30.
			int font = chStr.length() > 7 ? 30 : 36;

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER);
			layout.setPadding(0, paddingTop, 0, paddingBottom);

			for (int i = 0; i < count; i++) {
				TextView tv = new TextView(context);
				// A weight of 1 on every view lets the row share any leftover space evenly on top
				// of the fixed width.
				tv.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT, 1));
				tv.setWidth(width);
				tv.setTextSize(font);
				tv.setText(chStr.substring(i, i + 1));
				tv.setTextColor(colorCode);
				tv.setGravity(Gravity.CENTER);
				layout.addView(tv);
			}
			return layout;
		} catch (Exception e) {
			Log.e("HICARD", "Error on applying Chinese word layout, " + e.toString());
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 取得英文字排列layout
	 * 
	 * @param enStr
	 * @param rootWidth
	 * @param colorCode
	 * @return
	 */
	public static LinearLayout applyEnglishWordLayoutByString(String enStr,
			int rootWidth, int colorCode, int paddingTop,
			int paddingBottom, Context context) {
		try {
			// Splitting is on single spaces only. Doubled spaces give empty words that still take
			// a slot, and an empty string gives one empty word rather than none.
			String[] words = enStr.split(" ");
			int count = words.length;
			int width = rootWidth / count;
			// The font size depends on the whole text length, spaces included: 20 characters or
			// more uses 11, and anything shorter uses 22.
			int font = enStr.length() >= 20 ? 11 : 22;

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER);
			layout.setPadding(0, paddingTop, 0, paddingBottom);

			for (int i = 0; i < count; i++) {
				TextView tv = new TextView(context);
				tv.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT, 1));
				tv.setWidth(width);
				tv.setText(words[i]);
				tv.setTextSize(font);
				tv.setTextColor(colorCode);
				tv.setGravity(Gravity.CENTER);
				layout.addView(tv);
			}
			return layout;
		} catch (Exception e) {
			Log.e("HICARD", "Error on applying Chinese word layout, " + e.toString());
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 強制壓縮長度
	 * @param text
	 * @param length
	 * @return
	 */
	public static String forceLimitLength(String text, int length) {
		if (text == null) {
			return "";
		}
		else {
			// Text longer than length is cut to length characters and "..." is appended, so
			// "abcdef" with 3 gives "abc...".
			return text.length() <= length ? 
					text : text.substring(0, length) + "...";
		}
	}
	
}
