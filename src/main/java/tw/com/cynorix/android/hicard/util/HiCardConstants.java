/*
 * Holds app-wide constants plus a few mutable static fields: log tag, server address, timing
 * values, intent extra keys, profile property keys, practice sentences in three forms with voice
 * codes, and user message texts. The non-final statics (IS_INTERNET_OK, PROFILE, PRACTICE_FILE,
 * IS_DELAY and the practice arrays) are process-wide state that any class can read or overwrite,
 * and this class adds no locking around them.
 */
package tw.com.cynorix.android.hicard.util;

import java.io.File;

import tw.com.cynorix.android.hicard.bean.ProfileBean;

public class HiCardConstants {

	/**
	 * Log tag; HiCardDictionaryUtils.queryDic logs under it, while the other methods there pass
	 * the same "HICARD" text literally.
	 */
	public final static String TAG = "HICARD";
	public final static String VESION_NO = "1.1.75.49";
	/**
	 * The speech server, host[:port]: the system property "hicard.server", else the address below.
	 */
	public final static String SERVER_IP = System.getProperty("hicard.server", "203.0.113.10");

	public final static String DIALOG_TITLE = "Hi NiHao";
	public final static int DELAY_PAGE_TIME = 500;
	public final static int DELAY_CLOSE_TIME = 1500;

	// Sart Check Internet Connection
	public static boolean IS_INTERNET_OK = false;

	// intent extra code
	public final static String KEY_BACK_FROM_FACEBOOK = "FROM_FB";
	/**
	 * Intent extra keys, alongside KEY_BACK_FROM_FACEBOOK above; each must stay distinct so one
	 * extra does not overwrite another in the same Intent.
	 */
	public final static String KEY_C_SHARE = "C_SHARE";
	public final static String KEY_INDEX = "INDEX";
	public final static String KEY_C_TEXT = "C_STR";
	public final static String KEY_C_SPELL = "C_SPELL";
	public final static String KEY_E_SHARE = "E_SHARE";
	public final static String KEY_E_TEXT = "E_STR";

	/**
	 * One ProfileBean created when the class loads; not final, so other code may replace it, and
	 * all readers share whichever instance is current.
	 */
	public static ProfileBean PROFILE = new ProfileBean();
	/**
	 * Four slots, all null at start.
	 */
	public static File[] PRACTICE_FILE = new File[4];

	// information key declear
	public final static String PROPERTY_NAME_ELAST = "e_last_name";
	/**
	 * Profile property keys; nation and occupation each get c, e, p1 and p2 style keys, and
	 * occupation also an index key.
	 */
	public final static String PROPERTY_NAME_EFIRST = "e_first_name";
	public final static String PROPERTY_BIRTHDAY = "birthday";
	public final static String PROPERTY_NATION_E = "e_nation";
	public final static String PROPERTY_NATION_C = "c_nation";
	public final static String PROPERTY_NATION_P1 = "c_nation_p1";
	public final static String PROPERTY_NATION_P2 = "c_nation_p2";
	public final static String PROPERTY_OCCUPATION_C = "ocupa_c";
	public final static String PROPERTY_OCCUPATION_E = "ocupa_e";
	public final static String PROPERTY_OCCUPATION_P1 = "ocupa_p1";
	public final static String PROPERTY_OCCUPATION_P2 = "ocupa_p2";
	public final static String PROPERTY_OCCUPATION_INDEX = "ocupa_idx";
	public final static String PROPERTY_SEX = "sex";
	/**
	 * Seven practice keys, one per entry of each seven-item PRACTICE_ array below.
	 */
	public final static String PROPERTY_PRACTICE_1 = "practice1";
	public final static String PROPERTY_PRACTICE_2 = "practice2";
	public final static String PROPERTY_PRACTICE_3 = "practice3";
	public final static String PROPERTY_PRACTICE_4 = "practice4";
	public final static String PROPERTY_PRACTICE_5 = "practice5";
	public final static String PROPERTY_PRACTICE_6 = "practice6";
	public final static String PROPERTY_PRACTICE_7 = "practice7";
	public final static String PROPERTY_PHOTO = "photo";
	/**
	 * Unlike the other PROPERTY_ values, this one begins with a slash and names a .jpg file.
	 */
	public final static String PROPERTY_IMAGE_FILE = "/hi_ni_hao_photo.jpg";
	public final static String PROPERTY_NATION_FLAG_NAME = "nation_flag";

	/**
	 * Seven entries each, every entry two comma-joined numbers, the same shape queryVoiceCode in
	 * HiCardDictionaryUtils builds from an offsets line.
	 */
	public static String[] PRACTICE_VOICE_CODE_FEMALE = { "6410342,2612", "6412954,4702",
			"6417656,3135", "6420791,3657", "6426329,4598", "6430927,4807", "6435734,6792" };
	public static String[] PRACTICE_VOICE_CODE_MALE = { "6415202,2717", "6417919,3866",
			"6421785,2194", "6423979,2612", "6428158,4598", "6432756,4180", "6436936,6792" };
	/**
	 * The Chinese, English and romanized arrays each hold seven sentences; entries two to six
	 * carry a #0# marker, while the first and last have none.
	 */
	public static String[] PRACTICE_STRING_CHINESE = { "您好", "我的名字是#0#", "我來自#0#",
			"我今年#0#歲", "我的生肖是#0#", "我的工作是#0#", "很高興認識您" };
	public static String[] PRACTICE_STRING_ENGLISH = { "Hi", "My name is #0#", "I come from #0#",
			"I am #0# years old", "My Chinese zodiac is #0#", "My occupation is #0#",
			"It's nice to meet you" };
	public static String[] PRACTICE_STRING_SPELL = { "nín hǎo", "wǒ de míng zi shì #0#",
			"wǒ lái zì #0#", "wǒ jīn nián #0# suì", "wǒ de shēng xiào shì #0#",
			"wǒ de gōng zuò shì #0#", "hěn gāo xìng rèn shì nín" };

	/**
	 * Mutable flag, false at start; nothing in this class changes it.
	 */
	public static boolean IS_DELAY = false;

	/**
	 * Message texts for the user; several embed \r\n pairs to break lines.
	 */
	public final static String MESSAGE_NO_INTERNET = "No internet connection found!\r\nPlease check network status.";
	public final static String MESSAGE_SET_PHOTO_AGAIN = "Error on setting picture, please try again later.";
	public final static String MESSAGE_SET_GENDER = "Please set your gender.";
	public final static String MESSAGE_PROCESSING = "Processing...";
	public final static String MESSAGE_FILL_NAME1 = "Press white area to fill your name";
	public final static String MESSAGE_FILL_NAME2 = "Please show me your name";
	public final static String MESSAGE_FILL_NAME3 = "Please fill only English";
	public final static String MESSAGE_FILL_BIRTHDAY1 = "Press > to set your birthday";
	public final static String MESSAGE_FILL_BIRTHDAY2 = "Are you kidding me, you come from the future ?";
	public final static String MESSAGE_FILL_NATION1 = "Press > to select your nationality";
	public final static String MESSAGE_FILL_NATION2 = "Select your nationality, and proud of it";
	public final static String MESSAGE_FILL_OCCUPATION = "Please select your occupation";
	public final static String MESSAGE_FILL_OCCUPATION2 = "Select your occupation, and perss [Practice] to continue.";
	public final static String MESSAGE_AGE_RANGE = "Support age is 1 ~ 100";
	public final static String MESSAGE_CLOSING = "HiNiHao is closing...";
	public final static String MESSAGE_PREPARING = "Preparing...";

	public final static String MESSAGE_FACEBOOK_CONNECTING = "Connecting to Facebook, please wait for a while...";
	public final static String MESSAGE_FACEBOOK_UPLOADING = "Uploading info. to Facebook, please wait...";
	public final static String MESSAGE_FACEBOOK_WORK = "Facebook is still working, please wait.";
	public final static String MESSAGE_FACEBOOK_POST_OK = "Post self-introduction to your facebook wall ok.";
	public final static String MESSAGE_FACEBOOK_POST_ERROR = "Oops, something error when post\r\nyour name card onto Facebook.\r\n\r\nPlease try again later.";
	
	public final static String MESSAGE_SPEAK_NAME = "Please speak your English name\r\nthen press Stop Record button.";
	public final static String MESSAGE_PLAY_FAIL = "Error on voice playback, please try again.";
	public final static String MESSAGE_RECORD_FAIL = "Error on record, please try again.";
	public final static String MESSAGE_START_RECORD = "Speak Now";
	public final static String MESSAGE_LOW_SCORE = "The score is too low !\r\n\r\nPlease say again.";
	
	public final static String MESSAGE_INTERNET_CONNECTION_FOR_FULL_FUNCTION = "No internet connection found !\r\n\r\nSome feature needs internet connection to get work, but you can enjoy most feature right now.";
	public final static String MESSAGE_CHECK_INTERNET = "Checking internet connection...";
	public final static String MESSAGE_CONNECTION_TIMEOUT = "Server is busy, please try again later.";
	public final static String MESSAGE_LOW_MEMORY = "System memory is low, please try again later.";
	
}
