/*
 * Edits the shared profile's English name, sex and photo, then records the user speaking the name
 * and uploads the recording before moving on to NameActivity. onCreate fills the form from
 * HiCardConstants.PROFILE. ButtonClickHandler handles every tap; a photo tap starts a
 * pick-and-crop activity, and onActivityResult checks, downsamples and stores its result. OK
 * validates and normalizes the name, saves it to the default SharedPreferences, then doRecord
 * starts a MediaRecorder under a dialog whose Stop button, or a 10-second AutoCloseRecord thread,
 * posts to stopRecordHandler. That handler stops the recorder and runs NameUploader on a worker
 * thread, which ends by posting to finishHandler to open NameActivity.
 */
package tw.com.cynorix.android.hicard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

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
import tw.com.cynorix.android.hicard.exception.SettingException;
import tw.com.cynorix.android.hicard.util.ErrorCodeUtils;
import tw.com.cynorix.android.hicard.util.HiCardConstants;
import tw.com.cynorix.android.hicard.util.HiCardUtils;

/**
 * The form state lives in fields shared by the click, focus and Handler callbacks. AutoCloseRecord
 * and NameUploader run on their own threads and reach the UI only through the two Handlers or
 * runOnUiThread.
 */
public class NameEntryActivity extends Activity {
	// Constants
	private final String DEFAULT_FIRST_NAME = "first name...", DEFAULT_LAST_NAME = "last name...";
	private final int REQUEST_GET_IMAGE = 0, REQUEST_CROP_IMAGE = 1;
	
	// UIs
	private Button btnBack = null, btnFemale = null, btnMale = null, btnOK = null, btnDel = null;
	private ImageView photo = null;
	private EditText txtFirstName = null, txtLastName = null;
	
	// Misc.
	private boolean male = false, female = false;
	/**
	 * tmpFile is the crop output target on external storage and is created before each pick.
	 * nameFile is the voice recording in the cache directory, and the recorder's error listener
	 * sets it to null.
	 */
	private File tmpFile = null, nameFile = null;
	private ProgressDialog procDialog = null;
	/**
	 * Set once the recorder has started. It is cleared when the recorder reports an error or
	 * stop() throws, which sends stopRecordHandler down the error path instead of the upload.
	 */
	private boolean record = false;
	private MediaRecorder recorder = null;
	/**
	 * Timer for the current recording. The Stop button disables it so its later message is not
	 * sent.
	 */
	private AutoCloseRecord autoClose = null;
	/**
	 * Written to the "photo" preference on OK. It is PHOTO_YES after a photo is loaded or cropped,
	 * and PHOTO_NO after a delete or a failed decode.
	 */
	private int savePhoto = NameBean.PHOTO_NO;
	/**
	 * Whether the profile had a photo when the screen opened. Together with savePhoto at PHOTO_NO,
	 * it makes Back restore originalPhoto.
	 */
	private boolean hasPhoto = false;
	/**
	 * The downsampled crop result, which is also handed to the profile.
	 */
	private Bitmap bmp = null;
	private Bitmap originalPhoto = null;
	/**
	 * One-shot guard so stopRecordHandler acts once per recording, even if both the Stop button
	 * and the timer post a message. It is reset to false just before each doRecord.
	 */
	private boolean isDialogClose = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("HICARD", "ON Name Entry create......");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.name_entry);
		
    	// Lets the hardware volume keys change the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Sex: 1 is male, 0 is female.
		male = HiCardConstants.PROFILE.getName().getSex() == NameBean.SEX_MALE;
		// Both stay false when the stored sex matches neither constant, so no sex button is
		// highlighted and OK asks for a gender.
		female = HiCardConstants.PROFILE.getName().getSex() == NameBean.SEX_FEMALE;
		
		// Init. UI
		initUI();
		
		try {
			// When the profile has no name yet, the fields keep their layout text, savePhoto stays
			// PHOTO_NO and hasPhoto stays false.
			if(HiCardConstants.PROFILE.getName().isAvailable()) {
				txtFirstName.setText(HiCardConstants.PROFILE.getName().getEFirstName());
				txtLastName.setText(HiCardConstants.PROFILE.getName().getELastName());
				
				Bitmap bmp = HiCardConstants.PROFILE.getName().getPhoto();
				// Kept so Back can put this photo back into the profile after the user deletes it
				// here.
				originalPhoto = bmp;
				
				if(bmp != null) {
					photo.setImageBitmap(bmp);
					btnDel.setVisibility(View.VISIBLE);
					savePhoto = NameBean.PHOTO_YES;
					hasPhoto = true;	// Got photo.
				} else {
					savePhoto = NameBean.PHOTO_NO;
					hasPhoto = false;	// No photo.
				}
			}
		} catch (Exception e) {
			Log.e("HICARD", "Error on reading name(NameEntry), " + e.toString());
			e.printStackTrace();
			// showErrorDialog finishes the activity when its OK is pressed.
			showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_12));
		}
		
		// Init. temp file
		tmpFile = new File(Environment.getExternalStorageDirectory(), "/hi_ni_hao_photo.jpg");
		
		// Requests a garbage collection, which the runtime may ignore.
		System.gc();
	}
	
	/**
	 * Gives each widget its own handler instance; the handlers tell views apart by comparing the
	 * clicked view with these fields. Ends by highlighting the sex loaded in onCreate.
	 */
	private void initUI() {
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new ButtonClickHandler());
		
		txtFirstName = (EditText)findViewById(R.id.first_name);
		txtFirstName.setOnFocusChangeListener(new FocusHandler());
		
		txtLastName = (EditText)findViewById(R.id.last_name);
		txtLastName.setOnFocusChangeListener(new FocusHandler());
		
		btnFemale = (Button)findViewById(R.id.btnFemale);
		btnFemale.setOnClickListener(new ButtonClickHandler());
		
		btnMale = (Button)findViewById(R.id.btnMale);
		btnMale.setOnClickListener(new ButtonClickHandler());
		
		btnOK = (Button)findViewById(R.id.btnOk);
		btnOK.setOnClickListener(new ButtonClickHandler());
		
		btnDel = (Button)findViewById(R.id.btnDel);
		btnDel.setOnClickListener(new ButtonClickHandler());
		
		photo = (ImageView)findViewById(R.id.photo);
		photo.setOnClickListener(new ButtonClickHandler());
		
		setSexButton();
	}
	
	/**
	 * Non-cancelable dialog whose only button finishes the activity without going on to
	 * NameActivity. It is used for errors the screen does not recover from.
	 */
	private void showErrorDialog(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Hi NiHao");
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		
		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NameEntryActivity.this.finish();
			}
		};
		
		alertDialog.setNeutralButton("OK", okClick);
		alertDialog.show();
	}

	/**
	 * The chosen button gets its pressed image and the other its normal one. With neither flag
	 * set, both buttons keep their current backgrounds.
	 */
	private void setSexButton() {
		// Set sex button images.
		if(female) {
			btnFemale.setBackgroundResource(R.drawable.name_female_press);
			btnMale.setBackgroundResource(R.drawable.name_male_normal);
		}
		
		if(male) {
			btnMale.setBackgroundResource(R.drawable.name_male_press);
			btnFemale.setBackgroundResource(R.drawable.name_female_normal);
		}
	}
	
	/**
	 * Toggles clickability of the five buttons only; the photo view and text fields stay active.
	 * Handlers lock on entry, and paths that return to the form unlock again. The photo pick is
	 * unlocked in onActivityResult.
	 */
	private void lockButtons(boolean b) {
		btnBack.setClickable(!b);
		btnMale.setClickable(!b);
		btnFemale.setClickable(!b);
		btnOK.setClickable(!b);
		btnDel.setClickable(!b);
	}
	
	/**
	 * The hardware Back key does nothing here. Leaving goes through btnBack, which first checks
	 * that a name exists.
	 */
	@Override
	public void onBackPressed() {}

	/**
	 * Acts only on the crop request with RESULT_OK and a non-null Intent. Every other result falls
	 * through to unlocking the buttons.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		BitmapFactory.Options options = null;
		FileOutputStream out = null;
		InputStream in = null;
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
			case REQUEST_CROP_IMAGE:
				if(resultCode == RESULT_OK) {
					try{						
						Log.d("HICARD", "Crop image down...");
						
						// This break leaves the switch; the finally block still runs and the
						// buttons are unlocked below.
						if(data == null)
							break;
						
						Log.d("HICARD", "Image croped...");
						
						/* --------------------------------------------------------------------
						 * Start image processing, including:
						 * 		1.) Check file size, for over about 2.5 MB
						 * 		2.) Check real pixels of image, for over 2048 x 2048
						 * 		3.) Using different sample size for different width or height, this way could reduce memory usage.
						 *  
						 * 		** Note: When adding new ways to image processing, make sure "bmp" object is GC friendly.
						 * --------------------------------------------------------------------*/
						
						// Open temp file
						String path = Environment.getExternalStorageDirectory() + "/hi_ni_hao_photo.jpg";
						// Same file the picker was told to write through tmpFile's Uri.
						File tmp = new File(path);
						
						Log.d("HICARD", "File size (before): " + tmp.length());
						
						// Files of 2620690 bytes or more are deleted and rejected. The
						// SettingException catch then clears the current photo through btnDel and
						// shows ERROR_98 without closing the screen.
						if(tmp.length() >= 2620690L) {
							Log.d("HICARD", "Remove too large photo, " + tmp.delete());
							throw new SettingException("Photo too large !!!");
						}
						
						// Option: only decode bounds.
						options = new BitmapFactory.Options();
						// The first pass reads only outWidth and outHeight without allocating
						// pixels, so the size check costs no bitmap memory.
						options.inJustDecodeBounds = true;
						
						in = new FileInputStream(path);
						
						BitmapFactory.decodeStream(in, null, options);
						// Closed here because in is reassigned below; the finally block only sees
						// the second stream.
						in.close();
						
						Log.d("HICARD", "Before width: " + options.outWidth + ", height: " + options.outHeight);
						// Real size check
						if(options.outWidth > 2048 && options.outHeight > 2048) {
							Log.d("HICARD", "Remove too large photo, " + tmp.delete());
							throw new SettingException("Photo too large !!!");
						}
						
						// Read Bitmap
						in = new FileInputStream(path);
						
						// Sample size is the larger of the two integer ratios to 300x188. For
						// example, 1200x752 gives max(4, 4) = 4 and decodes to about 300x188, and
						// 600x400 gives max(2, 2) = 2. Images under 300 wide and 188 tall give 0,
						// which the decoder treats as 1, meaning no scaling.
						options.inSampleSize = Math.max(options.outWidth / 300, options.outHeight / 188);
						// The second pass decodes pixels, and outWidth and outHeight are then
						// overwritten with the decoded size.
						options.inJustDecodeBounds = false;
						
						bmp = BitmapFactory.decodeStream(in, null, options);
						
						Log.d("HICARD", "After width: " + options.outWidth + ", height: " + options.outHeight);
						
						// A failed decode marks the photo as not to be saved and leaves the
						// switch. The view and the profile photo are not changed here.
						if(bmp == null) {
							Log.d("HICARD", "Image not crop, bmp is null...");
							savePhoto = NameBean.PHOTO_NO;
							showAlertDialog("Error on setting picture, please try again later.");
							break;
						}
						
						Log.d("HICARD", "Scaled bitmap bytes, " + bmp.getRowBytes() + ", width:" + bmp.getWidth() + ", height:" + bmp.getHeight());
						
						// The profile, view and delete button switch to the new photo before the
						// temp file is rewritten. A write failure below still clears them through
						// btnDel.
						HiCardConstants.PROFILE.getName().setPhoto(bmp);
						photo.setImageBitmap(bmp);
						btnDel.setVisibility(View.VISIBLE);
						savePhoto = NameBean.PHOTO_YES;
						
						// The temp file is replaced by the downsampled bitmap as JPEG at quality
						// 90, so it holds the small image rather than the crop output.
						out = null;
						try {
							// Rewrite photo
							tmp.delete();
							
							out = new FileOutputStream(tmp);
							bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
							out.flush();
						}catch(Exception e){
							e.printStackTrace();
							throw new SettingException("Photo too large !!!");
						}finally{
							if(out != null){
								try{
									out.close();
								}catch (Exception e) {}
							}
						}
					}catch(SettingException e){
						Log.e("HICARD", "Error on setting image(NameEntry), " + e.toString());
						e.printStackTrace();
						// performClick runs ButtonClickHandler's delete branch synchronously. That
						// sets the profile photo to null, shows the placeholder image and sets
						// savePhoto to PHOTO_NO.
						btnDel.performClick();
						showAlertDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_98));
					}catch (Exception e) {
						Log.e("HICARD", "Error on setting image(NameEntry), " + e.toString());
						e.printStackTrace();
						// Any other failure goes through showErrorDialog, which closes the screen
						// on OK.
						showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_12));
					}finally{
						if(in != null){
							try{
								in.close();
							}catch (IOException e) {
								Log.e("HICARD", "Error on closing crop image input stream, " + e.toString());
								e.printStackTrace();
								showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_99));
							}
						}
					}
				}
				break;	
		}
		
		// Re-enables the buttons locked when the photo was tapped. This runs for every request and
		// result, including a cancelled pick.
		lockButtons(false);
	}
	
	/**
	 * Records from the microphone into an AMR file in the cache directory named from the trimmed
	 * names; John and Smith give JohnSmith_name_speak.amr. The recorder calls must come in this
	 * order: source, output format, encoder, output file, then prepare and start. A failure in any
	 * of them lands in the catch.
	 */
	private void doRecord(){
		Log.i("HICARD", "Starting record...");
		try {
			File outputDir = super.getCacheDir();
			
			nameFile = new File(outputDir.getPath() + "/" +
					this.txtFirstName.getText().toString().trim()+this.txtLastName.getText().toString().trim() + "_name_speak.amr");
			// Marks the file for deletion when the virtual machine exits, not when the upload
			// ends.
			nameFile.deleteOnExit();
			
			recorder = new MediaRecorder();
		    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		    recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		    recorder.setOutputFile(nameFile.getPath());
		    
		    // Bind error listener
		    recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					Log.i("HICARD", "Error on recording user voice...!");
					
					// Clearing record makes stopRecordHandler take the error path instead of
					// uploading. There, stop() on the reset recorder throws and is caught.
					mr.reset();
					nameFile = null;
					record = false;
				}
			});
		    
		    recorder.prepare();
		    recorder.start();
		    
		    record = true;
		    // Any earlier dialog is dismissed so only the recording dialog, with its Stop button
		    // and 10-second timer, stays on screen.
		    if(procDialog != null) {
		    	procDialog.dismiss();
		    }
		    createCancelProgressDialog("Hi NiHao", "Please speak your English name\r\nthen press Stop Record button.", "Stop Record");
		} catch (Exception ioe) {
			Log.i("HICARD", "Error on recording voice, " + ioe.toString());
			ioe.printStackTrace();
			
			// Clear
		    if(procDialog != null)
		    	procDialog.dismiss();
		    // Releases a recorder that failed to prepare or start. The error dialog then sends the
		    // user on to NameActivity.
		    if(recorder != null) {
		    	recorder.release();
		    	recorder = null;
		    }
		    record = false;
		    
		    showRecordErrorDialog("Error on record, please try again.");
		}
	}
	
	/**
	 * Dismiss-only alert for problems the user can correct; the screen stays open.
	 */
	private void showAlertDialog(String message){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Hi NiHao");
		alertDialog.setMessage(message);
		
		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		};
		
		alertDialog.setNeutralButton("OK", okClick);
		alertDialog.show();
	}
	
	/**
	 * Shown after a failed recording. OK clears IS_DELAY and goes on to NameActivity, the same
	 * exit as a finished upload but with nothing sent. The name and preferences saved before
	 * recording are kept.
	 */
	private void showRecordErrorDialog(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Hi NiHao");
		alertDialog.setMessage(message);
		
		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HiCardConstants.IS_DELAY = false;

				Intent intent = new Intent(NameEntryActivity.this, NameActivity.class);
				NameEntryActivity.this.startActivity(intent);
				
				NameEntryActivity.this.finish();
			}
		};
		
		alertDialog.setNeutralButton("OK", okClick);
		alertDialog.show();
	}
	
	/**
	 * Shows the non-cancelable recording dialog, then starts a fresh AutoCloseRecord thread. The
	 * dialog's button and the timer both end in stopRecordHandler, which acts only on the first
	 * message.
	 */
	private void createCancelProgressDialog(String title, String message, String button) {
		Log.i("HICARD", "Creating record dialog...");
		
		procDialog = new ProgressDialog(this);
		procDialog.setTitle(title);
		procDialog.setMessage(message);
		procDialog.setCancelable(false);
		
		// Create cancel button.
		procDialog.setButton(button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Shutdown auto-close thread.
				if(autoClose != null)
	    			autoClose.setEnable(false);
				
				// Stop recording and start upload.
				stopRecordHandler.sendEmptyMessage(0);
			}
		});
		
		// Prevent "Search Button" invoking process dialog to be cancelable.
		procDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consuming the search key keeps it from dismissing the dialog during recording.
				if(keyCode == KeyEvent.KEYCODE_SEARCH)
					return true;
				
				return false;
			}
		});
		
		procDialog.show();
		
		autoClose = new AutoCloseRecord();
		(new Thread(autoClose)).start();
	}
	
	/**
	 * Created with the activity on the main thread, so messages from the timer thread are handled
	 * there, where the dialogs and the recorder can be used. Stops and releases the recorder, then
	 * either starts the upload or shows the record error dialog, depending on record.
	 */
	private Handler stopRecordHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Handling exception, occurring after the dialog has been cancelled (closed).
			if(isDialogClose)
				return;
			// Set before anything else, so a second message from the timer racing the Stop button
			// returns at once.
			isDialogClose = true;
			
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// Nothing was recorded: Stop came at once, or the recorder was reset.
				Log.e("HICARD", "Error on stopping record, " + e.toString());
				record = false;
			}
	    	// Released on both outcomes. recorder is null afterwards, which the timer checks
	    	// before posting.
	    	recorder.release();
	    	
	    	recorder = null;
	    	
	    	if(record) {
				if(procDialog != null) {
			    	procDialog.dismiss();
			    }
				
				// Replaces the recording dialog with a non-cancelable Processing dialog, which
				// finishHandler dismisses once the upload ends.
				procDialog = ProgressDialog.show(NameEntryActivity.this, "Hi NiHao", "Processing...", false);
				
				// Prevent "Search Button" invoking process dialog to be cancelable.
				procDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_SEARCH)
							return true;
						
						return false;
					}
				});
				
				// Start upload
				(new Thread(new NameUploader())).start();
	    	} else {
				if(procDialog != null) {
			    	procDialog.dismiss();
			    }
				showRecordErrorDialog("Error on record, please try again.");
	    	}
		}
	};
	
	/**
	 * Waits 10 seconds, then stops the recording as if Stop had been pressed, unless Stop already
	 * disabled it or the recorder is gone. An interrupted sleep just ends the wait early.
	 */
	private class AutoCloseRecord implements Runnable {
		// Auto-close flag, cleared when recording is stopped by the user.
		private boolean enabled = true;
		
		@Override
		public void run() {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {}
			
			// Recorder could be null while autoClose is scheduled to run.
			if(enabled && recorder != null)
				stopRecordHandler.sendEmptyMessage(0);
		}
		
		private void setEnable(boolean enable) {
			this.enabled = enable;
		}
	}
	
	/**
	 * Runs off the main thread because the POST can block for up to the 20-second connect and read
	 * timeouts. The response is not read, and both success and failure end by posting to
	 * finishHandler.
	 */
	private class NameUploader implements Runnable {
		@Override
		public void run() {
			Log.i("HICARD", "Ready to upload practice file...");
			
			// Create HTTP connection and set timeout.
			HttpParams httpParam = new BasicHttpParams();
			
			HttpConnectionParams.setConnectionTimeout(httpParam, 20000);
			HttpConnectionParams.setSoTimeout(httpParam, 20000);
			
			HttpClient client = new DefaultHttpClient(httpParam);
			client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			
			// Create post
			HttpPost post = new HttpPost("http://" + HiCardConstants.SERVER_IP + "/post_name_amr.php");
			
			// Create file entity.
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// Sends the AMR recording under the field name uploadedfile with the content type
			// given here.
			entity.addPart("uploadedfile", new FileBody(nameFile, "application/zip"));
			
			post.setEntity(entity);
			
			try {
				Log.i("HICARD", "Upload practice file(s)...");
				
				// Send file
				client.execute(post);
			} catch (Exception e) {
				Log.e("HICARD", "Error on upload practice file(s), " + e.toString());
				e.printStackTrace();
				// The name card still opens, and the user is told that the voice was not sent.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(NameEntryActivity.this, "Error on uploading your voice, please try again later.", Toast.LENGTH_LONG).show();
					}
				});
			} finally {
				// Runs after success or failure. It frees the client's connections and hands
				// control back to the main thread through finishHandler.
				client.getConnectionManager().shutdown();
				finishHandler.sendEmptyMessage(0);
			}
		}
		
	}
	
	/**
	 * Swallows the search key for the whole screen; other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_SEARCH)
			return true;
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Final step after the upload. It dismisses the Processing dialog, clears IS_DELAY and opens
	 * NameActivity. The photo view and bmp are only dereferenced here, not recycled.
	 */
	private Handler finishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(procDialog != null) {
	    		procDialog.dismiss();
	    	}
			
			HiCardConstants.IS_DELAY = false;
			
			// Goal: Destroy photo ImageView, then clean bitmap...
			photo = null;
			if(bmp != null) {
				bmp = null;
			}
			
			Intent intent = new Intent(NameEntryActivity.this, NameActivity.class);
			NameEntryActivity.this.startActivity(intent);
			
			NameEntryActivity.this.finish();
		}
	};
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		Log.e("HICARD", "System memory is low, invoking onLowMemory()...");
		
		// Closes the screen without saving and without moving to NameActivity.
		this.finish();
	}
	
	/**
	 * One listener class serves every tappable view. Each branch compares v with a field, and at
	 * most one branch matches per tap.
	 */
	private class ButtonClickHandler implements View.OnClickListener{
		@Override
		public void onClick(View v){
			if(v == btnBack){
				lockButtons(true);
				
				if(!HiCardConstants.PROFILE.getName().isAvailable()){
					// Name has not been set yet.
					Toast.makeText(NameEntryActivity.this, "Please show me your name", Toast.LENGTH_LONG).show();
					lockButtons(false);
				} else {
					try{
						// Only a deleted start photo is undone here. A newly picked photo leaves
						// savePhoto at PHOTO_YES and stays in the profile on Back.
						if(savePhoto == NameBean.PHOTO_NO && hasPhoto){
							// If savePhoto == 0 and hasPhoto == true, it indicates original photo not be dropped:
							// the profile gets it back, and the photo picked here is cleaned.
							HiCardConstants.PROFILE.getName().setPhoto(originalPhoto);
							
							// Goal: Destroy photo ImageView, then clean bitmap...
							photo.setImageBitmap(null);
							photo = null;
							if(bmp != null){
								bmp.recycle();	// Force recycle
								bmp = null;
							}
						}
						
						// IS_DELAY is cleared on every path here that opens NameActivity: Back,
						// the record error dialog and finishHandler.
						HiCardConstants.IS_DELAY = false;
						
						Intent intent = new Intent(NameEntryActivity.this, NameActivity.class);
						NameEntryActivity.this.startActivity(intent);
						
						NameEntryActivity.this.finish();
					}catch (Exception e) {
						Log.e("HICARD", "Error on parsing image when back(NameEntry), " + e.toString());
						e.printStackTrace();
						showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_12));
					}
				}
			}
			
			if(v == btnFemale || v == btnMale){
				lockButtons(true);

				female = v == btnFemale;	// The tapped button is the chosen sex.
				male = v == btnMale;
				setSexButton();

				lockButtons(false);
			}
			
			// Checks run in order: gender, non-empty real names, case normalization, then the
			// English check. Each failure unlocks the buttons and stays on the form.
			if(v == btnOK) {
				lockButtons(true);
				
				if(!male && !female) {
					// Gender has not been chosen.
					showAlertDialog("Please set your gender.");
					lockButtons(false);
					return;
				}
				
				if(female)
					HiCardConstants.PROFILE.getName().setSex(NameBean.SEX_FEMALE);
				if(male)
					HiCardConstants.PROFILE.getName().setSex(NameBean.SEX_MALE);
				
				String first = txtFirstName.getText().toString(), last = txtLastName.getText().toString();
				
				// The placeholders are real field text, so they are rejected here as if the fields
				// were empty.
				if("".equals(first) || "".equals(last) || DEFAULT_FIRST_NAME.equals(first) || DEFAULT_LAST_NAME.equals(last)) {
					// Name has not been filled in.
					Toast.makeText(NameEntryActivity.this, "Please show me your name", Toast.LENGTH_LONG).show();
					lockButtons(false);
					return;
				}
				
				try {
					// Set name.
					first = first.substring(0, 1).toUpperCase()+
					first.substring(1, first.length()).toLowerCase();
					last = last.substring(0, 1).toUpperCase()+
					last.substring(1, last.length()).toLowerCase();
					
					// Reset text for editor
					txtFirstName.setText(first);
					txtLastName.setText(last);
					
					// Both first name(English) and last name(English) are English string
					if(!HiCardUtils.isEnglishString(first) || !HiCardUtils.isEnglishString(last)) {
						showAlertDialog("Please fill only English");
						lockButtons(false);
						return;
					}
					
					// Save profile and preference.
					Context context = getApplicationContext();
					SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor e = p.edit();
					// Sex is saved on every OK. The name and scores are saved only when the
					// normalized name differs from the profile's.
					e.putInt("sex", HiCardConstants.PROFILE.getName().getSex());	// Add sex.
					
					// Judging whether English name has been changed.
					if(!first.equals(HiCardConstants.PROFILE.getName().getEFirstName()) ||
					        !last.equals(HiCardConstants.PROFILE.getName().getELastName())) {
						HiCardConstants.PROFILE.getName().setEFirstName(first);
						HiCardConstants.PROFILE.getName().setELastName(last);
						e.putString("e_first_name", first);
						e.putString("e_last_name", last);
						
						// Reset all practice score.
						e.putInt("practice1", 0);	// Practice 1.
						e.putInt("practice2", 0);	// Practice 2.
						e.putInt("practice3", 0);	// Practice 3.
						e.putInt("practice4", 0);	// Practice 4.
						e.putInt("practice5", 0);	// Practice 5.
						e.putInt("practice6", 0);	// Practice 6.
						e.putInt("practice7", 0);	// Practice 7.
						// This commit and the one below go through the same editor; the second one
						// adds the photo flag.
						e.commit();
						
						// Re-set each practice score.
						HiCardConstants.PROFILE.setPracticeScoreByIndex(0, 0);
						HiCardConstants.PROFILE.setPracticeScoreByIndex(1, 0);
						HiCardConstants.PROFILE.setPracticeScoreByIndex(2, 0);
						HiCardConstants.PROFILE.setPracticeScoreByIndex(3, 0);
						HiCardConstants.PROFILE.setPracticeScoreByIndex(4, 0);
						HiCardConstants.PROFILE.setPracticeScoreByIndex(5, 0);
						HiCardConstants.PROFILE.setPracticeScoreByIndex(6, 0);
						
						HiCardConstants.PRACTICE_FILE[0] = null;
						HiCardConstants.PRACTICE_FILE[1] = null;
						HiCardConstants.PRACTICE_FILE[2] = null;
						HiCardConstants.PRACTICE_FILE[3] = null;
					}
					// savePhoto is saved whether or not the name changed.
					e.putInt("photo", savePhoto);
					e.commit();
					
					// Do record, every times when we saving names.
					isDialogClose = false;
					doRecord();
				} catch (Exception e) {
					Log.e("HICARD", "Error on saving name when ok(NameEntry), " + e.toString());
					e.printStackTrace();
					showErrorDialog(ErrorCodeUtils.parseCodeToString(ErrorCodeUtils.ERROR_12));
				}
			}
			
			// Creates the temp file first, where a failure is only logged, then asks a picker to
			// crop into it. onActivityResult reads that file and unlocks the buttons.
			if(v == photo) {
				lockButtons(true);
				
				try{
					tmpFile.createNewFile();
				}catch (IOException e) {
					Log.e("HICARD", "Error on creating temp file for photo pick, " + e.toString());
					e.printStackTrace();
				}
				
				try {
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					photoPickerIntent.setType("image/*");

					// Setting Crop intent.
					photoPickerIntent.putExtra("crop", "true");
					
					// The cropped image is written to tmpFile's Uri rather than returned in the
					// result Intent. onActivityResult still requires a non-null Intent.
					photoPickerIntent.putExtra("output", Uri.fromFile(tmpFile));
					photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

					NameEntryActivity.this.startActivityForResult(photoPickerIntent, REQUEST_CROP_IMAGE);
				} catch (Exception e) {
					Log.e("HICARD", "Error on setting photo, " + e.toString());
					e.printStackTrace();
					showAlertDialog("Error on setting picture, please try again later.");
				}
			}
			
			// Also reached from onActivityResult through performClick when a picked photo is
			// rejected.
			if(v == btnDel) {
				lockButtons(true);
				
				HiCardConstants.PROFILE.getName().setPhoto(null);	// Clear stored photo.
				photo.setImageResource(R.drawable.name_no_photo);
				btnDel.setVisibility(View.INVISIBLE);
				savePhoto = NameBean.PHOTO_NO;
				
				lockButtons(false);
			}
		}
	}
	
	/**
	 * Keeps placeholder text in a field while it is empty and unfocused. Focus on the placeholder
	 * clears it, and focus on real text selects the view. Losing focus with empty text restores
	 * DEFAULT_FIRST_NAME or DEFAULT_LAST_NAME.
	 */
	private class FocusHandler implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			String t;
			
			if(v == txtFirstName){
				t = txtFirstName.getText().toString();
				if(txtFirstName.hasFocus()){
					if(DEFAULT_FIRST_NAME.equals(t))
						txtFirstName.setText("");
					else
						txtFirstName.setSelected(true);
				}else{
					if("".equals(t))
						txtFirstName.setText(DEFAULT_FIRST_NAME);
				}
			}
			
			if(v == txtLastName){
				t = txtLastName.getText().toString();
				if(txtLastName.hasFocus()){
					if(DEFAULT_LAST_NAME.equals(t))
						txtLastName.setText("");
					else
						txtLastName.setSelected(true);
				}else{
					if("".equals(t))
						txtLastName.setText(DEFAULT_LAST_NAME);
				}
			}
		}
	}

}
