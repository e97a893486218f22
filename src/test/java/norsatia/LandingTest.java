/*
 * Lands fresh GameStates, all tied to one booted scene, on each kind of place with arrive. It then
 * checks what land(), the message box and the shop screen do to the counters, state and texts. The
 * assertions take a new game as holding 50000 funds, 300 hp and 25 energy.
 */
package norsatia;

import static norsatia.Phone.arrive;
import static norsatia.Phone.key;
import static norsatia.Phone.state;
import static norsatia.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What happens where the walk ends: inn, training point, road, the message box and the shop.
 */
public class LandingTest {

    static BattleScene scene;

    @BeforeClass
    public static void boot() throws Exception {
        scene = Phone.boot();
        Phone.newGame();
    }

    private GameState game() {
        return new GameState(0, 0, 0, scene);
    }

    @Test
    public void innHealsForSilverOrTurnsAway() {
        GameState game = game();
        game.hp = 100;
        arrive(game, 6);
        assertEquals(17, state());
        // The inn takes 100 of the 50000 and heals by the healAmounts entry of kind 0.
        assertEquals(49900, game.funds);
        assertEquals(100 + NorsatiaGameData.healAmounts[0], game.hp);
        game = game();
        game.hp = 100;
        game.funds = 99;
        arrive(game, 6);
        assertEquals("银两不足", scene.message);
        assertEquals(99, game.funds);
        assertEquals(100, game.hp);
    }

    @Test
    public void trainingTradesHpForEnergyOrTurnsAway() {
        GameState game = game();
        arrive(game, 3);
        // Training costs 20 of the 300 hp and adds 10 to 19 energy to the starting 25, hence 35 up
        // to 44.
        assertEquals(280, game.hp);
        assertTrue(game.energy >= 35 && game.energy < 45);
        game = game();
        // 19 hp is short of the 20 that spendHp needs, so neither hp nor energy moves.
        game.hp = 19;
        arrive(game, 3);
        assertEquals("生命不足", scene.message);
        assertEquals(19, game.hp);
        assertEquals(25, game.energy);
    }

    @Test
    public void roadEventNamesItsCounterAndRealChange() {
        GameState game = game();
        arrive(game, 0);
        GameState before = game();
        // counterNames holds 声望 and 银两 twice, so five names cover all seven ranges. The message
        // passes if it ends with any counter's name and its real signed change against a fresh
        // game.
        String[] names = {"声望", "内力", "身法", "生命上限", "银两"};
        int[] changes = {game.money - before.money, game.energy - before.energy, game.speed - before.speed,
            game.maxHp - before.maxHp, game.funds - before.funds};
        boolean named = false;
        for (int k = 0; k < names.length; k++) {
            named |= scene.message.endsWith(" " + names[k] + (changes[k] >= 0 ? "+" : "") + changes[k]);
        }
        assertTrue(scene.message, named);
    }

    @Test
    public void messageTypesOutThenAPressShowsAllAndTheNextCloses() {
        arrive(game(), 6);
        assertTrue(scene.shown < scene.message.length());
        int shown = scene.shown;
        waitFor("typing", () -> scene.shown > shown);
        // This press only completes the text; closing stays false, so the box stays open.
        key(Canvas.FIRE);
        assertEquals(scene.message.length(), scene.shown);
        assertEquals(17, state());
        // The next press sets closing, and only the release switches back to the map, state 3.
        Phone.press(Canvas.FIRE);
        assertEquals(17, state());
        scene.keyReleased(scene.getKeyCode(Canvas.FIRE));
        assertEquals(3, state());
    }

    @Test
    public void shopSellsIntoTheFirstEmptySlotOrSaysWhyNot() {
        GameState game = game();
        arrive(game, 5);
        assertEquals(9, state());
        // The cursor starts at item 1; UP wraps over the 29 items to item 29, and DOWN brings it
        // back.
        key(Canvas.UP);
        assertEquals(29, scene.shopIndex);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals("购买成功", scene.note);
        // Slot 5 is the first empty one, so the test expects slots 0 to 4 of a new game to be
        // taken.
        assertEquals(1, game.items[5]);
        assertEquals(50000 - NorsatiaGameData.itemPrices[1], game.funds);
        for (int slot = 0; slot < game.items.length; slot++) {
            game.items[slot] = 2;
        }
        key(Canvas.FIRE);
        assertEquals("道具已满", scene.note);
        assertEquals(50000 - NorsatiaGameData.itemPrices[1], game.funds);
        game.items[9] = 0;
        game.funds = 100;
        key(Canvas.FIRE);
        // Slot 9 is free again, but 100 funds fall short of item 1's price, so bag and funds stay
        // as they were.
        assertEquals("银两不足", scene.note);
        assertEquals(0, game.items[9]);
        assertEquals(100, game.funds);
        key(0);
        assertEquals(3, state());
    }
}
