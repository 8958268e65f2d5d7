package core;

import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Base class of the simulator windows.
 */
public abstract class AbstractGui extends JFrame {

	/**
	 * Beeps and shows a modal error dialog with the given message and title.
	 * The dialog is opened on the Swing event thread, so callers on the JavaFX thread are not blocked.
	 */
	public static void showErrorMessageWithBeep(String message, String title) {

		Toolkit.getDefaultToolkit().beep();
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE));
	}

} //End class AbstractGui
