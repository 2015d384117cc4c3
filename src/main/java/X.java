/*
 * Starts, pauses and stops the shared GameCanvas instance as the platform calls startApp, pauseApp
 * and destroyApp.
 */
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

import game.GameCanvas;

public class X extends MIDlet {

    public X() {
        // Any exception is swallowed, so a failure to load /menu.mid never stops construction.
        try {
            Manager.createPlayer(getClass().getResourceAsStream("/menu.mid"), "audio/midi");
            System.gc();
        } catch (Exception ex) {
        }
    }

    public void startApp() {
        GameCanvas.getInstance().start(this);
    }

    public void pauseApp() {
        GameCanvas.getInstance().pause();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.getInstance().stop();
    }
}
