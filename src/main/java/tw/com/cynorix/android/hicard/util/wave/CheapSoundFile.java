package tw.com.cynorix.android.hicard.util.wave;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole compressed sound file and gives one gain value per audio frame, enough to draw
 * a waveform without decoding the audio. The reader is chosen by the file's ending: ".mp3"
 * (MPEG 1, 2 or 2.5 Layer III) or ".amr" (AMR-NB); other endings give null.
 */
public abstract class CheapSoundFile {

	/**
	 * Passed in by callers that want progress; nothing is reported through it yet.
	 */
	public interface ProgressListener {
	}

	protected int[] frameGains = new int[0];

	public static CheapSoundFile create(String fileName, ProgressListener listener) throws IOException {
		String lower = fileName.toLowerCase();
		CheapSoundFile file;
		if (lower.endsWith(".mp3")) {
			file = new CheapMP3();
		} else if (lower.endsWith(".amr")) {
			file = new CheapAMR();
		} else {
			return null;
		}
		InputStream in = new FileInputStream(fileName);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n = in.read(buf); n > 0; n = in.read(buf)) {
				out.write(buf, 0, n);
			}
			file.parse(out.toByteArray());
		} finally {
			in.close();
		}
		return file;
	}

	public int[] getFrameGains() {
		return frameGains;
	}

	protected abstract void parse(byte[] data);

	/**
	 * MPEG audio Layer III. A frame's gain is the largest global gain (0-255) in its side
	 * information, over its granules and channels. Bytes that do not start a frame, as when a file
	 * was cut from the middle of a longer one, are skipped up to the next frame header.
	 */
	static class CheapMP3 extends CheapSoundFile {
		private static final int[] BITRATE_V1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
		private static final int[] BITRATE_V2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
		private static final int[][] SAMPLE_RATE = { { 11025, 12000, 8000 }, null, { 22050, 24000, 16000 },
				{ 44100, 48000, 32000 } };

		@Override
		protected void parse(byte[] data) {
			int[] gains = new int[data.length / 24 + 1];
			int count = 0;
			int pos = 0;
			while (pos + 4 <= data.length) {
				int length = frameLength(data, pos);
				// A header is trusted when the next frame follows it, or when the data ends
				// inside it (a short last frame).
				if (length > 0 && (pos + length >= data.length || frameLength(data, pos + length) > 0)) {
					int gain = globalGain(data, pos);
					if (gain >= 0) {
						gains[count++] = gain;
					}
					pos += length;
				} else {
					pos++;
				}
			}
			frameGains = new int[count];
			System.arraycopy(gains, 0, frameGains, 0, count);
		}

		/**
		 * The frame's length in bytes when a Layer III header starts at pos, else 0.
		 */
		private static int frameLength(byte[] data, int pos) {
			if (pos + 4 > data.length) {
				return 0;
			}
			int b1 = data[pos] & 0xFF, b2 = data[pos + 1] & 0xFF, b3 = data[pos + 2] & 0xFF;
			int version = (b2 >> 3) & 3, layer = (b2 >> 1) & 3;
			int bitrateIndex = b3 >> 4, rateIndex = (b3 >> 2) & 3, padding = (b3 >> 1) & 1;
			if (b1 != 0xFF || (b2 & 0xE0) != 0xE0 || version == 1 || layer != 1 || bitrateIndex == 0
					|| bitrateIndex == 15 || rateIndex == 3) {
				return 0;
			}
			int sampleRate = SAMPLE_RATE[version][rateIndex];
			if (version == 3) {
				return 144000 * BITRATE_V1[bitrateIndex] / sampleRate + padding;
			}
			return 72000 * BITRATE_V2[bitrateIndex] / sampleRate + padding;
		}

		/**
		 * The largest global gain of the frame at pos, or -1 when its side information is cut off.
		 */
		private static int globalGain(byte[] data, int pos) {
			int b2 = data[pos + 1] & 0xFF, b4 = data[pos + 3] & 0xFF;
			boolean mpeg1 = ((b2 >> 3) & 3) == 3;
			boolean crc = (b2 & 1) == 0;
			int channels = (b4 >> 6) == 3 ? 1 : 2;
			int granules = mpeg1 ? 2 : 1;
			int sideStart = (pos + 4 + (crc ? 2 : 0)) * 8;
			int bit;
			int entryBits;
			if (mpeg1) {
				// main_data_begin, private bits, scfsi
				bit = 9 + (channels == 1 ? 5 : 3) + 4 * channels;
				entryBits = 59;
			} else {
				bit = 8 + (channels == 1 ? 1 : 2);
				entryBits = 63;
			}
			int max = -1;
			for (int i = 0; i < granules * channels; i++) {
				// part2_3_length (12) and big_values (9) come before global_gain
				int at = sideStart + bit + i * entryBits + 21;
				if ((at + 8 + 7) / 8 > data.length) {
					return -1;
				}
				max = Math.max(max, readBits(data, at, 8));
			}
			return max;
		}

		private static int readBits(byte[] data, int bitPos, int count) {
			int value = 0;
			for (int i = 0; i < count; i++) {
				int b = data[(bitPos + i) / 8] >> (7 - (bitPos + i) % 8);
				value = (value << 1) | (b & 1);
			}
			return value;
		}
	}

	/**
	 * AMR-NB in its file form: "#!AMR\n", then frames of one header byte (the frame type in bits
	 * 3-6) and the frame's speech bits. The level of a speech frame sits in its codebook gains,
	 * which can't be read without the mode's bit order and a speech decoder, so this reader only
	 * tells frames apart: speech frames (types 0-7) are loud, SID frames (comfort noise, type 8)
	 * are quiet, and no-data frames (type 15) and the others are silent.
	 */
	static class CheapAMR extends CheapSoundFile {
		private static final int[] FRAME_BYTES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };
		private static final int SPEECH_GAIN = 2000, SID_GAIN = 200;

		@Override
		protected void parse(byte[] data) {
			int pos = startsWith(data, "#!AMR\n") ? 6 : 0;
			int[] gains = new int[data.length];
			int count = 0;
			while (pos < data.length) {
				int type = (data[pos] >> 3) & 0x0F;
				gains[count++] = type < 8 ? SPEECH_GAIN : type == 8 ? SID_GAIN : 0;
				pos += FRAME_BYTES[type];
			}
			frameGains = new int[count];
			System.arraycopy(gains, 0, frameGains, 0, count);
		}

		private static boolean startsWith(byte[] data, String magic) {
			if (data.length < magic.length()) {
				return false;
			}
			for (int i = 0; i < magic.length(); i++) {
				if (data[i] != magic.charAt(i)) {
					return false;
				}
			}
			return true;
		}
	}
}
