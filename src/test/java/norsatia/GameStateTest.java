/*
 * Checks GameState on its own, with no scene. It covers how pickNextNode chooses an exit from
 * MapData.links and how updateMove carries the hero there. It also covers the clamps and failure
 * rules of its counters. Each test builds a fresh GameState at a node and reads its fields
 * directly.
 */
package norsatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Movement on MapData and the counter rules; no phone needed.
 */
public class GameStateTest {

    @Test
    public void twoExitsTakeTheWayOnAndFourFramesArrive() {
        // Node 1 lies between node 0 (col - 1) and node 2 (col + 1); the hero came from node 2.
        GameState game = new GameState(0, 0, 1, null);
        // lastSide is the links column of the side the hero came from. Node 1's column 4 (col + 1)
        // is node 2, so the other exit is column 3, node 0.
        game.lastSide = 4;
        game.pickNextNode();
        assertEquals(0, game.currentNode);
        assertEquals(1, game.state);
        for (int frame = 0; frame < 4; frame++) {
            assertEquals(1, game.state);
            game.updateMove();
        }
        assertEquals(3, game.state);
        // After four frames the screen fields match those of a game that starts on node 0, so the
        // walk ends exactly on the node.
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
            // Node 2's column 3 leads back to node 1. Each pass resets node and side, so all 200
            // picks start from the same spot.
            game.lastSide = 3;
            game.pickNextNode();
            assertNotEquals(1, game.currentNode);
        }
    }

    @Test
    public void addMoneyDrawsBelowTheTopOrTakesItInMode9() {
        GameState game = new GameState(0, 0, 0, null);
        for (int n = 0; n < 200; n++) {
            game.money = 0;
            game.addMoney(10, 20);
            assertTrue(game.money >= 10 && game.money < 20);
        }
        game.mode = 9;
        game.money = 0;
        game.addMoney(10, 20);
        assertEquals(20, game.money);
    }

    @Test
    public void countersStayWithinTheirClamps() {
        GameState game = new GameState(0, 0, 0, null);
        game.addEnergy(-100, -100);
        assertEquals(0, game.energy);
        game.addEnergy(20000, 20000);
        assertEquals(game.energyMax, game.energy);
        game.addMaxHp(-100, -100);
        // From a fresh game, losing 100 maxHp stops at 300. After +100 to 400, losing 50 also
        // pulls hp 400 down to the new maxHp of 350.
        assertEquals(300, game.maxHp);
        game.addMaxHp(100, 100);
        game.hp = 400;
        game.addMaxHp(-50, -50);
        assertEquals(350, game.maxHp);
        assertEquals(350, game.hp);
        game.changeHp(-30);
        assertEquals(320, game.hp);
        assertEquals(30, game.damageTaken);
        game.changeHp(100);
        assertEquals(350, game.hp);
    }

    @Test
    public void spendingFailsWithoutChangeAndExperienceGivesHalfABonus() {
        GameState game = new GameState(0, 0, 0, null);
        game.hp = 10;
        assertFalse(game.spendHp(11));
        assertEquals(10, game.hp);
        assertEquals(0, game.damageTaken);
        assertTrue(game.spendHp(10));
        assertEquals(0, game.hp);
        game.funds = 99;
        assertFalse(game.spendFunds(100));
        assertEquals(99, game.funds);
        game.addExperience(7);
        // Bonus is the integer half, 7 / 2 = 3. The negative gain below leaves the bonus unchanged
        // and floors experience at 0.
        assertEquals(3, game.bonusExperience);
        game.addExperience(-10);
        assertEquals(3, game.bonusExperience);
        assertEquals(0, game.experience);
    }
}
