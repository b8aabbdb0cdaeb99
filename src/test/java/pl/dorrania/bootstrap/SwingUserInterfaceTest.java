/*
 * Shows the real Swing splash window and checks its look, then drags it with synthetic mouse
 * events, shows it again and finally hides it.
 */
package pl.dorrania.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import pl.dorrania.bootstrap.ui.swing.SwingController;

class SwingUserInterfaceTest {

    @Test
    void splashWindowShowsDragsAndHides() throws Exception {
        SwingUserInterface ui = new SwingUserInterface();
        ui.initializeFrame();
        // An empty task, run and waited for on the event thread, so work queued by initializeFrame
        // has finished before the checks.
        SwingUtilities.invokeAndWait(() -> {
        });
        JFrame frame = ui.getFrame();
        assertTrue(frame.isShowing());
        assertTrue(frame.isUndecorated());
        assertEquals("SKlauncher 3.2.18", frame.getTitle());
        assertNotNull(frame.getShape());
        assertNotNull(frame.getIconImage());

        SwingController controller = ui.getController();
        Point start = frame.getLocationOnScreen();
        SwingUtilities.invokeAndWait(() -> {
            // Press at (10, 10), then drag to (40, 30) in the controller's coordinates: the frame
            // should move by 30 and 20.
            controller.dispatchEvent(mouse(controller, MouseEvent.MOUSE_PRESSED, 10, 10, start));
            controller.dispatchEvent(mouse(controller, MouseEvent.MOUSE_DRAGGED, 40, 30, start));
        });
        assertEquals(new Point(start.x + 30, start.y + 20), frame.getLocation());

        // A second initializeFrame keeps the frame already obtained showing, with a new controller
        // replacing the old one as its single component.
        ui.initializeFrame();
        SwingUtilities.invokeAndWait(() -> {
        });
        assertTrue(frame.isShowing());
        assertNotSame(controller, ui.getController());
        assertEquals(1, frame.getContentPane().getComponentCount());

        ui.hideFrame();
        // hideFrame disposes the frame rather than just hiding it.
        assertFalse(frame.isDisplayable());
    }

    private static MouseEvent mouse(SwingController source, int id, int x, int y, Point origin) {
        // Screen coordinates are the frame's origin plus the local offset; only the press names
        // button 1.
        return new MouseEvent(source, id, System.currentTimeMillis(), 0, x, y, origin.x + x, origin.y + y, 1, false,
                id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON);
    }
}
