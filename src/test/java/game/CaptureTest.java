/*
 * Three tests run in name order on one two-player battle, so each starts from the board the
 * previous one left. The first walks owner 0's infantry to the neutral post and captures it. The
 * second orders a recruit at owner 1's factory, then captures the factory while the recruit is
 * still counting down and checks that the slot is emptied. The third sets a post's health to zero
 * and checks that canCapture refuses it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 14 on map 16: owner 0's infantry from (2,8) takes the neutral post (4,4), then owner 1's
 * factory (11,2, slot 1) while a sniper is being recruited there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaptureTest extends TwoPlayers {
    private static Piece infantry;

    @Test
    public void a_infantryTakesTheNeutralPost() throws Exception {
        startBattle();
        infantry = game.board.unitGrid[2][8];
        walk(2, 8, 4, 6);
        endTurn();
        endTurn();
        move(4, 6, 4, 4);
        command(2);
        await(31);
        Unit post = game.board.buildingGrid[4][4];
        assertEquals(0, post.owner);
        assertSame(infantry, game.board.unitGrid[4][4]);
        // A stage of 1 modulo 6 is what this test reads as the capturer having finished its
        // action.
        assertEquals("the capturer is done", 1, infantry.stage % 6);
        assertFalse("an own post", game.rules.canCapture(infantry, post));
    }

    @Test
    public void b_takingTheEnemyFactoryCancelsItsRecruit() throws Exception {
        endTurn();
        endTurn();
        walk(4, 4, 8, 5);
        endTurn();
        move(11, 3, 11, 2);
        command(5);
        await(37);
        press(RIGHT);
        press(OK);
        await(31);
        // The timer counts down once per round of turns, reading 2 right after the order and 1 a
        // round later. So the recruit is still pending when the factory changes hands.
        assertEquals(2, game.board.recruitTimers[1]);
        endTurn();
        walk(8, 5, 10, 3);
        endTurn();
        walk(11, 2, 12, 3);
        assertEquals(1, game.board.recruitTimers[1]);
        endTurn();
        move(10, 3, 11, 2);
        command(2);
        await(31);
        assertEquals(0, game.board.buildingGrid[11][2].owner);
        // An empty slot has -1 as both type and timer and no unit.
        assertEquals(-1, game.board.recruitTypes[1]);
        assertEquals(-1, game.board.recruitTimers[1]);
        assertNull(game.board.recruitUnits[1]);
        endTurn();
        assertNull("the sniper never lands", game.board.unitGrid[10][2]);
    }

    @Test
    public void c_ruinedBuildingsCannotBeTaken() throws Exception {
        Unit post = game.board.buildingGrid[9][7];
        post.health = 0;
        assertFalse(game.rules.canCapture(game.board.unitGrid[1][9], post));
    }
}
