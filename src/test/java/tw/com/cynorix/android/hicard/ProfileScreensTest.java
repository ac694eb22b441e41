/*
 * Runs the profile screens on the app's shipped data: the name card, the nation list and card, the
 * birthday and zodiac screen, and the occupation list. Each test seeds a profile through
 * Screens.named, drives a screen, and checks what is shown and what lands in the preferences,
 * including that changing a choice resets the score of the practice built on it. Speech is checked
 * by comparing the bytes played with Screens.voice clips for the expected voice and syllables.
 */
package tw.com.cynorix.android.hicard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.cynorix.android.hicard.util.HiCardConstants;

/**
 * The screens that build the profile, driven as a user would on the shipped data.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

	/** The texts of a row of one-word views that the app puts in a name_root. */
	private static String row(View root, int index) {
		// Each child of the root is a horizontal row with one TextView per word; the texts are
		// joined with single spaces, so row 0 gives the characters and row 1 their pinyin.
		LinearLayout row = (LinearLayout) ((ViewGroup) root).getChildAt(index);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++) {
			text.append(i == 0 ? "" : " ").append(((TextView) row.getChildAt(i)).getText());
		}
		return text.toString();
	}

	@Test
	public void nameCardShowsTheChineseNameAndSpeaksIt() throws IOException {
		Screens.named("John", "Wang", 1);
		NameActivity name = Screens.start(NameActivity.class, new Intent());
		View root = name.findViewById(R.id.name_root);
		assertEquals("王 約 翰", row(root, 0));
		assertEquals("wáng yuē hàn", row(root, 1));
		assertEquals("John Wang", ((TextView) name.findViewById(R.id.name)).getText().toString());
		assertEquals(R.drawable.name_male, shadowOf(name.findViewById(R.id.sex).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.name_no_photo,
				shadowOf(((ImageView) name.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());
		name.findViewById(R.id.btnSpeak).performClick();
		// A male profile speaks in the patrick voice: first the surname clip, then one clip for
		// the given name.
		assertArrayEquals(Screens.join(Screens.voice("patrick", "wang2"), Screens.voice("patrick", "yue1 han4")),
				Screens.lastPlayed());
	}

	@Test
	public void unknownNameTakesTheFuzzyMatchInTheFemaleVoice() throws IOException {
		Screens.named("Marianne", "Zhang", 0);
		NameActivity name = Screens.start(NameActivity.class, new Intent());
		// The expected name has four characters and is spoken as two clips of two syllables each,
		// in the maggie voice for sex 0.
		assertEquals("齊 默 瑪 麗", row(name.findViewById(R.id.name_root), 0));
		assertEquals(R.drawable.name_female, shadowOf(name.findViewById(R.id.sex).getBackground()).getCreatedFromResId());
		name.findViewById(R.id.btnSpeak).performClick();
		assertArrayEquals(Screens.join(Screens.voice("maggie", "qi2 mo4"), Screens.voice("maggie", "ma3 li4")),
				Screens.lastPlayed());
	}

	@Test
	public void nationListSearchesAndSavesThePick() {
		SharedPreferences prefs = Screens.named("John", "Wang", 1);
		prefs.edit().putInt("practice3", 88).commit();
		NationEntryActivity entry = Screens.start(NationEntryActivity.class, new Intent());
		ListView list = (ListView) entry.findViewById(R.id.list);
		// The adapter is not set at once, so the test waits for it before counting; each of the 20
		// rows must show a real flag, not the no-nation drawable.
		Screens.waitFor(() -> list.getAdapter() != null);
		assertEquals(20, list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertNotEquals(R.drawable.nation_no_nation,
					shadowOf(row.findViewById(R.id.flag).getBackground()).getCreatedFromResId());
		}
		((EditText) entry.findViewById(R.id.key)).setText("ja");
		// Typing a key scrolls the list to the first match instead of filtering it: after "ja",
		// position 8 is at the top and is still Japan.
		Screens.waitFor(() -> list.getFirstVisiblePosition() == 8);
		View japan = list.getAdapter().getView(8, null, list);
		assertEquals("Japan", ((TextView) japan.findViewById(R.id.text)).getText().toString());
		japan.performClick();
		Screens.next(entry, NationActivity.class);
		assertEquals("日本", prefs.getString("c_nation", ""));
		assertEquals("Japan", prefs.getString("e_nation", ""));
		assertEquals("rì běn", prefs.getString("c_nation_p1", ""));
		assertEquals("ri4 ben3", prefs.getString("c_nation_p2", ""));
		assertEquals("flag/ri4ben3.jpg", prefs.getString("nation_flag", ""));
		// Picking a nation stores its names, both pinyin forms and its flag path, and clears the
		// practice3 score, the row that says where the user comes from.
		assertEquals(0, prefs.getInt("practice3", -1));
	}

	@Test
	public void nationCardShowsAndSpeaksTheNation() throws IOException {
		Screens.named("John", "Wang", 1);
		NationActivity nation = Screens.start(NationActivity.class, new Intent());
		assertNotNull(((ImageView) nation.findViewById(R.id.flag)).getDrawable());
		assertEquals("加 拿 大", row(nation.findViewById(R.id.name_root), 0));
		assertEquals("jiā ná dà", row(nation.findViewById(R.id.name_root), 1));
		TextView english = (TextView) nation.findViewById(R.id.nation);
		assertEquals("Canada", english.getText().toString());
		// Converting through the display metrics keeps the check independent of screen density;
		// the longer name seeded below is expected at 20 dip, not 26.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, nation.getResources().getDisplayMetrics());
		assertEquals(px, english.getTextSize(), 0.01);
		nation.findViewById(R.id.btnPlay).performClick();
		assertArrayEquals(Screens.voice("patrick", "jia1 na2 da4"), Screens.lastPlayed());

		Screens.fresh().edit().putString("e_nation", "United States of America").putString("c_nation", "美國")
				.putString("c_nation_p1", "měi guó").putString("c_nation_p2", "mei3 guo2")
				.putString("nation_flag", "flag/mei3guo2.jpg").commit();
		nation = Screens.start(NationActivity.class, new Intent());
		px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, nation.getResources().getDisplayMetrics());
		assertEquals(px, ((TextView) nation.findViewById(R.id.nation)).getTextSize(), 0.01);
	}

	/**
	 * Opens the date picker, sets the date and confirms; months are zero-based, as in Calendar.
	 */
	private static void pickDate(ChineseZodiacActivity zodiac, int year, int month, int day) {
		zodiac.findViewById(R.id.btnSelect).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> true);
	}

	@Test
	public void birthdaySetsAgeAndZodiacAndSpeaksTheSign() throws IOException {
		SharedPreferences prefs = Screens.named("Mary", "Lee", 0);
		prefs.edit().putInt("practice4", 77).putInt("practice5", 66).commit();
		ChineseZodiacActivity zodiac = Screens.start(ChineseZodiacActivity.class, new Intent());
		int year = Calendar.getInstance().get(Calendar.YEAR) - 30;
		pickDate(zodiac, year, Calendar.JANUARY, 1);

		// The sign index counts from a Rat year: for 1996, (1996 - 4) % 12 = 0, which is Rat.
		int index = (year - 4) % 12;
		String[] sign = { "Rat", "Ox", "Tiger", "Rabbit", "Dragon", "Snake", "Horse", "Goat", "Monkey",
				"Rooster", "Dog", "Pig" };
		// January 1 exactly 30 years back gives age 30 on any run date, written 三十 and spoken san1
		// shi2; practice4 and practice5 lose their scores.
		assertEquals(year + "-01-01", prefs.getString("birthday", ""));
		assertEquals(0, prefs.getInt("practice4", -1));
		assertEquals(0, prefs.getInt("practice5", -1));
		assertEquals("30", HiCardConstants.PROFILE.getZodiac().getEAge());
		assertEquals("三十", HiCardConstants.PROFILE.getZodiac().getCAge());
		assertEquals("sān shí", HiCardConstants.PROFILE.getZodiac().getCAgeSpeak());
		assertEquals(year + "-01-01", ((TextView) zodiac.findViewById(R.id.date)).getText().toString());
		assertEquals(sign[index], ((TextView) zodiac.findViewById(R.id.ename)).getText().toString());
		assertEquals(zodiac.getResources().getIdentifier("a" + index, "drawable", zodiac.getPackageName()),
				shadowOf(((ImageView) zodiac.findViewById(R.id.pic)).getDrawable()).getCreatedFromResId());
		assertTrue(((TextView) zodiac.findViewById(R.id.annotate)).getText().toString()
				.contains("Years of the " + sign[index] + ":"));
		zodiac.findViewById(R.id.btnPlay).performClick();
		String key = HiCardConstants.PROFILE.getZodiac().getVoiceCode();
		assertArrayEquals(Screens.voice("maggie", key), Screens.lastPlayed());
		assertEquals("san1 shi2", HiCardConstants.PROFILE.getZodiac().getCAgeVoiceCode());
	}

	@Test
	public void futureAndTooOldBirthdaysAreRefused() {
		SharedPreferences prefs = Screens.named("John", "Wang", 1);
		ChineseZodiacActivity zodiac = Screens.start(ChineseZodiacActivity.class, new Intent());
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// A year ahead gets a toast, 102 years back gets an alert naming the 1 to 100 range, and
		// neither stores a birthday.
		pickDate(zodiac, year + 1, Calendar.JUNE, 1);
		assertEquals("Are you kidding me, you come from the future ?", ShadowToast.getTextOfLatestToast());
		pickDate(zodiac, year - 102, Calendar.JUNE, 1);
		assertEquals("Support age is 1 ~ 100", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("", prefs.getString("birthday", ""));
	}

	@Test
	public void occupationSearchPickAndPlay() throws IOException {
		SharedPreferences prefs = Screens.named("John", "Wang", 1);
		prefs.edit().putInt("practice6", 95).commit();
		OccupationActivity occupation = Screens.start(OccupationActivity.class, new Intent());
		ListView list = (ListView) occupation.findViewById(R.id.list);
		Screens.waitFor(() -> list.getAdapter() != null);
		assertEquals(12, list.getAdapter().getCount());
		((EditText) occupation.findViewById(R.id.key)).setText("do");
		// As with nations, "do" scrolls the list instead of filtering it; row 10 is still taken by
		// its adapter position, and 10 is saved as ocupa_idx.
		Screens.waitFor(() -> list.getFirstVisiblePosition() == 3);
		View teacher = list.getAdapter().getView(10, null, list);
		// The click goes to the row's text view, which stores the pick, clears practice6 and fills
		// the name_root rows at once.
		teacher.findViewById(R.id.text).performClick();
		assertEquals("老師", prefs.getString("ocupa_c", ""));
		assertEquals("Teacher", prefs.getString("ocupa_e", ""));
		assertEquals("lǎo shī", prefs.getString("ocupa_p1", ""));
		assertEquals("lao3 shi1", prefs.getString("ocupa_p2", ""));
		assertEquals(10, prefs.getInt("ocupa_idx", -1));
		assertEquals(0, prefs.getInt("practice6", -1));
		assertEquals("老 師", row(occupation.findViewById(R.id.name_root), 0));
		assertEquals("lǎo shī", row(occupation.findViewById(R.id.name_root), 1));
		occupation.findViewById(R.id.btnPlay).performClick();
		assertArrayEquals(Screens.voice("patrick", "lao3 shi1"), Screens.lastPlayed());
	}
}
