package tw.com.cynorix.android.hicard;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The test plays the microphone: once the recorder is told where to write, an AMR-NB recording
 * of the chosen frames is there.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

	static byte[] recording = amr(30, 0);

	/** An AMR-NB file of this many 12.2 kbit/s speech frames, then this many SID frames. */
	static byte[] amr(int speech, int sid) {
		byte[] data = new byte[6 + 32 * speech + 6 * sid];
		System.arraycopy("#!AMR\n".getBytes(), 0, data, 0, 6);
		for (int i = 0; i < speech; i++) {
			data[6 + 32 * i] = 0x3C;
		}
		for (int i = 0; i < sid; i++) {
			data[6 + 32 * speech + 6 * i] = 0x44;
		}
		return data;
	}

	@Override
	@Implementation
	protected void setOutputFile(String path) {
		super.setOutputFile(path);
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(recording);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
