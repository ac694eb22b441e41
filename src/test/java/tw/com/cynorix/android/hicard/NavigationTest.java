/*
 * Walks the screens in order and back again, each step checking through Screens.click that a click
 * opens the expected activity. Each leg starts its first screen with Screens.start instead of
 * reusing the activity reached by the previous step.
 */
package tw.com.cynorix.android.hicard;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every screen opens from the one before it, forward and back, as the app navigates.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Test
	public void everyScreenOpensForwardAndBack() {
		// A saved name is set up, so the intro's Next goes to the name card instead of name entry.
		Screens.named("John", "Wang", 1);
		IntroActivity intro = Screens.start(IntroActivity.class, new Intent());
		NameActivity name = Screens.click(intro, R.id.btnNext, NameActivity.class);
		// Tapping the name area itself, not a button, opens name entry for editing.
		NameEntryActivity entry = Screens.click(name, R.id.name_root, NameEntryActivity.class);
		name = Screens.click(entry, R.id.btnBack, NameActivity.class);
		Screens.click(name, R.id.btnBack, IntroActivity.class);

		name = Screens.start(NameActivity.class, new Intent());
		NationActivity nation = Screens.click(name, R.id.btnNext, NationActivity.class);
		NationEntryActivity nationEntry = Screens.click(nation, R.id.btnSelect, NationEntryActivity.class);
		nation = Screens.click(nationEntry, R.id.btnBack, NationActivity.class);
		Screens.click(nation, R.id.btnBack, NameActivity.class);

		nation = Screens.start(NationActivity.class, new Intent());
		ChineseZodiacActivity zodiac = Screens.click(nation, R.id.btnNext, ChineseZodiacActivity.class);
		Screens.click(zodiac, R.id.btnBack, NationActivity.class);

		zodiac = Screens.start(ChineseZodiacActivity.class, new Intent());
		OccupationActivity occupation = Screens.click(zodiac, R.id.btnNext, OccupationActivity.class);
		Screens.click(occupation, R.id.btnBack, ChineseZodiacActivity.class);

		occupation = Screens.start(OccupationActivity.class, new Intent());
		PracticeListActivity practice = Screens.click(occupation, R.id.btnNext, PracticeListActivity.class);
		Screens.click(practice, R.id.btnBack, OccupationActivity.class);

		practice = Screens.start(PracticeListActivity.class, new Intent().putExtra("FROM_FB", true));
		ListView list = (ListView) practice.findViewById(R.id.list);
		// Row 0 is clicked through a view built straight from the adapter, and Screens.next then
		// picks up the practice screen that the click started.
		list.getAdapter().getView(0, null, list).performClick();
		PracticeSpeakActivity speak = Screens.next(practice, PracticeSpeakActivity.class);
		Screens.click(speak, R.id.btnBack, PracticeListActivity.class);

		practice = Screens.start(PracticeListActivity.class, new Intent().putExtra("FROM_FB", true));
		FacebookShareActivity share = Screens.click(practice, R.id.btnNext, FacebookShareActivity.class);
		assertNotNull(Screens.click(share, R.id.btnBack, PracticeListActivity.class));
	}
}
