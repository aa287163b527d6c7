package zenrero.ferarobo02_trial;

import static org.junit.Assert.assertEquals;

import android.media.MediaPlayer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Checks TrackList's formatting: seconds become mm:ss, the current track number is padded to two
 * digits, and a player's duration and position use the same format. A shadow player is given a
 * 185400 ms duration and played for 61.5 s of looper time, which yields known values.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackListTest {

	@Test
	public void formatsTimesAndTrackNumbers() throws Exception {
		TrackList trackList = new TrackList(RuntimeEnvironment.getApplication());
		// 125 s is 2 min 5 s, so the result is "02:05".
		assertEquals("02:05", trackList.transPlayTime(125));
		// A fresh TrackList is at track 1, shown as "01".
		assertEquals("01", trackList.getCurrentNumString(true));

		DataSource tone = DataSource.toDataSource("tone");
		ShadowMediaPlayer.addMediaInfo(tone, new MediaInfo(185400, 0));
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource("tone");
		mp.prepare();
		mp.start();
		ShadowLooper.idleMainLooper(61500, TimeUnit.MILLISECONDS);
		// 185400 ms is 185 s once the fraction is dropped, which gives "03:05".
		assertEquals("03:05", trackList.getTrackTime(mp));
		// 61500 ms is 61 s, which gives "01:01".
		assertEquals("01:01", trackList.getPlayingTime(mp));
	}
}
