package media;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Application Panel that shows an image file scaled to its size, or a text when it has no image.
 */
public class ImagePanel extends JPanel {

	protected Image image;
	protected String text;
	protected int width;		//Current width of the panel
	protected int height;		//Current height of the panel

	/**
	 * ImagePanel creation with the given image file (none when null) and the text shown when there is no image.
	 * A transparent panel lets its container show through where nothing is painted.
	 */
	public ImagePanel(String imageFileName, String text, int initialWidth, int initialHeight, boolean transparent, MediaPanel mediaPanel) {

		super(new BorderLayout());
		this.width = initialWidth;
		this.height = initialHeight;
		setPreferredSize(new Dimension(initialWidth, initialHeight));
		setOpaque(!transparent);
		showImageFile(imageFileName, text);

		//Keeps width and height following the current size of the panel
		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent e) {

				width = getWidth();
				height = getHeight();
			}
		});
	}

	/**
	 * Shows the given image file (none when null or unreadable), or the given text when there is no image.
	 */
	public void showImageFile(String imageFileName, String text) {

		this.text = text;
		image = null;
		if (imageFileName != null) {

			try {
				image = ImageIO.read(new File(imageFileName));
			} catch (IOException e) {
			}
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {

		super.paintComponent(g);
		if (image != null) {

			g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
		} else if (text != null) {

			FontMetrics metrics = g.getFontMetrics();
			g.drawString(text, (getWidth() - metrics.stringWidth(text)) / 2, (getHeight() + metrics.getAscent()) / 2);
		}
	}

} //End class ImagePanel
