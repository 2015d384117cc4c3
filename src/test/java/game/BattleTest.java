package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 8: battle mode, two players on one phone, the map list, a game played to its end. */
public class BattleTest extends TwoPlayers {

    @Test
    public void twoPlayersPickAMapAndPlayToTheEnd() throws Exception {
        toMainMenu();
        toMapList();
        String[] maps = BoardRenderer.getInstance().lines;
        assertFalse("XXXXXX".equals(maps[0]));
        for (int i = 1; i < 5; i++) {
            assertEquals("map " + i + " locked", "XXXXXX", maps[i]);
        }
        press(DOWN);
        press(OK);
        Thread.sleep(300);
        assertEquals("a locked map does not start", 22, game.state);
        press(UP);
        press(OK);
        await(31);
        GameData b = game.board;
        assertEquals(1, game.gameMode);
        assertEquals("map 16", 14, game.mapWidth());
        assertEquals("nobody is the computer", 2, b.aiPlayer);

        // The maps can't bring the sides together in a short test: one piece a side is left,
        // owner 0's infantry (2,8) nearly dead and owner 1's infantry moved from (11,3) beside it.
        Piece blue = b.unitGrid[2][8];
        Piece red = b.unitGrid[11][3];
        for (int i = b.units.size() - 1; i >= 0; i--) {
            Piece u = (Piece) b.units.elementAt(i);
            if (u != blue && u != red) {
                b.unitGrid[u.tileX][u.tileY] = null;
                b.units.removeElementAt(i);
            }
        }
        b.unitGrid[11][3] = null;
        red.tileX = 3;
        red.tileY = 8;
        b.unitGrid[3][8] = red;
        blue.life = 1;

        // Owner 0 ends the turn; the second player takes the phone and strikes.
        press(BACK);
        await(51);
        press(OK);
        waitFor(new Cond() { public boolean ok() { return !game.board.turnStarting; } }, 5000);
        assertEquals(1, b.currentPlayer);
        assertEquals("the cursor is on owner 1's piece", 3, game.cursorX);
        press(FIRE);
        await(32);
        press(LEFT);
        press(FIRE);
        await(36);
        await(39);
        assertEquals("owner 0 has lost", -1, game.outcome);
        assertEquals(0, b.units.indexOf(red));
        assertEquals(1, b.units.size());
        Thread.sleep(700);
        press(OK);
        await(41);
        assertEquals(1, b.ratings[1][0]);
        Thread.sleep(700);
        press(OK);
        await(6);
        assertEquals(0, game.menuState);
    }
}
