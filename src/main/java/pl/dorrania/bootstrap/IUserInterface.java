/*
 * Contract for a window that is shown, hidden, and exposes its progress controller.
 */
package pl.dorrania.bootstrap;

import pl.dorrania.bootstrap.ui.IController;

public interface IUserInterface {
    void initializeFrame();

    void hideFrame();

    IController getController();
}
