/*
 * Robolectric tests of the launch path: the single launcher entry, the splash screen handing over
 * to the intro, where the intro leads depending on whether a name is saved, and the warning shown
 * without a network. Each test first sets up state through the Screens helpers.
 */
package tw.com.cynorix.android.hicard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import android.content.Context;
import android.net.ConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherShowsSplashThenIntro() {
		Screens.fresh();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		assertEquals(1, launchers.size());
		assertEquals(SplashScreenActivity.class.getName(), launchers.get(0).activityInfo.name);

		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, main).setup().get();
		// The clock is read before waiting, so the check below proves the splash stayed at least
		// 1900 ms before the intro opened.
		long started = System.currentTimeMillis();
		IntroActivity intro = Screens.next(splash, IntroActivity.class);
		assertEquals(true, System.currentTimeMillis() - started >= 1900);
		assertEquals(true, splash.isFinishing());
		assertEquals("v1.1.75.49", ((TextView) intro.findViewById(R.id.version)).getText().toString());
		// Printed only for inspection in the test output; it asserts nothing.
		System.out.println("Intro shows: " + ((TextView) intro.findViewById(R.id.view_button)).getText() + " | "
				+ ((TextView) intro.findViewById(R.id.version)).getText());
	}

	@Test
	public void introNextOpensNameEntryForANewUser() {
		Screens.fresh();
		IntroActivity intro = Screens.start(IntroActivity.class, new Intent());
		// With the state that Screens.fresh sets up, Next should open name entry; compare the next
		// test, where a saved name makes the view button open the name card.
		Screens.click(intro, R.id.btnNext, NameEntryActivity.class);
	}

	@Test
	public void introOpensNameCardWhenANameIsSaved() {
		Screens.named("John", "Wang", 1);
		IntroActivity intro = Screens.start(IntroActivity.class, new Intent());
		Screens.click(intro, R.id.view_button, NameActivity.class);
	}

	@Test
	public void introWarnsWithoutNetwork() {
		Screens.fresh();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager shadow = shadowOf(cm);
		// A null active network is how the shadow reports no connection. The alert may appear
		// later, so the test waits for it instead of checking at once.
		shadow.setActiveNetworkInfo(null);
		Screens.start(IntroActivity.class, new Intent());
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(true, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("No internet connection found !"));
	}
}
