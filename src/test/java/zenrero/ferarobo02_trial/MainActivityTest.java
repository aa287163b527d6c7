/*
 * Drives MainActivity through Robolectric and checks what a user would see and hear: track titles,
 * seek-bar range and progress, the play/stop icon, the previous and next rules, advancing when a
 * track ends, the back-button dialog, the info screen, error toasts and releasing the player. The
 * @Before hook gives each asset mp3 a fixed duration and records every MediaPlayer as it is
 * created, so player() always returns the newest one. Tests build the activity, then tap views;
 * click idles the main looper so posted work has run before any assert. Simulated time moves only
 * through idleSeconds, so positions and progress come out exact.
 */
package zenrero.ferarobo02_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	// Durations in ms that the device reports for 1.mp3, 2.mp3 and 3.mp3.
	private static final int[] DURATIONS = {185400, 62000, 3500};

	/**
	 * Filled by the create listener in creation order, so the last entry is the newest player.
	 * Tests compare its size to tell whether a new player was made.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * Kept so tests can drive pause, stop, start, resume and destroy after setup.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void tellDurations() throws Exception {
		// A file descriptor's data source is known by its offset in the package, one per asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		// n runs 1..3 and DURATIONS[n - 1] pairs each file with its length, e.g. 2.mp3 with 62000
		// ms.
		for (int n = 1; n <= DURATIONS.length; n++) {
			try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(n + ".mp3")) {
				// MediaInfo takes the duration and a preparation delay; a delay of 0 makes prepare
				// finish at once.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("offset " + afd.getStartOffset()), new MediaInfo(DURATIONS[n - 1], 0));
			}
		}
		// Registered before any activity is built, so the activity's first player is recorded too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void restoreAssets() {
		// The field is static and would otherwise leak into later tests and make an asset vanish
		// there.
		MissingAssetShadow.missing = null;
	}

	private void start() {
		// setup() runs create, start, resume and makes the views visible, as a normal launch
		// would.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void tap(int id) {
		click(activity.findViewById(id));
	}

	// A click and what it hands on to the main looper, such as a seek or a dialog's answer.
	private static void click(View view) {
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Needs at least one created player; with an empty list get(-1) throws.
	 */
	private MediaPlayer player() {
		return players.get(players.size() - 1);
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.trackTitletextView)).getText().toString();
	}

	private SeekBar seekBar() {
		return activity.findViewById(R.id.seekBar1);
	}

	private int playIcon() {
		// getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
		// compared with R.drawable ids.
		return shadowOf(((ImageButton) activity.findViewById(R.id.imgbtn_play)).getDrawable()).getCreatedFromResId();
	}

	private static void idleSeconds(double seconds) {
		// 1.5 s becomes 1500 ms; the cast drops any fraction of a millisecond.
		ShadowLooper.idleMainLooper((long) (seconds * 1000), TimeUnit.MILLISECONDS);
	}

	@Test
	public void startShowsTrackOneStopped() {
		start();

		assertEquals("Track One", title());
		// 185400 ms in whole seconds is 185, so the seek bar counts seconds and drops the
		// fraction.
		assertEquals(185, seekBar().getMax());
		assertEquals(0, seekBar().getProgress());
		assertFalse(player().isPlaying());
	}

	@Test
	public void playPausesAndResumesKeepingThePosition() {
		start();

		tap(R.id.imgbtn_play);
		assertTrue(player().isPlaying());
		assertEquals(R.drawable.btn_stop, playIcon());

		idleSeconds(5);
		tap(R.id.imgbtn_play);
		assertFalse(player().isPlaying());
		assertEquals(R.drawable.btn_play, playIcon());
		// Time passes while paused, but the position stays at the 5000 ms reached before the
		// pause.
		idleSeconds(5);
		assertEquals(5000, player().getCurrentPosition());

		tap(R.id.imgbtn_play);
		assertTrue(player().isPlaying());
		assertEquals(R.drawable.btn_stop, playIcon());
		idleSeconds(2);
		// Resuming adds only the 2 s that followed: 5000 + 2000 = 7000.
		assertEquals(7000, player().getCurrentPosition());
	}

	@Test
	public void nextLoadsTheNextTrackWrapsAfterTheLastAndPlaysAtOnceWhilePlaying() {
		start();

		tap(R.id.imgbtn_next);
		assertEquals("Track Two", title());
		assertEquals(62, seekBar().getMax());
		assertFalse(player().isPlaying());

		// The second next reaches track three, which is then played before wrapping.
		tap(R.id.imgbtn_next);
		tap(R.id.imgbtn_play);
		MediaPlayer third = player();
		tap(R.id.imgbtn_next);
		assertEquals("Track One", title());
		assertEquals(185, seekBar().getMax());
		assertTrue(player().isPlaying());
		// Wrapping to track one ends the old player and starts the new one, because music was
		// playing.
		assertEquals(State.END, shadowOf(third).getState());
	}

	@Test
	public void prevRewindsPastTheFirstSecondOfPlayback() {
		start();
		tap(R.id.imgbtn_next);
		tap(R.id.imgbtn_play);
		// 1.5 s is past the one-second limit, so prev rewinds the same player instead of changing
		// track.
		idleSeconds(1.5);
		MediaPlayer playing = player();

		tap(R.id.imgbtn_prev);
		assertSame(playing, player());
		assertEquals("Track Two", title());
		assertEquals(0, playing.getCurrentPosition());
		assertEquals(0, seekBar().getProgress());
	}

	@Test
	public void prevWithinTheFirstSecondOfPlaybackGoesToThePreviousTrack() {
		start();
		tap(R.id.imgbtn_next);
		tap(R.id.imgbtn_play);
		idleSeconds(0.5);

		tap(R.id.imgbtn_prev);
		assertEquals("Track One", title());
		assertTrue(player().isPlaying());
	}

	@Test
	public void prevWhenNotPlayingRewindsThenGoesBackButNotBeforeTrackOne() {
		start();
		tap(R.id.imgbtn_next);
		tap(R.id.imgbtn_play);
		idleSeconds(0.5);
		// Pausing at 0.5 s shows that, when not playing, prev rewinds first even inside the first
		// second.
		tap(R.id.imgbtn_play);
		MediaPlayer paused = player();

		tap(R.id.imgbtn_prev);
		assertSame(paused, player());
		assertEquals("Track Two", title());
		assertEquals(0, paused.getCurrentPosition());

		tap(R.id.imgbtn_prev);
		assertEquals("Track One", title());
		MediaPlayer first = player();

		// At track one prev keeps the same player and does not wrap to the last track.
		tap(R.id.imgbtn_prev);
		assertSame(first, player());
		assertEquals("Track One", title());
	}

	private static void touch(View view, int action, float x) {
		// The arguments are down time, event time, action, x, y and meta state. A y at mid-height
		// keeps the touch on the bar.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0));
	}

	@Test
	public void draggingTheSeekBarStopsTheRefreshAndReleaseSeeks() {
		start();
		tap(R.id.imgbtn_play);
		SeekBar seek = seekBar();

		touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() / 4f);
		touch(seek, MotionEvent.ACTION_MOVE, seek.getWidth() / 2f);
		int dropped = seek.getProgress();
		// Playback has only just begun, so the refresh alone cannot reach more than 10; the drag
		// moved it. Half of a 185-step bar is roughly 92.
		assertTrue(dropped > 10);
		idleSeconds(3);
		// Three seconds of playback leave the progress where it was dropped, so the refresh pauses
		// while the bar is held.
		assertEquals(dropped, seek.getProgress());

		touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / 2f);
		ShadowLooper.idleMainLooper();
		// Release seeks the player to progress × 1000 ms, e.g. 92 becomes 92000 ms.
		assertEquals(dropped * 1000, player().getCurrentPosition());
		idleSeconds(2);
		// The refresh is running again and adds one step per second.
		assertEquals(dropped + 2, seek.getProgress());
	}

	@Test
	public void refreshFollowsPlaybackStopsOnPauseAndResumesOnStart() {
		start();
		tap(R.id.imgbtn_play);
		idleSeconds(3);
		assertEquals(3, seekBar().getProgress());

		// A pause and resume of the music leaves one refresh, which onPause stops.
		tap(R.id.imgbtn_play);
		tap(R.id.imgbtn_play);
		controller.pause().stop();
		idleSeconds(4);
		// The refresh has stopped, so the bar shows 3 even though the music goes on.
		assertEquals(3, seekBar().getProgress());

		controller.start().resume();
		idleSeconds(1);
		// 8 = 3 + 4 seconds while stopped + 1, so the player kept playing and the refresh read its
		// real position.
		assertEquals(8, seekBar().getProgress());
	}

	@Test
	public void infoOpensTheInfoScreen() {
		start();

		tap(R.id.imgbtn_info);
		// The intent that the info tap started, recorded by the shadow activity.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());

		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
		// The first child of the content view is the TextView the screen shows.
		TextView shown = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("ferarobo02_trial", shown.getText().toString());
	}

	private void pressBack() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backWhenNotPlayingFinishes() {
		start();

		pressBack();
		assertTrue(activity.isFinishing());
		// No confirmation dialog appears when nothing is playing.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void backWhilePlayingAsksAndFinishOnFinish() {
		start();
		tap(R.id.imgbtn_play);

		pressBack();
		assertFalse(activity.isFinishing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The positive button finishes the activity.
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWhilePlayingCanKeepTheMusicGoing() {
		start();
		tap(R.id.imgbtn_play);

		pressBack();
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
		// The negative button sends the task to the back without finishing.
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
		controller.pause().stop();
		idleSeconds(2);
		// Playback keeps running after the activity is paused and stopped.
		assertTrue(player().isPlaying());
	}

	@Test
	public void trackEndStartsTheNextUntilTheLast() {
		start();
		tap(R.id.imgbtn_next);
		tap(R.id.imgbtn_play);

		// Track Two lasts 62 s, so idling 62 s reaches its end and Track Three starts.
		idleSeconds(62);
		assertEquals("Track Three", title());
		assertTrue(player().isPlaying());
		int created = players.size();

		// Track Three lasts 3.5 s, so 4 s passes its end. No new player is made and playback
		// stops, because it is the last track.
		idleSeconds(4);
		assertEquals("Track Three", title());
		assertEquals(created, players.size());
		assertFalse(player().isPlaying());
	}

	@Test
	@Config(shadows = MissingAssetShadow.class)
	public void unreadableTrackListToastsAndFinishes() {
		// Set before the activity is built, so the very first read of that asset fails.
		MissingAssetShadow.missing = "tracklist.txt";
		// A device does not start an activity that finished in onCreate, so only create runs.
		activity = Robolectric.buildActivity(MainActivity.class).create().get();

		assertEquals("トラックリストファイルの読込に失敗しました", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(shadows = MissingAssetShadow.class)
	public void missingMp3ToastsAndFinishes() {
		// The track list still loads; only opening the first mp3 fails.
		MissingAssetShadow.missing = "1.mp3";
		start();

		assertEquals("mp3ファイルの読込に失敗しました", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyStopsAndReleasesThePlayer() {
		start();
		tap(R.id.imgbtn_play);
		MediaPlayer playing = player();

		controller.pause().stop().destroy();
		// Destroy releases the player, which leaves the shadow in State.END.
		assertEquals(State.END, shadowOf(playing).getState());
	}
}
