/*
 * Drives recruiting on map 16 with two players, the tests running in name order on one shared
 * battle. A piece on owner 0's factory opens the recruit screen (state 37) from the command menu,
 * left and right pick the type, and OK stores it in slot 0 with a timer. Each full round of two
 * turns lowers the timer, and the recruit lands on the pad (3,9) once the timer is spent and the
 * pad is free.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 13 on map 16: owner 0's factory (2,9), slot 0, lands recruits on the pad (3,9). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecruitTest extends TwoPlayers {
    /**
     * Set in test a and read in test b, by which time it has landed and stands on the pad.
     */
    private static Piece sniper;

    /** The own ready piece at (x, y) opens recruit [37] without moving. */
    static void recruitOnTheSpot(int x, int y) throws InterruptedException {
        pick(x, y);
        press(FIRE);
        // Reaches the command menu (state 34) straight away, the piece keeping its tile.
        await(34);
        command(5);
        await(37);
    }

    @Test
    public void a_sniperAppearsBesideTheFactoryAfterTwoOwnTurns() throws Exception {
        startBattle();
        Piece recruiter = game.board.unitGrid[2][8];
        move(2, 8, 2, 9);
        command(5);
        await(37);
        press(BACK);
        await(34);
        assertEquals("backing out recruits nothing", -1, game.board.recruitTypes[0]);
        command(5);
        await(37);
        // Right twice and left once leaves the choice on type 1, as the checks below confirm.
        press(RIGHT, 2);
        press(LEFT);
        drawn();
        press(OK);
        await(31);
        sniper = game.board.recruitUnits[0];
        assertEquals(1, game.board.recruitTypes[0]);
        assertEquals(2, game.board.recruitTimers[0]);
        assertEquals(1, sniper.typeId);
        assertEquals(0, sniper.owner);
        assertEquals(3, sniper.tileX);
        assertEquals(9, sniper.tileY);
        assertSame(recruiter, game.board.unitGrid[2][9]);
        assertEquals("the recruiter is done", 1, recruiter.stage % 6);

        // Two end turns make one full round back to owner 0: the timer drops from 2 to 1 and the
        // sniper is still off the board.
        endTurn();
        endTurn();
        assertEquals(1, game.board.recruitTimers[0]);
        assertFalse(game.board.units.contains(sniper));
        assertNull(game.board.unitGrid[3][9]);
        // Slot 0 is still busy, so another infantry cannot recruit from this factory.
        assertFalse("one recruit per factory at a time", game.rules.canRecruit(game.board.unitGrid[1][9], 2, 9));

        endTurn();
        endTurn();
        assertSame(sniper, game.board.unitGrid[3][9]);
        assertTrue(game.board.units.contains(sniper));
        assertEquals(-1, game.board.recruitTypes[0]);
        assertNull(game.board.recruitUnits[0]);
    }

    @Test
    public void b_onlyTypesZeroAndOneRecruitOrCaptureAndTheyNeedAFreePad() throws Exception {
        Piece infantry = game.board.unitGrid[1][9];
        Piece tank = game.board.unitGrid[3][10];
        Unit post = game.board.buildingGrid[9][7];
        assertFalse("the pad is taken", game.rules.canRecruit(infantry, 2, 9));
        walk(3, 9, 4, 9);
        assertTrue(game.rules.canRecruit(infantry, 2, 9));
        assertTrue(game.rules.canRecruit(sniper, 2, 9));
        assertFalse(game.rules.canRecruit(tank, 2, 9));
        assertFalse("the enemy's factory", game.rules.canRecruit(infantry, 11, 2));
        assertTrue(game.rules.canCapture(sniper, post));
        assertFalse(game.rules.canCapture(tank, post));
    }

    @Test
    public void c_backingOutOfRecruitAndCommandLeavesAnUnmovedPieceOnItsTile() throws Exception {
        Piece recruiter = game.board.unitGrid[2][9];
        recruitOnTheSpot(2, 9);
        press(BACK);
        await(34);
        press(BACK);
        await(31);
        assertSame(recruiter, game.board.unitGrid[2][9]);
    }

    @Test
    public void d_aRecruitWaitsWhileAPieceStandsOnItsTile() throws Exception {
        Piece tank = game.board.unitGrid[3][10];
        recruitOnTheSpot(2, 9);
        press(OK);
        await(31);
        // The default choice starts its timer at 1, not at 2 as the sniper did.
        assertEquals(1, game.board.recruitTimers[0]);
        walk(3, 10, 3, 9);
        endTurn();
        endTurn();
        // With the tank on the pad the round passes and the timer stays at 1.
        assertSame(tank, game.board.unitGrid[3][9]);
        assertEquals(1, game.board.recruitTimers[0]);
        walk(3, 9, 3, 10);
        endTurn();
        endTurn();
        // The landed recruit is appended at the end of the unit list.
        assertSame(game.board.units.lastElement(), game.board.unitGrid[3][9]);
        assertEquals(-1, game.board.recruitTypes[0]);
    }
}
