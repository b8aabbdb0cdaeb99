/*
 * Loads an image resource relative to a given class and, when it loads, sets it as a frame's icon;
 * a missing or unreadable image leaves the icon unchanged.
 */
package pl.dorrania.bootstrap.ui.swing;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

public class SwingHelper {

	/**
	 * Gives null when the resource is missing or cannot be read.
	 */
	public static BufferedImage readBufferedImage(Class<?> clazz, String resource) {
		// A relative name is looked up in the class's package, a leading slash from the class path
		// root; ImageIO.read also gives null when no reader knows the format.
		try (InputStream input = clazz.getResourceAsStream(resource)) {
			return input == null ? null : ImageIO.read(input);
		} catch (IOException e) {
			return null;
		}
	}

	public static void setFrameIcon(JFrame frame, Class<?> clazz, String resource) {
		BufferedImage image = readBufferedImage(clazz, resource);
		if (image != null) {
			frame.setIconImage(image);
		}
	}
}
