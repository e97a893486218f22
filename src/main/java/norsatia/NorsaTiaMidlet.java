/*
 * Starts the game by creating a BattleScene, setting it to state 8 and showing it. exitApp and
 * destroyApp both end the MIDlet.
 */
package norsatia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NorsaTiaMidlet extends MIDlet {

    ScreenCanvas screen;
    private static Display display;
    boolean started = false;

    public NorsaTiaMidlet() {
    }

    /**
     * The started flag makes a resume reuse the existing screen and only show it again.
     */
    protected final void startApp() {
        if (!started) {
            screen = new BattleScene(this);
            display = Display.getDisplay(this);
            started = true;
            screen.setState(8);
        }
        display.setCurrent(screen);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        screen = null;
        System.gc();
        notifyDestroyed();
    }

    public final void exitApp() {
        System.gc();
        destroyApp(true);
        notifyDestroyed();
    }
}
