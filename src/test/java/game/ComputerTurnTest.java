package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 17: after end turn the computer plays owner 1 by TacticsPlanner's plan and hands back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComputerTurnTest extends Play {

    @Test
    public void a_computerMovesAttacksRecruitsAndHandsBack() throws Exception {
        toMainMenu();
        RecordRulesTest.battle();
        final GameData b = game.board;
        assertEquals(1, b.aiPlayer);
        // No piece meets the enemy on the first turn of a shipped map: owner 0's infantry is
        // put down within reach of owner 1's pieces.
        Piece bait = b.unitGrid[2][8];
        b.unitGrid[2][8] = null;
        bait.tileX = 9;
        bait.tileY = 4;
        b.unitGrid[9][4] = bait;
        Piece tank = b.unitGrid[10][1];

        press(BACK);
        await(51);
        press(OK);
        assertTrue("the computer hands the turn back", waitFor(new Cond() {
            public boolean ok() { return b.currentPlayer == 0 && game.state == 31; } }, 60000));
        assertEquals(2, b.turnCount);
        assertTrue("the bait was attacked", bait.life < 100);
        assertNotEquals("the tank moved", 10 * 100 + 1, tank.tileX * 100 + tank.tileY);
        // The infantry beside factory 11 (slot 1) stepped onto it and recruited there.
        assertEquals(1, b.unitGrid[11][2].owner);
        assertTrue(b.recruitTypes[1] >= 0);
        assertTrue(b.recruitTimers[1] > 0);
        assertEquals(1, b.recruitUnits[1].owner);
    }

    @Test
    public void b_moreMovesInReachThanThePlannerKeeps() throws Exception {
        // A new battle: owner 0 fills its 19 places around the computer's pieces, and the tank
        // finds 32 moves.
        ready();
        CampaignTest.menu(5);
        RecordRulesTest.battle();
        ready();
        GameData b = game.board;
        String[] at = "6,0 9,1 8,4 9,5 11,5 11,1 9,3 10,6 7,3 13,3 12,4 7,1 13,1 6,2".split(" ");
        for (int i = 0; i < at.length; i++) {
            int comma = at[i].indexOf(',');
            Piece u = new Piece(Integer.parseInt(at[i].substring(0, comma)), Integer.parseInt(at[i].substring(comma + 1)));
            b.units.addElement(u);
            b.unitGrid[u.tileX][u.tileY] = u;
        }
        CampaignTest.endTurn();
        assertEquals(2, b.turnCount);
    }
}
