/*
 * Drives SoundVideoPanel through loading, playing, pausing, cycling, fading, clip playback, GIF
 * animation, resizing, error reporting and disposal on real windows, built on the Swing event
 * thread the same way ApplicationGui.main builds them. open assembles an ApplicationGui, a
 * MediaPanel whose time callback appends to mediaPanelTimes, and a RecordingPanel, and registers
 * each panel so closeWindows disposes it and every window after each test. Loading and playback
 * progress on other threads, so tests poll with waitFor, and they read JavaFX player state through
 * fx, which runs the query on the JavaFX application thread and waits for its answer.
 */
package media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import appGui.ApplicationController;
import appGui.ApplicationGui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.media.MediaPlayer;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import media.SoundVideoPanel.SoundVideoStatus;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of a SoundVideoPanel, run on panels joined as the program joins them: an ApplicationGui window holding a
 * MediaPanel with the SoundVideoPanel. Needs a display and a sound device.
 */
class SoundVideoPanelTest {

	/**
	 * SoundVideoPanel that records the statuses and current times it reports.
	 */
	static class RecordingPanel extends SoundVideoPanel {

		/**
		 * CopyOnWriteArrayList because the callbacks append from their own threads while the test
		 * thread reads and iterates these lists inside waitFor conditions.
		 */
		final List<SoundVideoStatus> statuses = new CopyOnWriteArrayList<>();
		final List<Float> times = new CopyOnWriteArrayList<>();
		/**
		 * Becomes true once any status arrives off the Swing event thread and never goes back,
		 * since |= keeps an earlier true; volatile so the polling test thread sees the write.
		 */
		volatile boolean statusOffEventThread;

		/**
		 * Every panel starts at 320 by 240; the resize test relies on the window growing the panel
		 * past that size.
		 */
		RecordingPanel(String file, MediaPanel mediaPanel, boolean autoHide, ApplicationGui applicationGui) {

			super(new SoundVideoSettings(file), 320, 240, mediaPanel, autoHide, applicationGui);
		}

		@Override
		public void onStatusChanged(SoundVideoStatus newStatus) {

			statusOffEventThread |= !SwingUtilities.isEventDispatchThread();
			statuses.add(newStatus);
		}

		@Override
		public void onCurrentTimeSecondsUpdate(float newCurrentTimeSeconds) {

			times.add(newCurrentTimeSeconds);
			// The superclass still runs after recording, so the panel's own handling of the time,
			// which the fade test checks through soundVolumeIsFading, is kept.
			super.onCurrentTimeSecondsUpdate(newCurrentTimeSeconds);
		}
	}

	/**
	 * Times reported to the MediaPanel's two-argument callback; the GIF test expects exactly the
	 * four quarter-second times here.
	 */
	final List<Float> mediaPanelTimes = new CopyOnWriteArrayList<>();
	/**
	 * Every panel a test opens, so closeWindows can dispose each one.
	 */
	final List<SoundVideoPanel> panels = new CopyOnWriteArrayList<>();

	@TempDir
	Path tempDir;

	@AfterEach
	void closeWindows() throws Exception {

		// Each panel is disposed first, then every window the JVM knows of, including error
		// dialogs and the window opened by ApplicationGui.main; invokeAndWait blocks until that
		// has run on the event thread, so the next test starts with no windows left.
		panels.forEach(SoundVideoPanel::dispose);
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
	}

	static String resource(String name) throws Exception {

		// Turns a resource under /media/ into a file system path, the form SoundVideoSettings
		// takes; a missing name makes getResource return null and the call throw.
		return new File(SoundVideoPanelTest.class.getResource("/media/" + name).toURI()).getPath();
	}

	RecordingPanel open(String file, MediaPanel.FadePatterns fadePattern, Runnable doubleClickAction, boolean autoHide, boolean simulation) throws Exception {

		// The window is built on the event thread while the test thread blocks in task.get() until
		// the panel exists; an exception from the constructors comes back from get as an
		// ExecutionException.
		FutureTask<RecordingPanel> task = new FutureTask<>(() -> {
			ApplicationGui applicationGui = new ApplicationGui(new ApplicationController(simulation));
			MediaPanel mediaPanel = new MediaPanel(fadePattern, doubleClickAction) {
				@Override
				public void onCurrentTimeSecondsUpdate(SoundVideoPanel soundVideoPanel, float newCurrentTimeSeconds) {
					mediaPanelTimes.add(newCurrentTimeSeconds);
				}
			};
			RecordingPanel panel = new RecordingPanel(file, mediaPanel, autoHide, applicationGui);
			mediaPanel.add(panel, BorderLayout.CENTER);
			applicationGui.add(mediaPanel);
			applicationGui.pack();
			applicationGui.setVisible(true);
			return panel;
		});
		SwingUtilities.invokeLater(task);
		panels.add(task.get());
		// The second get returns the same finished result without running the task again.
		return task.get();
	}

	RecordingPanel ready(String name) throws Exception {

		// No fade, no double-click action, autoHide off and normal mode; returns only once the
		// panel reports READY.
		RecordingPanel panel = open(resource(name), MediaPanel.FadePatterns.NO_FADE, null, false, false);
		waitFor(() -> panel.getStatus() == SoundVideoStatus.READY, "READY");
		return panel;
	}

	static void waitFor(BooleanSupplier condition, String what) throws Exception {

		// Polls every 20 ms for up to 20 seconds; fail throws, which ends the loop, and a
		// condition already true returns at once without sleeping.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static <T> T fx(Callable<T> query) {

		// The FutureTask carries the JavaFX thread's answer back to the caller; any failure,
		// interruption included, is wrapped in IllegalStateException so lambdas inside waitFor
		// need no checked exceptions.
		FutureTask<T> task = new FutureTask<>(query);
		Platform.runLater(task);
		try {
			return task.get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static ApplicationGui mainWindow() throws Exception {

		// ApplicationGui.main shows its window later on the event thread and returns no reference,
		// so the visible ApplicationGui is found by scanning Frame.getFrames; repeated polls may
		// add the same frame again, and only the first entry is used.
		List<ApplicationGui> shown = new CopyOnWriteArrayList<>();
		waitFor(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof ApplicationGui && frame.isVisible()) {
					shown.add((ApplicationGui) frame);
				}
			}
			return !shown.isEmpty();
		}, "the main window");
		return shown.get(0);
	}

	@Test
	void startOpensTheWindowAndPlaysTheFile() throws Exception {

		String file = resource("video.mp4");
		ApplicationGui.main(new String[] {file});
		ApplicationGui applicationGui = mainWindow();
		// main adds the MediaPanel as the content pane's first component and the SoundVideoPanel
		// as the MediaPanel's first, which this cast chain relies on.
		SoundVideoPanel panel = (SoundVideoPanel) ((MediaPanel) applicationGui.getContentPane().getComponent(0)).getComponent(0);
		// Registered so closeWindows disposes it like the panels from open.
		panels.add(panel);
		assertEquals(file, panel.getFilePathName());
		// With a single argument, args.length > 1 is false, so the controller is not in simulation
		// mode.
		assertFalse(applicationGui.getApplicationController().isApplicationModeSimulation());
		// main's onStatusChanged calls startPlaying on READY, so the time rises above 0 without
		// the test starting playback.
		waitFor(() -> panel.getCurrentTimeSeconds() > 0, "playing");
	}

	@Test
	void loadsAudioOnlyWithBorderAndVideoWithItsSize() throws Exception {

		// autoHide is on here; the audio-only panel is expected to hide itself and gain a border,
		// while the video panel below keeps neither.
		RecordingPanel audio = open(resource("tone.wav"), MediaPanel.FadePatterns.NO_FADE, null, true, false);
		waitFor(() -> audio.getStatus() == SoundVideoStatus.READY, "READY");
		assertEquals(2.0, audio.getDuration(), 0.05);
		assertTrue(audio.isAudioOnly());
		waitFor(() -> !audio.isVisible() && audio.getBorder() != null, "hidden with a border");

		RecordingPanel video = ready("video.mp4");
		assertEquals(64, video.getMediaWidth());
		assertEquals(48, video.getMediaHeight());
		assertNull(video.getBorder());
		assertTrue(video.isVisible());
	}

	@Test
	void playsToTheEndCountingTheTime() throws Exception {

		RecordingPanel panel = open(resource("tone.mp3"), MediaPanel.FadePatterns.NO_FADE, null, true, false);
		waitFor(() -> panel.getStatus() == SoundVideoStatus.READY, "READY");
		// autoHide hid the panel at load, so it is shown again first; the check after ENDED then
		// shows the end of playback hid it.
		SwingUtilities.invokeAndWait(() -> panel.setVisible(true));
		panel.startPlaying();
		waitFor(() -> panel.getStatus() == SoundVideoStatus.PLAYING, "PLAYING");
		waitFor(() -> panel.statuses.contains(SoundVideoStatus.ENDED), "ENDED");
		assertFalse(panel.isVisible());
		// The first reported time is near the start and the last one equals the duration.
		assertTrue(panel.times.get(0) < 0.2F);
		assertEquals(panel.getDuration(), panel.times.get(panel.times.size() - 1));
	}

	@Test
	void playsBetweenTheStartAndStopTimes() throws Exception {

		RecordingPanel panel = ready("tone.wav");
		panel.setStartTime(0.25F);
		panel.setStopTime(0.5F);
		panel.startPlaying();
		List<Double> positions = new CopyOnWriteArrayList<>();
		waitFor(() -> {
			// Each poll samples the player's real position on the JavaFX thread, about every 20
			// ms, until ENDED is reported.
			positions.add(fx(() -> panel.mediaPlayer.getCurrentTime().toSeconds()));
			return panel.statuses.contains(SoundVideoStatus.ENDED);
		}, "ENDED");
		// The player plays neither the part before the start time (0.5 s) nor past the stop time (1.0 s)
		assertTrue(positions.stream().anyMatch(position -> position >= 0.5), positions.toString());
		// Readings at or below 0.2 s pass, leaving room for samples taken before playback reaches
		// the start time; anything between 0.2 and 0.45 s, or past 1.1 s, fails.
		assertTrue(positions.stream().noneMatch(position -> position > 0.2 && position < 0.45 || position > 1.1), positions.toString());
		assertEquals(1.0, fx(() -> panel.mediaPlayer.getStopTime().toSeconds()), 0.01);
		assertEquals(0.6F, panel.times.get(0), 0.01);
		assertEquals(1.0F, Collections.max(panel.times), 0.01);
	}

	@Test
	void pausesResumesAndStopsSoundAndGif() throws Exception {

		// The same sequence runs once on a sound file and once on a GIF animation, so both kinds
		// of playback must pause, resume and stop alike.
		for (RecordingPanel panel : List.of(ready("tone.wav"), ready("anim.gif"))) {
			panel.startPlaying();
			waitFor(() -> panel.getCurrentTimeSeconds() >= 0.25F, "time counting");
			panel.pausePlaying();
			waitFor(() -> panel.getStatus() == SoundVideoStatus.PAUSED, "PAUSED");
			float pausedAt = panel.getCurrentTimeSeconds();
			// After 300 ms the time must be unchanged, showing it is frozen while paused.
			Thread.sleep(300);
			assertEquals(pausedAt, panel.getCurrentTimeSeconds());

			panel.resumePlaying();
			waitFor(() -> panel.getStatus() == SoundVideoStatus.PLAYING && panel.getCurrentTimeSeconds() > pausedAt, "resumed");
			// Resuming continues from pausedAt rather than restarting or jumping: the time must be
			// above pausedAt yet below pausedAt + 0.5.
			assertTrue(panel.getCurrentTimeSeconds() < pausedAt + 0.5F);

			panel.stopPlaying();
			waitFor(() -> panel.getStatus() == SoundVideoStatus.STOPPED && panel.getCurrentTimeSeconds() == 0F, "STOPPED at the start");

			// Every status change reaches onStatusChanged, on the Swing event thread
			waitFor(() -> panel.statuses.containsAll(List.of(SoundVideoStatus.READY, SoundVideoStatus.PLAYING, SoundVideoStatus.PAUSED, SoundVideoStatus.STOPPED)), "the statuses reported");
			assertFalse(panel.statusOffEventThread);
		}
	}

	@Test
	void volumeAndMuteReachThePlayer() throws Exception {

		RecordingPanel panel = ready("tone.wav");
		panel.setSoundVolume(0.4F);
		// Setting the volume before playback only stores it; the player keeps 1.0 until
		// startPlaying applies the stored 0.4.
		assertEquals(1.0, fx(() -> panel.mediaPlayer.getVolume()));
		panel.startPlaying();
		waitFor(() -> panel.getStatus() == SoundVideoStatus.PLAYING, "PLAYING");
		waitFor(() -> fx(() -> panel.mediaPlayer.getVolume()) == 0.4F, "stored volume at the start");

		panel.setSoundVolume(0.3F);
		waitFor(() -> fx(() -> panel.mediaPlayer.getVolume()) == 0.3F, "volume while playing");
		panel.setMute(true);
		waitFor(() -> fx(() -> panel.mediaPlayer.isMute()), "mute");
	}

	@Test
	void repeatsAndReportsTheEndAfterTheLastCycle() throws Exception {

		RecordingPanel video = ready("video.mp4");
		// A cycle count of 0 is kept as 0 by the panel but becomes MediaPlayer.INDEFINITE on the
		// player.
		video.setCycleCount(0);
		assertEquals(0, video.getCycleCount());
		assertEquals(MediaPlayer.INDEFINITE, fx(() -> video.mediaPlayer.getCycleCount()));

		for (RecordingPanel panel : List.of(video, ready("anim.gif"))) {
			panel.setCycleCount(2);
			assertEquals(2, panel.getCycleCount());
			long start = System.currentTimeMillis();
			panel.startPlaying();
			waitFor(() -> panel.statuses.contains(SoundVideoStatus.ENDED), "ENDED");
			// Two cycles must take more than 1800 ms, so reporting ENDED after the first cycle
			// would fail.
			assertTrue(System.currentTimeMillis() - start > 1800);
		}
	}

	@Test
	void playsAsAudioClip() throws Exception {

		RecordingPanel panel = ready("tone.wav");
		panel.setPlayAsClip(true);
		// The test waits for the audioClip field instead of reading it straight after
		// setPlayAsClip.
		waitFor(() -> panel.audioClip != null, "the audio clip");
		panel.startPlaying();
		waitFor(() -> panel.getStatus() == SoundVideoStatus.PLAYING && fx(() -> panel.audioClip.isPlaying()), "clip playing");
		panel.stopPlaying();
		// A halted time thread blocks a new one until it has finished
		waitFor(() -> panel.getStatus() == SoundVideoStatus.STOPPED && panel.currentTimeSecondsThreadCounter == 0 && panel.getCurrentTimeSeconds() == 0F, "clip STOPPED");
		assertFalse(fx(() -> panel.audioClip.isPlaying()));

		panel.startPlaying();
		waitFor(() -> panel.getStatus() == SoundVideoStatus.PLAYING, "clip PLAYING again");
		// At its end the clip brings the panel back to READY rather than ENDED, with the time
		// equal to the duration.
		waitFor(() -> panel.getStatus() == SoundVideoStatus.READY, "end of the clip");
		assertEquals(panel.getDuration(), panel.getCurrentTimeSeconds());
	}

	@Test
	void fadesTheSoundInAndOut() throws Exception {

		// FAST_FADE steps the volume by 10 percent, so a rise from 0 to 1.0 takes ten steps.
		RecordingPanel panel = open(resource("tone.wav"), MediaPanel.FadePatterns.FAST_FADE, null, false, false);
		waitFor(() -> panel.getStatus() == SoundVideoStatus.READY, "READY");
		panel.startPlaying();
		List<Double> volumes = new CopyOnWriteArrayList<>();
		waitFor(() -> {
			volumes.add(fx(() -> panel.mediaPlayer.getVolume()));
			return panel.statuses.contains(SoundVideoStatus.ENDED);
		}, "ENDED");
		// Rises from 0 to the full volume, then only falls, down to 0 before the end
		int loudest = volumes.indexOf(1.0);
		// indexOf finds the first reading of exactly 1.0; loudest > 0 also rejects -1, the result
		// when full volume is never sampled.
		assertTrue(loudest > 0, volumes.toString());
		assertEquals(0.0, volumes.get(0));
		// Readings up to loudest must not fall, and readings after it must not rise.
		for (int i = 1; i < volumes.size(); ++i) {
			assertTrue(i <= loudest ? volumes.get(i) >= volumes.get(i - 1) : volumes.get(i) <= volumes.get(i - 1), volumes.toString());
		}
		assertEquals(0.0, fx(() -> panel.mediaPlayer.getVolume()));

		// The time thread's last update, at the end, starts no second fade
		waitFor(() -> !panel.soundVolumeIsFading, "the fade finished");
		// Calling the callback directly with the duration imitates that last update.
		panel.onCurrentTimeSecondsUpdate(panel.getDuration());
		assertFalse(panel.soundVolumeIsFading);
	}

	@Test
	void gifPlaysToTheEndReportingTheTimeAndAgainFromFrameZero() throws Exception {

		RecordingPanel panel = ready("anim.gif");
		assertEquals(1.0F, panel.getDuration());
		panel.startPlaying();
		waitFor(() -> panel.getStatus() == SoundVideoStatus.PLAYING, "PLAYING");
		waitFor(() -> panel.getCurrentTimeSeconds() > 0, "time reported to the panel");
		waitFor(() -> panel.statuses.contains(SoundVideoStatus.ENDED), "ENDED");
		// The GIF reports its time to the MediaPanel once per quarter second, four times up to its
		// 1.0 s duration.
		assertEquals(List.of(0.25F, 0.5F, 0.75F, 1.0F), mediaPanelTimes);

		panel.startPlaying();
		// Restarting after ENDED shows frame 0 again and resets the time to 0 straight away,
		// without waiting.
		assertSame(panel.gifAnimation.imageSequence[0], fx(() -> panel.gifAnimation.getView().getImage()));
		assertEquals(0F, panel.getCurrentTimeSeconds());
	}

	@Test
	void doubleClickRunsTheMediaPanelAction() throws Exception {

		List<Boolean> clicked = new CopyOnWriteArrayList<>();
		// The action records whether it ran on the event thread, since executeDoubleClickAction
		// hands it to SwingUtilities.invokeLater.
		RecordingPanel panel = open(resource("video.mp4"), MediaPanel.FadePatterns.NO_FADE, () -> clicked.add(SwingUtilities.isEventDispatchThread()), false, false);
		waitFor(() -> panel.getStatus() == SoundVideoStatus.READY, "READY");
		Point point = panel.getLocationOnScreen();
		Robot robot = new Robot();
		// The real pointer is moved 100 pixels into the panel and pressed twice with no pause so
		// the system reports a double click.
		robot.mouseMove(point.x + 100, point.y + 100);
		for (int click = 0; click < 2; ++click) {
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		waitFor(() -> clicked.contains(true), "the double-click action");
	}

	@Test
	void videoAndGifViewsFitTheResizedPanel() throws Exception {

		RecordingPanel video = ready("video.mp4");
		RecordingPanel gif = ready("anim.gif");
		for (RecordingPanel panel : List.of(video, gif)) {
			// Growing the window to 500 by 400 enlarges the panel past its 320 by 240 start.
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(panel).setSize(500, 400));
			waitFor(() -> panel.getWidth() > 320 && panel.getHeight() > 240, "the panel resized");
			// Waits until the JavaFX view's fit size matches the panel's new size, checking the
			// GIF view or the MediaView by the panel's kind.
			waitFor(() -> fx(() -> panel.isGif()
					? panel.gifAnimation.getView().getFitWidth() == panel.getWidth() && panel.gifAnimation.getView().getFitHeight() == panel.getHeight()
					: panel.mediaView.getFitWidth() == panel.getWidth() && panel.mediaView.getFitHeight() == panel.getHeight()), "the view fitting the panel");
		}
	}

	@Test
	void errorsArePrintedInSimulationOrShownAfterTheFirstInitialization() throws Exception {

		// Names a file in a fresh temporary directory, so it does not exist.
		String missing = tempDir.resolve("missing.mp3").toString();
		PrintStream out = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer at once; System.out is restored in finally
		// even if waiting fails.
		System.setOut(new PrintStream(output, true));
		try {
			ApplicationGui.main(new String[] {missing, "simulation"});
			assertTrue(mainWindow().getApplicationController().isApplicationModeSimulation());
			waitFor(() -> output.toString().contains("ERROR: File \"" + missing + "\" could not be found."), "the printed error");
		} finally {
			System.setOut(out);
		}

		// A file named .mp3 that holds plain text, so the player cannot decode it.
		Path bad = Files.writeString(tempDir.resolve("bad.mp3"), "not a sound");
		RecordingPanel panel = open(bad.toString(), MediaPanel.FadePatterns.NO_FADE, null, false, false);
		waitFor(() -> panel.getStatus() == SoundVideoStatus.MEDIA_ERROR, "MEDIA_ERROR");
		assertFalse(panel.statusOffEventThread);
		Thread.sleep(300);
		// No dialog appears for an error raised during the first initialization, even after 300
		// ms.
		assertFalse(errorDialogShown());

		// A later call shows the error dialog, and the stored volume stays at its 1.0 default.
		panel.setSoundVolume(0.5F);
		waitFor(SoundVideoPanelTest::errorDialogShown, "the error dialog");
		assertEquals(1.0F, panel.getsoundVideoSettings().getSoundVolume());

		Path badGif = Files.writeString(tempDir.resolve("bad.gif"), "not a picture");
		RecordingPanel gif = open(badGif.toString(), MediaPanel.FadePatterns.NO_FADE, null, false, false);
		waitFor(() -> gif.getStatus() == SoundVideoStatus.MEDIA_ERROR, "MEDIA_ERROR for the GIF");
	}

	/**
	 * The error dialog is recognised by its title among visible JDialogs; JOptionPane's message
	 * dialog is a JDialog.
	 */
	static boolean errorDialogShown() {

		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isVisible() && ((JDialog) window).getTitle().equals(SoundVideoPanel.MEDIA_ERROR_TEXT)) {
				return true;
			}
		}
		return false;
	}

	@Test
	void disposeReleasesThePlayer() throws Exception {

		RecordingPanel panel = ready("video.mp4");
		// The player is kept before dispose, which is expected to clear the field; the kept
		// reference then shows the player reached DISPOSED.
		MediaPlayer mediaPlayer = panel.mediaPlayer;
		panel.dispose();
		waitFor(() -> panel.mediaPlayer == null && fx(() -> mediaPlayer.getStatus()) == MediaPlayer.Status.DISPOSED, "the player disposed");
	}
}
