package tw.com.cynorix.android.hicard;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The test listens to the speaker: it keeps each sound that the app hands a player as an open
 * file, since the app removes the file's name once the player holds it.
 */
@Implements(MediaPlayer.class)
public class Speaker extends ShadowMediaPlayer {

	static final List<byte[]> played = new ArrayList<>();

	@Override
	@Implementation
	protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
		played.add(new FileInputStream(fd).readAllBytes());
		super.setDataSource(fd, offset, length);
	}
}
