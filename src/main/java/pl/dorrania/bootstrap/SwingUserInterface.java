/*
 * Shows the bootstrap's window, an undecorated, fixed 340x400 frame with rounded corners and a
 * transparent background, holding a SwingController panel the user drags to move it.
 * initializeFrame configures the frame and leaves adding, packing and showing it to the Swing
 * event thread. hideFrame waits one second, disposes the controller, then hides and disposes the
 * frame. The frame is created once per instance, while the controller is replaced on each
 * initializeFrame.
 */
package pl.dorrania.bootstrap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import pl.dorrania.bootstrap.ui.swing.LookAndFeel;
import pl.dorrania.bootstrap.ui.swing.SwingController;
import pl.dorrania.bootstrap.ui.swing.SwingHelper;
import pl.dorrania.bootstrap.utils.Utils;

/**
 * Main swing user interface
 */
public class SwingUserInterface implements IUserInterface {

	private final JFrame frame;
	private SwingController controller;
	/**
	 * Set by mousePressed and read by mouseDragged, so it holds the press point within the panel.
	 */
	private Point dragOffset;

	public SwingUserInterface() {
		setLookAndFeel();
		frame = new JFrame();
	}

	public static void setLookAndFeel() {
		LookAndFeel.setup();
	}

	@Override
	public void initializeFrame() {
		// Clears old content so calling this again does not add a second controller; the frame is
		// disposed first, as its decoration cannot change while it is displayable.
		if (controller != null) {
			controller.dispose();
			frame.dispose();
		}
		frame.getContentPane().removeAll();
		frame.setTitle("SKlauncher " + BootstrapConstants.getVersion().getNormalVersion());
		frame.setPreferredSize(new Dimension(340, 400));
		frame.setResizable(false);
		frame.setUndecorated(true);
		frame.setBackground(new Color(0, 0, 0, 0));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		SwingHelper.setFrameIcon(frame, Bootstrap.class, "/favicon.png");
		controller = new SwingController();
		setupDragSupport();

		SwingUtilities.invokeLater(() -> {
			frame.add(controller);
			frame.pack();
			frame.setLocationRelativeTo(null);
			try {
				// Corners use a 24-pixel arc; where shaping is unsupported, the window stays
				// rectangular.
				frame.setShape(new RoundRectangle2D.Float(0, 0, frame.getWidth(), frame.getHeight(), 24, 24));
			} catch (UnsupportedOperationException ignored) {}
			frame.setVisible(true);
			// Turning always-on-top on and then off raises the new window once without keeping it
			// above other windows.
			frame.setAlwaysOnTop(true);
			frame.setAlwaysOnTop(false);
		});
	}

	private void setupDragSupport() {
		MouseAdapter dragAdapter = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				dragOffset = e.getPoint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				Point current = e.getLocationOnScreen();
				// A press at (20, 10) in the panel with the cursor at screen point (500, 300)
				// moves the frame to (480, 290), so the grabbed point stays under the cursor.
				frame.setLocation(current.x - dragOffset.x, current.y - dragOffset.y);
			}
		};

		controller.addMouseListener(dragAdapter);
		controller.addMouseMotionListener(dragAdapter);
	}

	@Override
	public void hideFrame() {
		Utils.sleep(1, TimeUnit.SECONDS);

		if (controller != null) {
			controller.dispose();
		}

		frame.setVisible(false);
		frame.dispose();
	}

	@Override
	public SwingController getController() {
		return controller;
	}

	public JFrame getFrame() {
		return frame;
	}

}
