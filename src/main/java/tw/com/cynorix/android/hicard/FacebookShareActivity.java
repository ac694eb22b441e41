/*
 * Shows the user's self-introduction card (saved photo plus the Chinese and English text passed in
 * the launching intent) and, on Share, posts a PNG snapshot of that card to the user's Facebook
 * photos while a background thread uploads practice recordings as zip files to a server. onResume
 * reloads the saved profile from the default shared preferences into HiCardConstants.PROFILE,
 * reads the C_SHARE and E_SHARE extras and builds the UI. facebookLogin starts the uploader and a
 * ten-second unlock timer, then authorizes; on success FacebookPost sends the image with a message
 * that includes the uploader's returned link if it is ready by then. Worker threads report back
 * through three Handlers that show an alert or a toast, or re-enable the buttons on the main
 * thread. isFacebookWorking blocks Back and Share while a post is in flight, and isPageRunning
 * stops dialogs and button changes once the page is torn down.
 */
package tw.com.cynorix.android.hicard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import tw.com.cynorix.android.hicard.bean.NameBean;
import tw.com.cynorix.android.hicard.util.ErrorCodeUtils;
import tw.com.cynorix.android.hicard.util.HiCardConstants;
import tw.com.cynorix.android.hicard.util.HiCardUtils;

/**
 * 
 * Share activity <br>
 * 將自我介紹名片分享到 Facebook，並上傳練習錄音<br>
 * 
 */
public class FacebookShareActivity extends Activity {

	// UI
	private Button btnBack = null;
	/**
	 * Card layout; initUI enables its drawing cache so getUploadImage can snapshot it as a bitmap.
	 */
	private RelativeLayout formImage = null;
	/**
	 * Latest card snapshot taken by getUploadImage; recycled when the user leaves through btnBack.
	 */
	private Bitmap formBmp = null;
	private ImageView photo = null;
	private Button btnShare = null;
	private TextView txtIntroText = null;

	// data
	private Bundle b = null;
	/**
	 * Chinese card text from the C_SHARE extra; the UI is built only when both texts are
	 * non-empty.
	 */
	private String postChinese = "";
	private String postEnglish = "";

	/**
	 * Created in onResume and set to null on Back; onActivityResult forwards results to it, so it
	 * must exist while a login is pending.
	 */
	private Facebook facebook = null;
	private AsyncFacebookRunner asyncFacebook = null;
	/**
	 * Profile photo, shared by setPhoto (which decodes it) and initUI (which shows the copy kept
	 * in the profile); recycled on Back.
	 */
	private Bitmap bmp = null;
	/**
	 * Set at the start of facebookLogin and cleared by each login or post callback; written from
	 * worker threads and read by the click handler.
	 */
	private boolean isFacebookWorking = false;

	/**
	 * Alert text for handlerAlert. Worker threads set it before sending an empty message, because
	 * the message itself carries no text.
	 */
	private String message = "";

	/**
	 * Cleared on Back, so callbacks from threads that are still running afterwards show no dialog
	 * and leave the buttons alone.
	 */
	private boolean isPageRunning = true;

	/**
	 * Replaced on every share attempt; getUploadMoreText reads its returnURL when the post is
	 * built.
	 */
	private PracticeUploader uploader = null;

	/**
	 * Created while the activity is constructed, so it is bound to the main looper; worker threads
	 * use it to show the alert text held in message.
	 */
	private Handler handlerAlert = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showAlertDialog(message);
		}
	};

	/**
	 * Lets FacebookPost, which runs on its own thread, show a toast on the main thread.
	 */
	private Handler handlerUploadingToast = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(FacebookShareActivity.this,
					"Uploading info. to Facebook, please wait...",
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Posted by DelayReleaseKey ten seconds after a share starts, so the buttons become clickable
	 * again whether or not Facebook has answered.
	 */
	private Handler handlerUnlock = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			lockButtons(false);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only the layout is set here; the content depends on the intent extras and the saved
		// preferences, so it is filled in onResume.
		Log.i("HICARD", "ON Facebook Share create......");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_share);
		// Makes the hardware volume keys adjust media volume on this page.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * 初始化UI
	 */
	private void initUI() {
		// ButtonClickHandler tells clicks apart by comparing the view with btnBack and btnShare,
		// so each listener instance can be separate.
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new ButtonClickHandler());

		formImage = (RelativeLayout) findViewById(R.id.form_image);
		// Without the drawing cache, getDrawingCache in getUploadImage would have no bitmap to
		// compress.
		formImage.setDrawingCacheEnabled(true);

		btnShare = (Button) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new ButtonClickHandler());

		txtIntroText = (TextView) findViewById(R.id.txtIntroText);
		txtIntroText.setOnClickListener(new ButtonClickHandler());
		txtIntroText.setText(getUploadInImageText());

		photo = (ImageView) findViewById(R.id.photo);
		// Reads the bitmap that setPhoto stored, so loadSavedInfo must run before this (onResume
		// calls it first).
		bmp = HiCardConstants.PROFILE.getName().getPhoto();
		if (bmp != null) {
			photo.setImageBitmap(bmp);
		}
	}

	/**
	 * 讓使用者個人資料於上次設定相同
	 */
	private void loadSavedInfo() {
		// Any failure while reading is caught below and shown as ERROR_12; values copied before
		// the failure stay in the profile.
		try {
			Context context = this.getApplicationContext();
			SharedPreferences p = PreferenceManager
					.getDefaultSharedPreferences(context);

			HiCardConstants.PROFILE.getName().setEFirstName(
					p.getString("e_first_name", ""));

			HiCardConstants.PROFILE.getName().setELastName(
					p.getString("e_last_name", ""));
			// With no saved value the profile defaults to male and, in the next call, to no photo.
			HiCardConstants.PROFILE.getName().setSex(p.getInt("sex", NameBean.SEX_MALE));
			// setPhoto declares Exception, for example from closing the stream; such an exception
			// is caught below.
			setPhoto(p.getInt("photo", NameBean.PHOTO_NO));

			HiCardConstants.PROFILE.getNation().setCName(
					p.getString("c_nation", "加拿大"));
			HiCardConstants.PROFILE.getNation().setEName(
					p.getString("e_nation", "Canada"));
			HiCardConstants.PROFILE.getNation().setPinyin(
					p.getString("c_nation_p1", "jiā ná dà"));
			HiCardConstants.PROFILE.getNation().setPinyin2(
					p.getString("c_nation_p2", "jia1 na2 da4"));
			HiCardConstants.PROFILE.getNation().setFileName(
					p.getString("nation_flag", "flag/jia1na2da4.jpg"));

			// The birthday is stored as a yyyy-MM-dd string and parsed back into a date.
			HiCardConstants.PROFILE.getZodiac().setBirthDay(
					HiCardUtils.stringToDate(p.getString("birthday",
							"1985-06-01"), "yyyy-MM-dd"));

			// A missing occupation index reads as -1, while the names and pinyin fall back to the
			// accountant defaults.
			HiCardConstants.PROFILE.getOccupation().setIndex(
					p.getInt("ocupa_idx", -1));
			HiCardConstants.PROFILE.getOccupation().setCName(
					p.getString("ocupa_c", "會計師"));
			HiCardConstants.PROFILE.getOccupation().setEName(
					p.getString("ocupa_e", " Accountant"));
			HiCardConstants.PROFILE.getOccupation().setPinyin(
					p.getString("ocupa_p1", "kuài jì shī"));
			HiCardConstants.PROFILE.getOccupation().setPinyin2(
					p.getString("ocupa_p2", "kuai4 ji4 shi1"));

			// 載入個人分數
			HiCardConstants.PROFILE.setPracticeScoreByIndex(0,
					p.getInt("practice1", 0));
			// Preference keys practice1 to practice7 map to score indexes 0 to 6; missing scores
			// read as 0.
			HiCardConstants.PROFILE.setPracticeScoreByIndex(1,
					p.getInt("practice2", 0));
			HiCardConstants.PROFILE.setPracticeScoreByIndex(2,
					p.getInt("practice3", 0));
			HiCardConstants.PROFILE.setPracticeScoreByIndex(3,
					p.getInt("practice4", 0));
			HiCardConstants.PROFILE.setPracticeScoreByIndex(4,
					p.getInt("practice5", 0));
			HiCardConstants.PROFILE.setPracticeScoreByIndex(5,
					p.getInt("practice6", 0));
			HiCardConstants.PROFILE.setPracticeScoreByIndex(6,
					p.getInt("practice7", 0));

		} catch (Exception e) {
			Log.i("HICARD", "Error on reading prevoius setting, " + e.toString());
			e.printStackTrace();
			showAlertDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_12));
		}
	}

	/**
	 * Records the photo flag in the profile and, only when it equals PHOTO_YES, decodes a
	 * downsampled copy of the saved photo file; in every other case the profile photo becomes
	 * null.
	 */
	private void setPhoto(int hasPhoto) throws Exception {

		Log.i("HICARD", "Has photo: " + hasPhoto);

		// 是否有設定照片
		HiCardConstants.PROFILE.getName().setHasPhoto(hasPhoto);
		// 有設定照片才讀
		if (hasPhoto == NameBean.PHOTO_YES) {
			InputStream is = null;
			try {
				// The photo is read from a fixed file name in the root of external storage.
				String path = Environment.getExternalStorageDirectory()
						+ "/hi_ni_hao_photo.jpg";

				// 調整圖片大小
				final BitmapFactory.Options options = new BitmapFactory.Options();
				is = new FileInputStream(path);
				// The first pass fills only outWidth and outHeight and allocates no pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);

				// close inputstream
				is.close();

				// Logs the full size found by the bounds pass.
				Log.d("HICARD", "Before width: " + options.outWidth
						+ ", height: " + options.outHeight);

				is = new FileInputStream(path);

				// 300*188
				options.inSampleSize = Math.max(options.outWidth / 300,
						options.outHeight / 188);
				options.inJustDecodeBounds = false;
				// Decodes from a fresh stream because the bounds pass has already consumed the
				// first one.
				bmp = BitmapFactory.decodeStream(is, null, options);

				// After a real decode, outWidth and outHeight hold the sampled size rather than
				// the file size.
				Log.d("HICARD", "After width: " + options.outWidth
						+ ", height: " + options.outHeight);

				if (bmp != null) {
					HiCardConstants.PROFILE.getName().setPhoto(bmp);
				}
			} catch (Exception e) {
				// A missing or unreadable file leaves the profile with no photo, although the flag
				// set above still says there is one.
				Log.e("HICARD",
						"Error on loading/resizing image, " + e.toString());
				e.printStackTrace();
				// 無

				HiCardConstants.PROFILE.getName().setPhoto(null);
			} finally {
				// Closes the second stream on every path; an exception from close here leaves
				// setPhoto and is caught by loadSavedInfo.
				if (is != null) {
					is.close();
				}
			}

		} else {

			HiCardConstants.PROFILE.getName().setPhoto(null);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i("HICARD", "Trying to set UI on resume...");
		// The profile is reloaded on every resume, so it matches the saved preferences before the
		// UI reads it.
		loadSavedInfo();

		// 傳入訊息，決定要顯示哪些內容
		b = this.getIntent().getExtras();
		// If either extra is empty the block below is skipped, so the buttons get no listeners and
		// the page shows no card.
		postChinese = b.getString("C_SHARE");
		postEnglish = b.getString("E_SHARE");

		if (!HiCardUtils.isStringEmpty(postChinese)
				&& !HiCardUtils.isStringEmpty(postEnglish)) {
			// replaceAll treats the pattern as a regex, but it has no special characters, so every
			// literal "My name" becomes "my name".
			postEnglish = postEnglish.replaceAll("My name", "my name");

			facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			asyncFacebook = new AsyncFacebookRunner(facebook);

			// initUI runs only after facebook exists, because the click handlers it installs can
			// start a login.
			initUI();

			System.gc();
		}

	}

	/**
	 * Shows a dialog only while the page is running; its OK button makes Back and Share clickable
	 * again.
	 */
	private void showAlertDialog(String message) {
		if (isPageRunning == true) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Hi NiHao");
			alertDialog.setMessage(message);
			DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					lockButtons(false);
				}
			};
			alertDialog.setNeutralButton("OK", okClick);
			alertDialog.show();
		}
	}

	private void facebookLogin() {

		// Set before the network check so the click handler refuses a second share at once; the
		// offline branch clears it again.
		isFacebookWorking = true;
		// 若為網路異常
		HiCardConstants.IS_INTERNET_OK = HiCardUtils.isNetworkAvailable(this);
		// Offline: shows the alert, unlocks the buttons and starts neither thread nor login.
		if (!HiCardConstants.IS_INTERNET_OK) {

			showAlertDialog("No internet connection found!\r\n"
					+ "Please check network status.");

			lockButtons(false);

			isFacebookWorking = false;

		} else {

			// The upload starts before authorization, so its server link may be ready when
			// FacebookPost builds the message; if not, returnURL is still NO_RESPONSE and no link
			// is added.
			uploader = new PracticeUploader();
			new Thread(uploader).start();

			// Re-enables the buttons after ten seconds, even if the login or post is still
			// running.
			new Thread(new DelayReleaseKey()).start();

			Toast.makeText(FacebookShareActivity.this,
					"Connecting to Facebook, please wait for a while...",
					Toast.LENGTH_LONG).show();
			// With the old Facebook SDK, an activity code of -1 asks for dialog-based login rather
			// than single sign-on; publish_stream is the permission needed to post.
			facebook.authorize(this, new String[] { "publish_stream" }, -1,
					new Facebook.DialogListener() {
						@Override
						public void onComplete(Bundle values) {

							Log.i("HICARD", "Facebook auth. ok, bundle is empty: "
									+ values.isEmpty());

							Log.i("HICARD", "Facebook auth. ok.");

							// The card snapshot is taken here, before the post thread starts, and
							// the access token comes from the login result bundle.
							new Thread(
									new FacebookPost(
											values.getString("access_token"),
											getUploadImage())).start();

						}

						// Login failure clears the working flag; the alert's OK button unlocks the
						// buttons.
						@Override
						public void onFacebookError(FacebookError e) {
							Log.e("HICARD",
									"Facebook auth. fail, " + e.toString());
							e.printStackTrace();
							isFacebookWorking = false;
							showAlertDialog("Oops, something error when post\r\n"
									+ "your name card onto Facebook.\r\n"
									+ "\r\n"
									+ "Please try again later.");
						}

						@Override
						public void onError(DialogError e) {
							Log.e("HICARD", "Unnknow error, " + e.toString());
							e.printStackTrace();
							isFacebookWorking = false;
							showAlertDialog("Oops, something error when post\r\n"
									+ "your name card onto Facebook.\r\n"
									+ "\r\n"
									+ "Please try again later.");
						}

						@Override
						public void onCancel() {
							// Cancelling leaves the upload thread running but unlocks the buttons
							// at once.
							Log.i("HICARD",
									"Facebook auth. cancelled by press X icon (not back or search ever).");
							isFacebookWorking = false;
							lockButtons(false);
						}
					});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("HICARD", "Facebook callback...");
		// Hands the result to the SDK so that an authorize call waiting on another activity can
		// complete.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	private String getUploadMoreText() {
		StringBuffer sb = new StringBuffer(
			"Hi NiHao https://market.android.com/details?id=tw.com.cynorix.android.hicard ");

		if (HiCardUtils.getPracticeUploadCount() > 0
				&& uploader.getReturnURL() != null
				&& !uploader.NO_RESPONSE.equals(uploader.getReturnURL())
				&& !"".equals(uploader.getReturnURL()) && !"null".equals(uploader.getReturnURL())) {
			sb.append("\r\nMy self introduction audio http://")
					.append(HiCardConstants.SERVER_IP)
					.append("/uploads/").append(uploader.getReturnURL());
		}

		return sb.toString();
	}

	/**
	 * Text drawn inside the card image: Chinese first, a blank line, then English.
	 */
	private String getUploadInImageText() {
		// chinese first, english 2nd
		return postChinese + "\r\n\r\n" + postEnglish;
	}

	/**
	 * Sets the text again before reading the drawing cache, so the snapshot holds the current card
	 * text; the PNG bytes become the post's picture.
	 */
	private byte[] getUploadImage() {
		txtIntroText.setText(getUploadInImageText());
		formBmp = formImage.getDrawingCache();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG 為無損格式，不使用 quality 參數
		formBmp.compress(Bitmap.CompressFormat.PNG, 0, bos);
		return bos.toByteArray();
	}

	@Override
	public void onBackPressed() {
		// The back key never leaves this page; only btnBack leaves, and it releases the bitmaps on
		// its way out.
		Log.d("HICARD", "Activity receive back key...");
		// nothing to do, avoid unintentional disposal
		lockButtons(false);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e("HICARD", "System memory is low, invoking onLowMemory()...");
		// On low memory the page is closed at once, without the bitmap cleanup that btnBack does.
		finish();
	}

	/**
	 * true makes both buttons unclickable and false restores them; it does nothing once
	 * isPageRunning is false.
	 */
	private void lockButtons(boolean b) {
		if (isPageRunning) {
			btnBack.setClickable(!b);
			btnShare.setClickable(!b);
		}
	}

	private class ButtonClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Back is refused while a post is in flight; otherwise it locks the buttons before
			// isPageRunning is cleared, so that the lock still applies.
			if (v == btnBack) {

				if (isFacebookWorking) {
					showAlertDialog("Facebook is still working, please wait.");
				} else {
					lockButtons(true);

					// recycle resources
					b = null;
					facebook = null;
					isPageRunning = false;

					if (formImage != null) {
						formImage.removeAllViews();
						formImage = null;
					}
					if (formBmp != null) {
						formBmp.recycle();
						formBmp = null;
					}
					if (photo != null) {
						photo.setImageBitmap(null);
						photo = null;
					}
					if (bmp != null) {
						bmp.recycle();
						bmp = null;
					}

					// A new local bundle, which hides the field b here; it marks the next page as
					// opened from this one.
					Bundle b = new Bundle();
					b.putBoolean("FROM_FB", true);

					Intent intent = new Intent(
							FacebookShareActivity.this,
							PracticeListActivity.class);
					intent.putExtras(b);
					startActivity(intent);
					finish();
					// Slide animations for the move back to the practice list.
					overridePendingTransition(android.R.anim.slide_in_left,
							android.R.anim.slide_out_right);
				}
			}

			// Share locks both buttons first, so repeated taps cannot start a second login.
			if (v == btnShare) {

				if (isFacebookWorking) {
					showAlertDialog("Facebook is still working, please wait.");
				} else {
					lockButtons(true);
					facebookLogin();
				}
			}
		}
	}

	/**
	 * 將名片圖片與文字張貼到 Facebook
	 * 
	 */
	private class FacebookPost implements Runnable {
		private String token = "";
		private byte[] bmpArray = null;

		/**
		 * Holds the access token from login and the PNG bytes of the card.
		 */
		private FacebookPost(String t, byte[] b) {
			token = t;
			bmpArray = b;
		}

		@Override
		public void run() {
			Log.d("HICARD", "Prepare facebook post, image: " + bmpArray.length);
			Bundle params = new Bundle();
			params.putString("access_token", token);
			// The caption is built at this moment, so it includes the audio link only if the
			// uploader has already finished.
			params.putString("message", getUploadMoreText());
			params.putByteArray("picture", bmpArray);
			try {
				Log.d("HICARD", "Starting facebook post using async...");
				// A photo upload to the user's photos. The runner makes the request on its own
				// thread and calls the listener there, so each callback talks to the UI through
				// the handlers.
				asyncFacebook.request("me/photos", params, "POST",
						new AsyncFacebookRunner.RequestListener() {

							@Override
							public void onMalformedURLException(
									MalformedURLException e, Object state) {
								Log.e("HICARD",
										"Error on post to Facebook(onMalformedURLException), "
												+ e.toString());
								// Every outcome logs out afterwards, so the next share has to
								// authorize again.
								try {
									facebook.logout(FacebookShareActivity.this);
								} catch (IOException ioe) {
									Log.e("HICARD",
											"Error on post Facebook logout, "
													+ ioe.toString());
								}
								message = "Oops, something error when post\r\n"
										+ "your name card onto Facebook.\r\n"
										+ "\r\n"
										+ "Please try again later.";
								// The alert text is set before the message is sent, because
								// handlerAlert reads the message field when it runs.
								handlerAlert.sendEmptyMessage(0);
								isFacebookWorking = false;
							}

							@Override
							public void onIOException(IOException e,
									Object state) {
								Log.e("HICARD",
										"Error on post to Facebook(onIOException), "
												+ e.toString());
								try {
									facebook.logout(FacebookShareActivity.this);
								} catch (IOException ioe) {
									Log.e("HICARD",
											"Error on post Facebook logout, "
													+ ioe.toString());
								}
								message = "Oops, something error when post\r\n"
										+ "your name card onto Facebook.\r\n"
										+ "\r\n"
										+ "Please try again later.";
								handlerAlert.sendEmptyMessage(0);
								isFacebookWorking = false;
							}

							@Override
							public void onFileNotFoundException(
									FileNotFoundException e, Object state) {
								Log.e("HICARD",
										"Error on post to Facebook(onFileNotFoundException), "
												+ e.toString());
								try {
									facebook.logout(FacebookShareActivity.this);
								} catch (IOException ioe) {
									Log.e("HICARD",
											"Error on post Facebook logout, "
													+ ioe.toString());
								}
								message = "Oops, something error when post\r\n"
										+ "your name card onto Facebook.\r\n"
										+ "\r\n"
										+ "Please try again later.";
								handlerAlert.sendEmptyMessage(0);
								isFacebookWorking = false;
							}

							@Override
							public void onFacebookError(FacebookError e,
									Object state) {
								Log.e("HICARD",
										"Error on post to Facebook(onFacebookError), "
												+ e.toString());
								try {
									facebook.logout(FacebookShareActivity.this);
								} catch (IOException ioe) {
									Log.e("HICARD",
											"Error on post Facebook logout, "
													+ ioe.toString());
								}
								message = "Oops, something error when post\r\n"
										+ "your name card onto Facebook.\r\n"
										+ "\r\n"
										+ "Please try again later.";
								handlerAlert.sendEmptyMessage(0);
								isFacebookWorking = false;
							}

							// A successful post is reported through the same alert path as a
							// failure, with its own text.
							@Override
							public void onComplete(String result, Object state) {
								Log.i("HICARD", "Post to Facebook complete, "
										+ result);
								try {
									facebook.logout(FacebookShareActivity.this);
								} catch (IOException ioe) {
									Log.e("HICARD",
											"Error on post Facebook logout, "
													+ ioe.toString());
								}
								message = "Post self-introduction to your facebook wall ok.";
								handlerAlert.sendEmptyMessage(0);
								isFacebookWorking = false;
							}
						}, new Object());

				// The toast is sent once the request has been handed to the runner, before any
				// answer comes back.
				handlerUploadingToast.sendEmptyMessage(0);

			} catch (Exception e) {
				// Catches failures thrown while starting the request, as distinct from the errors
				// the listener reports.
				Log.e("HICARD", "Error on post to Facebook, " + e.toString());
				e.printStackTrace();
				message = "Oops, something error when post\r\n"
						+ "your name card onto Facebook.\r\n" + "\r\n"
						+ "Please try again later.";
				handlerAlert.sendEmptyMessage(0);
				isFacebookWorking = false;
			}
		}

	}

	/**
	 * Sleeps on its own thread and then posts to handlerUnlock, so the unlock runs on the main
	 * thread.
	 */
	private class DelayReleaseKey implements Runnable {
		@Override
		public void run() {
			try {
				// A fixed ten-second wait; an interruption is ignored and the unlock is still
				// sent.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
			handlerUnlock.sendEmptyMessage(0);
		}
	}

	/**
	 * 上傳各 Practice 的錄製內容
	 * 
	 */
	private class PracticeUploader implements Runnable {

		/**
		 * Marker for "no answer yet", kept when the upload is skipped or fails before the server
		 * replies.
		 */
		public final String NO_RESPONSE = "N/A";

		/**
		 * Written by the uploader thread and read when FacebookPost builds its caption.
		 */
		private String returnURL = NO_RESPONSE;

		public String getReturnURL() {
			return returnURL;
		}

		@Override
		public void run() {

			Log.i("HICARD", "Ready to upload practice file...");

			// With no upload URL the thread ends at once and returnURL stays NO_RESPONSE.
			String url = HiCardUtils.getPracticeUploadURL();

			// 若沒有上傳連結，直接離開
			if (url != null && !"".equals(url)) {
				
				// 有幾個壓縮檔
				int count = HiCardUtils.getPracticeUploadCount();
				Log.d("HICARD", "Practice file(s) count: " + count);
				// At least as many files as the lesser of count and four must be returned, because
				// the parts below index into this array.
				File[] files = HiCardUtils.getPracticeFilesToUpload();

				// 定義 Http Client 參數
				HttpParams httpParam = new BasicHttpParams();
				// Connecting and each read time out after 20 seconds.
				HttpConnectionParams.setConnectionTimeout(httpParam, 20000); // 20 秒 timeout
				HttpConnectionParams.setSoTimeout(httpParam, 20000); // 20 秒 timeout
				// Create a new HttpClient and Post Header
				HttpClient httpClient = new DefaultHttpClient(httpParam);
				httpClient.getParams().setParameter("http.protocol.version",
						HttpVersion.HTTP_1_1);
				HttpPost httppost = new HttpPost(url);

				MultipartEntity multipartEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				// Up to four zip parts are attached as uploadedfile, uploadedfile2, uploadedfile3
				// and uploadedfile4; any files past four are not sent.
				if (count >= 1) {
					multipartEntity.addPart("uploadedfile",
							new FileBody(files[0], "application/zip"));
				}
				if (count >= 2) {
					multipartEntity.addPart("uploadedfile2",
							new FileBody(files[1], "application/zip"));
				}
				if (count >= 3) {
					multipartEntity.addPart("uploadedfile3",
							new FileBody(files[2], "application/zip"));
				}
				if (count >= 4) {
					multipartEntity.addPart("uploadedfile4",
							new FileBody(files[3], "application/zip"));
				}

				httppost.setEntity(multipartEntity);

				BufferedReader br = null;

				try {

					Log.i("HICARD", "Upload practice file(s)...");
					// A blocking call on this worker thread; the server's first response line
					// becomes returnURL.
					HttpResponse response = httpClient.execute(httppost);

					br = new BufferedReader(new InputStreamReader(response
							.getEntity().getContent()));

					// 伺服器回應的第一行
					returnURL = br.readLine();

					// If the body is empty, readLine returns null; getUploadMoreText treats null
					// as no link.
					Log.i("HICARD", "Server response return URL: " + returnURL);

				} catch (Exception e) {

					// On a failure returnURL keeps its earlier value, so no link is posted.
					Log.i("HICARD", "Error on upload practice file(s), "
							+ e.toString());
					e.printStackTrace();

				} finally {
					// Shutting down the connection manager releases the client's connections after
					// every attempt.
					httpClient.getConnectionManager().shutdown();
					try {
						br.close();
					} catch (IOException e) {
						Log.i("HICARD",
								"IOException on finally close BufferedReader, "
										+ e.toString());
					} catch (Exception e) {
						Log.i("HICARD",
								"Other Exception on finally close BufferedReader, "
										+ e.toString());
					}
				}
			}

		}
	}
}
