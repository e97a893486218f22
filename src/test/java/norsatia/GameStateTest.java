package norsatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Movement on MapData and the counter rules; no phone needed.
 */
public class GameStateTest {

    @Test
    public void twoExitsTakeTheWayOnAndFourFramesArrive() {
        // Node 1 lies between node 0 (col - 1) and node 2 (col + 1); the hero came from node 2.
        GameState game = new GameState(0, 0, 1, null);
        game.lastSide = 4;
        game.pickNextNode();
        assertEquals(0, game.currentNode);
        assertEquals(1, game.state);
        for (int frame = 0; frame < 4; frame++) {
            assertEquals(1, game.state);
            game.updateMove();
        }
        assertEquals(3, game.state);
        GameState atNode = new GameState(0, 0, 0, null);
        assertEquals(atNode.screenX, game.screenX);
        assertEquals(atNode.screenY, game.screenY);
        assertEquals(atNode.screenBaseX, game.screenBaseX);
        assertEquals(atNode.screenBaseY, game.screenBaseY);
    }

    @Test
    public void threeExitsNeverTurnBack() {
        // Node 2 has exits to 1, 3 and 16; the hero came from node 1.
        GameState game = new GameState(0, 0, 2, null);
        for (int n = 0; n < 200; n++) {
            game.currentNode = 2;
            game.lastSide = 3;
            game.pickNextNode();
            assertNotEquals(1, game.currentNode);
        }
    }
}
