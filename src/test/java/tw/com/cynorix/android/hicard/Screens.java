package tw.com.cynorix.android.hicard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import tw.com.cynorix.android.hicard.bean.ProfileBean;
import tw.com.cynorix.android.hicard.util.HiCardConstants;

/**
 * Test helpers: a fresh profile, saved preferences, and screens started as the app starts them.
 */
final class Screens {

	private Screens() {
	}

	/** A new user: empty profile and preferences, and a speaker that can play. */
	static SharedPreferences fresh() {
		StandInServer.start();
		HiCardConstants.PROFILE = new ProfileBean();
		HiCardConstants.PRACTICE_FILE = new File[4];
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Speaker.played.clear();
		Microphone.busy = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().clear().commit();
		return prefs;
	}

	/** A user who has saved an English name and sex (1 male, 0 female). */
	static SharedPreferences named(String first, String last, int sex) {
		SharedPreferences prefs = fresh();
		prefs.edit().putString("e_first_name", first).putString("e_last_name", last).putInt("sex", sex).commit();
		return prefs;
	}

	/** Runs the main thread until the condition holds, letting the app's threads work meanwhile. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the activity that the app starts next, and starts it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (!expected.getName().equals(intent.getComponent().getClassName())) {
			fail("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
		}
		return (T) start(expected, intent);
	}

	/** Clicks a view and starts the activity that the click opens. */
	static <T extends Activity> T click(Activity from, int id, Class<T> expected) {
		from.findViewById(id).performClick();
		return next(from, expected);
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		waitFor(() -> true);
		return activity;
	}

	/** The bytes of the shipped voice (maggie or patrick) that its offsets file names for a key. */
	static byte[] voice(String speaker, String key) throws IOException {
		for (String line : Files.readAllLines(new File("src/main/res/raw/" + speaker + "_offset.txt").toPath())) {
			String[] cells = line.split("\t");
			if (cells[0].equals(key)) {
				byte[] bytes = new byte[Integer.parseInt(cells[2])];
				try (RandomAccessFile mp3 = new RandomAccessFile("src/main/res/raw/" + speaker + ".mp3", "r")) {
					mp3.seek(Long.parseLong(cells[1]));
					mp3.readFully(bytes);
				}
				return bytes;
			}
		}
		throw new AssertionError("no voice for " + key);
	}

	/** The one sound that the app handed to a player since the last look. */
	static byte[] lastPlayed() {
		if (Speaker.played.size() != 1) {
			throw new AssertionError(Speaker.played.size() + " sounds played");
		}
		byte[] bytes = Speaker.played.get(0);
		Speaker.played.clear();
		return bytes;
	}

	static byte[] join(byte[]... parts) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}
}
