package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * TacticsPlanner's move costs, ranges, damage and scatter, asked of the pieces of two shipped
 * maps: campaign level 0 (its top row is impassable water) and the first battle map with two
 * players (tanks, artillery, posts).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest extends TwoPlayers {
    static final int PLAIN = 0, FOREST = 1, ROAD = 3, LANDING = 8;

    static int foot(int kind) {
        return TileData.getTile(kind, 1);
    }

    static int wheels(int kind) {
        return TileData.getTile(kind, 2);
    }

    static Piece at(int x, int y) {
        return game.board.unitGrid[x][y];
    }

    @Test
    public void a_moveCostsOnFootAndImpassableWater() throws Exception {
        toMainMenu();
        press(OK);
        await(50);
        press(OK);
        await(30);
        Thread.sleep(1000);
        press(OK);
        await(40);
        press(OK);
        await(31);
        // enemy infantry on the road at (8,2); the water row 0 above it costs more than it has
        Piece e = at(8, 2);
        int[][] c = game.rules.getMoveCosts(e);
        int p = e.getStat(2);
        assertEquals(p, c[8][2]);
        assertEquals("road", p - foot(ROAD), c[7][2]);
        assertEquals("plain", p - foot(PLAIN), c[8][1]);
        assertEquals("forest beyond plain", p - foot(PLAIN) - foot(FOREST), c[9][1]);
        assertEquals("water", -1, c[8][0]);
        assertEquals(-1, c[9][0]);
        // a friend's tile costs its terrain: infantry (1,7) reaches past the one at (2,8)
        c = game.rules.getMoveCosts(at(1, 7));
        assertTrue(c[2][8] >= 0);
        // leave for the main menu
        press(BACK);
        await(51);
        press(UP);
        press(OK);
        await(6);
    }

    @Test
    public void b_wheelsRangesAndDamage() throws Exception {
        toMapList();
        press(OK);
        await(31, 30000);
        Piece inf = at(1, 9), inf2 = at(2, 8), mg = at(1, 10), tank = at(3, 10), art = at(2, 11);
        Piece eInf = at(11, 3), eTank = at(10, 1), eMg = at(12, 1);
        Unit post = game.board.buildingGrid[4][4], post2 = game.board.buildingGrid[9][7];
        // forest: 3 on foot, 5 on wheels
        int[][] c = game.rules.getMoveCosts(mg);
        assertEquals(mg.getStat(2) - foot(FOREST), c[2][10]);
        c = game.rules.getMoveCosts(tank);
        assertEquals(tank.getStat(2) - wheels(FOREST), c[2][10]);
        assertEquals(tank.getStat(2) - wheels(LANDING), c[3][9]);
        assertEquals("factory", tank.getStat(2) - wheels(LANDING) - game.board.buildingGrid[2][9].getStat(2), c[2][9]);
        // ranges in half steps: artillery (range 3 to 3) hits exactly two tiles straight away
        boolean[][][] r = game.rules.getAttackRange(art, 2, 11);
        assertTrue(r[2][9][0]);
        assertTrue(r[4][11][0]);
        assertFalse("neighbour", r[2][10][0]);
        assertFalse("diagonal", r[3][10][0]);
        assertFalse("knight's step", r[3][9][0]);
        assertFalse("itself", r[2][11][0]);
        // targets: an enemy piece and a neutral post, not an own piece or the own factory
        r = game.rules.getAttackRange(art, 9, 3);
        assertTrue(r[11][3][1]);
        r = game.rules.getAttackRange(inf, 4, 5);
        assertTrue(r[4][4][1]);
        assertFalse("infantry: neighbours only", r[3][4][0]);
        r = game.rules.getAttackRange(inf, 2, 10);
        assertTrue(r[2][9][0] && r[1][10][0]);
        assertFalse(r[2][9][1] || r[1][10][1]);
        // the tank drives into the forest at (2,10)
        move(3, 10, 2, 10);
        command(6);
        await(31);
        // shooters with scatter neither strike back nor are struck back
        assertTrue(game.rules.canAttack(tank, mg));
        assertFalse(game.rules.canAttack(tank, art));
        assertFalse(game.rules.canAttack(art, tank));

        // unit against unit on plain: attack minus defence, scaled by the attacker's life
        int[] d = game.rules.computeDamage(inf, 11, 3);
        assertEquals(inf.getStat(0) - eInf.getStat(1), d[0]);
        assertEquals(100 - d[0], eInf.life);
        assertEquals(d[2], inf.bonus);
        // armour halves it, unless the attacker deals full damage (column 8)
        d = game.rules.computeDamage(inf2, 10, 1);
        assertEquals((inf2.getStat(0) - eTank.getStat(1)) / 2, d[0]);
        d = game.rules.computeDamage(tank, 10, 1);
        assertEquals(tank.getStat(0) - eTank.getStat(1), d[0]);
        // buildings take half unless column 8 is set
        d = game.rules.computeDamage(mg, 4, 4);
        assertEquals((mg.getStat(0) - post.getStat(4)) / 2, d[1]);
        assertEquals(100 - d[1], post.health);
        d = game.rules.computeDamage(art, 9, 7);
        assertEquals(art.getStat(0) - post2.getStat(4), d[1]);
        // never below 0: the machine gun cannot hurt the tank in the forest
        d = game.rules.computeDamage(eMg, 2, 10);
        assertEquals(0, d[0]);
        assertEquals(100, tank.life);
        // never more than what is left
        inf2.life = 5;
        d = game.rules.computeDamage(eTank, 2, 8);
        assertEquals(5, d[0]);
        assertEquals(0, inf2.life);
        post.health = 3;
        d = game.rules.computeDamage(eInf, 4, 4);
        assertEquals(3, d[1]);
        assertEquals(0, post.health);
        // burning wear: 50 minus defence, halved by armour, never taking life below 3
        mg.flag = 1;
        int w = TacticsPlanner.applyWear(mg);
        assertEquals(50 - mg.getStat(1), w);
        assertEquals(100 - w, mg.life);
        assertEquals(0, mg.flag);
        tank.flag = 1;
        assertEquals((50 - tank.getStat(1)) / 2, TacticsPlanner.applyWear(tank));
        art.life = 3;
        art.flag = 1;
        assertEquals(0, TacticsPlanner.applyWear(art));
        assertEquals(3, art.life);

        // scatter: artillery lands on the aimed tile or one of its four neighbours
        boolean off = false;
        for (int i = 0; i < 200; i++) {
            int[] t = game.rules.randomAdjust(art, new int[] {9, 7});
            int dist = Math.abs(t[0] - 9) + Math.abs(t[1] - 7);
            assertTrue(t[0] + "," + t[1], dist <= 1);
            off |= dist == 1;
        }
        assertTrue("some shots scatter", off);
    }
}
