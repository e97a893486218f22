/*
 * Checks the title-side screens of the shared scene: story scroll, menu, guide, pause, image
 * archive and refresh rectangle. Tests touching resource streams or refresh state build a fresh
 * BattleScene, and the rest reset the shared one through changeState and menuIndex. Name order
 * matters because titleMenuWrapsAndEachRowLeadsOn sorts last and ends the MIDlet.
 */
package norsatia;

import static norsatia.Phone.key;
import static norsatia.Phone.state;
import static norsatia.Phone.waitFor;
import static norsatia.Phone.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Story, title menu, guide, pause and the archive. Runs in name order: titleMenu ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreensTest {

    static BattleScene scene;

    @BeforeClass
    public static void boot() throws Exception {
        scene = Phone.boot();
    }

    @Test
    public void archiveGivesEveryImage() {
        BattleScene fresh = new BattleScene(Phone.midlet);
        // Loads passing true read from the resource opened here, and every index in imageOffsets
        // must give a 16 by 16 image.
        fresh.openResource();
        for (int n = 0; n < ScreenCanvas.imageOffsets.length; n++) {
            assertSize(fresh.loadImage(n, true));
        }
        fresh.closeResource();
        // A load passing false still works after closeResource.
        assertSize(fresh.loadImage(77, false));
    }

    /**
     * The timeout fails a hung read, and index 6 must still decode after a false load between
     * shared ones.
     */
    @Test(timeout = 10000)
    public void freshLoadsLeaveTheSharedStreamInPlace() {
        BattleScene fresh = new BattleScene(Phone.midlet);
        fresh.openResource();
        assertSize(fresh.loadImage(5, true));
        assertSize(fresh.loadImage(77, false));
        fresh.releaseImageBuffer();
        assertSize(fresh.loadImage(6, true));
        fresh.closeResource();
    }

    private static void assertSize(Image image) {
        assertNotNull(image);
        assertEquals(16, image.getWidth());
        assertEquals(16, image.getHeight());
    }

    @Test
    public void guideTurnsPagesAndGoesBack() {
        scene.changeState(2);
        scene.menuIndex = 0;
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals(11, state());
        // LEFT wraps from the first page to page 29, RIGHT returns to page 1, and key(0) sends the
        // back key.
        key(Canvas.LEFT);
        assertEquals(29, scene.helpPage);
        key(Canvas.RIGHT);
        assertEquals(1, scene.helpPage);
        key(0);
        assertEquals(2, state());
    }

    @Test
    public void pausedReturnsToTheSavedScreen() {
        scene.changeState(2);
        // hideNotify switches to state 5, showNotify leaves it there, and FIRE restores state 2.
        scene.hideNotify();
        assertEquals(5, state());
        scene.showNotify();
        key(Canvas.FIRE);
        assertEquals(2, state());
    }

    @Test
    public void refreshRectIsCheckedClampedAndSingle() throws Exception {
        BattleScene fresh = new BattleScene(Phone.midlet);
        // These arguments must add no rectangle, while the next call's out-of-screen values are
        // clamped to 0, WIDTH, 0 and HEIGHT.
        fresh.setRefreshRect(10, 10, 5, 20);
        assertEquals(0, fresh.refreshCount);
        fresh.setRefreshRect(-5, -5, 300, 300);
        // Each row of refreshRects holds one coordinate, and column 0 belongs to the first
        // rectangle.
        Field field = ScreenCanvas.class.getDeclaredField("refreshRects");
        field.setAccessible(true);
        int[][] rects = (int[][]) field.get(fresh);
        assertEquals(0, rects[0][0]);
        assertEquals(ScreenCanvas.WIDTH, rects[1][0]);
        assertEquals(0, rects[2][0]);
        assertEquals(ScreenCanvas.HEIGHT, rects[3][0]);
        // There is room for one rectangle only, so a second throws.
        try {
            fresh.setRefreshRect(0, 0, 10, 10);
            fail("a second rectangle fitted");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        // A full-screen rectangle is still accepted after the overflow and leaves refreshCount at
        // 1.
        fresh.setRefreshRect(0, 0, ScreenCanvas.WIDTH, ScreenCanvas.HEIGHT);
        assertEquals(1, fresh.refreshCount);
    }

    @Test
    public void startShowsTheStoryThatAKeyOrItsEndLeaves() {
        // Phone.boot records the state the MIDlet starts in, which must be the story.
        assertEquals(8, Phone.bootState);
        scene.storyY = ScreenCanvas.HEIGHT;
        scene.changeState(8);
        key(Canvas.LEFT);
        assertEquals(2, state());
        scene.storyY = ScreenCanvas.HEIGHT;
        scene.changeState(8);
        // With no key the story scrolls until storyY passes 0 and then leaves for the menu.
        waitFor("the story to scroll", () -> scene.storyY < 0);
        waitForState(2);
        scene.storyY = ScreenCanvas.HEIGHT;
        scene.changeState(8);
        int[] movedWhileBusy = {-1};
        // Blocking the event thread for 300 ms must freeze storyY, proving ticks run on that
        // thread.
        Display.getDisplay(Phone.midlet).callSerially(() -> {
            int before = scene.storyY;
            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
            }
            movedWhileBusy[0] = before - scene.storyY;
        });
        // The -1 sentinel holds until the serial callback writes its result.
        waitFor("the event thread", () -> movedWhileBusy[0] >= 0);
        assertEquals("ticks wait for the event thread", 0, movedWhileBusy[0]);
    }

    @Test
    public void titleMenuWrapsAndEachRowLeadsOn() {
        scene.changeState(2);
        scene.menuIndex = 0;
        // UP from row 0 wraps to row 2, so the menu has three rows.
        key(Canvas.UP);
        assertEquals(2, scene.menuIndex);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals(1, state());
        // changeState keeps menuIndex at 0, so one DOWN reaches the guide at row 1.
        scene.changeState(2);
        key(Canvas.DOWN);
        key(Canvas.FIRE);
        assertEquals(11, state());
        scene.changeState(2);
        scene.menuIndex = 2;
        key(Canvas.FIRE);
        // Row 2 ends the MIDlet, seen as a null screen.
        waitFor("the MIDlet to end", () -> Phone.midlet.screen == null);
    }
}
