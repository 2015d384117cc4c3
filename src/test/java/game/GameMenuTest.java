/*
 * Five tests run in name order through one two-player battle on map 16, each starting where the
 * last one left off. They cover opening the menu and its wrapping, the map and mission screens,
 * save then load, the sound option, and ending the turn before leaving for the main menu. The
 * private menu helper opens the in-game menu from the turn state and steps down by entry from the
 * top. Its indices therefore follow the entry list in the class comment, which shifts by one once
 * a save exists.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 16, the in-game menu on map 16. Without a save its entries are end turn, map, mission,
 * save, options, main menu; with one, load comes in at 3.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest extends TwoPlayers {

    private static void menu(int entry) throws InterruptedException {
        press(BACK);
        await(51);
        press(DOWN, entry);
        press(OK);
    }

    @Test
    public void a_backOrFireOnAnEmptyTileOpensTheMenuWhichWraps() throws Exception {
        startBattle();
        press(BACK);
        await(51);
        press(BACK);
        await(31);
        go(1, 8);
        press(FIRE);
        await(51);
        drawn();
        press(UP);
        // With six entries, up from index 0 wraps to 5 and down from 5 wraps back to 0.
        assertEquals(5, game.menuCursor);
        press(DOWN);
        assertEquals(0, game.menuCursor);
        press(BACK);
        await(31);
    }

    @Test
    public void b_mapPreviewAndMission() throws Exception {
        menu(1);
        await(52);
        press(RIGHT);
        press(DOWN);
        drawn();
        press(BACK);
        await(31);
        menu(2);
        await(53);
        assertEquals("消灭对方的", BoardRenderer.getInstance().lines[0]);
        press(DOWN);
        drawn();
        press(BACK);
        await(31);
    }

    @Test
    public void c_saveThenLoadPutsThePieceBack() throws Exception {
        // With no save yet, entry 3 is save. Once the save exists, entry 3 becomes load, so the
        // second menu(3) below restores the board as it was saved, with the piece back on (2,8).
        menu(3);
        await(55);
        drawn();
        assertTrue(game.board.hasSave(1));
        Thread.sleep(600); // the message takes confirm after 4 frames
        press(OK);
        await(31);
        walk(2, 8, 3, 8);
        assertNull(game.board.unitGrid[2][8]);
        menu(3);
        await(31, 30000);
        assertNotNull(game.board.unitGrid[2][8]);
        assertNull(game.board.unitGrid[3][8]);
    }

    @Test
    public void d_optionsSwitchSoundAndComeBack() throws Exception {
        boolean sound = game.soundOn;
        // The save made in the previous test adds load to the menu, which moves options from entry
        // 4 to entry 5.
        menu(5);
        await(7);
        press(UP);
        // Up flips the sound setting, so it must differ from the value read before the options
        // opened.
        assertNotEquals(sound, game.soundOn);
        press(BACK);
        await(51);
        press(BACK);
        await(31);
    }

    @Test
    public void e_endTurnThenMainMenu() throws Exception {
        menu(0);
        ready();
        assertEquals(1, game.board.currentPlayer);
        assertEquals(1, game.board.turnCount);
        press(BACK);
        await(51);
        // Up from the first entry wraps to the last one, which is the main menu whether or not a
        // save exists.
        press(UP);
        press(OK);
        await(6);
        assertEquals(0, game.menuState);
    }
}
