package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 6 (new campaign), 20 (save and load), 7 (continue, level select) and 19 (result, level
 * result, progress in the record store) on campaign level 0, in the order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest extends Play {
    static String saved;

    /** Waits for state s and draws it off-screen: paint() swallows exceptions, this does not. */
    static void shown(int s) throws InterruptedException {
        await(s);
        drawn();
    }

    /** Confirms state s once it takes keys (some screens wait a few frames), then waits till it is left. */
    static void confirm(final int s) throws InterruptedException {
        shown(s);
        do {
            Thread.sleep(900);
            press(OK);
        } while (!waitFor(new Cond() { public boolean ok() { return game.state != s; } }, 2000));
    }

    /** From the task screen [30] past the level's tips [40] to the player's turn [31]. */
    static void startTurn() throws InterruptedException {
        confirm(30);
        Thread.sleep(200);
        while (game.state == 40) {
            press(OK);
        }
        assertEquals("state", 31, game.state);
    }

    /** Opens the in-game menu [51] and confirms its entry i. */
    static void menu(int i) throws InterruptedException {
        press(BACK);
        await(51);
        press(DOWN, i);
        press(OK);
    }

    /** Ends the turn and waits until the computer hands it back, past the level's tips [40]. */
    protected static void endTurn() throws InterruptedException {
        menu(0);
        Cond back = new Cond() { public boolean ok() {
            return game.board.currentPlayer == 0 && (game.state == 40 || game.state == 31 && !game.board.turnStarting); } };
        while (waitFor(back, 60000) && game.state == 40) {
            press(OK);
        }
        assertTrue("computer's turn ends", back.ok());
    }

    /** In the in-game menu, takes one owner's pieces off the board, as if all were destroyed. */
    static void clear(int owner) throws InterruptedException {
        press(BACK);
        await(51);
        for (int i = game.board.units.size() - 1; i >= 0; i--) {
            Piece u = (Piece) game.board.units.elementAt(i);
            if (u.owner == owner) {
                game.board.units.removeElementAt(i);
                game.board.unitGrid[u.tileX][u.tileY] = null;
            }
        }
        press(BACK);
    }

    /** Every piece, building, recruit slot and mark of the board, as text. */
    static String board() {
        GameData b = game.board;
        StringBuffer s = new StringBuffer("turns " + b.turnCount + " player " + b.currentPlayer);
        for (int i = 0; i < b.units.size(); i++) {
            Piece u = (Piece) b.units.elementAt(i);
            assertTrue(b.unitGrid[u.tileX][u.tileY] == u);
            s.append("\nunit " + u.tileX + "," + u.tileY + " type " + u.typeId + " owner " + u.owner + " stage "
                    + u.stage + " life " + u.life + " facing " + u.facing + " bonus " + u.bonus + " flag " + u.flag + " id " + u.id);
        }
        for (int i = 0; i < b.buildings.size(); i++) {
            Unit u = (Unit) b.buildings.elementAt(i);
            assertTrue(b.buildingGrid[u.posX][u.posY] == u);
            s.append("\nbuilding " + u.posX + "," + u.posY + " row " + u.row + " owner " + u.owner + " range " + u.range
                    + " health " + u.health + " state " + u.state + " id " + u.id);
        }
        for (int i = 0; i < 10; i++) {
            Piece u = b.recruitUnits[i];
            s.append("\nslot " + b.recruitTimers[i] + " " + b.recruitTypes[i]
                    + (b.recruitTimers[i] > 0 ? " " + u.tileX + "," + u.tileY + " " + u.typeId + " " + u.owner : ""));
        }
        s.append("\nmarks");
        for (int i = 0; i < 20; i++) {
            s.append(" " + b.marks[i]);
        }
        return s.toString();
    }

    @Test
    public void a_newCampaign() throws Exception {
        toMainMenu();
        press(OK);
        confirm(50);
        assertEquals(0, game.chapter);
        shown(29);
        startTurn();
        assertEquals(0, game.level);
        assertEquals(7, game.board.units.size());
        assertEquals(1, game.board.buildings.size());
        assertEquals(0, game.board.currentPlayer);
        assertEquals(0, game.board.turnCount);
        assertFalse(game.board.hasSave(0));
    }

    @Test
    public void b_save() throws Exception {
        endTurn();
        menu(3);
        confirm(55);
        await(31);
        assertTrue(game.board.hasSave(0));
        saved = board();
    }

    @Test
    public void c_continue() throws Exception {
        menu(6);
        await(6);
        press(OK);
        await(6);
        assertEquals(1, game.menuState);
        assertEquals(2, game.menuItemCount);
        press(DOWN);
        press(OK);
        await(29);
        startTurn();
        assertEquals(saved, board());
    }

    @Test
    public void d_load() throws Exception {
        endTurn();
        assertFalse(saved.equals(board()));
        menu(3);
        await(29);
        startTurn();
        assertEquals(saved, board());
    }

    @Test
    public void e_result() throws Exception {
        clear(1);
        shown(39);
        assertEquals(1, game.outcome);
        assertEquals(1, game.unlockedLevel);
        assertFalse(game.board.hasSave(0));
        confirm(39);
        shown(41);
        GameData b = game.board;
        // won in turn 3 of par 7
        assertEquals(5000 + b.damage1 * 10 / b.unitCount1 - b.damage0 * 10 / b.unitCount0 + (7 - 3) * 100, b.scores[0][0]);
        assertTrue(b.ratings[0][0] > 0);
        // a restart reads the progress back from the record store
        game.unlockedLevel = 0;
        GameData store = new GameData();
        store.initStorage();
        assertEquals(1, game.unlockedLevel);
        assertEquals(b.scores[0][0], store.scores[0][0]);
        assertEquals(b.ratings[0][0], store.ratings[0][0]);
        confirm(41);
        await(29);
        assertEquals(1, game.level);
        startTurn();
    }

    @Test
    public void f_levelSelect() throws Exception {
        menu(5);
        await(6);
        press(OK);
        await(6);
        press(DOWN);
        press(OK);
        shown(20);
        press(OK);
        shown(21);
        assertEquals(2, BoardRenderer.getInstance().lines.length);
        press(DOWN);
        press(OK);
        await(29);
        assertEquals(1, game.level);
        await(30);
    }
}
