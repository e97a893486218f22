/*
 * Holds the hero's walking state and stats on a map of linked nodes. Each row of MapData.links
 * gives a node's grid row and column, then four exit slots (indexes 2 to 5) that hold a neighbour
 * node or -1. pickNextNode chooses an exit, moves currentNode and sets state 1. Repeated
 * updateMove calls then slide the screen position over four frames and set state 3, with
 * recomputePosition snapping the coordinates onto the new node. The add, change and spend methods
 * adjust the stats, each clamping to its own limits.
 */
package norsatia;

import java.util.Random;

public final class GameState {

    /**
     * Starts at startNode in state 2, which updateMove leaves untouched until pickNextNode sets
     * state 1. hp, maxHp and minHp all begin at 300, so addMaxHp keeps maxHp at 300 or more while
     * minHp is unchanged.
     */
    public GameState(int map, int heroKind, int startNode, BattleScene scene) {
        halfTileWidth = 16;
        halfTileHeight = 8;
        stepX = 4;
        stepY = 2;
        hpCeiling = 9999;
        moneyMax = 9999;
        route = new int[2][3];
        energyMax = 9999;
        paused = false;
        lastDirection = 3;
        items = new int[10];
        scores = new int[20];
        mode = 0;
        pairs = new int[]{
            0, 0
        };
        buffer = new int[30];
        pendingNode = -1;
        flag = true;
        pressed = new boolean[]{
            false, false
        };
        released = new boolean[]{
            false, false
        };
        enabled = false;
        level = 1;
        combo = 0;
        lastNode = -1;
        random = new Random();
        kills = 0;
        active = true;
        mapIndex = map;
        kind = heroKind;
        stepCount = 0;
        baseX = 0;
        experience = 0;
        hp = 300;
        money = 30;
        funds = 50000;
        maxHp = hp;
        minHp = maxHp;
        currentNode = startNode;
        lastSide = 0;
        speed = 20;
        targetNode = -1;
        energy = 25;
        state = 2;
        // Column 1 of links is the grid column, column 0 the grid row.
        gridColumn = MapData.links[currentNode][1];
        gridRow = MapData.links[currentNode][0];
        // Grid to screen: baseX = (gridRow - gridColumn) * 16, baseY = (gridColumn + gridRow) * 8.
        // For gridColumn 2, gridRow 3: baseX 16, baseY 40, screenX 16 - 88 + 20 = -52, screenY 40 -
        // 102 + 20 = -42.
        screenBaseX = gridColumn * -halfTileWidth + gridRow * halfTileWidth;
        screenBaseY = gridColumn * halfTileHeight + gridRow * halfTileHeight;
        screenX = (screenBaseX - 88) + 20;
        screenY = (screenBaseY - 102) + 20;
        scores[0] = 0;
        for (int i = 5; i < items.length; i++) {
            items[i] = 0;
        }

        items[0] = 2;
        items[1] = 4;
        items[2] = 5;
        items[3] = 13;
        items[4] = 10;
        for (int i = 0; i < 15; i++) {
            scores[i] = 0;
        }

    }

    /**
     * Moves currentNode through one exit. nextDirection records the exit taken, and lastSide
     * records the exit of the new node that leads back, with 4 pairing with 3 and 5 with 2.
     * Setting state 1 makes updateMove start the walk.
     */
    final void pickNextNode() {
        int exits = 0;
        for (int j = 2; j < 6; j++) {
            if (MapData.links[currentNode][j] != -1) {
                exits++;
            }
        }
        // At two or fewer exits the first usable exit in the order 4, 3, 5, 2 that is not lastSide
        // wins. If the only exit is lastSide, no branch matches and currentNode, lastSide and
        // nextDirection keep their values, while state still becomes 1.
        if (exits < 3) {
            if (MapData.links[currentNode][4] != -1 && 4 != lastSide) {
                lastSide = 3;
                nextDirection = 4;
                currentNode = MapData.links[currentNode][4];
            } else if (MapData.links[currentNode][3] != -1 && lastSide != 3) {
                lastSide = 4;
                nextDirection = 3;
                currentNode = MapData.links[currentNode][3];
            } else if (MapData.links[currentNode][5] != -1 && 5 != lastSide) {
                lastSide = 2;
                nextDirection = 5;
                currentNode = MapData.links[currentNode][5];
            } else if (MapData.links[currentNode][2] != -1 && 2 != lastSide) {
                lastSide = 5;
                nextDirection = 2;
                currentNode = MapData.links[currentNode][2];
            }
        } else {
            int k;
            int chance;
            do {
                // Math.abs of the remainder gives 0 to 3, so k is an exit index from 2 to 5 and
                // chance runs from 0 to 99.
                k = Math.abs(random.nextInt() % 4) + 2;
                chance = Math.abs(random.nextInt() % 100);
            } while (MapData.links[currentNode][k] == -1 || k == lastSide || nextDirection == k && chance >= 30);
            currentNode = MapData.links[currentNode][k];
            if (k == 4) {
                lastSide = 3;
            } else if (k == 3) {
                lastSide = 4;
            } else if (k == 2) {
                lastSide = 5;
            } else if (k == 5) {
                lastSide = 2;
            }
            nextDirection = k;
        }
        state = 1;
    }

    /**
     * Advances one frame per call. In state 1 the position moves 4 by 2 per frame along
     * nextDirection: 2 is up-left, 3 up-right, 4 down-left and 5 down-right. Four frames total 16
     * by 8, one grid step of the recomputePosition formula, which then snaps exactly onto the node
     * as state becomes 3. State 5 becomes 6, and other states do nothing.
     */
    public final void updateMove() {
        switch (state) {
            case 2:
            default:
                break;

            case 5:
                state = 6;
                break;

            case 1:
                switch (nextDirection) {
                    case 2:
                        screenBaseX -= stepX;
                        screenBaseY -= stepY;
                        screenX -= stepX;
                        screenY -= stepY;
                        frameIndex++;
                        if (frameIndex == 4) {
                            frameIndex = 0;
                            state = 3;
                            gridColumn = MapData.links[currentNode][1];
                            gridRow = MapData.links[currentNode][0];
                            recomputePosition();
                        }
                        break;

                    case 3:
                        screenBaseX += stepX;
                        screenBaseY -= stepY;
                        screenX += stepX;
                        screenY -= stepY;
                        frameIndex++;
                        if (frameIndex == 4) {
                            frameIndex = 0;
                            state = 3;
                            gridColumn = MapData.links[currentNode][1];
                            gridRow = MapData.links[currentNode][0];
                            recomputePosition();
                        }
                        break;

                    case 4:
                        screenBaseX -= stepX;
                        screenBaseY += stepY;
                        screenX -= stepX;
                        screenY += stepY;
                        // For the downward directions 4 and 5 the grid coordinates switch to the
                        // destination on the first frame; for 2 and 3 they switch only when the
                        // step ends.
                        if (frameIndex == 0) {
                            gridColumn = MapData.links[currentNode][1];
                            gridRow = MapData.links[currentNode][0];
                        }
                        frameIndex++;
                        if (frameIndex == 4) {
                            frameIndex = 0;
                            recomputePosition();
                            state = 3;
                        }
                        break;

                    case 5:
                        screenBaseX += stepX;
                        screenBaseY += stepY;
                        screenX += stepX;
                        screenY += stepY;
                        if (frameIndex == 0) {
                            gridColumn = MapData.links[currentNode][1];
                            gridRow = MapData.links[currentNode][0];
                        }
                        frameIndex++;
                        if (frameIndex == 4) {
                            frameIndex = 0;
                            state = 3;
                            recomputePosition();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Adds i when both bounds match, j in mode 9, and otherwise a random amount from i to j - 1.
     * For example, i 10 and j 20 adds 10 plus 0 to 9. i == j is tested first because j - i of zero
     * would divide by zero. The result is clamped to 0 through moneyMax.
     */
    final void addMoney(int i, int j) {
        if (i == j) {
            money += i;
        } else if (mode == 9) {
            money += j;
        } else {
            money += i + Math.abs(random.nextInt() % (j - i));
        }
        if (money > moneyMax) {
            money = moneyMax;
        }
        if (money < 0) {
            money = 0;
        }
    }

    /**
     * Same rule as addMoney, clamped to 0 through energyMax.
     */
    final void addEnergy(int i, int j) {
        if (i == j) {
            energy += i;
        } else if (mode == 9) {
            energy += j;
        } else {
            energy += i + Math.abs(random.nextInt() % (j - i));
        }
        if (energy > energyMax) {
            energy = energyMax;
        }
        if (energy < 0) {
            energy = 0;
        }
    }

    /**
     * Same choice of amount as addMoney. maxHp is then held between minHp and hpCeiling, and hp is
     * cut down to a lowered maximum.
     */
    final void addMaxHp(int i, int j) {
        if (i == j) {
            maxHp += i;
        } else if (mode == 9) {
            maxHp += j;
        } else {
            maxHp += i + Math.abs(random.nextInt() % (j - i));
        }
        if (maxHp > hpCeiling) {
            maxHp = hpCeiling;
        }
        if (maxHp < minHp) {
            maxHp = minHp;
        }
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

    /**
     * Losses count fully in damageTaken before clamping: hp 50 with i = -80 adds 80 to damageTaken
     * and leaves hp at 0. Gains stop at maxHp.
     */
    final void changeHp(int i) {
        hp += i;
        if (i < 0) {
            damageTaken -= i;
        }
        if (hp > maxHp) {
            hp = maxHp;
        }
        if (hp < 0) {
            hp = 0;
        }
    }

    /**
     * Funds have only a floor of 0, with no upper clamp.
     */
    final void addFunds(int i) {
        funds += i;
        if (funds < 0) {
            funds = 0;
        }
    }

    /**
     * All or nothing: hp drops and damageTaken grows only when hp covers the cost, and hp may
     * reach exactly 0. Otherwise nothing changes and false is returned.
     */
    public final boolean spendHp(int i) {
        if (hp >= i) {
            hp -= i;
            damageTaken += i;
            return true;
        } else {
            return false;
        }
    }

    public final boolean spendFunds(int i) {
        if (funds >= i) {
            funds -= i;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only gains feed bonusExperience, at half rounded down, so a gain of 7 adds 3. Losses floor
     * experience at 0 and leave the bonus alone.
     */
    final void addExperience(int i) {
        experience += i;
        if (i > 0) {
            bonusExperience += i * 50 / 100;
        }
        if (experience < 0) {
            experience = 0;
        }
    }

    /**
     * Snaps grid and screen coordinates to currentNode with the constructor's formula, undoing any
     * drift from per-frame steps.
     */
    final void recomputePosition() {
        gridColumn = MapData.links[currentNode][1];
        gridRow = MapData.links[currentNode][0];
        screenBaseX = gridColumn * -halfTileWidth + gridRow * halfTileWidth;
        screenBaseY = gridColumn * halfTileHeight + gridRow * halfTileHeight;
        screenX = (screenBaseX - 88) + 20;
        screenY = (screenBaseY - 102) + 20;
    }

    private int halfTileWidth, halfTileHeight, // 单位网格大小/2
            stepX, stepY; // 在游戏地图移动步长
    int mapIndex; // 游戏使用的MAP编号

    int kills,
            experience,
            bonusExperience,
            level,
            baseX;
    /**
     * state is 2 when idle, 1 while walking and 3 after a step ends. frameIndex counts 0 to 3
     * within a step.
     */
    int frameIndex,
            state,
            targetNode,
            stepCount,
            hp,
            maxHp,
            minHp,
            damageTaken,
            speed,
            turnCount,
            energy,
            money,
            bonus,
            funds,
            rank,
            combo;
    int hpCeiling,
            energyMax,
            moneyMax;
    /**
     * currentNode indexes MapData.links. lastSide is the exit of currentNode leading back, and is
     * 0, matching no exit, at the start.
     */
    int route[][],
            currentNode,
            lastNode,
            nextDirection,
            screenX,
            screenY,
            screenBaseX,
            screenBaseY,
            gridColumn,
            gridRow,
            lastSide,
            lastDirection,
            pendingNode;
    boolean paused;
    int kind;
    /**
     * In mode 9 the ranged gains in addMoney, addEnergy and addMaxHp take their upper bound.
     */
    int items[],
            scores[],
            mode,
            pairs[];
    int buffer[];
    boolean flag,
            pressed[],
            released[],
            active,
            enabled;
    Random random;
}
