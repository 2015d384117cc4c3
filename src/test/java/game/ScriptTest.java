package game;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 18: level 0's script: its tips over the board, a reinforcement, the lose check; the turns of
 * the reinforcements on levels 5 and 6.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest extends Play {

    /** Waits for a tip [40] over state from; checks which, then closes it. */
    static void tip(int index, int from) throws InterruptedException {
        await(40, 60000);
        assertEquals("tip", index, game.tipIndex);
        assertEquals("tip over", from, game.returnState);
        press(OK);
        await(from);
    }

    /** Ends the turn once the turn banner has gone. */
    protected static void endTurn() throws InterruptedException {
        waitFor(new Cond() { public boolean ok() { return !game.board.turnStarting; } }, 5000);
        press(BACK);
        await(51);
        press(OK);
    }

    /** Takes the pieces with this id off the board, as if destroyed. */
    static void remove(int id) {
        GameData b = game.board;
        for (int i = b.units.size() - 1; i >= 0; i--) {
            Piece u = (Piece) b.units.elementAt(i);
            if (u.id == id) {
                b.unitGrid[u.tileX][u.tileY] = null;
                b.units.removeElementAt(i);
            }
        }
    }

    /** How many pieces with this id stand on the board. */
    static int onBoard(int id) {
        GameData b = game.board;
        int n = 0;
        for (int i = 0; i < b.units.size(); i++) {
            Piece u = (Piece) b.units.elementAt(i);
            if (u.id == id && b.unitGrid[u.tileX][u.tileY] == u) {
                n++;
            }
        }
        return n;
    }

    /** Main menu, campaign level select: entry e of chapter c, on to the player's first turn. */
    static void level(int c, int e) throws InterruptedException {
        press(OK);
        await(6);
        press(DOWN);
        press(OK);
        await(20);
        press(DOWN, c);
        press(OK);
        await(21);
        press(DOWN, e);
        press(OK);
        await(29);
        CampaignTest.startTurn();
        ready();
    }

    /**
     * Takes the pieces with this id off the board while the in-game menu is open; once the script
     * has marked the turn, the menu is opened and closed again, which runs the script.
     */
    static void take(int id) throws InterruptedException {
        press(BACK);
        await(51);
        remove(id);
        press(BACK);
        waitFor(new Cond() { public boolean ok() { return game.board.marks[0] != -1; } }, 5000);
        press(BACK);
        await(51);
        press(BACK);
    }

    @Test
    public void levelZeroTipsReinforcementsAndLoss() throws Exception {
        toMainMenu();
        press(OK);
        await(50);
        Thread.sleep(300);
        press(OK);
        await(30);
        Thread.sleep(900);
        press(OK);
        tip(0, 31);
        press(FIRE);
        tip(1, 32);
        press(FIRE);
        tip(2, 34);
        press(OK);
        await(31);
        GameData b = game.board;
        assertEquals(3, b.unitCount1);
        endTurn();
        waitFor(new Cond() { public boolean ok() { return game.board.turn == 2 && game.board.currentPlayer == 0; } }, 60000);
        await(31);
        assertEquals("no reinforcement before turn 3", 3, b.unitCount1);
        endTurn();
        tip(3, 31);
        assertEquals(3, b.turn);
        assertEquals("two cards id -2 came in", 5, b.unitCount1);
        assertEquals(2, onBoard(-2));

        // The enemy needs some more turns to reach the commander (id 11): he is taken off the
        // board, and level 0 is lost.
        remove(11);
        await(39);
        assertEquals(-1, game.outcome);
        assertEquals(0, game.unlockedLevel);
        Thread.sleep(700);
        press(OK);
        await(41);
        Thread.sleep(700);
        press(OK);
        await(6);
        assertEquals(0, game.menuState);
    }

    @Test
    public void levelsFiveAndSixReinforcementsComeOnTheirTurns() throws Exception {
        GameData b = game.board;
        game.unlockedLevel = 6;
        // Level 5: the guns (id 99) fall on turn 3; the last cards (id -4) come six turns later.
        level(1, 0);
        b.turnCount = 2;
        CampaignTest.endTurn();
        take(99);
        tip(0, 31);
        assertEquals(3, b.marks[0]);
        b.turnCount = 14;
        CampaignTest.endTurn();
        assertEquals(9, b.turn);
        assertEquals(9, b.marks[10]);
        assertEquals(2, onBoard(-4));
        CampaignTest.menu(5);
        await(6);
        // Level 6: the piece id 1 falls on turn 2; cards id -1980 come every third turn after.
        level(1, 1);
        CampaignTest.endTurn();
        take(1);
        tip(1, 31);
        assertEquals(2, b.marks[0]);
        b.turnCount = 6;
        CampaignTest.endTurn();
        assertEquals(5, b.turn);
        assertEquals(5, b.marks[4]);
        assertEquals(2, onBoard(-1980));
    }
}
