/*
 * One launch is driven in name order from the splash screen to exit, and each test after the first
 * begins on the main menu, state 6, where the previous test left it. Keys go through press, and
 * screens are awaited by their state numbers. Sound, screen contents and the frame thread are
 * checked through the helpers at the end, which read the music player, capture the drawn screen
 * into pixels and find the thread running GameCanvas.run.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 to 5: start, main menu, options, help, exit, one launch played through in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Play {

    @Test
    public void t1Start() throws Exception {
        // State 100 is given five seconds to appear before state 2, the sound question, is
        // awaited.
        await(100, 5000);
        // The splash ends by itself and asks about sound; confirm turns it on.
        await(2, 5000);
        press(OK);
        assertTrue("sound on", game.soundOn);
        // Both loading states are accepted here, because the next line waits for 3 either way.
        assertTrue("loading after the question", game.state == 1 || game.state == 3);
        await(3);
        // The title intro runs to the main menu by itself.
        await(6);
        assertEquals("top menu", 0, game.menuState);
    }

    @Test
    public void t2MainMenu() throws Exception {
        await(6);
        // With five entries, index 4 is the last. Up from 0 reaches 4, and five presses of down
        // from 0 come back to 0.
        assertEquals("entries", 5, game.menuItemCount);
        assertEquals(0, game.menuIndex);
        press(UP);
        assertEquals("up from the first wraps to the last", 4, game.menuIndex);
        press(DOWN);
        assertEquals("down from the last wraps to the first", 0, game.menuIndex);
        press(DOWN, 5);
        assertEquals(0, game.menuIndex);
        // Entry 2, battle mode, opens its submenu (computer, two players; no save to load).
        press(DOWN);
        press(FIRE);
        await(6);
        assertEquals(2, game.menuState);
        assertEquals(2, game.menuItemCount);
        press(BACK);
        assertEquals(0, game.menuState);
        assertEquals(5, game.menuItemCount);
    }

    @Test
    public void t3Options() throws Exception {
        await(6);
        assertTrue("menu music", playing());
        press(DOWN, 2);
        press(OK);
        await(7);
        // returnState holds the screen the options go back to: 6 here, and 51 when they are opened
        // from the in-game menu below.
        assertEquals(6, game.returnState);
        press(UP);
        assertFalse("sound off", game.soundOn);
        assertFalse("music stopped", playing());
        press(DOWN);
        assertTrue("sound on", game.soundOn);
        assertTrue("music again", playing());
        press(BACK);
        await(6);
        assertEquals(0, game.menuState);

        // From the in-game menu: battle mode against the computer on the first map.
        press(DOWN);
        press(OK);
        await(6);
        assertEquals(2, game.menuState);
        press(OK);
        await(22);
        press(OK);
        await(31);
        // This waits until the turn's opening is over and the side to move is not the computer, so
        // the BACK that follows opens the in-game menu.
        waitFor(new Cond() {
            public boolean ok() {
                return !game.board.turnStarting && game.board.currentPlayer != game.board.aiPlayer;
            }
        }, 20000);
        press(BACK);
        await(51);
        // Without a save, entry 4 of the in-game menu is options.
        press(DOWN, 4);
        press(OK);
        await(7);
        assertEquals(51, game.returnState);
        press(UP);
        assertFalse(game.soundOn);
        assertFalse(playing());
        press(DOWN);
        assertTrue(game.soundOn);
        assertTrue(playing());
        press(BACK);
        await(51);
        // The in-game menu's last entry goes back to the main menu.
        press(UP);
        press(OK);
        await(6);
        assertEquals(0, game.menuState);
    }

    @Test
    public void t4Help() throws Exception {
        await(6);
        press(DOWN, 3);
        press(OK);
        await(10);
        assertNotNull(game.noteText);
        assertTrue("help text", game.noteText.length() > 0);
        // Pixel snapshots compare the drawn screen: down must change it, and up must give back
        // exactly the first picture.
        int[] top = shot();
        press(DOWN);
        assertFalse("down scrolls the text", Arrays.equals(top, shot()));
        press(UP);
        assertArrayEquals("up scrolls it back", top, shot());
        press(BACK);
        await(6);
        assertNull("help text dropped", game.noteText);
    }

    @Test
    public void t5Exit() throws Exception {
        await(6);
        assertNotNull(MIDletBridge.getMIDletContext(game.midlet));
        // The frame thread is looked up before exiting so the test can join it afterwards and
        // check that it ended.
        final Thread frames = frameThread();
        assertNotNull(frames);
        press(UP);
        assertEquals(4, game.menuIndex);
        // Press and release are split so that the release comes only once pressedAction reads -1.
        game.keyPressed(OK);
        waitFor(new Cond() { public boolean ok() { return game.pressedAction == -1; } }, 2000);
        game.keyReleased(OK);
        frames.join(5000);
        assertFalse("frame thread ended", frames.isAlive());
        // The exit counts as complete once MIDletBridge no longer returns a context for the
        // MIDlet.
        assertTrue("MicroEmulator dropped the MIDlet", waitFor(new Cond() {
            public boolean ok() {
                return MIDletBridge.getMIDletContext(game.midlet) == null;
            }
        }, 5000));
    }

    /**
     * The menu music's player is started and its media time moves. The time moves only with a
     * sound device: for the tests, the stand-in in stubs/.
     */
    static boolean playing() throws InterruptedException {
        long before = game.music.getMediaTime();
        Thread.sleep(300);
        return game.music.getState() == Player.STARTED && game.music.getMediaTime() != before;
    }

    private static Thread frameThread() {
        // This scans every live thread's stack for a GameCanvas.run frame and returns the first
        // such thread, or null if no thread is running it.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                if (f.getClassName().equals(GameCanvas.class.getName()) && f.getMethodName().equals("run")) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /** The screen as the game draws it. */
    private static int[] shot() {
        // The game draws into an off-screen image the size of the screen, and its pixels come back
        // row by row, one int each, ready for array comparison.
        Image img = Image.createImage(game.width, game.height);
        game.draw(img.getGraphics());
        int[] px = new int[game.width * game.height];
        img.getRGB(px, 0, game.width, 0, 0, game.width, game.height);
        return px;
    }
}
