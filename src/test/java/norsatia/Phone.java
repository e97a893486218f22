package norsatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real MIDlet in MicroEmulator headless, once per test JVM, and drives its scene by keys.
 */
final class Phone {

    static synchronized BattleScene boot() throws Exception {
        if (scene == null) {
            Thread phone = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "norsatia.NorsaTiaMidlet"}));
            phone.setDaemon(true);
            phone.start();
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof NorsaTiaMidlet);
            midlet = (NorsaTiaMidlet) MIDletBridge.getCurrentMIDlet();
            waitFor("the scene on the display", () -> Display.getDisplay(midlet).getCurrent() != null);
            scene = (BattleScene) midlet.screen;
            bootState = state();
        }
        return scene;
    }

    static int state() {
        try {
            Field field = ScreenCanvas.class.getDeclaredField("state");
            field.setAccessible(true);
            return field.getInt(scene);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    static void waitForState(int state) {
        waitFor("state " + state, () -> state() == state);
    }

    static void press(int action) {
        scene.keyPressed(scene.getKeyCode(action));
    }

    /** Presses and releases the key of a game action, or the back key for 0. */
    static void key(int action) {
        int code = action == 0 ? BattleScene.BACK_KEY : scene.getKeyCode(action);
        scene.keyPressed(code);
        scene.keyReleased(code);
    }

    /** From the title menu: the first hero, loading, and the map. */
    static void newGame() {
        scene.changeState(2);
        scene.menuIndex = 0;
        key(Canvas.FIRE);
        key(Canvas.FIRE);
        waitForState(12);
        key(Canvas.FIRE);
        assertEquals(3, state());
    }

    /** Puts the hero, already arrived, on the first node of the place; the next tick lands there. */
    static void arrive(GameState game, int place) {
        scene.changeState(3);
        int node = 0;
        while (MapData.places[node] != place) {
            node++;
        }
        game.currentNode = node;
        game.recomputePosition();
        game.state = 3;
        scene.steps = 0;
        scene.game = game;
        waitFor("a landing", () -> state() != 3);
    }

    static BattleScene scene;
    static NorsaTiaMidlet midlet;
    static int bootState;
}
