package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Job 21: the host pauses and resumes the MIDlet, as MicroEmulator's window does when it is
 * minimised and restored. Also job 1's other answer: back at the sound question turns sound off.
 */
public class PauseTest extends Play {

    @Test
    public void pauseAndResume() throws Exception {
        await(2, 5000);
        press(BACK);
        assertFalse("back at the question turns sound off", game.soundOn);
        await(3);
        press(OK);
        await(6);
        assertFalse("no music with sound off", MenuTest.playing());
        // Sound on in the options.
        press(DOWN, 2);
        press(OK);
        await(7);
        press(DOWN);
        press(BACK);
        await(6);
        assertTrue(MenuTest.playing());
        press(DOWN);
        assertEquals(1, game.menuIndex);

        MIDletAccess host = MIDletBridge.getMIDletAccess(game.midlet);
        host.pauseApp();
        assertTrue("pause cover", game.paused);
        assertFalse("music stopped", MenuTest.playing());
        host.startApp();
        assertTrue("music again", MenuTest.playing());
        Thread.sleep(500);
        assertTrue("the cover waits for a key", game.paused);
        assertEquals(6, game.state);

        press(DOWN);
        assertFalse("any key continues", game.paused);
        assertEquals("that key only lifts the cover", 1, game.menuIndex);
        press(DOWN);
        assertEquals(2, game.menuIndex);
    }
}
