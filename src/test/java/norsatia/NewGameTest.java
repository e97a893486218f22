/*
 * Drives the shared headless scene by keys to check that choosing a hero from the title menu loads
 * into the map, and that one dice roll walks the hero along map links. Both tests reuse the one
 * scene booted in @BeforeClass, so each first puts it in a known state with changeState or
 * Phone.newGame.
 */
package norsatia;

import static norsatia.Phone.key;
import static norsatia.Phone.state;
import static norsatia.Phone.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Hero choice, loading and the walk on the map.
 */
public class NewGameTest {

    static BattleScene scene;

    @BeforeClass
    public static void boot() throws Exception {
        scene = Phone.boot();
    }

    @Test
    public void heroChoiceStartsTheGameThatLoadsIntoTheMap() {
        scene.changeState(2);
        scene.menuIndex = 0;
        key(Canvas.FIRE);
        assertEquals(1, state());
        // LEFT on the choice screen must leave kind at 3, which the second FIRE then carries into
        // the new game.
        key(Canvas.LEFT);
        assertEquals(3, scene.kind);
        key(Canvas.FIRE);
        assertEquals(15, state());
        assertEquals(3, scene.game.kind);
        // Loading runs off the test thread, so this polls for up to 30 seconds before checking
        // every image slot.
        waitForState(12);
        for (int n = 0; n < scene.images.length; n++) {
            assertNotNull(scene.images[n]);
        }
        key(Canvas.FIRE);
        assertEquals(3, state());
        assertNotNull(scene.player);
    }

    @Test
    public void theDiceWalkTheHeroThatManyLinks() throws Exception {
        Phone.newGame();
        List<Integer> nodes = new ArrayList<Integer>();
        nodes.add(scene.game.currentNode);
        // The key stays down while the dice spin for 200 ms, and the release stops them.
        Phone.press(Canvas.FIRE);
        Thread.sleep(200);
        scene.keyReleased(scene.getKeyCode(Canvas.FIRE));
        // The face stays once the dice stop; steps already count down.
        int steps = scene.dice;
        assertTrue(steps >= 1 && steps <= 6);
        long end = System.currentTimeMillis() + 30000;
        // Polling every 2 ms sees the same node many times, so only a change of currentNode is
        // recorded.
        while (scene.steps > 0 || scene.game.state != 2) {
            if (scene.game.currentNode != nodes.get(nodes.size() - 1)) {
                nodes.add(scene.game.currentNode);
            }
            assertTrue("the walk ends", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
        // Catches a last step made between the final poll and the loop's exit.
        if (scene.game.currentNode != nodes.get(nodes.size() - 1)) {
            nodes.add(scene.game.currentNode);
        }
        // The start node plus one per pip, so a roll of 4 gives 5 entries.
        assertEquals(steps + 1, nodes.size());
        for (int n = 1; n < nodes.size(); n++) {
            boolean linked = false;
            // Columns 2 to 5 of a node's row hold its neighbours, and each step must match one of
            // them.
            for (int column = 2; column < 6; column++) {
                linked |= MapData.links[nodes.get(n - 1)][column] == nodes.get(n);
            }
            assertTrue(nodes + " follows the links", linked);
        }
    }
}
