package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 18: level 0's script: its tips over the board, a reinforcement, the lose check. */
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
        assertEquals("two cards exp -2 came in", 5, b.unitCount1);
        int cards = 0;
        for (int i = 0; i < b.units.size(); i++) {
            Unit2 u = (Unit2) b.units.elementAt(i);
            if (u.exp == -2 && u.variant == 1 && b.unitGrid[u.tileX][u.tileY] == u) {
                cards++;
            }
        }
        assertEquals(2, cards);

        // The enemy needs some more turns to reach the commander (exp 11): he is taken off the
        // board, and level 0 is lost.
        for (int i = b.units.size() - 1; i >= 0; i--) {
            Unit2 u = (Unit2) b.units.elementAt(i);
            if (u.exp == 11) {
                b.unitGrid[u.tileX][u.tileY] = null;
                b.units.removeElementAt(i);
            }
        }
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
}
