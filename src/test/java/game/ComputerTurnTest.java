package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: after end turn the computer plays owner 1 by TacticsPlanner's plan and hands back. */
public class ComputerTurnTest extends Play {

    @Test
    public void computerMovesAttacksRecruitsAndHandsBack() throws Exception {
        toMainMenu();
        press(DOWN);
        press(OK);
        await(6);
        press(OK);
        await(22);
        press(OK);
        await(31);
        final GameData b = game.board;
        assertEquals(1, b.aiPlayer);
        // No piece meets the enemy on the first turn of a shipped map: owner 0's infantry is
        // put down within reach of owner 1's pieces.
        Unit2 bait = b.unitGrid[2][8];
        b.unitGrid[2][8] = null;
        bait.tileX = 9;
        bait.tileY = 4;
        b.unitGrid[9][4] = bait;
        Unit2 tank = b.unitGrid[10][1];

        press(BACK);
        await(51);
        press(OK);
        assertTrue("the computer hands the turn back", waitFor(new Cond() {
            public boolean ok() { return b.currentPlayer == 0 && game.state == 31; } }, 60000));
        assertEquals(2, b.turnCount);
        assertTrue("the bait was attacked", bait.life < 100);
        assertNotEquals("the tank moved", 10 * 100 + 1, tank.tileX * 100 + tank.tileY);
        // The infantry beside factory 11 (slot 1) stepped onto it and recruited there.
        assertEquals(1, b.unitGrid[11][2].variant);
        assertTrue(b.recruitTypes[1] >= 0);
        assertTrue(b.recruitTimers[1] > 0);
        assertEquals(1, b.recruitUnits[1].variant);
    }
}
