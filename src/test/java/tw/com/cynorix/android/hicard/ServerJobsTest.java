/*
 * Drives the screens that send speech to the server started by StandInServer, and checks what
 * arrives in its folder, what the user sees and what is kept locally. Recordings come from the
 * Microphone shadow through Microphone.recording, and played sounds collect in Speaker.played.
 * Each test first calls Screens.fresh or Screens.named, so the server is up and the profile,
 * practice slots and preferences are empty. Native graphics mode gives the wave bitmaps real
 * pixels to read.
 */
package tw.com.cynorix.android.hicard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import tw.com.cynorix.android.hicard.util.HiCardConstants;
import tw.com.cynorix.android.hicard.util.HiCardUtils;

/**
 * The jobs that talk to the speech server, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerJobsTest {

	private static File stored(String name) {
		return new File(StandInServer.folder(), name);
	}

	/**
	 * Returns any one file whose name contains the part, or null; listFiles gives no order, so the
	 * part must pick out a single upload.
	 */
	private static File storedMatching(String part) {
		File[] files = StandInServer.folder().listFiles((dir, name) -> name.contains(part));
		return files.length == 0 ? null : files[0];
	}

	/**
	 * A null active network is what the app reads as no connection.
	 */
	private static void noNetwork() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static String latestAlert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	@Test
	public void spokenNameIsUploadedThenTheNameCardOpens() throws IOException {
		Screens.fresh();
		Microphone.recording = Microphone.amr(40, 0);
		NameEntryActivity entry = Screens.start(NameEntryActivity.class, new Intent());
		((EditText) entry.findViewById(R.id.first_name)).setText("Ian");
		((EditText) entry.findViewById(R.id.last_name)).setText("Ford");
		// OK opens the recording dialog, and its positive button ends the recording; the upload
		// then leads to NameActivity. The stored name is the first and last names followed by
		// _name_speak.amr.
		entry.findViewById(R.id.btnOk).performClick();
		ProgressDialog recording = (ProgressDialog) ShadowDialog.getLatestDialog();
		recording.getButton(ProgressDialog.BUTTON_POSITIVE).performClick();
		Screens.next(entry, NameActivity.class);
		assertArrayEquals(Microphone.recording, Files.readAllBytes(stored("IanFord_name_speak.amr").toPath()));
	}

	@Test
	public void userInfoIsUploadedOnlyWhenComingFromTheOccupation() throws Exception {
		Screens.named("Kate", "Young", 0).edit().putString("birthday", "1990-03-04").commit();
		// Sex 0 appears as F, and the birthday loses its dashes.
		String name = "KateYoung19900304-ninhao-F-Canada- Accountant-userinfo";
		walkToThePractice();
		Screens.start(PracticeListActivity.class, new Intent().putExtra("FROM_FB", true));
		// With FROM_FB true nothing may be uploaded; the second of waiting gives any upload time
		// to land before its absence is checked.
		Thread.sleep(1000);
		assertNull(storedMatching(name));
		// Only the false flag sends the user info; its file holds tab-separated lines such as the
		// user ID and the year twice.
		Screens.start(PracticeListActivity.class, new Intent().putExtra("FROM_FB", false));
		Screens.waitFor(() -> storedMatching(name) != null);
		List<String> lines = Files.readAllLines(storedMatching(name).toPath());
		assertEquals("User ID\tKateYoung19900304", lines.get(0));
		assertEquals("Canada 加拿大", lines.get(2));
		assertEquals("1990\t1990", lines.get(3));
	}

	/** The earlier screens fill the profile, as the app goes through them. */
	private static void walkToThePractice() {
		Screens.start(NameActivity.class, new Intent());
		Screens.start(ChineseZodiacActivity.class, new Intent());
	}

	private static PracticeSpeakActivity practice(int index, String chinese, String english) {
		walkToThePractice();
		return Screens.start(PracticeSpeakActivity.class, new Intent().putExtra("INDEX", index)
				.putExtra("C_STR", chinese).putExtra("E_STR", english).putExtra("C_SPELL", "pinyin"));
	}

	private static void record(PracticeSpeakActivity speak) {
		TextView score = (TextView) speak.findViewById(R.id.txtScore);
		// Cleared first so the wait below sees this recording's score, not the previous one.
		score.setText("");
		pause(1500);
		speak.findViewById(R.id.btnRecord).performClick();
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> score.getText().toString().startsWith("Score"));
	}

	/**
	 * Unlike Thread.sleep, this keeps running main-thread messages until the wall clock passes the
	 * end.
	 */
	private static void pause(long millis) {
		long end = System.currentTimeMillis() + millis;
		Screens.waitFor(() -> System.currentTimeMillis() > end);
	}

	/**
	 * Clicks a tab, and tells whether the wave that its thread draws on imgWave's drawing cache
	 * shows a pixel of that colour between these columns. The main thread is held meanwhile, since a frame
	 * of this host's software renderer would rebuild the cache, and the due messages alone are run
	 * before the wave is read.
	 */
	private static boolean drawn(PracticeSpeakActivity speak, int tab, int fromX, int toX,
			IntPredicate color) throws InterruptedException {
		pause(1500);
		speak.findViewById(tab).performClick();
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap bmp = ((BitmapDrawable) ((ImageView) speak.findViewById(R.id.imgWave)).getDrawable()).getBitmap();
		// Scans each column from fromX to toX from top to bottom and stops at the first pixel the
		// predicate accepts; toX must lie inside the bitmap.
		for (int x = fromX; x <= toX; x++) {
			for (int y = 0; y < bmp.getHeight(); y++) {
				if (color.test(bmp.getPixel(x, y))) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void practiceIsScoredSavedAndTheCorrectedVoicePlays() throws Exception {
		SharedPreferences prefs = Screens.named("John", "Wang", 1);
		Microphone.recording = Microphone.amr(16, 0);
		PracticeSpeakActivity speak = practice(0, "您好", "Hi");
		// The example voice plays on its own once the screen opens; for sex 1 its bytes are a
		// range of patrick.mp3.
		Screens.waitFor(() -> !Speaker.played.isEmpty());
		byte[] patrick = Files.readAllBytes(new File("src/main/res/raw/patrick.mp3").toPath());
		assertArrayEquals(Arrays.copyOfRange(patrick, 6415202, 6415202 + 2717), Screens.lastPlayed());
		assertTrue(drawn(speak, R.id.btnExample, 0, 799, c -> Color.blue(c) - Color.red(c) > 100));

		record(speak);
		TextView score = (TextView) speak.findViewById(R.id.txtScore);
		// One recording gives score 53 shown in red, kept under practice1 for index 0 in both the
		// preferences and the profile, and held in practice slot 0.
		assertEquals("Score 53", score.getText().toString());
		assertEquals(Color.RED, score.getCurrentTextColor());
		assertEquals(53, prefs.getInt("practice1", 0));
		assertEquals(53, HiCardConstants.PROFILE.getPracticeScoreByIndex(0));
		assertArrayEquals(Microphone.recording, Files.readAllBytes(HiCardConstants.PRACTICE_FILE[0].toPath()));
		String main = HiCardConstants.PRACTICE_FILE[0].getName();
		// The server got the same bytes under the slot file's name, plus a .txt of that name
		// holding the sex word, a 1 and the numbered pinyin, split by backslashes.
		assertArrayEquals(Microphone.recording, Files.readAllBytes(stored(main).toPath()));
		assertEquals("male\\1\\nin2hao3", new String(Files.readAllBytes(stored(main.replace(".amr", ".txt")).toPath())));
		assertEquals(R.drawable.tab_correct_press,
				shadowOf(((Button) speak.findViewById(R.id.btnCorrect)).getBackground()).getCreatedFromResId());

		// The grid puts the second syllable half way: the practice wave marks it there.
		assertTrue(drawn(speak, R.id.btnPractice, 390, 410, c -> Color.red(c) - Color.green(c) > 100 && Color.blue(c) - Color.green(c) > 100));
	}

	@Test
	public void aRecordingThatFailsSaysSoAndTheNextOneIsScored() {
		Screens.named("John", "Wang", 1);
		PracticeSpeakActivity speak = practice(0, "您好", "Hi");
		Screens.waitFor(() -> !Speaker.played.isEmpty());
		// A busy microphone fails at once: the error alert shows and no recording dialog opens.
		Microphone.busy = true;
		pause(1500);
		speak.findViewById(R.id.btnRecord).performClick();
		assertEquals("Error on record, please try again.", latestAlert());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Microphone.busy = false;

		pause(1500);
		speak.findViewById(R.id.btnRecord).performClick();
		// A failure during recording is reported only after the stop button; the third try then
		// scores normally, so neither failure leaves recording stuck.
		Microphone.fail();
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> "Error on record, please try again.".equals(latestAlert()));
		record(speak);
		assertEquals("Score 53", ((TextView) speak.findViewById(R.id.txtScore)).getText().toString());
	}

	@Test
	public void silentOrUnsentRecordingsScoreNothing() {
		Screens.named("John", "Wang", 1);
		// A silent recording scores 0 with a say-again alert, yet it is still kept; index 6 lands
		// in practice slot 3.
		Microphone.recording = Microphone.amr(0, 100);
		PracticeSpeakActivity speak = practice(6, "很高興認識您", "It's nice to meet you");
		Screens.waitFor(() -> !Speaker.played.isEmpty());
		record(speak);
		TextView score = (TextView) speak.findViewById(R.id.txtScore);
		assertEquals("Score 0", score.getText().toString());
		assertEquals("The score is too low !\r\n\r\nPlease say again.", latestAlert());
		assertTrue(HiCardConstants.PRACTICE_FILE[3] != null);

		// Without network the score reads N/A and the alert arrives later, hence the wait.
		noNetwork();
		record(speak);
		assertEquals("Score N/A", score.getText().toString());
		Screens.waitFor(() -> "No internet connection found!\r\nPlease check network status.".equals(latestAlert()));
	}

	@Test
	public void shareUploadsThePracticeAndPostsTheCard() throws Exception {
		Screens.named("John", "Wang", 1);
		File practice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "JohnWang-ninhao-00.amr");
		Files.write(practice.toPath(), Microphone.amr(20, 0));
		HiCardConstants.PRACTICE_FILE[0] = practice;
		FacebookShareActivity share = Screens.start(FacebookShareActivity.class,
				new Intent().putExtra("C_SHARE", "您好！").putExtra("E_SHARE", "Hi, My name is John Wang."));
		// The screen joins both texts with a blank line and shows "My" lowercased.
		assertEquals("您好！\r\n\r\nHi, my name is John Wang.",
				((TextView) share.findViewById(R.id.txtIntroText)).getText().toString());

		share.findViewById(R.id.btnShare).performClick();
		// Back is refused with an alert while the share is still running.
		share.findViewById(R.id.btnBack).performClick();
		assertEquals("Facebook is still working, please wait.", latestAlert());
		// The upload is answered before the login's answer is let in.
		for (int i = 0; i < 200 && storedMatching("practice-") == null; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(500);
		Screens.waitFor(() -> "Post self-introduction to your facebook wall ok.".equals(latestAlert()));
		File joined = storedMatching("practice-");
		// With one practice slot filled, the joined upload holds just that recording's bytes.
		assertArrayEquals(Microphone.amr(20, 0), Files.readAllBytes(joined.toPath()));
		// The Facebook post is read back from the log: it is a photo post whose text links the
		// uploaded audio under /uploads/ on the server, with a picture that is not empty.
		String post = ShadowLog.getLogsForTag("Facebook").get(0).msg;
		assertTrue(post, post.startsWith("POST me/photos"));
		assertTrue(post, post.contains("My self introduction audio http://" + System.getProperty("hicard.server")
				+ "/uploads/" + joined.getName() + ", picture: "));
		assertTrue(post, !post.endsWith("picture: 0 bytes"));
	}

	@Test
	public void shareWithoutNetworkSaysSo() {
		Screens.named("John", "Wang", 1);
		FacebookShareActivity share = Screens.start(FacebookShareActivity.class,
				new Intent().putExtra("C_SHARE", "您好！").putExtra("E_SHARE", "Hi."));
		// The network is cut after the screen opens, and the alert follows the click at once,
		// without waiting.
		noNetwork();
		share.findViewById(R.id.btnShare).performClick();
		assertEquals("No internet connection found!\r\nPlease check network status.", latestAlert());
	}

	@Test
	public void practiceUploadAddressCountAndFilesFollowTheKeptRecordings() {
		Screens.fresh();
		// With every slot empty, the address is empty and the count is 0.
		assertEquals("", HiCardUtils.getPracticeUploadURL());
		assertEquals(0, HiCardUtils.getPracticeUploadCount());
		File a = new File("a.amr"), b = new File("b.amr");
		HiCardConstants.PRACTICE_FILE[1] = a;
		HiCardConstants.PRACTICE_FILE[3] = b;
		// Two filled slots, 1 and 3, pick the two-file address; the files come back in slot order
		// with the empty slots left out, and they need not exist.
		assertEquals("http://" + System.getProperty("hicard.server") + "/post_audiox2_amr.php",
				HiCardUtils.getPracticeUploadURL());
		assertEquals(2, HiCardUtils.getPracticeUploadCount());
		assertArrayEquals(new File[] { a, b }, HiCardUtils.getPracticeFilesToUpload());
	}
}
