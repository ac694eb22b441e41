/*
 * Builds a sound clip by copying byte ranges from one of two raw audio resources into an in-memory
 * buffer, then plays that buffer, or a given file, through a single MediaPlayer. fillVoiceBuffer
 * must run before playSound(), and both need the Context constructor, while playSound(File) does
 * not use the context. The mediaPlayer field also serves as a busy flag: play calls do nothing
 * while it is set. The completion listener releases the player and posts to the handler, which
 * clears the field so the next play can start.
 */
package tw.com.cynorix.android.hicard.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tw.com.cynorix.android.hicard.R;
import tw.com.cynorix.android.hicard.bean.NameBean;
import tw.com.cynorix.android.hicard.exception.AudioHardwareException;
import tw.com.cynorix.android.hicard.exception.AudioResourceException;

public class HiCardVoiceUtils {

	private byte[] currentVoiceBuffer = null;
	
	private Context context = null;
	
	private MediaPlayer mediaPlayer = null;

	private Handler handler = null;

	/**
	 * Handler() binds to the Looper of the thread that creates it, so an instance must be built on
	 * a thread that has one. The completion message clears mediaPlayer on that thread.
	 */
	public HiCardVoiceUtils() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				mediaPlayer = null;
			}
		};
	}

	public HiCardVoiceUtils(Context context) {
		this.context = context;
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				mediaPlayer = null;
			}
		};
	}
	
	public byte[] getVoiceBuffer(){
		return currentVoiceBuffer;
	}

	/**
	 * Stops and frees any player and drops the buffer and the context, reporting any failure as
	 * AudioHardwareException. Once the context is cleared, fillVoiceBuffer and playSound() can no
	 * longer reach their resources.
	 */
	public void release() throws AudioHardwareException {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			currentVoiceBuffer = null;
			context = null;
		} catch (Exception e) {
			throw new AudioHardwareException();
		}
	}

	public void fillVoiceBuffer(String[] voiceCode, int voiceType) throws AudioResourceException {
		// The buffer is sized up front to the sum of all requested lengths. A malformed entry
		// fails here, outside the try, so it escapes as an unchecked exception rather than
		// AudioResourceException.
		resetBufferByLength(voiceCode);
		System.gc();
		
		InputStream is = null;
		int start = 0;
		try {
			// A voiceType other than female or male leaves is null, and the resulting
			// NullPointerException is turned into AudioResourceException.
			switch (voiceType) {
				case NameBean.SEX_FEMALE:
					is = context.getResources().openRawResource(R.raw.maggie);
					break;
				case NameBean.SEX_MALE:
					is = context.getResources().openRawResource(R.raw.patrick);
					break;
			}
			// Marking the start and resetting after each slice makes every offset count from the
			// beginning of the resource, not from the end of the previous slice.
			is.mark(Integer.MAX_VALUE);
			Log.i("HICARD", "InputStream length - " + is.available());

			for (int idx_voiceCode = 0; idx_voiceCode < voiceCode.length; idx_voiceCode++) {
				String[] s = voiceCode[idx_voiceCode].split(",");

				// Each entry is "offset,length". For example, {"100,50", "400,20"} fills a 70-byte
				// buffer with 50 bytes from byte 100 at positions 0-49, then 20 bytes from byte
				// 400 at positions 50-69.
				int offset = Integer.parseInt(s[0].trim());
				int len = Integer.parseInt(s[1].trim());

				Log.i("HICARD", "Read length - " + offset + ", " + len);

				byte[] buf = new byte[len + 1];
				// skip() may skip fewer bytes than requested, and skips none past the end
				for (long idx = offset, skipped; idx > 0; idx -= skipped) {
					if ((skipped = is.skip(idx)) <= 0) {
						throw new IOException("Offset past the end of the voice - " + offset);
					}
				}
				is.read(buf, 0, len);
				System.arraycopy(buf, 0, currentVoiceBuffer, start, len);
				start += len;
				is.reset();
			}
		} catch (Exception e) {
			Log.i("HICARD", "Exception on fill voice buffer - " + e.toString());
			e.printStackTrace();
			throw new AudioResourceException();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public void playSound() throws AudioHardwareException {
		Log.i("HICARD", "Begin play...");
		if (mediaPlayer == null) {
			FileInputStream fis = null;
			try {
				// The buffer is written to a temporary .mp3 file in the cache directory because
				// the player is given a file descriptor, not a byte array.
				File tempFile = File.createTempFile("HICARD", ".mp3", context.getCacheDir());
				tempFile.deleteOnExit();
				FileOutputStream fos = new FileOutputStream(tempFile);
				try {
					fos.write(currentVoiceBuffer);
				} finally {
					fos.close();
				}
				mediaPlayer = new MediaPlayer();
				mediaPlayer.reset();
				fis = new FileInputStream(tempFile);
				// The open stream keeps the sound for the player, so the file's name is not needed.
				tempFile.delete();
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							// prepare() below runs synchronously, and this listener starts
							// playback as soon as preparation finishes.
							public void onPrepared(MediaPlayer mp) {
								mp.start();
							}
						});
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								// When playback ends, the player frees itself and the handler
								// message clears mediaPlayer, which lets the next playSound call
								// run.
								mp.stop();
								mp.release();
								handler.sendEmptyMessage(0);
							}
						});
				mediaPlayer.prepare();
			} catch (Exception e) {
				Log.i("HICARD", "Error on playing - " + e.toString());
				e.printStackTrace();
				// A player that could not be prepared is released, so the next call builds a new one.
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
				throw new AudioHardwareException();
			}finally{
				try {
					if (fis != null) {
						fis.close();
					}
				}catch(IOException e){
					
				}
			}
		}
	}
	
	/**
	 * Returns false when no player exists or when the status check throws.
	 */
	public boolean isPlaying(){
		try{
			if (mediaPlayer == null) {
				return false;
			}else{
				return mediaPlayer.isPlaying();
			}
		}catch(Exception e){
			Log.e("HICARD", "Error on checking media player status, " + e.toString());
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 根據檔案播放聲音
	 * @param f
	 * @throws AudioHardwareException
	 */
	public void playSound(File f) throws AudioHardwareException {
		Log.i("HICARD", "Begin play...");
		if (mediaPlayer == null) {
			FileInputStream fis = null;
			try {
				mediaPlayer = new MediaPlayer();
				fis = new FileInputStream(f);
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								mp.start();
							}
						});
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								mp.stop();
								mp.release();
								handler.sendEmptyMessage(0);
							}
						});
				mediaPlayer.prepare();
			}catch(IOException e){
				Log.i("HICARD", "Error on playing - " + e.toString());
				e.printStackTrace();
				// A player that could not be prepared is released, so the next call builds a new one.
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
				throw new AudioHardwareException();
			}finally{
				try {
					if (fis != null) {
						fis.close();
					}
				}catch(IOException e){
					
				}
			}
		}
	}
	
	private void resetBufferByLength(String[] voiceCodes){
		int total = 0;
		for(int idx = 0;idx < voiceCodes.length;idx++){
			Log.i("HICARD", "Reset buffer: " + voiceCodes[idx]);
			// Index 1 of each "offset,length" entry is the length; a missing comma or a
			// non-numeric value throws here.
			total += Integer.parseInt(voiceCodes[idx].split(",")[1].trim());
			
		}
		currentVoiceBuffer = new byte[total];
		Log.i("HICARD", "Voice buffer created in " + total + " bytes.");
	}

}
