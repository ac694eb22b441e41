/*
 * Checks the practice list built from a saved profile: the Chinese and English sentences of its
 * seven rows, the star drawn for each saved practice score, and the extras passed when a row opens
 * a practice or Next opens the share screen.
 */
package tw.com.cynorix.android.hicard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.cynorix.android.hicard.util.HiCardUtils;

@RunWith(RobolectricTestRunner.class)
public class PracticeListTest {

	/** The profile as the earlier screens leave it, after a birthday a year back. */
	private static PracticeListActivity open() {
		// Going 400 days back puts the birthday more than one year but under two years ago, so the
		// age sentence reads one year.
		Calendar birthday = Calendar.getInstance();
		birthday.add(Calendar.DAY_OF_YEAR, -400);
		// Scores 80, 79, 60 and 59 sit on either side of the expected star changes: 80 is gold, 79
		// and 60 are silver, and 59 and the unset practice7 are gray.
		Screens.named("John", "Wang", 1).edit().putString("birthday", HiCardUtils.toFormatDate(birthday.getTime()))
				.putInt("practice1", 80).putInt("practice2", 79).putInt("practice3", 60).putInt("practice4", 59)
				.commit();
		// Opening the name and zodiac screens first is expected to load the name and birthday into
		// the shared profile that the list reads.
		Screens.start(NameActivity.class, new Intent());
		Screens.start(ChineseZodiacActivity.class, new Intent());
		return Screens.start(PracticeListActivity.class, new Intent().putExtra("FROM_FB", true));
	}

	@Test
	public void sentencesAndStarsComeFromTheProfile() {
		PracticeListActivity practice = open();
		ListView list = (ListView) practice.findViewById(R.id.list);
		String[] chinese = new String[7], english = new String[7];
		int[] stars = new int[7];
		for (int i = 0; i < 7; i++) {
			// Each row is inflated from the adapter with a null convert view, so all seven are
			// read without scrolling the list.
			View row = list.getAdapter().getView(i, null, list);
			chinese[i] = ((TextView) row.findViewById(R.id.c_text)).getText().toString();
			english[i] = ((TextView) row.findViewById(R.id.e_text)).getText().toString();
			stars[i] = shadowOf(((ImageView) row.findViewById(R.id.star)).getDrawable()).getCreatedFromResId();
		}
		assertEquals("我的名字是王約翰", chinese[1]);
		assertEquals("My name is John Wang", english[1]);
		assertEquals("我來自加拿大", chinese[2]);
		assertEquals("我今年一歲", chinese[3]);
		assertEquals("I am 1 year old", english[3]);
		assertEquals("My occupation is  Accountant", english[5]);
		assertEquals(R.drawable.practice_star_gold, stars[0]);
		assertEquals(R.drawable.practice_star_silver, stars[1]);
		assertEquals(R.drawable.practice_star_silver, stars[2]);
		assertEquals(R.drawable.practice_star_gray, stars[3]);
		assertEquals(R.drawable.practice_star_gray, stars[6]);
	}

	@Test
	public void aRowOpensItsPracticeAndNextOpensTheShare() {
		PracticeListActivity practice = open();
		ListView list = (ListView) practice.findViewById(R.id.list);
		list.getAdapter().getView(3, null, list).performClick();
		Intent speak = shadowOf(practice).getNextStartedActivity();
		assertEquals(PracticeSpeakActivity.class.getName(), speak.getComponent().getClassName());
		assertEquals("我今年一歲", speak.getStringExtra("C_STR"));
		assertEquals("I am 1 year old", speak.getStringExtra("E_STR"));
		assertEquals("wǒ jīn nián yī suì", speak.getStringExtra("C_SPELL"));
		// INDEX is the row position: 3 for the fourth row, the age sentence.
		assertEquals(3, speak.getIntExtra("INDEX", -1));

		practice = Screens.start(PracticeListActivity.class, new Intent().putExtra("FROM_FB", true));
		practice.findViewById(R.id.btnNext).performClick();
		Intent share = shadowOf(practice).getNextStartedActivity();
		assertEquals(FacebookShareActivity.class.getName(), share.getComponent().getClassName());
		// The share texts use only the name and nation sentences, between a fixed greeting and a
		// fixed closing.
		assertEquals("您好！我的名字是王約翰，我來自加拿大，很高興認識您。", share.getStringExtra("C_SHARE"));
		assertEquals("Hi, My name is John Wang. I come from Canada. It's nice to meet you.",
				share.getStringExtra("E_SHARE"));
	}
}
