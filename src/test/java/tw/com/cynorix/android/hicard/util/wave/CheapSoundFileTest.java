/*
 * Checks the per-frame gains that CheapSoundFile.create reads from small built MP3 and AMR files
 * and from a range of the shipped maggie.mp3. Each file is written into a TemporaryFolder that
 * JUnit empties after every test.
 */
package tw.com.cynorix.android.hicard.util.wave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheapSoundFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** An MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, mono, with these granule gains. */
	private static byte[] mp3Frame(int gain0, int gain1) {
		// 417 bytes is the standard frame length at 128 kbit/s and 44.1 kHz (144 × 128000 / 44100,
		// rounded down); every byte past the header and the two gains stays zero.
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC0;
		// side information: 18 bits, then 59 bits per granule, global_gain 21 bits into each
		setBits(frame, 32 + 18 + 21, gain0);
		setBits(frame, 32 + 18 + 59 + 21, gain1);
		return frame;
	}

	/**
	 * Writes the low 8 bits of value, most significant first, starting at bitPos and possibly
	 * across a byte boundary; it only ORs bits in, so the target bits must be zero.
	 */
	private static void setBits(byte[] data, int bitPos, int value) {
		for (int i = 0; i < 8; i++) {
			if (((value >> (7 - i)) & 1) != 0) {
				data[(bitPos + i) / 8] |= (byte) (0x80 >> ((bitPos + i) % 8));
			}
		}
	}

	private File write(String name, byte[]... parts) throws IOException {
		File file = folder.newFile(name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (byte[] part : parts) {
				out.write(part);
			}
		}
		return file;
	}

	private static int[] gains(File file) throws IOException {
		return CheapSoundFile.create(file.getPath(), null).getFrameGains();
	}

	@Test
	public void mp3GainIsTheLargestGranuleGainOfEachFrame() throws IOException {
		File file = write("voice.mp3", mp3Frame(100, 140), mp3Frame(200, 50), mp3Frame(7, 7));
		// Each frame gives the larger of its two granule gains: 140, 200 and 7.
		assertArrayEquals(new int[] { 140, 200, 7 }, gains(file));
	}

	@Test
	public void mp3CutMidFrameSkipsToTheNextHeaderAndKeepsAShortLastFrame() throws IOException {
		byte[] first = mp3Frame(90, 90);
		byte[] tail = new byte[150];
		System.arraycopy(first, first.length - 150, tail, 0, 150);
		byte[] last = new byte[40];
		System.arraycopy(mp3Frame(33, 12), 0, last, 0, 40);
		// The file opens with the last 150 bytes of a frame, which are skipped up to the next
		// header, giving 61; the last 40 bytes still hold both gains, so the cut frame counts with
		// 33.
		File file = write("cut.mp3", tail, mp3Frame(60, 61), last);
		assertArrayEquals(new int[] { 61, 33 }, gains(file));
	}

	@Test
	public void shippedVoiceRangeStartingMidFrameGivesItsFrames() throws IOException {
		// maggie.mp3 is MPEG-2 Layer III, 32 kbit/s at 16 kHz: 144-byte frames.
		byte[] range = new byte[144 * 20];
		try (RandomAccessFile voice = new RandomAccessFile("src/main/res/raw/maggie.mp3", "r")) {
			voice.seek(6410342);
			voice.readFully(range);
		}
		int[] gains = gains(write("range.mp3", range));
		// The range starts mid-frame, so the partial first frame may be skipped, leaving 19 or 20
		// frames, each with an 8-bit gain above zero.
		assertTrue(gains.length >= 19 && gains.length <= 20);
		for (int gain : gains) {
			assertTrue(gain > 0 && gain < 256);
		}
	}

	@Test
	public void amrSpeechFramesAreLouderThanSidAndNoDataFrames() throws IOException {
		ByteArrayOutputStream amr = new ByteArrayOutputStream();
		amr.write("#!AMR\n".getBytes("US-ASCII"));
		amr.write(new byte[] { 0x3C }); // 12.2 kbit/s speech: 32 bytes
		amr.write(new byte[31]);
		amr.write(new byte[] { 0x04 }); // 4.75 kbit/s speech: 13 bytes
		amr.write(new byte[12]);
		amr.write(new byte[] { 0x44, 0, 0, 0, 0, 0 }); // SID: 6 bytes
		amr.write(new byte[] { 0x7C }); // no data: 1 byte
		int[] gains = gains(write("speak.amr", amr.toByteArray()));
		assertEquals(4, gains.length);
		// Two speech frames, a SID frame and a no-data frame give four gains that fall from speech
		// to SID to no data, which reads 0.
		assertTrue(gains[0] > gains[2] && gains[1] > gains[2]);
		assertTrue(gains[2] > gains[3]);
		assertEquals(0, gains[3]);
	}

	@Test
	public void otherEndingsHaveNoReader() throws IOException {
		// A .wav ending gets no reader: create returns null instead of throwing.
		assertNull(CheapSoundFile.create(write("beep.wav", new byte[10]).getPath(), null));
	}
}
