package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        at(100, 5000);
        // The splash ends by itself and asks about sound; confirm turns it on.
        at(2, 5000);
        press(OK);
        assertTrue("sound on", game.soundOn);
        assertTrue("loading after the question", game.state == 1 || game.state == 3);
        at(3);
        // The title intro runs to the main menu by itself.
        at(6);
        assertEquals("top menu", 0, game.menuState);
    }

    @Test
    public void t2MainMenu() throws Exception {
        at(6);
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
        at(6);
        assertEquals(2, game.menuState);
        assertEquals(2, game.menuItemCount);
        press(BACK);
        assertEquals(0, game.menuState);
        assertEquals(5, game.menuItemCount);
    }

    @Test
    public void t3Options() throws Exception {
        at(6);
        assertTrue("menu music", playing());
        press(DOWN, 2);
        press(OK);
        at(7);
        assertEquals(6, game.returnState);
        press(UP);
        assertFalse("sound off", game.soundOn);
        assertFalse("music stopped", playing());
        press(DOWN);
        assertTrue("sound on", game.soundOn);
        assertTrue("music again", playing());
        press(BACK);
        at(6);
        assertEquals(0, game.menuState);

        // From the in-game menu: battle mode against the computer on the first map.
        press(DOWN);
        press(OK);
        at(6);
        assertEquals(2, game.menuState);
        press(OK);
        at(22);
        press(OK);
        at(31);
        waitFor(new Cond() {
            public boolean ok() {
                return !game.board.turnStarting && game.board.currentPlayer != game.board.aiPlayer;
            }
        }, 20000);
        press(BACK);
        at(51);
        press(DOWN, 4);
        press(OK);
        at(7);
        assertEquals(51, game.returnState);
        press(UP);
        assertFalse(game.soundOn);
        assertFalse(playing());
        press(DOWN);
        assertTrue(game.soundOn);
        assertTrue(playing());
        press(BACK);
        at(51);
        // The in-game menu's last entry goes back to the main menu.
        press(UP);
        press(OK);
        at(6);
        assertEquals(0, game.menuState);
    }

    @Test
    public void t4Help() throws Exception {
        at(6);
        press(DOWN, 3);
        press(OK);
        at(10);
        assertNotNull(game.noteText);
        assertTrue("help text", game.noteText.length() > 0);
        BoardRenderer text = BoardRenderer.getInstance();
        String first = text.lines[0];
        assertTrue("more lines than fit, so there is something to scroll",
                text.lines.length > visibleRows(text));
        assertEquals(0, scrollStart(text));
        press(DOWN);
        assertEquals("down scrolls one line", 1, scrollStart(text));
        press(UP);
        assertEquals(0, scrollStart(text));
        assertEquals(first, text.lines[0]);
        press(BACK);
        at(6);
        assertNull("help text dropped", game.noteText);
    }

    @Test
    public void t5Exit() throws Exception {
        at(6);
        assertNotNull(MIDletBridge.getMIDletContext(game.midlet));
        final Thread frames = frameThread();
        assertNotNull(frames);
        press(UP);
        assertEquals(4, game.menuIndex);
        game.keyPressed(OK);
        waitFor(new Cond() { public boolean ok() { return game.pressedAction == -1; } }, 2000);
        game.keyReleased(OK);
        frames.join(5000);
        assertFalse("frame thread ended", frames.isAlive());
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

    /** Waits for state s and for its onStateEnter to have finished (shownState is set last). */
    static void at(int s) throws InterruptedException {
        at(s, 20000);
    }

    static void at(final int s, long ms) throws InterruptedException {
        await(s, ms);
        waitFor(new Cond() { public boolean ok() { return game.shownState == s; } }, 5000);
        assertEquals("entered", s, game.shownState);
    }

    private static Thread frameThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                if (f.getClassName().equals(GameCanvas.class.getName()) && f.getMethodName().equals("run")) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    private static int scrollStart(BoardRenderer r) throws Exception {
        return field(r, "scrollStart");
    }

    private static int visibleRows(BoardRenderer r) throws Exception {
        return field(r, "visibleRows");
    }

    private static int field(BoardRenderer r, String name) throws Exception {
        java.lang.reflect.Field f = BoardRenderer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(r);
    }
}
