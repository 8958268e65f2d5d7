package media;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Application Panel that holds the media panels, with the fade pattern applied to their sound and the action executed
 * on a double click.
 */
public class MediaPanel extends JPanel {

	protected FadePatterns currentFadePattern;
	protected Runnable doubleClickAction;

	/**
	 * Sound fade patterns, each with the volume step in percent applied every 50 ms.
	 */
	public enum FadePatterns {

		NO_FADE (0),
		SLOW_FADE (5),
		FAST_FADE (10);

		private int fadeStep;

		FadePatterns(int step) {

			this.fadeStep = step;
		}

		public int getFadeStep() {

			return fadeStep;
		}

	} //End Enum fade patterns

	public MediaPanel(FadePatterns fadePattern, Runnable doubleClickAction) {

		super(new BorderLayout());
		this.currentFadePattern = fadePattern;
		this.doubleClickAction = doubleClickAction;
	}

	public FadePatterns getCurrentFadePattern() {

		return currentFadePattern;
	}

	/**
	 * Executes the double click action, if any, on the Swing event thread.
	 */
	public void executeDoubleClickAction() {

		if (doubleClickAction != null) {

			SwingUtilities.invokeLater(doubleClickAction);
		}
	}

	/**
	 * Called with each new current time of a GIF animation; it does nothing here and can be redefined to add
	 * application-specific behaviour.
	 */
	public void onCurrentTimeSecondsUpdate(SoundVideoPanel soundVideoPanel, float newCurrentTimeSeconds) {

	}

} //End class MediaPanel
