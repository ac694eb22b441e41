package tw.com.cynorix.android.hicard;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The test plays the microphone: once the recorder is told where to write, an AMR-NB recording
 * of the chosen frames is there. A busy microphone fails prepare, and, as on a device, stop fails
 * on a recorder that is not recording.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

	static byte[] recording = amr(30, 0);
	static boolean busy;
	static Microphone last;

	@RealObject
	private MediaRecorder recorder;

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

	/** The recorder in use reports an error to the app, as the app's listener is told. */
	static void fail() {
		last.getErrorListener().onError(last.recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
	}

	@Override
	@Implementation
	protected void setOutputFile(String path) {
		super.setOutputFile(path);
		last = this;
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(recording);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	@Implementation
	protected void prepare() {
		if (busy) {
			Microphone.<RuntimeException>raise(new IOException("microphone busy"));
		}
		super.prepare();
	}

	/** Throws the IOException that MediaRecorder.prepare declares, which this shadow can't. */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> void raise(Throwable e) throws E {
		throw (E) e;
	}

	@Override
	@Implementation
	protected void stop() {
		if (getState() != STATE_RECORDING) {
			throw new IllegalStateException("not recording");
		}
		super.stop();
	}
}
