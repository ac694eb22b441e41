/*
 * Looks up entries in raw text resources bundled with the app, through the Context held in
 * context. queryDic chooses a file and parser by type: key-and-bar matching for nationality,
 * occupation and age, prefix fallback for the three name types, and a comma-or-tab line match for
 * zodiac; queryVoiceCode maps keys to number pairs from a per-gender offsets file. Each call opens
 * and closes its own stream, so calls share only the Context.
 */
package tw.com.cynorix.android.hicard.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

import tw.com.cynorix.android.hicard.R;
import tw.com.cynorix.android.hicard.bean.NameBean;
import tw.com.cynorix.android.hicard.exception.DatabaseException;

/**
 * Offer data query
 */
public class HiCardDictionaryUtils {

	public static final int TYPE_NAME_FEMALE = 2;
	public static final int TYPE_NAME_MALE = 3;
	public static final int TYPE_NAME_LAST = 4;
	public static final int TYPE_NATIONALITY = 5;
	public static final int TYPE_OCCUPATION = 6;
	public static final int TYPE_ZODIAC = 7;
	public static final int TYPE_AGE = 8;

	private Context context = null;

	public HiCardDictionaryUtils() {
	}

	public HiCardDictionaryUtils(Context context) {
		this.context = context;
	}

	/**
	 * Drops the Context; like the no-argument constructor, this leaves both query methods throwing
	 * NullPointerException.
	 */
	public void release() throws DatabaseException {
		try {
			this.context = null;
		} catch (Exception e) {
			throw new DatabaseException();
		}
	}

	/**
	 * Returns one slot per sound key: "a,b" from that key's offsets line, or null when the key is
	 * absent. Gender picks the female or male file, and a failure opening it is logged and
	 * rethrown as DatabaseException.
	 */
	public String[] queryVoiceCode(String[] sound, int gender) throws DatabaseException {
		InputStream is = null;
		String[] voice_code = null;

		for (int i = 0; i < sound.length; i++) {
			Log.i("HICARD", "Sound Key: " + sound[i]);
		}
		if (this.context == null) {
			throw new NullPointerException("Can't get InputStream, Context is null.");
		} else {
			try {
				Resources res = this.context.getResources();
				switch (gender) {
				case NameBean.SEX_FEMALE:
					is = res.openRawResource(R.raw.maggie_offset);
					voice_code = parseVoiceCode(sound, is);
					break;
				case NameBean.SEX_MALE:
					is = res.openRawResource(R.raw.patrick_offset);
					voice_code = parseVoiceCode(sound, is);
					break;
				}
			} catch (Exception e) {
				Log.i("HICARD", "Error on initial dictionary - " + e.toString());
				e.printStackTrace();
				throw new DatabaseException();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return voice_code;
	}

	/**
	 * Returns the matched entry text, or on a miss: null for nationality, occupation, age and
	 * zodiac, and for names the closest prefix match or an empty string. An empty key makes the
	 * name lookups fail with DatabaseException.
	 */
	public String queryDic(String key, int type) throws DatabaseException {
		InputStream is = null;
		String value = "";
		if (this.context == null) {
			throw new NullPointerException("Can't get InputStream, Context is null.");
		} else {
			try {
				Resources res = this.context.getResources();
				switch (type) {
				case TYPE_NAME_FEMALE:
					is = res.openRawResource(R.raw.female_firstname);
					value = parseXMLFuzzy(key, is, TYPE_NAME_FEMALE);
					break;
				case TYPE_NAME_MALE:
					is = res.openRawResource(R.raw.male_firstname);
					value = parseXMLFuzzy(key, is, TYPE_NAME_MALE);
					break;
				case TYPE_NAME_LAST:
					is = res.openRawResource(R.raw.lastname);
					value = parseXMLFuzzy(key, is, TYPE_NAME_LAST);
					break;
				case TYPE_NATIONALITY:
					is = res.openRawResource(R.raw.nationality);
					value = parseXML(key, is, TYPE_NATIONALITY);
					break;
				case TYPE_OCCUPATION:
					is = res.openRawResource(R.raw.occupation);
					value = parseXML(key, is, TYPE_OCCUPATION);
					break;
				case TYPE_ZODIAC:
					is = res.openRawResource(R.raw.zodiac);
					value = parseCSV(key, is);
					break;
				case TYPE_AGE:
					is = res.openRawResource(R.raw.number);
					value = parseXML(key, is, TYPE_AGE);
					break;
				}
			} catch (Exception e) {
				Log.i(HiCardConstants.TAG, "Error on initial dictionary - " + e.toString());
				e.printStackTrace();
				throw new DatabaseException();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return value;
	}

	/**
	 * Reads tab-separated lines of key and two numbers; for query "abc" and line "abc\t12\t34" the
	 * slot gets "12,34". The file is rescanned from the top for every key.
	 */
	private String[] parseVoiceCode(String[] query, InputStream is) {
		String[] values = new String[query.length];
		String tmp = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			// The limit keeps all read lines of an offsets file (well under a million characters)
			// buffered, so reset() can always rewind to the start. Integer.MAX_VALUE would make
			// the JVM's BufferedReader allocate a buffer of that size at the first read.
			reader.mark(1 << 20);
			for (int i = 0; i < query.length; i++) {
				while (tmp != null) {
					tmp = reader.readLine();
					if (tmp == null || "".equals(tmp))
						continue;
					tmp = tmp.trim();
					String[] tmp_arr = tmp.split("\\t");
					if (tmp_arr[0].equals(query[i])) {
						values[i] = tmp_arr[1] + "," + tmp_arr[2];
						break;
					}
				}
				// rewind to the start for the next key
				reader.reset();
				// Resetting tmp to non-null re-arms the scan loop, which ends once readLine
				// returns null at end of file.
				tmp = "";
			}
		} catch (Exception e) {
			Log.i("HICARD", "Error on parseVoiceCode - " + e.toString());
			e.printStackTrace();
			// Any failure, including reset() after reading past the mark limit, discards earlier
			// matches and returns all nulls.
			values = new String[query.length];
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return values;
	}

	/**
	 * Returns the first trimmed line that begins with the query followed by a comma or tab, key
	 * included; with no match tmp ends as null, and an exception yields an empty string.
	 */
	private String parseCSV(String query, InputStream is) {
		String tmp = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			while (tmp != null) {
				tmp = reader.readLine();
				if (tmp == null || "".equals(tmp))
					continue;

				tmp = tmp.trim();
				Log.i("HICARD", tmp);
				if (tmp.startsWith(query + ",") || tmp.startsWith(query + "\t")) {
					break;
				}
			}
		} catch (Exception e) {
			Log.i("HICARD", "Error on parseCSVTSV - " + e.toString());
			e.printStackTrace();
			tmp = "";
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return tmp;
	}

	/**
	 * Strips <string> tags by assuming each line ends with the closing tag, then returns the first
	 * text starting with query plus "|": query "Ann" and <string>Ann|x</string> gives "Ann|x". No
	 * match returns null; any exception, including an empty query, returns an empty string.
	 */
	private String parseXML(String query, InputStream is, int type) {
		String tmp = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			while (tmp != null) {
				tmp = reader.readLine();
				if (tmp == null || "".equals(tmp))
					continue;

				tmp = tmp.trim();
				if (tmp.startsWith("<string>")) {
					String prefix = "<string>";
					String postfix = "</string>";
					int start = tmp.indexOf(prefix) + prefix.length();
					tmp = tmp.substring(start, tmp.length() - postfix.length());
					if (tmp.startsWith(query.substring(0, 1))) {
						if (tmp.startsWith(query + "|")) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.i("HICARD", "Error on parseXML [" + type + "] - " + e.toString());
			e.printStackTrace();
			tmp = "";
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return tmp;
	}

	/**
	 * Collects every entry sharing the query's first character, stopping early on an exact
	 * key-and-bar match. Otherwise it tries ever shorter prefixes, starting with the full query
	 * without the bar, against those entries in file order: for "Annie" with entries Abby|… and
	 * Anna|…, "Annie" and "Anni" fail, and "Ann" returns the Anna entry.
	 */
	private String parseXMLFuzzy(String query, InputStream is, int type) {
		String tmp = "";
		BufferedReader reader = null;
		boolean exist = false;
		// Sits outside the try, so an empty query throws StringIndexOutOfBoundsException to the
		// caller.
		String first_char = query.substring(0, 1);
		LinkedList<String> cells = new LinkedList<String>();
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			while (tmp != null) {
				tmp = reader.readLine();
				if (tmp == null || "".equals(tmp))
					continue;

				tmp = tmp.trim();
				if (tmp.startsWith("<string>")) {
					String prefix = "<string>";
					String postfix = "</string>";
					int start = tmp.indexOf(prefix) + prefix.length();
					tmp = tmp.substring(start, tmp.length() - postfix.length());
					if (tmp.startsWith(first_char)) {
						cells.add(tmp);
						if (tmp.startsWith(query + "|")) {
							exist = true;
							break;
						}
					}
				}
			}
			// A non-empty list always matches by the one-character prefix at the latest; an empty
			// list ends with max_i at zero and returns an empty string.
			int max_i = query.length();
			// 如果無法完全匹配，則向後逐一砍字比對
			while (!exist) {
				if (max_i > 0) {
					query = query.substring(0, max_i);
					tmp = "";
					for (int i = 0; i < cells.size(); i++) {
						tmp = cells.get(i);
						if (tmp == null || "".equals(tmp))
							continue;

						tmp = tmp.trim();
						if (tmp.startsWith(query)) {
							exist = true;
							break;
						}
					}
				} else {
					break;
				}
				max_i--;
			}

		} catch (Exception e) {
			Log.i("HICARD", "Error on parseXML [" + type + "] - " + e.toString());
			e.printStackTrace();
			tmp = "";
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return tmp;
	}

}
