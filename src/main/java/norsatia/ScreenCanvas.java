/*
 * Base canvas that runs the game loop and loads images. A timer posts tick to the event thread,
 * where updateState runs the per-state action hook and repaints the full screen synchronously.
 * paint, keyPressed and keyReleased choose a subclass hook from the same state field. The busy
 * flag, set while a handler, paint or changeState runs, makes a tick that finds it set do nothing.
 * Images come from one packed resource, located by the offset and size tables, and are rebuilt as
 * PNG data in memory.
 */
package norsatia;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public abstract class ScreenCanvas extends Canvas {

    /**
     * The refresh list has room for one rectangle, stored as four rows of one column each.
     */
    public ScreenCanvas(NorsaTiaMidlet wulinmidlet) {
        playerPaused = false;
        midlet = wulinmidlet;
        refreshRects = new int[4][1];
        busy = false;
        setFullScreenMode(true);
    }

    public final void setState(int newState) {
        state = newState;
    }

    public final void setRefreshRect(int left, int top, int right, int bottom) {
        // An inverted rectangle is reported and dropped before any clipping.
        if (right < left || bottom < top) {
            System.out.println("error param at setRefreshRect()");
            return;
        }
        // A full-screen rectangle first empties the list, so it fits even when the single slot is
        // taken.
        if (left == 0 && top == 0 && right == WIDTH && bottom == HEIGHT) {
            refreshCount = 0;
        }
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right > WIDTH) {
            right = WIDTH;
        }
        if (bottom > HEIGHT) {
            bottom = HEIGHT;
        }
        addRefreshRect(left, top, right, bottom);
    }

    private final void addRefreshRect(int left, int top, int right, int bottom) {
        // A second add before refreshCount is reset by updateState, changeState or a full-screen
        // rectangle throws.
        if (refreshCount == 1) {
            System.out.println("error: reach max refresh rect count,change ths max value");
            throw new ArrayIndexOutOfBoundsException("reach max refresh rect count,change ths max value");
        } else {
            refreshRects[0][refreshCount] = left;
            refreshRects[1][refreshCount] = right;
            refreshRects[2][refreshCount] = top;
            refreshRects[3][refreshCount] = bottom;
            refreshCount++;
            return;
        }
    }

    /**
     * Sets busy so that a tick arriving meanwhile is skipped. The show flags are cleared even when
     * newState matches the current state. Only a real change resets the refresh list and forces an
     * immediate full repaint.
     */
    protected final void changeState(int newState) {
        busy = true;
        System.gc();

        showHelp = showMenu = showScore = showShop = showDialog = false;

        if (newState != state) {
            state = newState;
            refreshCount = 0;
            repaint(0, 0, WIDTH, HEIGHT);
            serviceRepaints();
        }

        busy = false;
    }

    /**
     * Builds the shared buffer with the 16 header bytes that loadImage places each entry after.
     * 20000 bytes holds the largest listed entry, 5256 bytes, plus its 28 fixed bytes.
     */
    private void initPngHeader() {
        bufferImage = new byte[20000];
        /* 初始化PNG头：文件签名 + IHDR块长度与类型，其余数据从资源文件读取 */
        bufferImage[0] = (byte) 0x89;
        bufferImage[1] = (byte) 0x50;
        bufferImage[2] = (byte) 0x4e;
        bufferImage[3] = (byte) 0x47;
        bufferImage[4] = (byte) 0x0d;
        bufferImage[5] = (byte) 0x0a;
        bufferImage[6] = (byte) 0x1a;
        bufferImage[7] = (byte) 0x0a;
        bufferImage[8] = (byte) 0x00;
        bufferImage[9] = (byte) 0x00;
        bufferImage[10] = (byte) 0x00;
        bufferImage[11] = (byte) 0x0d;
        bufferImage[12] = (byte) 0x49;
        bufferImage[13] = (byte) 0x48;
        bufferImage[14] = (byte) 0x44;
        bufferImage[15] = (byte) 0x52;
    }

    /**
     * Reopens the stream at the file start and resets lastImageIndex to -1. The next sequential
     * loadImage then skips by the entry's absolute offset.
     */
    public final void openResource() {
        try {
            if (resourceFile != null) {
                resourceFile.close();
                resourceFile = null;
            }
            lastImageIndex = -1;
            resourceFile = new DataInputStream(this.getClass().getResourceAsStream("/NorsaTia.boq"));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Also drops the image buffer, so the next loadImage rebuilds the header. Close errors are
     * ignored.
     */
    public final void closeResource() {
        releaseImageBuffer();
        try {
            if (resourceFile != null) {
                resourceFile.close();
                resourceFile = null;
            }
        } catch (IOException ex) {
        }
    }

    /**
     * With isOpenFile true the stream from openResource stays open and is read forward only:
     * lastImageIndex marks where the previous read ended, so indexes must come in increasing order
     * until the file is reopened. With false a fresh stream of its own is opened, read from the
     * entry's offset and closed here. Errors are printed and null is returned.
     */
    public final Image loadImage(int index, boolean isOpenFile) {
        Image image = null;
        try {
            DataInputStream file = resourceFile;
            if (!isOpenFile) {
                file = new DataInputStream(this.getClass().getResourceAsStream("/NorsaTia.boq"));
            }
            if (bufferImage == null) {
                initPngHeader();
            }
            // Entries lie back to back (0 + 107 = 107 and 107 + 90 = 197 are the next offsets).
            // After entry 1, reading entry 3 skips 393 - 107 - 90 = 196 bytes, which is exactly
            // entry 2, and consecutive indexes skip 0.
            int toSkip = 0;
            if (lastImageIndex < 0 || !isOpenFile) {
                toSkip = imageOffsets[index];
            } else {
                toSkip = imageOffsets[index] - imageOffsets[lastImageIndex] - imageSizes[lastImageIndex];
            }

            int skipped = 0;
            while (skipped != toSkip) // skipBytes may skip fewer bytes than requested
            {
                skipped += file.skipBytes(toSkip - skipped);
            }

            int imageSize = imageSizes[index];
            // Entry bytes follow the header at offset 16 and twelve fixed bytes follow them, so
            // createImage gets 28 + size bytes, for example 118 bytes for entry 1.
            file.readFully(bufferImage, 16, imageSize);
            bufferImage[16 + imageSize] = (byte) 0x00;
            bufferImage[17 + imageSize] = (byte) 0x00;
            bufferImage[18 + imageSize] = (byte) 0x00;
            bufferImage[19 + imageSize] = (byte) 0x00;
            bufferImage[20 + imageSize] = (byte) 0x49;
            bufferImage[21 + imageSize] = (byte) 0x45;
            bufferImage[22 + imageSize] = (byte) 0x4e;
            bufferImage[23 + imageSize] = (byte) 0x44;
            bufferImage[24 + imageSize] = (byte) 0xae;
            bufferImage[25 + imageSize] = (byte) 0x42;
            bufferImage[26 + imageSize] = (byte) 0x60;
            bufferImage[27 + imageSize] = (byte) 0x82;
            image = Image.createImage(bufferImage, 0, 28 + imageSize);
            // Only the shared stream records its position. A private stream is closed and leaves
            // lastImageIndex alone.
            if (!isOpenFile) {
                file.close();
            } else {
                lastImageIndex = index;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return image;
    }

    /**
     * The next loadImage rebuilds the buffer through initPngHeader.
     */
    public final void releaseImageBuffer() {
        bufferImage = null;
    }

    /**
     * The timer is cancelled and cleared so that showNotify creates a fresh one. savedState is
     * kept only when the state is not already 5, so a second hide in a row does not overwrite it
     * with 5.
     */
    protected final void hideNotify() {
        timer.cancel();
        timer = null;
        if (state != 5) {
            savedState = state;
        }
        changeState(5);
        try {
            // Only a playing player is stopped and marked for resuming.
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
                playerPaused = true;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Creates the tick only when none exists, so repeated shows never stack timers: first run
     * after 100 ms, then every 60 ms, handed to the event thread so that it never overlaps a key
     * handler or a paint.
     */
    protected final void showNotify() {
        if (null == timer) {
            timer = new Timer();
            timer.schedule(new TimerTask() {

                public final void run() {
                    Display.getDisplay(midlet).callSerially(tick);
                }
            }, 100L, 60L);
        }
        try {
            // Music resumes only if hideNotify stopped it. A player that was already stopped stays
            // stopped.
            if (player != null && playerPaused) {
                player.start();
                playerPaused = false;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Returns at once while busy is set, so the action and repaint are skipped for that tick.
     */
    private void updateState() {
        if (busy) {
            return;
        }
        busy = true;
        // States route by number. The same number reaches differently named hooks here, in
        // keyPressed and in paint: 3 gives doIntroAction, handleKeyShop and drawMap. State 7 exits
        // the MIDlet from inside the tick.
        switch (state) {
            case 3:
                doIntroAction();
                break;

            case 17:
                doDialogAction();
                break;

            case 7:
                midlet.exitApp();
                break;

            case 9:
                doShopAction();
                break;

            case 8:
                doMenuAction();
                break;

            case 15:
            default:
                break;

            case 18:
                doMapAction();
                break;
        }
        // Each tick repaints the full screen and waits for the paint, then empties the refresh
        // list for the next tick.
        repaint(0, 0, WIDTH, HEIGHT);
        serviceRepaints();
        refreshCount = 0;
        busy = false;
    }

    /**
     * Holds busy during the handler so that a tick finding it set does nothing. States without a
     * case, such as 4, 6, 7, 13 and 14, ignore key presses.
     */
    protected final void keyPressed(int i) {
        busy = true;
        switch (state) {
            case 1:
                handleKeyIntro(i);
                break;

            case 15:
                handleKeyOption(i);
                break;

            case 16:
                handleKeyBattle(i);
                break;

            case 2:
                handleKeyHelp(i);
                break;

            case 3:
                handleKeyShop(i);
                break;

            case 4:
            case 6:
            case 7:
            case 13:
            case 14:
            default:
                break;

            case 17:
                handleKeyPause(i);
                break;

            case 9:
                handleKeyMenu(i);
                break;

            case 11:
                handleKeyDialog(i);
                break;

            case 18:
                handleKeyEnding(i);
                break;

            case 12:
                handleKeyLoading(i);
                break;

            case 10:
                handleKeyResult(i);
                break;

            case 5:
                handleKeyMap(i);
                break;

            case 8:
                handleKeyStory(i);
                break;
        }
        busy = false;
    }

    /**
     * Only states 1, 3 and 17 react to a key release.
     */
    protected final void keyReleased(int i) {
        busy = true;
        switch (state) {
            case 1:
                handleReleaseIntro(i);
                break;

            case 3:
                handleReleaseMap(i);
                break;

            case 17:
                handleReleaseDialog(i);
                break;

            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            default:
                break;
        }
        busy = false;
    }

    /**
     * States 6, 7, 19 and any unlisted state draw nothing.
     */
    protected final void paint(Graphics graphics) {
        busy = true;
        switch (state) {
            case 1:
                drawIntro(graphics);
                break;

            case 17:
                drawPause(graphics);
                break;

            case 2:
                drawMenu(graphics);
                break;

            case 18:
                drawEnding(graphics);
                break;

            case 11:
                drawHelp(graphics);
                break;

            case 15:
                drawLoading(graphics);
                break;

            case 10:
                drawResult(graphics);
                break;

            case 3:
                drawMap(graphics);
                break;

            case 5:
                drawDialog(graphics);
                break;

            case 16:
                drawBattle(graphics);
                break;

            case 19:
            default:
                break;

            case 7:
                break;

            case 9:
                drawShop(graphics);
                break;

            case 8:
                drawStory(graphics);
                break;

            case 6:
                break;
        }
        busy = false;
    }

    protected abstract void handleKeyIntro(int i);

    protected abstract void handleKeyMenu(int i);

    protected abstract void handleKeyMap(int i);

    protected abstract void handleKeyDialog(int i);

    protected abstract void handleKeyBattle(int i);

    protected abstract void handleKeyShop(int i);

    protected abstract void handleKeyResult(int i);

    protected abstract void handleKeyHelp(int i);

    protected abstract void handleKeyStory(int i);

    protected abstract void handleKeyPause(int i);

    protected abstract void handleKeyEnding(int i);

    protected abstract void handleKeyLoading(int i);

    protected abstract void handleKeyOption(int i);

    protected abstract void handleReleaseIntro(int i);

    protected abstract void handleReleaseDialog(int i);

    protected abstract void handleReleaseMap(int i);

    protected abstract void drawIntro(Graphics graphics);

    protected abstract void drawMenu(Graphics graphics);

    protected abstract void drawMap(Graphics graphics);

    protected abstract void drawDialog(Graphics graphics);

    protected abstract void drawBattle(Graphics graphics);

    protected abstract void drawResult(Graphics graphics);

    protected abstract void drawShop(Graphics graphics);

    protected abstract void drawHelp(Graphics graphics);

    protected abstract void drawStory(Graphics graphics);

    protected abstract void drawPause(Graphics graphics);

    protected abstract void drawEnding(Graphics graphics);

    protected abstract void drawLoading(Graphics graphics);

    protected abstract void doIntroAction();

    protected abstract void doDialogAction();

    protected abstract void doShopAction();

    protected abstract void doMenuAction();

    protected abstract void doMapAction();

    /**
     * The source rectangle is always the full image, so the transform applies to all of it before
     * anchoring at x, y.
     */
    protected final void drawRegionAt(Image image, int x, int y, int anchor, int transform, Graphics g) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
    /**
     * Logical screen size, used to clip refresh rectangles and for full repaints.
     */
    public static final int WIDTH = 176,
            HEIGHT = 204;

    // 每张图片在 /NorsaTia.boq 中的字节偏移
    public static final int imageOffsets[] = {
        0, 107, 197, 393, 661, 964, 1288, 1558, 1733, 1857, 2112, 2221, 2330,
        2439, 2550, 2846, 2952, 3059, 3166, 3268, 4236, 5186, 5285, 5383, 5670,
        5997, 6296, 6592, 7087, 7415, 7862, 8331, 10357, 10480, 11412, 11748,
        12116, 12529, 12987, 14091, 15381, 16665, 17206, 17341, 18035, 18457,
        19576, 20194, 20603, 21362, 22529, 27785, 30114, 32466, 34846, 37216,
        37318, 37408, 37503, 41286, 41543, 41793, 42043, 42314, 43837, 44498,
        44879, 45307, 45693, 46100, 46489, 46935, 47534, 48065, 48654, 49328,
        54412, 54617, 54805, 54998, 55124, 55324, 55445, 55595, 55691, 55788,
        55876, 56356, 56514, 56672, 56816, 56965, 57113, 57265, 57493, 57687,
        57925, 58097, 59039, 59427, 60632, 60914, 61178, 61428, 61698, 61957,
        62237, 62487, 62754, 62838, 63040, 63318, 63716, 64132, 64639, 65159,
        65487, 65934, 66422, 66886, 67140, 67592, 68032, 68323, 68655, 68952,
        69241, 69535, 69869, 70173, 70478, 70824, 71262, 71604, 71947, 72284,
        72768, 73105, 73439, 73567, 73689, 74010};
    /**
     * Index i of both tables describes one entry: loadImage reads imageSizes[i] bytes starting at
     * imageOffsets[i].
     */
    public static final int imageSizes[] = { // 每张图片的数据字节数
        107, 90, 196, 268, 303, 324, 270, 175, 124, 255, 109, 109, 109, 111,
        296, 106, 107, 107, 102, 968, 950, 99, 98, 287, 327, 299, 296, 495,
        328, 447, 469, 2026, 123, 932, 336, 368, 413, 458, 1104, 1290, 1284,
        541, 135, 694, 422, 1119, 618, 409, 759, 1167, 5256, 2329, 2352, 2380,
        2370, 102, 90, 95, 3783, 257, 250, 250, 271, 1523, 661, 381, 428, 386,
        407, 389, 446, 599, 531, 589, 674, 5084, 205, 188, 193, 126, 200, 121,
        150, 96, 97, 88, 480, 158, 158, 144, 149, 148, 152, 228, 194, 238, 172,
        942, 388, 1205, 282, 264, 250, 270, 259, 280, 250, 267, 84, 202, 278,
        398, 416, 507, 520, 328, 447, 488, 464, 254, 452, 440, 291, 332, 297,
        289, 294, 334, 304, 305, 346, 438, 342, 343, 337, 484, 337, 334, 128,
        122, 321, 324};
    /**
     * Rows 0 to 3 hold left, right, top and bottom. refreshCount is the number of filled columns,
     * 0 or 1.
     */
    private int refreshRects[][];
    int refreshCount;
    private int state;
    private Timer timer;
    /**
     * Shared stream opened by openResource and read forward by loadImage when isOpenFile is true.
     */
    private DataInputStream resourceFile;
    private byte bufferImage[];
    private NorsaTiaMidlet midlet;
    /**
     * Entry last read from the shared stream, or -1 right after openResource.
     */
    private int lastImageIndex;
    private boolean busy;
    /**
     * The timer posts this through callSerially, so updateState runs on the event thread.
     */
    private final Runnable tick = new Runnable() {

        public final void run() {
            updateState();
        }
    };
    Player player;
    /**
     * State in effect before hideNotify switched to state 5.
     */
    int savedState;
    /**
     * True only between hideNotify stopping a playing player and showNotify restarting it.
     */
    boolean playerPaused;
    /**
     * changeState clears the first five of these flags. showMap, showBattle and showPause are left
     * as they are.
     */
    boolean showHelp, showMenu,
            showScore, showShop,
            showDialog, showMap,
            showBattle, showPause;
}
