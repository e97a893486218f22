package norsatia;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;

/**
 * The game's one scene: every screen of ScreenCanvas, from the story to the ending.
 */
public class BattleScene extends ScreenCanvas {

    public BattleScene(NorsaTiaMidlet midlet) {
        super(midlet);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        random = new Random();
        images = new Image[imageOffsets.length];
        storyLines = new Vector();
        for (int i = 0; i < NorsatiaGameData.characterNames.length; i++) {
            storyLines.addElement(NorsatiaGameData.characterNames[i]);
            Vector lines = wrap(NorsatiaGameData.characterBackstories[i], WIDTH - 8);
            for (int j = 0; j < lines.size(); j++) {
                storyLines.addElement(lines.elementAt(j));
            }
            storyLines.addElement("");
        }
        storyY = HEIGHT;
        musicOn = true;
        dice = 1;
    }

    /**
     * Splits text into lines no wider than width pixels, breaking between any two characters.
     */
    private final Vector wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 1; i < text.length(); i++) {
            if (font.substringWidth(text, start, i + 1 - start) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        lines.addElement(text.substring(start));
        return lines;
    }

    private final void drawLines(Graphics g, Vector lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x, y + i * font.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Fills the whole canvas with the background, then keeps drawing to the WIDTH x HEIGHT area
     * that the ticks repaint, and readies the font and text colour.
     */
    private final void clear(Graphics g) {
        g.setColor(NorsatiaGameData.colorCodes[0]);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.clipRect(0, 0, WIDTH, HEIGHT);
        g.setFont(font);
        g.setColor(NorsatiaGameData.colorCodes[2]);
    }

    private final void drawBox(Graphics g, int y, int height) {
        g.setColor(NorsatiaGameData.colorCodes[3]);
        g.fillRect(4, y, WIDTH - 8, height);
        g.setColor(NorsatiaGameData.colorCodes[1]);
        g.drawRect(4, y, WIDTH - 9, height - 1);
        g.setColor(NorsatiaGameData.colorCodes[2]);
    }

    private final void drawCentered(Graphics g, String text, int y) {
        g.drawString(text, WIDTH / 2, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Moves index by delta within 0..count - 1, wrapping around at both ends.
     */
    private final int cycle(int index, int delta, int count) {
        return (index + delta + count) % count;
    }

    /**
     * -1 for the game action back, 1 for forward, else 0.
     */
    private final int direction(int keyCode, int back, int forward) {
        int action = getGameAction(keyCode);
        if (action == back) {
            return -1;
        }
        return action == forward ? 1 : 0;
    }

    protected final void drawStory(Graphics g) {
        clear(g);
        drawLines(g, storyLines, 4, storyY);
    }

    /**
     * Scrolls the story up; once its last line has left the top, the title menu follows.
     */
    protected final void doMenuAction() {
        storyY -= 3;
        if (storyY + storyLines.size() * font.getHeight() < 0) {
            changeState(2);
        }
    }

    protected final void handleKeyStory(int i) {
        changeState(2);
    }

    protected final void drawMenu(Graphics g) {
        clear(g);
        for (int r = 0; r < menuRows.length; r++) {
            g.setColor(NorsatiaGameData.colorCodes[r == menuIndex ? 5 : 2]);
            drawCentered(g, NorsatiaGameData.menuLabels[menuRows[r]], 70 + r * 24);
        }
    }

    protected final void handleKeyHelp(int i) {
        if (getGameAction(i) != FIRE) {
            menuIndex = cycle(menuIndex, direction(i, UP, DOWN), menuRows.length);
        } else if (menuIndex == 0) {
            changeState(1);
        } else if (menuIndex == 1) {
            helpPage = 1;
            changeState(11);
        } else {
            changeState(7);
        }
    }

    protected final void drawHelp(Graphics g) {
        clear(g);
        drawCentered(g, NorsatiaGameData.menuLabels[7], 8);
        g.drawString(NorsatiaGameData.itemNames[helpPage] + " " + NorsatiaGameData.itemPrices[helpPage], 8, 40, Graphics.LEFT | Graphics.TOP);
        g.drawString(NorsatiaGameData.itemEffectTexts[helpPage][0], 8, 40 + font.getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString(NorsatiaGameData.itemEffectTexts[helpPage][1], 8, 40 + 2 * font.getHeight(), Graphics.LEFT | Graphics.TOP);
        drawCentered(g, helpPage + "/" + (NorsatiaGameData.itemNames.length - 1), HEIGHT - 20);
    }

    /**
     * Pages run over items 1 to 29; item 0 is "no item".
     */
    protected final void handleKeyDialog(int i) {
        if (i == BACK_KEY) {
            changeState(2);
        } else {
            helpPage = 1 + cycle(helpPage - 1, direction(i, LEFT, RIGHT), NorsatiaGameData.itemNames.length - 1);
        }
    }

    protected final void drawDialog(Graphics g) {
        drawBox(g, 70, 50);
        drawCentered(g, "暂停", 76);
        drawCentered(g, NorsatiaGameData.menuLabels[5], 96);
    }

    protected final void handleKeyMap(int i) {
        changeState(savedState);
    }

    protected final void drawIntro(Graphics g) {
        clear(g);
        drawCentered(g, "< " + NorsatiaGameData.characterNames[kind] + " >", 8);
        drawLines(g, wrap(NorsatiaGameData.characterBackstories[kind], WIDTH - 8), 4, 32);
    }

    /**
     * Only a FIRE press made on this screen counts, so the release of the menu's FIRE that opened
     * it starts nothing.
     */
    protected final void handleKeyIntro(int i) {
        if (getGameAction(i) == FIRE) {
            firePressed = true;
        } else {
            kind = cycle(kind, direction(i, LEFT, RIGHT), NorsatiaGameData.characterNames.length);
        }
    }

    protected final void handleReleaseIntro(int i) {
        if (firePressed && getGameAction(i) == FIRE) {
            firePressed = false;
            game = new GameState(0, kind, 0, this);
            loadIndex = 0;
            steps = 0;
            rolling = false;
            changeState(15);
        }
    }

    /**
     * Loads a few archive images each paint, in index order from the file opened on the first
     * paint; after the last one it waits in state 12 for a key.
     */
    protected final void drawLoading(Graphics g) {
        if (loadIndex == 0) {
            openResource();
        }
        for (int n = 0; n < 8 && loadIndex < images.length; n++) {
            images[loadIndex] = loadImage(loadIndex, true);
            loadIndex++;
        }
        clear(g);
        g.drawRect(20, 90, WIDTH - 40, 8);
        g.fillRect(20, 90, (WIDTH - 40) * loadIndex / images.length, 8);
        drawCentered(g, "背景音乐 " + (musicOn ? "开" : "关"), 120);
        drawCentered(g, NorsatiaGameData.settingTexts[0][0], 140);
        drawCentered(g, NorsatiaGameData.settingTexts[0][1], 140 + font.getHeight());
        if (loadIndex == images.length) {
            closeResource();
            drawCentered(g, "按任意键开始", 60);
            setState(12);
        }
    }

    protected final void handleKeyOption(int i) {
        musicOn = !musicOn;
    }

    /**
     * The player is made once and looped; later games only start or stop it.
     */
    protected final void handleKeyLoading(int i) {
        try {
            if (musicOn) {
                if (player == null) {
                    player = Manager.createPlayer(getClass().getResourceAsStream("/NorsaTia.mid"), "audio/midi");
                    player.setLoopCount(-1);
                }
                player.start();
            } else if (player != null) {
                player.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        changeState(3);
    }

    /**
     * Nodes are drawn on the diamond grid that GameState uses for the hero, the screen following
     * the hero; the hero is mirrored while walking right on screen (directions 3 and 5).
     */
    protected final void drawMap(Graphics g) {
        clear(g);
        for (int n = 0; n < MapData.links.length; n++) {
            int x = (MapData.links[n][0] - MapData.links[n][1]) * 16 - game.screenX;
            int y = (MapData.links[n][0] + MapData.links[n][1]) * 8 - game.screenY;
            drawRegionAt(images[placeImages[MapData.places[n]]], x, y, Graphics.HCENTER | Graphics.VCENTER, Sprite.TRANS_NONE, g);
        }
        int transform = game.nextDirection == 3 || game.nextDirection == 5 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        drawRegionAt(images[heroImages[game.kind]], game.screenBaseX - game.screenX, game.screenBaseY - game.screenY,
                Graphics.HCENTER | Graphics.BOTTOM, transform, g);
        int y = HEIGHT - 2 * font.getHeight();
        g.setColor(NorsatiaGameData.colorCodes[3]);
        g.fillRect(0, y, WIDTH, HEIGHT - y);
        g.setColor(NorsatiaGameData.colorCodes[2]);
        g.drawString(NorsatiaGameData.characterNames[game.kind] + " " + game.hp + "/" + game.maxHp + " 内力" + game.energy,
                2, y, Graphics.LEFT | Graphics.TOP);
        g.drawString("银两" + game.funds + " " + NorsatiaGameData.equipmentNames[11] + (rolling ? dice : steps),
                2, y + font.getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * FIRE starts the dice only while the hero stands with no steps left.
     */
    protected final void handleKeyShop(int i) {
        if (i == BACK_KEY) {
            changeState(2);
        } else if (getGameAction(i) == FIRE && !rolling && steps == 0 && game.state != 1) {
            rolling = true;
        }
    }

    protected final void handleReleaseMap(int i) {
        if (rolling && getGameAction(i) == FIRE) {
            rolling = false;
            steps = dice;
        }
    }

    /**
     * Rolls the dice, walks one animation frame, starts the next link while steps are left, and
     * runs the landing rule on arrival at the last node.
     */
    protected final void doIntroAction() {
        if (rolling) {
            dice = 1 + random.nextInt(6);
        }
        game.updateMove();
        if (game.state != 1 && steps > 0) {
            game.pickNextNode();
            steps--;
        } else if (game.state == 3 && steps == 0) {
            game.state = 2;
            land();
        }
    }

    /**
     * The rule of the place under the hero: shop and camp open their screens; inn, training point
     * and road open the message with what changed.
     */
    private final void land() {
        int hp = game.hp;
        int energy = game.energy;
        switch (MapData.places[game.currentNode]) {
            case 5:
                shopIndex = 1;
                note = null;
                changeState(9);
                return;

            case 8:
                villain = random.nextInt(NorsatiaGameData.villainNames.length);
                villainHp = 100 + 20 * villain;
                heroHit = villainHit = 0;
                changeState(16);
                return;

            case 6:
                if (game.spendFunds(100)) {
                    game.changeHp(NorsatiaGameData.healAmounts[game.kind]);
                    showMessage(NorsatiaGameData.locationNames[6] + " 银两-100 生命+" + (game.hp - hp));
                } else {
                    showMessage("银两不足");
                }
                return;

            case 3:
                if (game.spendHp(20)) {
                    game.addEnergy(10, 20);
                    showMessage(NorsatiaGameData.locationNames[3] + " 生命-20 内力+" + (game.energy - energy));
                } else {
                    showMessage("生命不足");
                }
                return;

            default:
                showMessage(roadEvent());
        }
    }

    /**
     * Event e in 0..13: even is good and odd bad, and e / 2 picks the counter and its range. The
     * amount is added through the counter's own clamps, so the text ends with the real change.
     */
    private final String roadEvent() {
        int e = random.nextInt(14);
        String[] lines = NorsatiaGameData.eventDescriptions[e];
        int k = e / 2;
        int amount = eventRanges[k][0] + random.nextInt(eventRanges[k][1] - eventRanges[k][0] + 1);
        if (e % 2 == 1) {
            amount = -amount;
        }
        int before;
        int after;
        switch (k) {
            case 1:
                before = game.energy;
                game.addEnergy(amount, amount);
                after = game.energy;
                break;

            case 2:
                before = game.speed;
                game.speed += amount;
                after = game.speed;
                break;

            case 3:
                before = game.maxHp;
                game.addMaxHp(amount, amount);
                after = game.maxHp;
                break;

            case 5:
            case 6:
                before = game.funds;
                game.addFunds(amount);
                after = game.funds;
                break;

            default:
                before = game.money;
                game.addMoney(amount, amount);
                after = game.money;
        }
        return lines[random.nextInt(lines.length)] + " " + counterNames[k] + (after >= before ? "+" : "") + (after - before);
    }

    private final void showMessage(String text) {
        message = text;
        shown = 0;
        closing = false;
        changeState(17);
    }

    protected final void drawPause(Graphics g) {
        drawMap(g);
        drawBox(g, 100, HEIGHT - 104);
        drawLines(g, wrap(message.substring(0, shown), WIDTH - 16), 8, 104);
    }

    protected final void doDialogAction() {
        if (shown < message.length()) {
            shown++;
        }
    }

    /**
     * A press while the text types out shows all of it; a press after that marks the box, and the
     * release closes it.
     */
    protected final void handleKeyPause(int i) {
        if (shown < message.length()) {
            shown = message.length();
        } else {
            closing = true;
        }
    }

    protected final void handleReleaseDialog(int i) {
        if (closing) {
            changeState(3);
        }
    }

    protected final void drawShop(Graphics g) {
        clear(g);
        drawCentered(g, NorsatiaGameData.locationNames[5], 2);
        int count = NorsatiaGameData.itemNames.length - 1;
        int first = Math.min(Math.max(shopIndex - 2, 1), count - SHOP_ROWS + 1);
        for (int n = first; n < first + SHOP_ROWS; n++) {
            g.setColor(NorsatiaGameData.colorCodes[n == shopIndex ? 5 : 2]);
            int y = 20 + (n - first) * font.getHeight();
            g.drawString(NorsatiaGameData.itemNames[n], 8, y, Graphics.LEFT | Graphics.TOP);
            g.drawString("" + NorsatiaGameData.itemPrices[n], WIDTH - 8, y, Graphics.RIGHT | Graphics.TOP);
        }
        g.setColor(NorsatiaGameData.colorCodes[2]);
        int y = 24 + SHOP_ROWS * font.getHeight();
        g.drawString(NorsatiaGameData.itemEffectTexts[shopIndex][0], 8, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(NorsatiaGameData.itemEffectTexts[shopIndex][1], 8, y + font.getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawString("银两" + game.funds, 8, HEIGHT - font.getHeight(), Graphics.LEFT | Graphics.TOP);
        if (note != null) {
            g.drawString(note, WIDTH - 8, HEIGHT - font.getHeight(), Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * FIRE buys the cursor item into the first empty slot; a full bag or short funds leave both
     * bag and funds as they were.
     */
    protected final void handleKeyMenu(int i) {
        if (i == BACK_KEY) {
            changeState(3);
        } else if (getGameAction(i) != FIRE) {
            shopIndex = 1 + cycle(shopIndex - 1, direction(i, UP, DOWN), NorsatiaGameData.itemNames.length - 1);
        } else {
            int slot = 0;
            while (slot < game.items.length && game.items[slot] != 0) {
                slot++;
            }
            if (slot == game.items.length) {
                note = "道具已满";
            } else if (game.spendFunds(NorsatiaGameData.itemPrices[shopIndex])) {
                game.items[slot] = shopIndex;
                note = "购买成功";
            } else {
                note = "银两不足";
            }
            noteTicks = 0;
        }
    }

    protected final void doShopAction() {
        if (note != null && ++noteTicks > 20) {
            note = null;
        }
    }

    /**
     * 0 (healthy) above half of maxHp, 1 above a quarter, else 2.
     */
    final int healthStatus() {
        if (game.hp > game.maxHp / 2) {
            return 0;
        }
        return game.hp > game.maxHp / 4 ? 1 : 2;
    }

    protected final void drawBattle(Graphics g) {
        clear(g);
        g.drawString(NorsatiaGameData.villainNames[villain], 8, 20, Graphics.LEFT | Graphics.TOP);
        g.drawString(villainHp + (heroHit > 0 ? " -" + heroHit : ""), 8, 20 + font.getHeight(), Graphics.LEFT | Graphics.TOP);
        drawRegionAt(images[heroImages[game.kind]], WIDTH / 2, 120, Graphics.HCENTER | Graphics.BOTTOM, Sprite.TRANS_NONE, g);
        int y = 130;
        g.drawString(NorsatiaGameData.characterNames[game.kind] + " " + NorsatiaGameData.healthStatusNames[healthStatus()],
                8, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(game.hp + "/" + game.maxHp + (villainHit > 0 ? " -" + villainHit : ""), 8, y + font.getHeight(),
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * One round per FIRE: the hero strikes, and a villain still standing strikes back.
     */
    protected final void handleKeyBattle(int i) {
        if (getGameAction(i) != FIRE) {
            return;
        }
        heroHit = 10 + game.energy / 5 + NorsatiaGameData.attackBonuses[game.kind] + random.nextInt(10);
        villainHit = 0;
        villainHp -= heroHit;
        if (villainHp > 0) {
            villainHit = 10 + villain + random.nextInt(10) - NorsatiaGameData.defenseBonuses[game.kind];
            game.changeHp(-villainHit);
        } else {
            villainHp = 0;
        }
        gainedExperience = gainedFunds = 0;
        if (villainHp == 0) {
            game.kills++;
            gainedExperience = NorsatiaGameData.rewardAmounts[villain % 4] * 10;
            gainedFunds = NorsatiaGameData.rewardAmounts[villain % 4] * 20;
            game.addExperience(gainedExperience);
            game.addFunds(gainedFunds);
            changeState(10);
        } else if (game.hp == 0) {
            changeState(10);
        }
    }

    protected final void drawResult(Graphics g) {
        clear(g);
        drawCentered(g, villainHp == 0 ? "胜利" : "败北", 40);
        drawCentered(g, "经验+" + gainedExperience, 80);
        drawCentered(g, "银两+" + gainedFunds, 80 + font.getHeight());
        drawCentered(g, "生命" + game.hp + "/" + game.maxHp, 80 + 2 * font.getHeight());
    }

    protected final void handleKeyResult(int i) {
        endingTicks = 0;
        changeState(game.hp == 0 ? 18 : 3);
    }

    /**
     * The first title whose threshold is above the experience; 4, the last, when none is.
     */
    final int titleIndex(int experience) {
        int i = 0;
        while (i < 4 && NorsatiaGameData.moneyThresholds[i] <= experience) {
            i++;
        }
        return i;
    }

    protected final void drawEnding(Graphics g) {
        clear(g);
        drawCentered(g, NorsatiaGameData.characterNames[game.kind], 30);
        drawCentered(g, NorsatiaGameData.titleNames[titleIndex(game.experience)], 60);
        drawCentered(g, "击败" + game.kills + " 经验" + game.experience, 90);
        if (endingTicks >= ENDING_WAIT) {
            drawCentered(g, "按任意键", 150);
        }
    }

    protected final void doMapAction() {
        endingTicks++;
    }

    protected final void handleKeyEnding(int i) {
        if (endingTicks >= ENDING_WAIT) {
            changeState(2);
        }
    }

    /**
     * The right soft key.
     */
    static final int BACK_KEY = -7;
    /**
     * Ticks of 60 ms before the ending takes a key, about a second.
     */
    static final int ENDING_WAIT = 17;
    static final int SHOP_ROWS = 6;
    /**
     * menuLabels rows of the title menu: new game, guide, exit.
     */
    static final int menuRows[] = {0, 7, 9};
    /**
     * Archive index of each place's image, by locationNames index: road 0, training point 3 (index
     * 12), shop 5 (13), inn 6 (14), camp 8 (15).
     */
    static final int placeImages[] = {0, 0, 0, 12, 0, 13, 14, 0, 15};
    /**
     * Archive index of each hero's image: 阮龙 20, 晓晓 21, 秦枫 22, 菲花 23.
     */
    static final int heroImages[] = {20, 21, 22, 23};
    /**
     * Road event ranges by e / 2: 声望, 内力, 身法, 生命上限, 声望, 银两, 银两.
     */
    static final int eventRanges[][] = {{10, 30}, {5, 15}, {5, 5}, {10, 30}, {10, 30}, {100, 500}, {100, 500}};
    static final String counterNames[] = {"声望", "内力", "身法", "生命上限", "声望", "银两", "银两"};
    GameState game;
    Image images[];
    private Font font;
    private Random random;
    Vector storyLines;
    int storyY;
    int menuIndex;
    int helpPage;
    int kind;
    boolean firePressed;
    int loadIndex;
    boolean musicOn;
    boolean rolling;
    int dice;
    int steps;
    String message;
    int shown;
    boolean closing;
    int shopIndex;
    String note;
    int noteTicks;
    int villain;
    int villainHp;
    int heroHit;
    int villainHit;
    int gainedExperience;
    int gainedFunds;
    int endingTicks;
}
