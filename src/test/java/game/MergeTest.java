/*
 * Checks merging two damaged friendly infantry on map 16 with two players at the keys. The tests
 * run in name order on one shared battle. The first starts it and walks (1,9) onto (2,8). The
 * second reuses the merged piece left at (2,8) to check refusals.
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
 * Job 15 on map 16. Every piece starts at full life, so the damage a merge needs is set on the
 * pieces' life fields.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MergeTest extends TwoPlayers {

    @Test
    public void a_damagedInfantryWalksOntoAFriendAndMerges() throws Exception {
        startBattle();
        Piece source = game.board.unitGrid[1][9];
        Piece target = game.board.unitGrid[2][8];
        source.life = 40;
        source.bonus = 30;
        source.flag = 2;
        target.life = 60;
        target.bonus = 71;
        int count = game.board.units.size();
        move(1, 9, 2, 8);
        drawn();
        assertEquals("merge and cancel only", 2, game.actionCount);
        // Action index 1 is the merge entry; command() presses down once for each enabled entry
        // before it.
        command(1);
        await(31);
        assertEquals(100, target.life);
        // The bonus is the integer mean: (30 + 71) / 2 = 50, dropping the half.
        assertEquals("bonus averaged", 50, target.bonus);
        assertEquals("still burning", 2, target.flag);
        assertEquals(count - 1, game.board.units.size());
        assertFalse(game.board.units.contains(source));
        assertNull(game.board.unitGrid[1][9]);
        assertSame(target, game.board.unitGrid[2][8]);
    }

    @Test
    public void b_otherTypesOwnersOrMoreThan100LifeDoNotMerge() throws Exception {
        Piece infantry = game.board.unitGrid[2][8];
        Piece tank = game.board.unitGrid[3][10];
        Piece enemy = game.board.unitGrid[12][2];
        Piece enemy2 = game.board.unitGrid[11][3];
        infantry.life = 40;
        tank.life = 40;
        enemy.life = 50;
        // 50 + 51 = 101, so these two owner-1 infantry fail on life alone.
        enemy2.life = 51;
        pick(3, 10);
        go(2, 8);
        press(FIRE);
        // The tank stays in move selection (state 32) and does not reach the command menu.
        assertEquals("a tank cannot walk onto infantry", 32, game.state);
        press(BACK);
        await(31);
        assertSame(tank, game.board.unitGrid[3][10]);
        assertFalse(TacticsPlanner.canMerge(infantry, enemy));
        assertFalse(TacticsPlanner.canMerge(enemy, enemy2));
        assertFalse(TacticsPlanner.canMerge(infantry, null));
    }
}
