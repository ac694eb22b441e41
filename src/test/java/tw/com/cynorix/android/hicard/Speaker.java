package tw.com.cynorix.android.hicard;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The test listens to the speaker: it keeps the sound that the app last hands a player as an
 * open file, since the app removes the file's name once the player holds it.
 */
@Implements(MediaPlayer.class)
public class Speaker extends ShadowMediaPlayer {

	static byte[] played;

	@Override
	@Implementation
	protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
		played = new FileInputStream(fd).readAllBytes();
		super.setDataSource(fd, offset, length);
	}
}
