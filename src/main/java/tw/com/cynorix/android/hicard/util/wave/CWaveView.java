/*
 * Draws an audio file's waveform onto a SurfaceView from a background thread while the same audio
 * plays through a MediaPlayer. Draw or DrawAll stores the path and background bitmap and starts
 * run on a new thread. Run calls DoDraw, which loads the gains and player on first use and then
 * draws the wave in batches of frames. Each batch begins where the last ended, tracked by mStart
 * and oldX. The UI thread and the drawing thread share mDrawFinish: a click or Release sets it and
 * joins the thread, and a click then restarts drawing from the first frame.
 */
package tw.com.cynorix.android.hicard.util.wave;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CWaveView implements  Runnable{
	SurfaceView msv = null;
	SurfaceHolder msfh;
	/**
	 * Set by a click, by Release and by DoDraw itself to end the loop in run; volatile so the
	 * drawing thread sees a change made on the UI thread.
	 */
	volatile boolean mDrawFinish = false;
	Bitmap eBitmap;
	Thread mainLoop;
	CheapSoundFile soundfile = null;
	MediaPlayer mMediaPlayer = null;
	/**
	 * Index of the frame after which the next DrawWaveForm pass begins; each pass leaves it at
	 * that pass's N.
	 */
	int mStart = 0;
	Paint mpaint = new Paint();
	/**
	 * Pixel column where the last drawn batch ends; run and DoDraw lock the next dirty rectangle
	 * from here.
	 */
	int oldX = 0;
	String mstrAudioFile = "";
	/**
	 * When set, the whole wave is drawn in one batch and no sound is started; run clears it after
	 * its loop.
	 */
	boolean bDrawAll = false;
	/**
	 * Pixels per frame along x and per gain unit along y, set in DoDraw before any wave is drawn.
	 */
	float mfRatioX, mfRatioY;

	CWaveView(SurfaceView sv){
		msv = sv;
		msfh = msv.getHolder();
		msv.setClickable(true);
		// a click stops the current drawing thread and redraws from the start
		msv.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				try {
					if (mainLoop != null)
					{
						mDrawFinish = true;
						// Blocks the UI thread until the drawing loop sees the flag and run
						// returns.
						mainLoop.join();
						mainLoop = null;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mDrawFinish = false;
				mStart = 0;
				mainLoop = new Thread(CWaveView.this);
				mainLoop.start();
			}

		});
	}
	
	/**
	 * Resets mStart so the wave is drawn from its first frame; the path is only loaded later, on
	 * the drawing thread.
	 */
	public void Draw(String strFile, Bitmap bmp){
		eBitmap = bmp;
		mStart = 0;
		mstrAudioFile = strFile;
		mDrawFinish = false;
		mainLoop = new Thread(this);
		mainLoop.start();
	}

	public void DrawAll(String strFile, Bitmap bmp){
		bDrawAll = true;
		Draw(strFile, bmp);
	}
	private boolean LoadSoundFile(String strFile){
		boolean bRet = false;
		try {
			File f = new File(strFile);
			int lastIndex = strFile.lastIndexOf(".");
			// The file name without extension names the raw resource, so "/a/beep.wav" looks up
			// "beep". A file name without a dot is used whole.
			if (lastIndex <= strFile.lastIndexOf("/"))
				lastIndex = strFile.length();
			String strFileName = strFile.substring(strFile.lastIndexOf("/")+1, lastIndex);
			// getIdentifier returns 0 when no raw resource has this name, and 0 selects the
			// file-path branches below.
			int iId = msv.getResources().getIdentifier(strFileName, "raw", msv.getContext().getPackageName());
			
			// copy the raw resource of the same name to the file path if the file is missing
			if (!f.exists() && iId != 0){
				{
					InputStream ins = msv.getResources().openRawResource(
							iId);
					byte[] buffer = new byte[ins.available()];
					ins.read(buffer);
					ins.close();

					FileOutputStream fos = new FileOutputStream(strFile);
					fos.write(buffer);
					fos.close();
				}
			}

			soundfile = CheapSoundFile.create(strFile, null);
			// A matching raw resource is played directly; otherwise the file is opened by
			// descriptor and prepared here, since only MediaPlayer.create prepares the player
			// itself.
			if (iId != 0){
				mMediaPlayer = MediaPlayer.create(msv.getContext(), iId);
			}else if (!"".equals(strFile)){
				mMediaPlayer = new MediaPlayer();
				FileInputStream fis = new FileInputStream(strFile);
				try {
					mMediaPlayer.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
				mMediaPlayer.prepare();
			}
			bRet = true;
		} catch (FileNotFoundException e) {
			soundfile = null;
		} catch (IOException e) {
			// Without a player the sound file is not drawn either.
			soundfile = null;
		}
		return bRet;
	}
	/**
	 * Example: with mfRatioX 0.4, mStart 4 and N 8, frames 5 to 7 span x 1.6 to 2.8, and oldX
	 * becomes 3.
	 */
	private void DrawWaveForm(Canvas canvas, int N){
		if (canvas == null)
			return;
		mpaint.setColor(Color.RED);

		int measuredHeight = msv.getMeasuredHeight();
		int measuredWidth = msv.getMeasuredWidth();
		int halfHeight = measuredHeight / 2;
		canvas.drawBitmap(eBitmap, 0, 0, null);
		canvas.drawLine(0, measuredHeight / 2, measuredWidth,
				measuredHeight / 2, mpaint);

		mpaint.setColor(Color.CYAN);
		if (soundfile != null) {
			int[] anGains = soundfile.getFrameGains();
			float X1, X2, Y;
			for (int i = mStart+1; i < N; i++) {
				// Each frame gets a line up to its gain and a mirror line down, so the wave is
				// symmetric about the midline; with h 720, mfRatioY is 0.1 and a gain of 1800
				// reaches 180 pixels from it.
				Y = anGains[i] * mfRatioY;
				X1 = (i - 1) * mfRatioX;
				X2 = (i) * mfRatioX;
				canvas.drawLine(X1, 
								halfHeight, 
								X2, 
								halfHeight - Y, 
								mpaint);
				canvas.drawLine((i - 1) * mfRatioX, 
								halfHeight, 
								(i) * mfRatioX,
								      halfHeight + Y, 
								mpaint);
			}
			mStart = N;
			oldX = (int) (N * mfRatioX );
		}
	}

	public void run() {
		if ("".equals(mstrAudioFile))
			return;
		msfh.setFormat(PixelFormat.TRANSPARENT);
		while (!mDrawFinish){
			try {
				// Each pass locks only a 10 by 90 pixel strip at oldX; lockCanvas returns null
				// when the surface is not ready, and that pass is then skipped.
				Canvas canvas = msfh.lockCanvas(new Rect(oldX, 0, oldX + 10, 90));
				if (canvas != null){
					DoDraw(canvas);
					msfh.unlockCanvasAndPost(canvas);
				}
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Cleared so a later Draw plays sound again unless DrawAll sets it.
		bDrawAll = false;
	}
	private void DrawHorLine(Canvas canvas, int w, int h){

        // Anti-aliasing stays set on the shared mpaint, so the wave lines drawn later are smoothed
        // too.
        mpaint.setAntiAlias(true);

        mpaint.setColor(Color.RED);

        canvas.drawBitmap(eBitmap, 0, 0, null);
        canvas.drawLine(0, h/2, w, h/2, mpaint);

	}
	
	public void Release(){
		try {
			// The drawing thread ends before the player it uses is released.
			if (mainLoop != null)
			{
				mDrawFinish = true;
				mainLoop.join();
				mainLoop = null;
			}

			// With soundfile null, a later Draw makes DoDraw reload the file and create a new
			// player.
			soundfile = null;
			if (mMediaPlayer != null){
				if (mMediaPlayer.isPlaying())
				{
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Paints the background and midline, then locks the whole surface and draws the wave in
	 * batches.
	 */
	private void DoDraw(Canvas canvas){
		canvas.drawColor(Color.BLACK);

        int w = msv.getMeasuredWidth();
        int h = msv.getMeasuredHeight();
        
        DrawHorLine(canvas, w, h);

        msfh.unlockCanvasAndPost(canvas);
		int nStep = 4;
		Canvas canvas1 = msfh.lockCanvas();
		if (soundfile == null)
		{
			// A file that cannot be loaded ends the drawing instead of being tried again.
			if (!LoadSoundFile(mstrAudioFile))
				mDrawFinish = true;
		}
		if (soundfile != null){
			int nPlayTimes;
			int nFrame;
			int nTotalFrames = soundfile.getFrameGains().length;
			
			// Example of the branches below: w 480 and 1200 frames give 300 batches of 4 frames at
			// 0.4 pixels each, or one batch of 1200 with bDrawAll; 400 frames take one pixel each,
			// in 8 batches of 50.
			if (bDrawAll)
				nStep = nTotalFrames;

			// wide waves are scaled to the view width, short ones are drawn in 8 steps
			if ( nTotalFrames >= w) {
				nPlayTimes = nTotalFrames / nStep;
				mfRatioX = w / (float) nTotalFrames;
				nFrame = nStep;
			}else{
				nPlayTimes = 8;
				mfRatioX = 1.0f;
				nFrame = nTotalFrames / 8;
				nStep = nFrame;
			}
			// gains are scaled for a maximum amplitude of 3600
			mfRatioY = h / 2.0f / 3600;
			if (!bDrawAll){
				// Stopping and preparing again rewinds a player left over from an earlier run so
				// playback starts with the first batch; a failure is only printed and start is
				// still called.
				try {
					mMediaPlayer.stop();
					mMediaPlayer.prepare();
				} catch (Exception e) {
					e.printStackTrace();
				}				
				mMediaPlayer.start();
			}
			// A click or Release setting mDrawFinish stops the batches early; each batch locks a
			// rectangle starting at the new oldX for the next one.
			while (nPlayTimes > 0 && !mDrawFinish){
				DrawWaveForm(canvas1, nFrame);
				msfh.unlockCanvasAndPost(canvas1);
				nFrame += nStep;
				nPlayTimes --;
				canvas1 = msfh.lockCanvas(new Rect(oldX, 0, oldX + nFrame, h));
			}

			if (mDrawFinish)
				mDrawFinish = true;
			else
				mDrawFinish = true;
			
		}
		
	}
}
