package zenrero.ferarobo02_trial;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// Durations in ms that the device reports for 1.mp3, 2.mp3 and 3.mp3.
	private static final int[] DURATIONS = {185400, 62000, 3500};

	@Before
	public void tellDurations() throws Exception {
		// A file descriptor's data source is known by its offset in the package, one per asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		for (int n = 1; n <= DURATIONS.length; n++) {
			try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(n + ".mp3")) {
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("offset " + afd.getStartOffset()), new MediaInfo(DURATIONS[n - 1], 0));
			}
		}
	}

	@Test
	public void startShowsTrackOneStopped() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("Track One", ((TextView) activity.findViewById(R.id.trackTitletextView)).getText().toString());
		SeekBar seek = activity.findViewById(R.id.seekBar1);
		assertEquals(185, seek.getMax());
		assertEquals(0, seek.getProgress());
	}
}
