/*
 * Screen for practising one spoken phrase: it plays a synthesized example, records the user
 * through the microphone, uploads the recording with a text file naming the expected syllables,
 * and shows the returned per-character scores over a drawn waveform. Button clicks run on the UI
 * thread, while the recording timeout, upload, wave drawing and scrolling run on worker threads
 * that reach the views only by posting to Handlers. The upload fills shared fields (response text,
 * corrected audio, score grid, server voice file) that handlerResult turns into a saved score and
 * an automatic replay of the corrected audio. Views are wired in onResume, which also builds the
 * voice helper and reads the INDEX extra before the first example plays.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import tw.com.cynorix.android.hicard.bean.NameBean;
import tw.com.cynorix.android.hicard.bean.ToneScoreBean;
import tw.com.cynorix.android.hicard.util.HiCardConstants;
import tw.com.cynorix.android.hicard.util.HiCardUtils;
import tw.com.cynorix.android.hicard.util.HiCardVoiceUtils;
import tw.com.cynorix.android.hicard.util.wave.CheapSoundFile;

public class PracticeSpeakActivity extends Activity {

	/**
	 * Playback modes shared by WavePlay and DrawWave: the example synth, the user's own recording,
	 * and the server's corrected audio. In DrawWave only TYPE_EXAMPLE has its gains expanded, and
	 * only TYPE_PRACTICE gets word markers and labels.
	 */
	private static final int TYPE_EXAMPLE = 0;
	private static final int TYPE_PRACTICE = 1;
	private static final int TYPE_CORRECT = 2;

	/**
	 * Fixed cache-dir names, so each example play or upload overwrites the file left by the
	 * previous one.
	 */
	private final String EXAMPLE_FILE_NAME = "HiCard.mp3";
	private final String CORRECT_FILE_NAME = "Corrected.amr";
	private final String SCORE_FILE_NAME = "Score.grid";
	private final String VOICE_FILE_FROMSERVER_NAME = "ServerGenerate.amr";

	/**
	 * Message set by the upload thread and shown, then cleared, by handlerDialog; an empty string
	 * means nothing to show.
	 */
	private String dialogError = "";

	/**
	 * Voice helper rebuilt in onResume and after any playback error; its isPlaying state gates the
	 * example, practice, correct and record clicks.
	 */
	private HiCardVoiceUtils voice = null;

	private Button btnBack = null;
	private Button btnExample = null;
	private Button btnPractice = null;
	private Button btnCorrect = null;
	private Button btnRecord = null;

	private TextView cText = null;
	private TextView cText2 = null;
	private TextView eText = null;
	private Bundle extras = null;

	private ImageView imgWave = null;
	/**
	 * Drawing-cache bitmap of imgWave that DrawWave paints on its worker thread and handlerWave
	 * puts back into the view.
	 */
	private Bitmap bmp = null;
	private HorizontalScrollView imgScroll = null;
	/**
	 * Target x offset written by ScrollTimer on its thread and read by handlerScroll on the UI
	 * thread.
	 */
	private int scrollTo = 0;

	/**
	 * voiceFile is the user's recording; the other three are downloaded by Uploader, which nulls
	 * the corrected and server voice files when the upload fails but leaves scoreFile as it was.
	 */
	private File voiceFile = null;
	private File voiceFileFromServer = null;
	private File correctFile = null;
	private File scoreFile = null;

	private TextView score = null;

	/**
	 * record tells whether the last recorder start, and its stop, succeeded; isRecording spans the
	 * whole record, upload and score cycle and blocks a second start.
	 */
	private boolean record = false;
	private boolean isRecording = false;
	/**
	 * Set by parseTone and cleared by DrawWave after it draws the word labels, so labels appear
	 * only on the first practice wave after a successful parse with at least one word.
	 */
	private boolean isToneOK = false;
	private ToneScoreBean tone = null;
	private MediaRecorder recorder = null;
	private ProgressDialog procDialog = null;

	/**
	 * Phrase number from the INDEX extra; 0 to 6 select voice codes and upload text, other values
	 * select none.
	 */
	private int index = -1;
	private Uploader upload = new Uploader();

	/**
	 * Base name shared by the recording, the upload text file and the three download URLs; a new
	 * one is picked on each initUI.
	 */
	private String mainFileName = "";

	private AutoCloseRecord autoClose = null;

	private WavePlay wavePlay = null;
	private DrawWave drawWave = null;
	/**
	 * isDialogClose guards handlerStopRecord and is reset on each record click; isForeground lets
	 * onPause stop a take once and hides the low-score alert after leaving; isRun makes onResume
	 * start the automatic example only once.
	 */
	private boolean isDialogClose = false;
	private boolean isForeground = false;
	private boolean isRun = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("HICARD", "ON Practice Speak create......");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.practice_speak);
		// Hardware volume keys adjust the music stream used for playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Looks up views, fills the three texts from the extras and picks a new base name; it runs on
	 * every onResume, so each resume sets fresh listeners and a fresh mainFileName.
	 */
	private void initUI() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new ButtonClickHandler());

		btnExample = (Button) findViewById(R.id.btnExample);
		btnExample.setOnClickListener(new ButtonClickHandler());
		btnPractice = (Button) findViewById(R.id.btnPractice);
		btnPractice.setOnClickListener(new ButtonClickHandler());
		btnCorrect = (Button) findViewById(R.id.btnCorrect);
		btnCorrect.setOnClickListener(new ButtonClickHandler());

		btnRecord = (Button) findViewById(R.id.btnRecord);
		btnRecord.setOnClickListener(new ButtonClickHandler());

		cText = (TextView) findViewById(R.id.c_text);
		cText2 = (TextView) findViewById(R.id.c_text2);
		eText = (TextView) findViewById(R.id.e_text);

		score = (TextView) findViewById(R.id.txtScore);

		cText.setText(extras.getString("C_SPELL"));
		cText2.setText(extras.getString("C_STR"));
		eText.setText(extras.getString("E_STR"));
		// English text longer than 30 characters after trimming is shrunk to 14dip.
		if (extras.getString("E_STR").trim().length() > 30) {
			eText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
		}

		imgWave = (ImageView) findViewById(R.id.imgWave);
		// DrawWave paints into this drawing cache, so it must be enabled before any wave is drawn.
		imgWave.setDrawingCacheEnabled(true);
		imgScroll = (HorizontalScrollView) findViewById(R.id.imgScroll);

		// Must come after index is read, which onResume does before calling initUI, because the
		// index is part of the name.
		assignTempFileName();
	}

	/**
	 * Builds the synth buffer (inside the WavePlay constructor), starts the scroll animation and a
	 * wave-drawing thread from that buffer, then plays it. Any failure rebuilds the voice helper
	 * and shows an error dialog; the finally drops both helpers so each play starts fresh.
	 */
	private void playExample() {
		try {
			if (wavePlay != null) {
				wavePlay = null;
			}
			wavePlay = new WavePlay();
			wavePlay.setType(TYPE_EXAMPLE);
			if (imgScroll != null) {
				imgScroll.smoothScrollTo(0, 0);
			}
			new Thread(new ScrollTimer()).start();
			imgWave.setImageResource(R.drawable.selfpractice_wave_bg);
			if (drawWave != null) {
				drawWave.clearDB();
				drawWave = null;
			}
			// The WavePlay constructor filled the buffer, so DrawWave writes it to HiCard.mp3 and
			// reads frame gains from that file.
			drawWave = new DrawWave(wavePlay.getVoiceBuffer());
			drawWave.setMode(TYPE_EXAMPLE);
			drawWave.setX(imgWave.getWidth());
			drawWave.setY(imgWave.getHeight());
			// The cache is rebuilt after the background image is reset, so the wave is painted on
			// the clean background.
			imgWave.buildDrawingCache();
			drawWave.setBmp(imgWave.getDrawingCache());
			new Thread(drawWave).start();
			wavePlay.play();
			System.gc();
		} catch (Exception e) {
			Log.e("HICARD", "Error on playing example, " + e.toString());
			e.printStackTrace();
			if (voice != null) {
				voice.release();
				voice = null;
			}
			voice = new HiCardVoiceUtils(PracticeSpeakActivity.this);
			showAlertDialog("Error on voice playback, please try again.");
		} finally {
			wavePlay = null;
			drawWave = null;
		}
	}

	/**
	 * Same sequence as playExample, but it first reads word offsets from the score grid so markers
	 * can be drawn. The wave comes from the server's voice file when one was downloaded, else from
	 * the raw recording, while the sound played is the raw recording.
	 */
	private void playPractice() {
		try {
			parseTone();
			if (imgScroll != null) {
				imgScroll.smoothScrollTo(0, 0);
			}
			new Thread(new ScrollTimer()).start();
			imgWave.setImageResource(R.drawable.selfpractice_wave_bg);
			if (drawWave != null) {
				drawWave.clearDB();
				drawWave = null;
			}
			if (voiceFileFromServer != null) {
				drawWave = new DrawWave(voiceFileFromServer);
			} else {
				drawWave = new DrawWave(voiceFile);
			}
			drawWave.setMode(TYPE_PRACTICE);
			drawWave.setX(imgWave.getWidth());
			drawWave.setY(imgWave.getHeight());
			imgWave.buildDrawingCache();
			drawWave.setBmp(imgWave.getDrawingCache());
			new Thread(drawWave).start();
			if (wavePlay != null) {
				wavePlay = null;
			}
			wavePlay = new WavePlay();
			wavePlay.setType(TYPE_PRACTICE);
			wavePlay.play();
			System.gc();
		} catch (Exception e) {
			Log.e("HICARD", "Error on playing practice, " + e.toString());
			e.printStackTrace();
			if (voice != null) {
				voice.release();
				voice = null;
			}
			voice = new HiCardVoiceUtils(PracticeSpeakActivity.this);
			showAlertDialog("Error on voice playback, please try again.");
		} finally {
			wavePlay = null;
			drawWave = null;
		}
	}

	/**
	 * Draws and plays the corrected audio from the last upload; the click handler only calls this
	 * when correctFile exists and is over 400 bytes.
	 */
	private void playCorrected() {
		try {
			if (imgScroll != null) {
				imgScroll.smoothScrollTo(0, 0);
			}
			new Thread(new ScrollTimer()).start();
			imgWave.setImageResource(R.drawable.selfpractice_wave_bg);
			if (drawWave != null) {
				drawWave.clearDB();
				drawWave = null;
			}
			drawWave = new DrawWave(correctFile);
			drawWave.setMode(TYPE_CORRECT);
			drawWave.setX(imgWave.getWidth());
			drawWave.setY(imgWave.getHeight());
			imgWave.buildDrawingCache();
			drawWave.setBmp(imgWave.getDrawingCache());
			new Thread(drawWave).start();
			if (wavePlay != null) {
				wavePlay = null;
			}
			wavePlay = new WavePlay();
			wavePlay.setType(TYPE_CORRECT);
			wavePlay.play();
			System.gc();
		} catch (Exception e) {
			Log.e("HICARD", "Error on playing correct, " + e.toString());
			e.printStackTrace();
			if (voice != null) {
				voice.release();
				voice = null;
			}
			voice = new HiCardVoiceUtils(PracticeSpeakActivity.this);
			showAlertDialog("Error on voice playback, please try again.");
		} finally {
			wavePlay = null;
			drawWave = null;
		}
	}

	/**
	 * Reads the score grid: after ten header lines come the total offset, a word count, then three
	 * lines per word (start, end, word). Words written as a quoted tilde are skipped without
	 * taking a slot, so for words "ni", "~", "hao" the offsets land in slots 0 and 1. Any read or
	 * parse error, a missing file included, leaves isToneOK false.
	 */
	private void parseTone() {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(scoreFile));
			// Skip the header lines of the score grid file
			br.readLine();
			br.readLine();
			br.readLine();
			br.readLine();
			br.readLine();
			br.readLine();
			br.readLine();
			br.readLine();
			br.readLine();
			br.readLine();
			// Total offset, then the number of word triples that follow.
			tone.setTotalOffset(Double.parseDouble(br.readLine()));
			int len = Integer.parseInt(br.readLine());
			for (int i = 0, j = 0; i < len; i++) {
				String start = br.readLine().trim();
				String end = br.readLine().trim();
				String word = br.readLine().trim();
				if (!("\"~\"".equals(word))) {
					Log.i("HICARD", "Start: " + start + ", End: " + end + ", Word: " + word);
					tone.setOffsetByIndex(j, Double.parseDouble(start));
					tone.setOffsetEndByIndex(j, Double.parseDouble(end));
					j++;
				}
			}
			isToneOK = true;
		} catch (Exception e) {
			Log.i("HICARD", "Error on parse tone score, " + e.toString());
			e.printStackTrace();
			isToneOK = false;
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Picks the example's voice codes: the fixed phrase code for the profile's sex and index,
	 * followed for indexes 1 to 5 by the user's name (two codes), nation, age, zodiac or
	 * occupation. Indexes 0 and 6 use the phrase code alone; any other index, or a sex matching
	 * neither constant, returns null.
	 */
	private String[] generateVoiceCodes() {
		String[] ret = null;

		if (HiCardConstants.PROFILE.getName().getSex() == NameBean.SEX_FEMALE) {
			switch (index) {
			case 0:
			case 6:
				ret = new String[] { HiCardConstants.PRACTICE_VOICE_CODE_FEMALE[index] };
				break;
			case 1:
				ret = new String[] { HiCardConstants.PRACTICE_VOICE_CODE_FEMALE[index],
						HiCardConstants.PROFILE.getVoiceCodeName()[0], HiCardConstants.PROFILE.getVoiceCodeName()[1] };
				break;
			case 2:
				ret = new String[] { HiCardConstants.PRACTICE_VOICE_CODE_FEMALE[index],
						HiCardConstants.PROFILE.getVoiceCodeNation()[0] };
				break;
			case 3:
				ret = new String[] { HiCardConstants.PRACTICE_VOICE_CODE_FEMALE[index],
						HiCardConstants.PROFILE.getVoiceCodeAge()[0] };
				break;
			case 4:
				ret = new String[] { HiCardConstants.PRACTICE_VOICE_CODE_FEMALE[index],
						HiCardConstants.PROFILE.getVoiceCodeZodiac()[0] };
				break;
			case 5:
				ret = new String[] { HiCardConstants.PRACTICE_VOICE_CODE_FEMALE[index],
						HiCardConstants.PROFILE.getVoiceOccupation()[0] };
				break;
			default:
				break;
			}
		}
		if (HiCardConstants.PROFILE.getName().getSex() == NameBean.SEX_MALE) {
			switch (index) {
			case 0:
			case 6:
				ret = new String[] { HiCardConstants.PRACTICE_VOICE_CODE_MALE[index] };
				break;
			case 1:
				ret = new String[] { HiCardConstants.PRACTICE_VOICE_CODE_MALE[index],
						HiCardConstants.PROFILE.getVoiceCodeName()[0], HiCardConstants.PROFILE.getVoiceCodeName()[1] };
				break;
			case 2:
				ret = new String[] { HiCardConstants.PRACTICE_VOICE_CODE_MALE[index],
						HiCardConstants.PROFILE.getVoiceCodeNation()[0] };
				break;
			case 3:
				ret = new String[] { HiCardConstants.PRACTICE_VOICE_CODE_MALE[index],
						HiCardConstants.PROFILE.getVoiceCodeAge()[0] };
				break;
			case 4:
				ret = new String[] { HiCardConstants.PRACTICE_VOICE_CODE_MALE[index],
						HiCardConstants.PROFILE.getVoiceCodeZodiac()[0] };
				break;
			case 5:
				ret = new String[] { HiCardConstants.PRACTICE_VOICE_CODE_MALE[index],
						HiCardConstants.PROFILE.getVoiceOccupation()[0] };
				break;
			default:
				break;
			}
		}

		return ret;
	}

	/**
	 * Builds the text uploaded with the recording: one line per expected segment, each prefixed by
	 * sex and 1-based phrase number, joined with CRLF. For index 0 and a female profile the result
	 * is the single line female, backslash, 1, backslash, nin2hao3. All spaces are stripped at the
	 * end, so multi-word pinyin from the profile is sent joined.
	 */
	private String generateUploadFileContent() {
		String t = "";
		StringBuffer sb = new StringBuffer();
		if (HiCardConstants.PROFILE.getName().getSex() == NameBean.SEX_FEMALE) {
			t = "female\\" + String.valueOf(index + 1) + "\\";
		}
		if (HiCardConstants.PROFILE.getName().getSex() == NameBean.SEX_MALE) {
			t = "male\\" + String.valueOf(index + 1) + "\\";
		}
		switch (index) {
		case 0:
			sb.append(t).append("nin2hao3");
			break;
		case 1:
			sb.append(t).append("wo3de5ming2zi5shi4").append("\r\n");
			sb.append(t).append("lastname\\").append(HiCardConstants.PROFILE.getName().getLastNamePinyin2())
					.append("\r\n");
			sb.append(t).append("firstname\\").append(HiCardConstants.PROFILE.getName().getFirstNamePinyin2());
			break;
		case 2:
			sb.append(t).append("wo3lai2zi4").append("\r\n");
			sb.append(t).append(HiCardConstants.PROFILE.getNation().getPinyin2());
			break;
		case 3:
			sb.append(t).append("wo3jin1nian2").append("\r\n");
			sb.append(t).append(HiCardConstants.PROFILE.getZodiac().getCAgeVoiceCode()).append("\r\n");
			sb.append(t).append("sui4");
			break;
		case 4:
			sb.append(t).append("wo3de5sheng1xiao4shi4").append("\r\n");
			sb.append(t).append(HiCardConstants.PROFILE.getZodiac().getVoiceCode());
			break;
		case 5:
			sb.append(t).append("wo3de5gong1zuo4shi4").append("\r\n");
			sb.append(t).append(HiCardConstants.PROFILE.getOccupation().getPinyin2());
			break;
		case 6:
			sb.append(t).append("hen3gao1xing4ren4shi4nin2");
			break;
		default:
			break;
		}
		Log.i("HICARD", "Upload file - " + sb.toString());

		return sb.toString().replaceAll(" ", "");
	}

	/**
	 * The name is English first and last name, birthday as yyyyMMdd, "-ninhao-0", the index, a
	 * dash and five random characters, so index 3 ends in -ninhao-03- plus the random tail, and
	 * each initUI normally yields a different name.
	 */
	private void assignTempFileName() {

		StringBuffer name = new StringBuffer();
		name.append(HiCardConstants.PROFILE.getName().getEFirstName())
				.append(HiCardConstants.PROFILE.getName().getELastName())
				.append(HiCardUtils.toFormatDate(HiCardConstants.PROFILE.getZodiac().getBirthDay(), "yyyyMMdd"))
				.append("-ninhao-0").append(index).append("-").append(HiCardUtils.getRandomStringByLength(5));

		mainFileName = name.toString();
	}

	/**
	 * The three download URLs append fixed suffixes to mainFileName.amr, the name recordVoice
	 * gives the upload, so they only refer to the take recorded under the current mainFileName.
	 */
	private String getToneScoreURL() {
		StringBuffer url = new StringBuffer("http://" + HiCardConstants.SERVER_IP + "/uploads/");
		url.append(mainFileName).append(".amr").append(".grid").append("1");
		return url.toString();
	}

	private String getLargeVoiceURL() {
		StringBuffer url = new StringBuffer("http://" + HiCardConstants.SERVER_IP + "/uploads/");
		url.append(mainFileName).append(".amr").append(".wav").append(".ss").append(".amr");
		return url.toString();
	}

	private String getCorrectVoiceURL() {
		StringBuffer url = new StringBuffer("http://" + HiCardConstants.SERVER_IP + "/uploads/");
		url.append(mainFileName).append(".amr").append(".wav").append(".amr");
		return url.toString();
	}

	/**
	 * Writes the upload text to mainFileName.txt in the cache dir. On an IOException the File
	 * object is still returned, with whatever was written, and the upload goes on with it.
	 */
	private File getTempFile() {
		Log.i("HICARD", "Getting temp text file...");
		File file = null;
		FileWriter w = null;
		try {
			File outputDir = getCacheDir();
			file = new File(outputDir.getPath() + "/" + mainFileName + ".txt");
			file.deleteOnExit();
			Log.i("HICARD", "Temp file main name, " + file.getPath());
			w = new FileWriter(file);
			w.write(generateUploadFileContent());
			w.flush();
		} catch (IOException e) {
			Log.i("HICARD", "Error on creating temp file, " + e.toString());
			e.printStackTrace();
		} finally {
			try {
				if (w != null) {
					w.close();
				}
			} catch (IOException e) {
			}
		}

		return file;
	}

	/**
	 * Starts the microphone recorder into mainFileName.amr as AMR narrowband at 12200 bps and sets
	 * record once it has started. On failure it releases the recorder, clears both recording flags
	 * and shows a dialog whose OK unlocks the buttons, since the record click left them locked.
	 */
	private void recordVoice() {
		Log.i("HICARD", "Starting record...");
		try {
			File outputDir = getCacheDir();
			voiceFile = new File(outputDir.getPath() + "/" + mainFileName + ".amr");
			voiceFile.deleteOnExit();

			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setAudioEncodingBitRate(12200);
			recorder.setOutputFile(voiceFile.getPath());
			recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					Log.i("HICARD", "Error on recording user voice...!");
					// A recorder error mid-take drops the file and clears record, so the later
					// stop takes the error branch instead of uploading.
					mr.reset();
					voiceFile = null;
					record = false;
				}
			});
			recorder.prepare();
			recorder.start();
			record = true;
		} catch (Exception ioe) {
			Log.e("HICARD", "Error on recording voice, " + ioe.toString());
			ioe.printStackTrace();
			if (procDialog != null) {
				procDialog.dismiss();
			}
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			record = false;
			isRecording = false;
			AlertDialog.Builder msgDialog = new AlertDialog.Builder(PracticeSpeakActivity.this);
			msgDialog.setTitle("Hi NiHao");
			msgDialog.setMessage("Error on record, please try again.");
			DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					lockButtons(false);
				}

			};
			msgDialog.setNeutralButton("OK", click);
			msgDialog.show();
		} finally {
			if (procDialog != null) {
				procDialog.dismiss();
			}
		}
	}

	/**
	 * Shows the non-cancelable Speak Now dialog whose button posts handlerStopRecord, and starts
	 * AutoCloseRecord so the take stops by itself after about ten seconds. The key listener
	 * consumes only the search key.
	 */
	private void createCancelProgressDialog(String title, String message, String buttonText) {
		Log.i("HICARD", "Creating record dialog...");
		procDialog = new ProgressDialog(PracticeSpeakActivity.this);
		procDialog.setTitle(title);
		procDialog.setMessage(message);
		procDialog.setCancelable(false);
		procDialog.setButton(buttonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handlerStopRecord.sendEmptyMessage(0);
			}
		});
		procDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
		procDialog.show();
		autoClose = new AutoCloseRecord();
		new Thread(autoClose).start();
	}

	private void doPractice() {
		// Runs only when no take is in progress and nothing is playing. The half-second sleep on
		// the UI thread delays the Speak Now dialog while the recorder is already running.
		if (!isRecording && !voice.isPlaying()) {
			isRecording = true;
			recordVoice();
			// A recorder that did not start has shown its error, and there is nothing to stop.
			if (!record) {
				return;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			createCancelProgressDialog("Hi NiHao", "Speak Now", "Stop Record");
		}
	}

	/**
	 * Turns the server's space-separated per-character scores into an average. Each value is
	 * capped at 100 and stored in tone by position; tokens that fail to parse add 0. The sum is
	 * divided by the length of C_STR, not the token count: "80 120 50" for a three-character
	 * phrase gives 80+100+50=230, 230/3=76, shown in blue. A response containing N/A shows Score
	 * N/A and saves nothing.
	 */
	private void calculateScore() {
		String t = upload.getResponse();

		Log.i("HICARD", "Score string " + t);
		int count = extras.getString("C_STR").length(), sum = 0, value = 0;

		if (t != null && t.indexOf("N/A") == -1) {
			String s[] = t.split(" ");
			Log.i("HICARD", "Score length " + s.length);
			for (int i = 0; i < s.length; i++) {
				try {
					value = Integer.parseInt(s[i]);
					if (value > 100) {
						value = 100;
					}
					tone.setScoreByIndex(i, value);
					sum += value;
				} catch (Exception e) {
					Log.i("HICARD", "Error on parse score, " + e.toString());
					e.printStackTrace();
					sum += 0;
				}
				Log.i("HICARD", "Score, " + sum);
			}
			Context context = getApplicationContext();
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor e = p.edit();
			sum /= count;
			// The average is kept both in default preferences under the phrase's key and in the
			// shared profile.
			e.putInt(HiCardUtils.getPracticeKey(index), sum);
			e.commit();
			HiCardConstants.PROFILE.setPracticeScoreByIndex(index, sum);
			if (sum < 60) {
				score.setTextColor(Color.RED);
			} else {
				score.setTextColor(Color.BLUE);
			}
			score.setText("Score " + String.valueOf(sum));
			// A zero average alerts only while the screen is in front, so a take that finishes
			// after leaving shows no dialog.
			if (sum <= 0 && isForeground) {
				showAlertDialog("The score is too low !\r\n\r\nPlease say again.");
			}
			return;
		}
		score.setText("Score N/A");
	}

	/**
	 * Toggles clickability only; background images are set separately by the click handler and the
	 * record enable and disable handlers.
	 */
	private void lockButtons(boolean locked) {
		btnBack.setClickable(!locked);
		btnExample.setClickable(!locked);
		btnPractice.setClickable(!locked);
		btnCorrect.setClickable(!locked);
		btnRecord.setClickable(!locked);
	}

	/**
	 * Keeps the recording in the shared PRACTICE_FILE slots: indexes 0 to 2 go to slots 0 to 2 and
	 * index 6 to slot 3; other indexes are not kept.
	 */
	private void prepareUploadAudioFile(File f) {
		switch (index) {
		case 0:
			HiCardConstants.PRACTICE_FILE[0] = f;
			break;
		case 1:
			HiCardConstants.PRACTICE_FILE[1] = f;
			break;
		case 2:
			HiCardConstants.PRACTICE_FILE[2] = f;
			break;
		case 6:
			HiCardConstants.PRACTICE_FILE[3] = f;
			break;
		default:
			break;
		}
	}

	/**
	 * Dismisses any progress dialog first so the alert is not left under it; OK only closes the
	 * alert.
	 */
	private void showAlertDialog(String message) {
		if (procDialog != null) {
			procDialog.dismiss();
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(PracticeSpeakActivity.this);
		alertDialog.setTitle("Hi NiHao");
		alertDialog.setMessage(message);
		DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		alertDialog.setNeutralButton("OK", okClick);
		alertDialog.show();
	}

	@Override
	public void onBackPressed() {
		// The back key is ignored; the back button on screen is used instead
	}

	/**
	 * Replaces the voice helper, rereads the extras and rewires the views on every resume. The
	 * delayed example play starts only the first time, since isRun then stays true.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
		if (voice != null) {
			voice.release();
		}
		voice = new HiCardVoiceUtils(PracticeSpeakActivity.this);
		// Extras must be read before initUI, which fills the texts from them and uses index in the
		// base name.
		extras = getIntent().getExtras();
		index = extras.getInt("INDEX");
		initUI();
		if (!isRun) {
			isRun = true;
			new Thread(new DelayPlay()).start();
		}
		System.gc();
	}

	/**
	 * Leaving during a take stops it as if Stop were pressed, which goes on to upload; an upload
	 * already running is left to finish and report through handlerResult.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (procDialog != null && isForeground && isRecording) {
			isForeground = false;
			if (!upload.isStarting()) {
				procDialog.dismiss();
				handlerStopRecord.sendEmptyMessage(0);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the search key; every other key gets the default handling.
		if (KeyEvent.KEYCODE_SEARCH == keyCode) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e("HICARD", "System memory is low, invoking onLowMemory()...");
		// Closes the screen when the system reports low memory.
		System.gc();
		finish();
	}

	/**
	 * These Handlers are created with the activity on the UI thread, so worker threads post to
	 * them to touch views. This one builds the tone bean once the views exist and then plays the
	 * example by clicking its button.
	 */
	private Handler handlerDelayPlay = new Handler() {
		public void handleMessage(Message msg) {
			tone = new ToneScoreBean(imgWave, cText2.getText().toString());
			btnExample.performClick();
		}
	};

	/**
	 * Posted after every drawn line, so the view shows the wave growing as DrawWave paints.
	 */
	private Handler handlerWave = new Handler() {
		public void handleMessage(Message msg) {
			imgWave.setImageBitmap(bmp);
		}
	};
	private Handler handlerScroll = new Handler() {
		public void handleMessage(Message msg) {
			if (imgScroll != null) {
				imgScroll.smoothScrollTo(scrollTo, 0);
			}
		}
	};

	/**
	 * ScrollTimer posts this and the next handler around each playback, so the record button looks
	 * disabled while the wave scrolls; only its background changes.
	 */
	private Handler handlerRecordDisable = new Handler() {
		public void handleMessage(Message msg) {
			btnRecord.setBackgroundResource(R.drawable.selfpractice_record_disable);
		}
	};

	private Handler handlerRecordEnable = new Handler() {
		public void handleMessage(Message msg) {
			btnRecord.setBackgroundResource(R.drawable.selfpractice_record);
		}
	};

	/**
	 * Runs after each upload, success or failure: scores, closes the Processing dialog, shows any
	 * upload error, unlocks and clicks Correct. That click plays only a corrected file over 400
	 * bytes, reports a too-low score for a smaller one, and does nothing when the file is null.
	 */
	private Handler handlerResult = new Handler() {
		public void handleMessage(Message msg) {
			Log.i("HICARD", "Result message, " + upload.getResponse());
			calculateScore();
			procDialog.dismiss();
			handlerDialog.sendEmptyMessage(0);
			lockButtons(false);
			btnCorrect.performClick();
			isRecording = false;
			System.gc();
		}
	};

	/**
	 * Shared by the Stop button, AutoCloseRecord and onPause. The recorder is nulled after release
	 * and AutoCloseRecord is disabled, so the pending timeout sends no second stop for the same
	 * take.
	 */
	private Handler handlerStopRecord = new Handler() {
		public void handleMessage(Message msg) {
			if (!isDialogClose) {
				if (recorder != null) {
					try {
						recorder.stop();
					} catch (RuntimeException e) {
						// Nothing was recorded: Stop came at once, or the recorder was reset.
						Log.e("HICARD", "Error on stopping record, " + e.toString());
						record = false;
					}
					recorder.release();
					recorder = null;
					if (autoClose != null) {
						autoClose.setEnable(false);
						autoClose = null;
					}
				}
				if (procDialog != null) {
					procDialog.dismiss();
				}
				// record is still true only if the recorder started and stopped cleanly; then the
				// recording and its text file go to the upload thread.
				if (record) {
					procDialog = ProgressDialog.show(PracticeSpeakActivity.this, "Hi NiHao", "Processing...", false);
					procDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return keyCode == KeyEvent.KEYCODE_SEARCH;
						}
					});
					prepareUploadAudioFile(voiceFile);
					upload.setFile1(voiceFile);
					upload.setFile2(getTempFile());
					new Thread(upload).start();
				} else {
					// Nothing usable was recorded, and no handlerResult will follow, so the cycle
					// ends here.
					isRecording = false;
					lockButtons(false);
					showAlertDialog("Error on record, please try again.");
				}
			}
		}
	};

	/**
	 * Shows an error left by the upload thread once, then clears it.
	 */
	private Handler handlerDialog = new Handler() {
		public void handleMessage(Message msg) {
			if (!"".equals(dialogError)) {
				showAlertDialog(dialogError);
				dialogError = "";
			}
		}
	};

	/**
	 * One listener class for all five buttons, matched by identity. Example, Record and the two
	 * playbacks check voice.isPlaying, so a click during playback is ignored.
	 */
	private class ButtonClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == btnBack) {
				// Returns to the practice list with FROM_FB set and finishes this screen with a
				// slide animation.
				lockButtons(true);
				System.gc();
				isForeground = false;
				isRun = false;
				Bundle backExtras = new Bundle();
				backExtras.putBoolean("FROM_FB", true);
				Intent intent = new Intent(PracticeSpeakActivity.this, PracticeListActivity.class);
				intent.putExtras(backExtras);
				startActivity(intent);
				finish();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
			if (v == btnExample && !voice.isPlaying()) {
				lockButtons(true);
				btnExample.setBackgroundResource(R.drawable.tab_example_press);
				btnPractice.setBackgroundResource(R.drawable.tab_practice_normal);
				btnCorrect.setBackgroundResource(R.drawable.tab_correct_normal);
				playExample();
				lockButtons(false);
			}
			if (v == btnPractice) {
				lockButtons(true);
				if (voiceFile != null && !voice.isPlaying()) {
					btnExample.setBackgroundResource(R.drawable.tab_example_normal);
					btnPractice.setBackgroundResource(R.drawable.tab_practice_press);
					btnCorrect.setBackgroundResource(R.drawable.tab_correct_normal);
					playPractice();
				}
				lockButtons(false);
			}
			if (v == btnCorrect) {
				lockButtons(true);
				if (correctFile != null && !voice.isPlaying()) {
					// Corrected files of 400 bytes or less are taken as no result: the score shows
					// N/A and the user is asked to speak again.
					if (correctFile.length() > 400) {
						Log.d("HICARD", "Correctr file length, " + correctFile.length());
						btnExample.setBackgroundResource(R.drawable.tab_example_normal);
						btnPractice.setBackgroundResource(R.drawable.tab_practice_normal);
						btnCorrect.setBackgroundResource(R.drawable.tab_correct_press);
						playCorrected();
					} else {
						score.setText("Score N/A");
						showAlertDialog("The score is too low !\r\n\r\nPlease say again.");
					}
				}
				lockButtons(false);
			}
			if (v == btnRecord && !voice.isPlaying()) {
				lockButtons(true);
				isDialogClose = false;
				doPractice();
			}
		}
	}

	/**
	 * Ten-second recording limit on its own thread; it does nothing if handlerStopRecord has
	 * disabled it or the recorder is already gone.
	 */
	private class AutoCloseRecord implements Runnable {

		private boolean enabled = true;

		@Override
		public void run() {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
			if (enabled && recorder != null) {
				handlerStopRecord.sendEmptyMessage(0);
			}
		}

		private void setEnable(boolean enable) {
			this.enabled = enable;
		}
	}

	/**
	 * Scrolls the wave to x 0 and then 450, one second apart, about two seconds in all, with the
	 * record button shown disabled meanwhile.
	 */
	private class ScrollTimer implements Runnable {
		@Override
		public void run() {
			handlerRecordDisable.sendEmptyMessage(0);
			for (int i = 0; i < 900; i += 450) {
				scrollTo = i;
				handlerScroll.sendEmptyMessage(0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			handlerRecordEnable.sendEmptyMessage(0);
		}
	}

	/**
	 * Wraps one playback through the voice helper. The constructor runs before setType, so type is
	 * still TYPE_EXAMPLE there and the synth buffer is filled for every instance, practice and
	 * corrected playback included.
	 */
	private class WavePlay {

		private byte[] voiceBuffer = null;
		private int type = TYPE_EXAMPLE;

		private WavePlay() {
			if (type == TYPE_EXAMPLE) {
				voice.fillVoiceBuffer(generateVoiceCodes(), HiCardConstants.PROFILE.getName().getSex());
				voiceBuffer = voice.getVoiceBuffer();
				Log.i("HICARD", "Voice buffer length - " + voiceBuffer.length);
			}
		}

		/**
		 * Locks the buttons around the play call; practice and corrected playback do nothing when
		 * their file is null.
		 */
		public void play() {
			lockButtons(true);
			switch (type) {
			case TYPE_EXAMPLE:
				voice.playSound();
				break;
			case TYPE_PRACTICE:
				if (voiceFile != null) {
					voice.playSound(voiceFile);
				}
				break;
			case TYPE_CORRECT:
				if (correctFile != null) {
					voice.playSound(correctFile);
				}
				break;
			default:
				break;
			}
			lockButtons(false);
		}

		public void setType(int type) {
			this.type = type;
		}

		public byte[] getVoiceBuffer() {
			return voiceBuffer;
		}
	}

	/**
	 * Posts the recording and text file on a worker thread, reads the score line, then saves the
	 * corrected audio, score grid and server voice file under fixed cache names. Once the request
	 * is built, each outcome ends by posting handlerResult; failures append N/A so calculateScore
	 * shows Score N/A.
	 */
	private class Uploader implements Runnable {
		private File file1 = null, file2 = null;
		private StringBuffer responseBody = null;

		private boolean starting = false;

		@Override
		public void run() {
			starting = true;
			responseBody = new StringBuffer();
			Log.i("HICARD", "Ready to upload file...");
			HttpParams httpParam = new BasicHttpParams();
			// Connect and read timeouts of 20 seconds; a read timeout lands in the
			// SocketTimeoutException branch with a server-busy message.
			HttpConnectionParams.setConnectionTimeout(httpParam, 20000);
			HttpConnectionParams.setSoTimeout(httpParam, 20000);
			HttpClient client = new DefaultHttpClient(httpParam);
			client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			HttpPost post = new HttpPost("http://" + HiCardConstants.SERVER_IP + "/post3_NiHao_amr.php");
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("uploadedfile", new FileBody(file1, "application/zip"));
			entity.addPart("uploadedfile2", new FileBody(file2, "application/zip"));
			post.setEntity(entity);

			try {
				HiCardConstants.IS_INTERNET_OK = HiCardUtils.isNetworkAvailable(PracticeSpeakActivity.this);
				// No network is signalled with a NullPointerException so it shares the catch
				// below; any other NullPointerException in this block gets the same no-connection
				// message.
				if (!HiCardConstants.IS_INTERNET_OK)
					throw new NullPointerException("No internet connection.");

				Log.i("HICARD", "Upload...");
				HttpEntity e = client.execute(post).getEntity();
				BufferedReader b = new BufferedReader(new InputStreamReader(e.getContent()));
				Log.i("HICARD", "Response length - " + e.getContentLength());
				Log.i("HICARD", "Response to string - " + e.toString());
				String s = "";
				// Lines are concatenated without separators. The first pass appends the empty
				// start value, and after the loop the null that ended it is appended as the text
				// null, which getResponse removes.
				while (s != null) {
					responseBody.append(s);
					s = b.readLine();
					Log.i("HICARD", "Response body - " + s);
				}
				responseBody.append(s);
				b.close();
				Log.i("HICARD", "Corrected file in:  " + getCorrectVoiceURL());
				// The three downloads reuse the same client; a failure in any of them nulls the
				// corrected and server voice files, even if the corrected file was already saved.
				File outputDir = getCacheDir();
				correctFile = new File(outputDir.getPath() + "/" + CORRECT_FILE_NAME);
				FileOutputStream out = new FileOutputStream(correctFile);
				client.execute(new HttpGet(getCorrectVoiceURL())).getEntity()
						.writeTo(out);
				out.close();
				scoreFile = new File(outputDir.getPath() + "/" + SCORE_FILE_NAME);
				out = new FileOutputStream(scoreFile);
				client.execute(new HttpGet(getToneScoreURL())).getEntity().writeTo(out);
				out.close();
				voiceFileFromServer = new File(outputDir.getPath() + "/" + VOICE_FILE_FROMSERVER_NAME);
				out = new FileOutputStream(voiceFileFromServer);
				client.execute(new HttpGet(getLargeVoiceURL())).getEntity().writeTo(
						out);
				out.close();
			} catch (NullPointerException e) {
				dialogError = "No internet connection found!\r\nPlease check network status.";
				responseBody.append("N/A");
				correctFile = null;
				voiceFileFromServer = null;
			} catch (SocketTimeoutException e) {
				dialogError = "Server is busy, please try again later.";
				responseBody.append("N/A");
				correctFile = null;
				voiceFileFromServer = null;
			} catch (Exception e) {
				Log.i("HICARD", "Error on getting response from Server, " + e.toString());
				e.printStackTrace();
				responseBody.append("N/A");
				correctFile = null;
				voiceFileFromServer = null;
			} finally {
				Log.i("HICARD", "Closing connection...");
				// starting covers only the network work; onPause reads it to leave a running
				// upload alone.
				client.getConnectionManager().shutdown();
				file2 = null;
				file1 = null;
				starting = false;
				System.gc();
			}

			Log.i("HICARD", "Closing dialog...");
			handlerResult.sendEmptyMessage(0);
		}

		public void setFile1(File file) {
			this.file1 = file;
		}

		public void setFile2(File file) {
			this.file2 = file;
		}

		public String getResponse() {
			// Removes every literal null in the text, including any inside the server's reply.
			return responseBody.toString().replaceAll("null", "");
		}

		public boolean isStarting() {
			return this.starting;
		}
	}

	/**
	 * Starts the example through handlerDelayPlay half a second after the first resume; the wave
	 * is then sized from imgWave's width and height.
	 */
	private class DelayPlay implements Runnable {

		@Override
		public void run() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			handlerDelayPlay.sendEmptyMessage(0);
		}
	}

	/**
	 * Reads per-frame gains from an audio file with CheapSoundFile and paints them on a worker
	 * thread as vertical lines on the shared bmp, one per frame. In practice mode it also marks
	 * each word's start and colours the wave and labels by that word's score.
	 */
	private class DrawWave implements Runnable {

		private int db[] = null;
		private int mode = TYPE_EXAMPLE;
		private int x = 0;
		private int y = 0;

		public DrawWave() {
		}

		/**
		 * Writes the example synth bytes to HiCard.mp3 in the cache so CheapSoundFile can read
		 * them from a file. If parsing fails, db stays null and run starts from a one-element
		 * array.
		 */
		public DrawWave(byte[] data) {
			FileOutputStream out = null;
			File file = null;
			try {
				File outputDir = getCacheDir();
				file = new File(outputDir.getPath() + "/" + EXAMPLE_FILE_NAME);
				file.deleteOnExit();
				out = new FileOutputStream(file);
				out.write(data);
				out.flush();
			} catch (Exception e) {
				Log.i("HICARD", "Error on parse voice file to byte array, " + e.toString());
				e.printStackTrace();
			} finally {
				try {
					out.close();
				} catch (IOException e) {
				}
				parseFileToDB(file.getPath());
			}
		}

		public DrawWave(File f) {
			// Starts db as a one-element array, so a file CheapSoundFile cannot parse still leaves
			// something to draw.
			db = new int[1];
			parseFileToDB(f.getPath());
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}

		public void setBmp(Bitmap bmps) {
			// Stores into the activity's bmp field, which handlerWave shows.
			bmp = bmps;
		}

		public void clearDB() {
			db = null;
		}

		private void parseFileToDB(String fileName) {
			Log.i("HICARD", "Sound file name: " + fileName);
			try {
				CheapSoundFile soundFile = CheapSoundFile.create(fileName, null);
				db = soundFile.getFrameGains();
				Log.i("HICARD", "dB value length: " + db.length);
			} catch (Exception e) {
				Log.i("HICARD", "Error on create CheapSoundFile object, " + e.toString());
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			try {
				if (db == null) {
					db = new int[1];
				}
				// Only the example gains are expanded; recordings are drawn as parsed.
				if (mode == TYPE_EXAMPLE) {
					db = duplicateDBArrayForExampleWave(db);
				}
				// Trailing zero frames are removed so the wave ends at the last sound.
				db = trimArray(db);

				DecimalFormat df = new DecimalFormat("#####.000");
				final float y2 = 65.0f;
				// xRef spreads the frames over the view width and yRef scales gains to its height,
				// both rounded to three decimals through the formatter. With a width of 600 and
				// 300 frames xRef is 2.0, so frame 150 is drawn at x 300.
				float xRef = Float.parseFloat(df.format((float) x / db.length)), yRef = Float.parseFloat(df
						.format((float) y / 6999));
				Log.i("HICARD", "Init value - " + x + ", " + y + ", " + y2 + ", " + xRef + ", " + yRef);
				Canvas cv = new Canvas(bmp);
				Paint p = new Paint();
				p.setColor(Color.BLUE);
				p.setTextSize(24.0f);

				Log.i("HICARD", "Ready to draw voice wave..." + db.length);
				// For any positive width the quotient is at most db.length, so N becomes 1 and
				// every frame is drawn; a width of zero throws here and is caught below.
				int N = db.length / x;
				if (N <= db.length) {
					N = 1;
				}

				// Word start positions in view pixels, taken from the tone bean that parseTone
				// filled.
				int max = tone.getLength();
				int[] t = new int[max];
				for (int k = 0; k < t.length; k++) {
					t[k] = (int) tone.getDrawOffsetByIndex(k);
				}

				for (int i = 0, line = 0, color = Color.BLUE; i < db.length; i += N) {
					float drawX2 = Float.parseFloat(df.format(i * xRef));
					// Lines are mirrored about y 65: a gain of 1000 with a view 140 high gives
					// yRef 0.020, drawY2 45 and a line from 45 to 86. Tops above 28 are clamped to
					// 28, so a line spans at most 28 to 103.
					float drawY2 = Float.parseFloat(df.format(y2 - db[i] * yRef));
					if (drawY2 < 28.0f) {
						drawY2 = 28.0f;
					}
					// Words are matched in order: when the wave comes within 3 pixels of the
					// current word's start, that line is drawn taller (20 to 111) in magenta, and
					// the colour of the following frames becomes blue for a score of 60 or more,
					// red below.
					if (mode == TYPE_PRACTICE && line < max) {
						int intX2 = (int) drawX2;
						// Mark the start of the next word when the wave passes near its offset
						if ((intX2 == t[line] || (intX2 - 1) == t[line] || (intX2 + 1) == t[line]
								|| (intX2 - 2) == t[line] || (intX2 + 2) == t[line] || (intX2 - 3) == t[line] || (intX2 + 3) == t[line])) {
							drawY2 = 20.0f;
							p.setColor(Color.MAGENTA);
							int score = tone.getScoreByIndex(line);
							Log.i("HICARD", "Score on " + line + ": " + score + ", at: " + intX2);
							if (score >= 60) {
								color = Color.BLUE;
							} else {
								color = Color.RED;
							}
							line++;
						} else {
							p.setColor(color);
						}
					} else {
						p.setColor(color);
					}
					cv.drawLine(drawX2, drawY2, drawX2, y2 - drawY2 + (y2 + 1.0f), p);
					handlerWave.sendEmptyMessage(0);
				}

				// Labels are drawn once per successful parse, and a label closer than 24 pixels to
				// the previous one is pushed right by 10. Clearing isToneOK means a replay without
				// a new parse draws no labels.
				if (isToneOK && mode == TYPE_PRACTICE) {
					if (max > 0) {
						for (int i = 0, prevX = 0; i < tone.getLength(); i++) {
							if (tone.getScoreByIndex(i) >= 60) {
								p.setColor(Color.BLUE);
							} else {
								p.setColor(Color.RED);
							}
							Log.i("HICARD", "Text: " + tone.getTextByIndex(i) + ", x: " + t[i]);
							int x = t[i];
							if (x - prevX < 24) {
								x += 10;
							}
							cv.drawText(tone.getTextByIndex(i), x, (int) (y * 0.99), p);
							prevX = x;
							handlerWave.sendEmptyMessage(0);
						}
						isToneOK = false;
					}
				}
				// A last scroll message moves the view to the current scrollTo.
				handlerScroll.sendEmptyMessage(0);
			} catch (Exception e) {
				Log.e("HICARD", "Error on parsing score to wave, " + e.toString());
				e.printStackTrace();
			}
		}

		/**
		 * Stretches short example gain arrays to 256 values scaled by 8. Up to 64 frames, each
		 * neighbouring pair fills four slots from slot 4 on: gains 10 and 20 give 80, 100, 120,
		 * 140. From 65 to 128 frames each pair fills two slots from slot 2. Longer arrays are
		 * returned unscaled; unfilled slots stay zero and trimArray drops the trailing ones.
		 */
		private int[] duplicateDBArrayForExampleWave(int[] db) {
			int ret[] = new int[256], count = 0, increase = 8;
			if (db.length <= 64) {
				for (int i = 4; i < ret.length && count + 1 < db.length; i += 4) {
					ret[i] = db[count] * increase;
					ret[i + 2] = (db[count] * increase + db[count + 1] * increase) / 2;
					ret[i + 1] = (ret[i] + ret[i + 2]) / 2;
					ret[i + 3] = (ret[i + 2] + db[count + 1] * increase) / 2;
					count++;
				}
				return ret;
			} else if (db.length > 64 && db.length <= 128) {
				for (int i = 2; i < ret.length && count + 1 < db.length; i += 2) {
					ret[i] = db[count] * increase;
					ret[i + 1] = (db[count] * increase + db[count + 1] * increase) / 2;
					count++;
				}
				return ret;
			} else {
				return db;
			}
		}

		/**
		 * Drops trailing zeros only: 5, 0, 3, 0, 0 becomes 5, 0, 3, and an all-zero array becomes
		 * empty.
		 */
		private int[] trimArray(int[] samples) {
			int N = 0;
			for (int i = samples.length - 1; i >= 0 && samples[i] == 0; i--) {
				N++;
			}
			int[] ret = new int[samples.length - N];
			for (int i = 0, count = 0; i < samples.length - N; i++) {
				ret[count] = samples[i];
				count++;
			}
			return ret;
		}
	}
}
