/*
 * Drives BattleScene from a booted scene with a new game. Each test builds its own GameState tied
 * to that scene and lands it on the bandit camp with arrive. It then checks the battle, result and
 * ending states that BattleScene's key handlers switch to. All three tests share the one static
 * scene.
 */
package norsatia;

import static norsatia.Phone.arrive;
import static norsatia.Phone.key;
import static norsatia.Phone.state;
import static norsatia.Phone.waitFor;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battles at the bandit camp, the result and the ending.
 */
public class BattleTest {

    static BattleScene scene;

    @BeforeClass
    public static void boot() throws Exception {
        scene = Phone.boot();
        Phone.newGame();
    }

    @Test
    public void aWonBattlePaysTheRewardAndReturnsToTheMap() {
        GameState game = new GameState(0, 0, 0, scene);
        // Energy 2000 adds 2000 / 5 = 400 to every hit, so each FIRE deals at least 410 plus the
        // hero's attack bonus.
        game.energy = 2000;
        arrive(game, 8);
        assertEquals(16, state());
        for (int round = 0; round < 20 && state() == 16; round++) {
            key(Canvas.FIRE);
        }
        assertEquals(10, state());
        // Rewards come from rewardAmounts[villain % 4], as in handleKeyBattle: ten times that for
        // experience and twenty times for funds, on top of the 50000 a new game holds.
        int reward = NorsatiaGameData.rewardAmounts[scene.villain % 4];
        assertEquals(1, game.kills);
        assertEquals(reward * 10, game.experience);
        assertEquals(50000 + reward * 20, game.funds);
        key(Canvas.FIRE);
        assertEquals(3, state());
    }

    @Test
    public void aLostBattleEndsTheGameAndTheEndingReturnsToTheMenu() {
        GameState game = new GameState(0, 0, 0, scene);
        game.hp = 1;
        arrive(game, 8);
        key(Canvas.FIRE);
        assertEquals(0, game.hp);
        assertEquals(10, state());
        key(Canvas.FIRE);
        assertEquals(18, state());
        key(Canvas.FIRE);
        assertEquals(18, state());
        waitFor("the ending's wait", () -> scene.endingTicks >= BattleScene.ENDING_WAIT);
        key(Canvas.FIRE);
        assertEquals(2, state());
    }

    @Test
    public void titlesFollowExperienceAndHealthFollowsHp() {
        // 4999 must lie below the first threshold, while 12000 already reaches all four, so
        // anything above it stays at title 4.
        assertEquals(0, scene.titleIndex(4999));
        assertEquals(4, scene.titleIndex(12000));
        assertEquals(4, scene.titleIndex(15001));
        GameState game = new GameState(0, 0, 0, scene);
        scene.game = game;
        // With a maxHp of 300, 151 is above half (150), 150 and 76 are above a quarter (75), and
        // 75 is not.
        int[] hps = {151, 150, 76, 75};
        int[] statuses = {0, 1, 1, 2};
        for (int n = 0; n < hps.length; n++) {
            game.hp = hps[n];
            assertEquals(statuses[n], scene.healthStatus());
        }
    }
}
