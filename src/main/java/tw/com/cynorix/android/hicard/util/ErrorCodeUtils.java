/*
 * Maps numeric error codes to user-facing messages stored as "code;text" strings, one per ERROR_
 * constant.
 */
package tw.com.cynorix.android.hicard.util;

public class ErrorCodeUtils {

	public final static int ERROR_01 = 1;
	public final static int ERROR_02 = 2;
	public final static int ERROR_11 = 11;
	public final static int ERROR_12 = 12;
	public final static int ERROR_98 = 98;
	public final static int ERROR_99 = 99;

	private final static String[] ERROR_MESSAGE = { "1;Audio resource error, please re-install APP.",
			"2;Audio hardware resource error, please re-install APP.", "11;Database resource error, please re-install APP.",
			"12;Personal setting read error, please re-start APP.",
			"98;Photo is too large, please pick a smaller photo, or select smaller range.",
			"99;Out of memory, you can try following way:\n\r\n\r1. Pick a smaller photo\n\r2. re-install APP." };

	/**
	 * Matching on the code plus a semicolon keeps 1 from hitting "11;"; the text after the first
	 * semicolon is returned, and an unknown code gives an empty string.
	 */
	public static String parseCodeToString(int code) {
		String prefix = String.valueOf(code) + ";";
		String ret = "";
		for (int i = 0; i < ERROR_MESSAGE.length; i++) {
			if (ERROR_MESSAGE[i].startsWith(prefix)) {
				ret = ERROR_MESSAGE[i].split(";")[1];
			}
		}
		return ret;
	}

}
