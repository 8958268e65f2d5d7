/*
 * Plays an animated GIF as a one-cycle JavaFX transition: the constructor decodes every frame and
 * delay into memory, and the cycle lasts as long as the delays added together. interpolate maps
 * the timeline's linear progress to a frame index, swaps the image and reports that frame's start
 * time to the owning panel only when the index changes. When loading fails, the error flag makes
 * playback calls do nothing, and getView returns null.
 */
package media;

import com.madgag.gif.fmsware.GifDecoder;

import core.AbstractGui;

import javafx.animation.Interpolator;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

public class GifAnimation extends Transition {
	protected ImageView imageView;
	protected int count;
	protected int durationMillis;
	protected int currentTimeMillis;
	/**
	 * Starts at 0 to match the first frame, so frame 0 never triggers a redundant panel update.
	 */
	protected int lastIndex;
	protected Image[] imageSequence;
	protected int[] delaySequence;
	protected boolean error;
	protected SoundVideoPanel gifPanel;

	public GifAnimation(String filename, int initialWidth, int initialHeight, SoundVideoPanel gifPanel) {
		this.gifPanel = gifPanel;
		error = false;
		GifDecoder gifDecoder;
		try {
			gifDecoder = new GifDecoder();
			gifDecoder.read(filename);
			durationMillis = 0;
			count = gifDecoder.getFrameCount();
			imageSequence = new Image[count];
			delaySequence = new int[count];
			for (int i=0; i<count; ++i) {
				imageSequence[i] = SwingFXUtils.toFXImage(gifDecoder.getFrame(i), null);
				delaySequence[i] = gifDecoder.getDelay(i);
				durationMillis += delaySequence[i];
			}
		} catch (OutOfMemoryError e) {
			imageView = null;
			count = 0;
			error = true;
			AbstractGui.showErrorMessageWithBeep("Remaining free memory is not enough to load GIF file \""+filename+"\"! It is recommended to restart the simulator.", "Out of memory");
			return;
		}
		// Dropping the decoder lets its decoded frames be collected now that FX copies exist.
		gifDecoder = null;
		if (count == 0) {
			// A missing, unreadable or corrupt file gives no frame to show.
			error = true;
			return;
		}
		imageView= new ImageView(imageSequence[0]);
		count = imageSequence.length;
		setCycleCount(1);
		// For example, delays of 100, 100 and 200 ms give a 400 ms cycle.
		setCycleDuration(Duration.millis(durationMillis));
		setInterpolator(Interpolator.LINEAR);
		imageView.setSmooth(true);
		imageView.setPreserveRatio(false);
		imageView.setFitHeight(initialHeight);
		imageView.setFitWidth(initialWidth);
		setOnFinished((ActionEvent e) -> {
			// Reports the full duration as the final time, then signals the end, on the FX thread.
			Platform.runLater(()->{
				gifPanel.getMediaPanel().onCurrentTimeSecondsUpdate(gifPanel, durationMillis/1000f);
				gifPanel.onFinishPlaying();
			});
		});
	}

	protected void interpolate(double k) {
		if (error) return;
		// Each frame is shown for its own delay; the time is where the shown frame starts, and it
		// changes only when the index changes.
		int index = 0;
		int frameStartMillis = 0;
		// With delays 100, 100 and 200 and k = 0.6, elapsed time is 240 ms: the loop passes frames
		// 0 and 1 and stops at index 2, whose frame starts at 200. The count - 1 bound keeps k = 1
		// on the last frame.
		while (index < count - 1 && k*durationMillis >= frameStartMillis + delaySequence[index]) {
			frameStartMillis += delaySequence[index++];
		}
		if (index != lastIndex) {
			imageView.setImage(imageSequence[index]);
			lastIndex = index;
			currentTimeMillis = frameStartMillis;
			gifPanel.setCurrentTimeSeconds(currentTimeMillis/1000f);
			gifPanel.getMediaPanel().onCurrentTimeSecondsUpdate(gifPanel, currentTimeMillis/1000f);
		}
	}

	public ImageView getView() {return imageView;}
	public boolean isError() {return error;}
	public int getDurationMillis() {return durationMillis;}

	@Override
	public void playFromStart() {
		if (error) {
			return;
		}
		// Shows frame 0 at once and restarts the time count there.
		imageView.setImage(imageSequence[0]);
		lastIndex = 0;
		currentTimeMillis = 0;
		gifPanel.setCurrentTimeSeconds(0);
		super.playFromStart();
	}

	@Override
	public void stop() {
		if (error) {
			return;
		}
		super.stop();
	}
}
