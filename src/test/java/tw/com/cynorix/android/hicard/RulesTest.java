/*
 * Checks the rules under the profile screens: dictionary rows by name type, per-speaker voice
 * codes, voice bytes cut from patrick.mp3, recovery after failed playback, and age text. Each test
 * starts from Screens.fresh, which resets the shared profile, the preferences and the shadow
 * player's media info.
 */
package tw.com.cynorix.android.hicard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import tw.com.cynorix.android.hicard.exception.AudioHardwareException;
import tw.com.cynorix.android.hicard.exception.AudioResourceException;
import tw.com.cynorix.android.hicard.exception.DatabaseException;
import tw.com.cynorix.android.hicard.util.HiCardDictionaryUtils;
import tw.com.cynorix.android.hicard.util.HiCardUtils;
import tw.com.cynorix.android.hicard.util.HiCardVoiceUtils;

/**
 * The dictionary, voice and age rules that the profile screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final HiCardDictionaryUtils dictionary = new HiCardDictionaryUtils(context);

	@Before
	public void fresh() {
		Screens.fresh();
	}

	@Test
	public void dictionaryMatchesExactlyThenByShorterPrefixes() {
		// Rows come back whole, with fields split by '|'. "marianne" yields the mary row and "wa"
		// yields the wang row, yet nationality "Jap" gives null, so that type takes no partial
		// key.
		assertEquals("john|約翰|yuē hàn|yue1 han4", dictionary.queryDic("john", HiCardDictionaryUtils.TYPE_NAME_MALE));
		assertEquals("mary|瑪麗|mǎ lì|ma3 li4", dictionary.queryDic("marianne", HiCardDictionaryUtils.TYPE_NAME_FEMALE));
		assertEquals("wang|王|wáng|wang2", dictionary.queryDic("wa", HiCardDictionaryUtils.TYPE_NAME_LAST));
		assertEquals("Japan|日本|rì běn|ri4 ben3", dictionary.queryDic("Japan", HiCardDictionaryUtils.TYPE_NATIONALITY));
		assertNull(dictionary.queryDic("Jap", HiCardDictionaryUtils.TYPE_NATIONALITY));
		// Zodiac rows use commas, and age rows are keyed by the Chinese numeral and have no
		// English field.
		assertEquals("Dog,狗,gǒu,gou3", dictionary.queryDic("Dog", HiCardDictionaryUtils.TYPE_ZODIAC));
		assertEquals("九十九|jiǔ shí jiǔ|jiu3 shi2 jiu3", dictionary.queryDic("九十九", HiCardDictionaryUtils.TYPE_AGE));
	}

	@Test(expected = DatabaseException.class)
	public void anEmptyNameIsADatabaseError() {
		dictionary.queryDic("", HiCardDictionaryUtils.TYPE_NAME_LAST);
	}

	@Test
	public void voiceCodesComeFromTheSpeakersOffsetLines() {
		// Results keep input positions, with null for the unknown syllable. Codes are
		// offset,length pairs as fillVoiceBuffer reads them: wang2 has equal lengths but different
		// offsets for speakers 0 and 1.
		String[] female = dictionary.queryVoiceCode(new String[] { "wang2", "nobody", "sui4" }, 0);
		String[] male = dictionary.queryVoiceCode(new String[] { "wang2" }, 1);
		assertEquals(3, female.length);
		assertNull(female[1]);
		assertEquals(2, female[0].split(",").length);
		assertEquals(1152, Integer.parseInt(female[2].split(",")[1]));
		assertEquals(female[0].split(",")[1], male[0].split(",")[1]);
		assertEquals(false, female[0].equals(male[0]));
	}

	@Test
	public void voiceBufferHoldsTheNamedRangesInOrder() throws IOException {
		HiCardVoiceUtils voice = new HiCardVoiceUtils(context);
		// Ranges are appended in the order given, not sorted: 100 bytes from the larger offset,
		// then 30 from 5000, 130 bytes in all.
		voice.fillVoiceBuffer(new String[] { "6420791,100", "5000,30" }, 1);
		byte[] expected = new byte[130];
		try (RandomAccessFile mp3 = new RandomAccessFile("src/main/res/raw/patrick.mp3", "r")) {
			mp3.seek(6420791);
			mp3.readFully(expected, 0, 100);
			mp3.seek(5000);
			mp3.readFully(expected, 100, 30);
		}
		assertArrayEquals(expected, voice.getVoiceBuffer());
	}

	@Test
	public void anOffsetPastTheEndOfTheVoiceIsAResourceError() throws InterruptedException {
		HiCardVoiceUtils voice = new HiCardVoiceUtils(context);
		boolean[] refused = { false };
		// The fill runs on a daemon thread joined for at most 20 s, so a fill that hangs fails the
		// assertion instead of blocking the run; only AudioResourceException sets the flag.
		Thread fill = new Thread(() -> {
			try {
				voice.fillVoiceBuffer(new String[] { "7000000,10" }, 1);
			} catch (AudioResourceException e) {
				refused[0] = true;
			}
		});
		fill.setDaemon(true);
		fill.start();
		fill.join(20000);
		assertTrue(refused[0]);
	}

	@Test
	public void aPlaybackThatFailsLeavesTheVoiceFreeToPlayAgain() {
		HiCardVoiceUtils voice = new HiCardVoiceUtils(context);
		voice.fillVoiceBuffer(new String[] { "5000,30" }, 1);
		// A missing file and then media the shadow player cannot describe each throw; the third
		// call, with playable media, still starts, so neither failure left the voice busy.
		assertThrows(AudioHardwareException.class, () -> voice.playSound(new File("missing.amr")));
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		assertThrows(AudioHardwareException.class, voice::playSound);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		voice.playSound();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(voice.isPlaying());
	}

	private static Date yearsAgo(int years, int days) {
		Calendar c = Calendar.getInstance();
		// Years count as 365 days, so the date drifts from the calendar anniversary by the skipped
		// leap days.
		c.add(Calendar.DAY_OF_YEAR, -(years * 365 + days));
		return c.getTime();
	}

	@Test
	public void agesAreClampedAndSpeltInChinese() {
		// getAge gives "1" at 10 days and "100" at 120 years, while getRealAge keeps 120.
		assertEquals("30", HiCardUtils.getAge(yearsAgo(30, 3)));
		assertEquals("1", HiCardUtils.getAge(yearsAgo(0, 10)));
		assertEquals("100", HiCardUtils.getAge(yearsAgo(120, 0)));
		assertEquals(120, HiCardUtils.getRealAge(yearsAgo(120, 0)));
		// Takes an int or a string: a non-number gives 一, 130 is capped to 一百, and 0 gives an
		// empty string.
		assertEquals("兩", HiCardUtils.getChineseAge(2));
		assertEquals("四十七", HiCardUtils.getChineseAge("47"));
		assertEquals("一", HiCardUtils.getChineseAge("x"));
		assertEquals("一百", HiCardUtils.getChineseAge(130));
		assertEquals("", HiCardUtils.getChineseAge(0));
	}
}
