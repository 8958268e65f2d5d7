package appGui;

import core.AbstractGui;

import java.awt.BorderLayout;

import javax.swing.SwingUtilities;

import media.MediaPanel;
import media.SoundVideoPanel;
import media.SoundVideoSettings;

/**
 * Main window of the simulator.
 */
public class ApplicationGui extends AbstractGui {

	protected ApplicationController applicationController;

	public ApplicationGui(ApplicationController applicationController) {

		super();
		this.applicationController = applicationController;
		setTitle("Simulator");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
	}

	public ApplicationController getApplicationController() {

		return applicationController;
	}

	/**
	 * Prints a message of the simulation on the standard output.
	 */
	public void printSimulationMessage(String message) {

		System.out.println(message);
	}

	/**
	 * Opens the main window with a MediaPanel holding a SoundVideoPanel for the file given as first argument, and plays
	 * it once it is ready. A second argument "simulation" runs the application in simulation mode.
	 */
	public static void main(String[] args) {

		ApplicationController applicationController = new ApplicationController(args.length > 1 && args[1].equals("simulation"));
		SwingUtilities.invokeLater(() -> {

			ApplicationGui applicationGui = new ApplicationGui(applicationController);
			MediaPanel mediaPanel = new MediaPanel(MediaPanel.FadePatterns.NO_FADE, null);
			mediaPanel.add(new SoundVideoPanel(new SoundVideoSettings(args[0]), 640, 480, mediaPanel, false, applicationGui) {

				@Override
				public void onStatusChanged(SoundVideoStatus newStatus) {

					if (newStatus == SoundVideoStatus.READY) {

						startPlaying();
					}
				}
			}, BorderLayout.CENTER);
			applicationGui.add(mediaPanel);
			applicationGui.pack();
			applicationGui.setVisible(true);
		});
	}

} //End class ApplicationGui
