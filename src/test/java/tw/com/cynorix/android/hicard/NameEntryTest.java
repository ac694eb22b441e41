/*
 * Drives the name entry screen with the Microphone shadow in place of the real recorder. The tests
 * cover the sex buttons, name checks, capitalising and saving a name, the recording dialog and its
 * failure path, and picking, scaling, refusing and deleting a photo through a simulated gallery
 * crop. Shared profile state in HiCardConstants is set and checked directly next to the saved
 * preferences.
 */
package tw.com.cynorix.android.hicard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.ProgressDialog;

import tw.com.cynorix.android.hicard.util.HiCardConstants;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class NameEntryTest {

	/**
	 * Fills both name fields directly, without key events; an empty string leaves a field blank
	 * for the missing-name checks.
	 */
	private static void type(Activity a, String first, String last) {
		((EditText) a.findViewById(R.id.first_name)).setText(first);
		((EditText) a.findViewById(R.id.last_name)).setText(last);
	}

	/**
	 * Gives the drawable resource id the button's background was inflated from, which is how the
	 * pressed and normal states are told apart.
	 */
	private static int background(Activity a, int id) {
		return shadowOf(((Button) a.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	@Test
	public void sexButtonsSwitch() {
		Screens.fresh();
		NameEntryActivity entry = Screens.start(NameEntryActivity.class, new Intent());
		// Male starts pressed, so a new profile counts as male until the female button is tapped.
		assertEquals(R.drawable.name_male_press, background(entry, R.id.btnMale));
		assertEquals(R.drawable.name_female_normal, background(entry, R.id.btnFemale));
		entry.findViewById(R.id.btnFemale).performClick();
		assertEquals(R.drawable.name_male_normal, background(entry, R.id.btnMale));
		assertEquals(R.drawable.name_female_press, background(entry, R.id.btnFemale));
		// A second tap on the button that is already pressed keeps it pressed; it does not toggle
		// back.
		entry.findViewById(R.id.btnFemale).performClick();
		assertEquals(R.drawable.name_female_press, background(entry, R.id.btnFemale));
		type(entry, "Mary", "Lee");
		entry.findViewById(R.id.btnOk).performClick();
		// Sex 0 is female, matching the pressed female button; the capitalisation test expects the
		// same 0 in the saved sex preference.
		assertEquals(0, HiCardConstants.PROFILE.getName().getSex());
	}

	@Test
	public void okRefusesMissingAndNonEnglishNames() {
		Screens.fresh();
		NameEntryActivity entry = Screens.start(NameEntryActivity.class, new Intent());
		entry.findViewById(R.id.btnOk).performClick();
		assertEquals("Please show me your name", ShadowToast.getTextOfLatestToast());
		// Resetting clears the first toast, so the next assertion can only pass on a toast from
		// the second click.
		ShadowToast.reset();
		type(entry, "John", "");
		entry.findViewById(R.id.btnOk).performClick();
		assertEquals("Please show me your name", ShadowToast.getTextOfLatestToast());
		// A space inside a name makes it non-English, and that is answered with an alert dialog,
		// not a toast.
		type(entry, "Jo hn", "Wang");
		entry.findViewById(R.id.btnOk).performClick();
		assertEquals("Please fill only English", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("", Screens.fresh().getString("e_first_name", ""));
	}

	@Test
	public void goodNameIsCapitalisedSavedAndRecordingStarts() {
		SharedPreferences prefs = Screens.named("Mary", "Lee", 0);
		// A practice score and a practice file are planted so the test can show that saving a
		// changed name clears them: practice2 and practice7 drop to 0 and PRACTICE_FILE[1] becomes
		// null.
		prefs.edit().putInt("practice2", 90).putInt("practice7", 70).commit();
		HiCardConstants.PRACTICE_FILE[1] = new File("old.amr");
		HiCardConstants.PROFILE.getName().setEFirstName("Mary");
		HiCardConstants.PROFILE.getName().setELastName("Lee");
		NameEntryActivity entry = Screens.start(NameEntryActivity.class, new Intent());
		entry.findViewById(R.id.btnFemale).performClick();
		// Mixed-case input should come back with the first letter upper case and the rest lower
		// case, both on screen and in the preferences.
		type(entry, "aNNa", "smITH");
		entry.findViewById(R.id.btnOk).performClick();

		assertEquals("Anna", ((EditText) entry.findViewById(R.id.first_name)).getText().toString());
		assertEquals("Anna", prefs.getString("e_first_name", ""));
		assertEquals("Smith", prefs.getString("e_last_name", ""));
		assertEquals(0, prefs.getInt("sex", 1));
		assertEquals(0, prefs.getInt("photo", 1));
		assertEquals(0, prefs.getInt("practice2", -1));
		assertEquals(0, prefs.getInt("practice7", -1));
		assertNull(HiCardConstants.PRACTICE_FILE[1]);
		// The OK click also opens a progress dialog; its positive button stops the recording.
		ProgressDialog recording = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(recording.isShowing());
		assertEquals("Stop Record", recording.getButton(ProgressDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void aRecordingThatFailsSaysSoAndTheNameCardOpens() {
		Screens.fresh();
		NameEntryActivity entry = Screens.start(NameEntryActivity.class, new Intent());
		type(entry, "Ian", "Ford");
		entry.findViewById(R.id.btnOk).performClick();
		// Microphone.fail fires the recorder's error listener before the user stops, so stopping
		// reports the error.
		Microphone.fail();
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_POSITIVE).performClick();
		Screens.waitFor(() -> true);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error on record, please try again.", shadowOf(alert).getMessage());
		// Dismissing the error alert with its neutral button still moves on to the name card.
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Screens.next(entry, NameActivity.class);
	}

	/**
	 * Plays the photo picker. It checks that the pick intent asks for a crop written to
	 * hi_ni_hao_photo.jpg on external storage, writes a square JPEG of the given size there, pads
	 * the file to padTo bytes if asked, then delivers RESULT_OK. The image travels through that
	 * output file, not through the result intent.
	 */
	private static File playGallery(NameEntryActivity entry, int size, int padTo) throws IOException {
		entry.findViewById(R.id.photo).performClick();
		Intent pick = shadowOf(entry).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("true", pick.getStringExtra("crop"));
		Uri output = pick.getParcelableExtra("output");
		File file = new File(output.getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "hi_ni_hao_photo.jpg"), file);
		Bitmap picture = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(40, 120, 200));
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A padTo of 0 or less leaves the JPEG at its natural size. A larger value grows the file,
		// so only its byte size changes and its pixels stay the same.
		if (padTo > 0) {
			try (RandomAccessFile pad = new RandomAccessFile(file, "rw")) {
				pad.setLength(padTo);
			}
		}
		shadowOf(entry).receiveResult(pick, Activity.RESULT_OK, new Intent());
		return file;
	}

	@Test
	public void pickedPhotoIsScaledShownAndKeptThenDeleted() throws IOException {
		Screens.fresh();
		NameEntryActivity entry = Screens.start(NameEntryActivity.class, new Intent());
		playGallery(entry, 600, 0);
		ImageView photo = (ImageView) entry.findViewById(R.id.photo);
		Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		// The 600-pixel picture is shown scaled down, and that same bitmap object becomes the
		// profile photo.
		assertTrue(shown.getWidth() < 600);
		assertTrue(shown == HiCardConstants.PROFILE.getName().getPhoto());
		assertEquals(View.VISIBLE, entry.findViewById(R.id.btnDel).getVisibility());

		entry.findViewById(R.id.btnDel).performClick();
		assertNull(HiCardConstants.PROFILE.getName().getPhoto());
		assertEquals(R.drawable.name_no_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, entry.findViewById(R.id.btnDel).getVisibility());
	}

	@Test
	public void backAfterDeletingAPickedPhotoGivesTheProfileItsPhotoBack() throws IOException {
		Screens.named("John", "Wang", 1).edit().putInt("photo", 1).commit();
		Bitmap original = Bitmap.createBitmap(300, 188, Bitmap.Config.ARGB_8888);
		HiCardConstants.PROFILE.getName().setEFirstName("John");
		HiCardConstants.PROFILE.getName().setELastName("Wang");
		HiCardConstants.PROFILE.getName().setPhoto(original);
		NameEntryActivity entry = Screens.start(NameEntryActivity.class, new Intent());
		playGallery(entry, 600, 0);
		entry.findViewById(R.id.btnDel).performClick();
		entry.findViewById(R.id.btnBack).performClick();
		assertSame(original, HiCardConstants.PROFILE.getName().getPhoto());
		assertFalse(original.isRecycled());
	}

	@Test
	public void tooLargePhotosAreRefused() throws IOException {
		Screens.fresh();
		NameEntryActivity entry = Screens.start(NameEntryActivity.class, new Intent());
		String refused = "Photo is too large, please pick a smaller photo, or select smaller range.";
		// Two ways to be too large: a small picture padded to a large file, which also gets the
		// file deleted, and a 2100-pixel picture of ordinary file size, which leaves the profile
		// with no photo.
		File big = playGallery(entry, 100, 2620690);
		assertEquals(refused, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(big.exists());
		ShadowAlertDialog.reset();
		playGallery(entry, 2100, 0);
		assertEquals(refused, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(HiCardConstants.PROFILE.getName().getPhoto());
	}

	@Test
	public void savedPhotoShowsOnTheNameCardAndTheShareCard() throws IOException {
		// With photo set to 1, both cards are expected to read the image from the same
		// external-storage file the picker writes to, so the test writes it there directly.
		Screens.named("John", "Wang", 1).edit().putInt("photo", 1).commit();
		File file = new File(Environment.getExternalStorageDirectory(), "hi_ni_hao_photo.jpg");
		file.getParentFile().mkdirs();
		Bitmap picture = Bitmap.createBitmap(600, 376, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		NameActivity name = Screens.start(NameActivity.class, new Intent());
		assertNotNull(((BitmapDrawable) ((ImageView) name.findViewById(R.id.photo)).getDrawable()).getBitmap());
		FacebookShareActivity share = Screens.start(FacebookShareActivity.class,
				new Intent().putExtra("C_SHARE", "您好").putExtra("E_SHARE", "Hi"));
		assertNotNull(((BitmapDrawable) ((ImageView) share.findViewById(R.id.photo)).getDrawable()).getBitmap());
	}
}
