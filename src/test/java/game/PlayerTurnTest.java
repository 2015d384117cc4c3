package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 9 to 12 on the first battle map (map 16) with two players on one phone, so that both
 * owners are moved with keys. Owner 0 starts at the bottom left: infantry (1,9) and (2,8),
 * machine gun (1,10), artillery (2,11), tank (3,10), factory (2,9); owner 1 is the same turned
 * round, with infantry at (11,3); neutral posts stand at (4,4) and (9,7).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTurnTest extends TwoPlayers {
    static Piece a, b;

    @Test
    public void job09PlayerTurn() throws Exception {
        startBattle();
        a = game.board.unitGrid[2][8];
        b = game.board.unitGrid[11][3];
        assertEquals(0, game.board.currentPlayer);
        assertEquals("cursor on the first own piece", 1, game.cursorX);
        assertEquals(9, game.cursorY);
        drawn();
        // '*' on a piece opens its info panel with the piece's description
        press(STAR);
        await(54);
        String[] lines = BoardRenderer.getInstance().lines;
        assertTrue(lines[0], TileMap.getInstance().getText(3)[0].startsWith(lines[0]));
        press(DOWN);
        press(UP);
        assertEquals(54, game.state);
        drawn();
        press(BACK);
        await(31);
        // on the factory, the building's description
        go(2, 9);
        press(STAR);
        await(54);
        assertTrue(TileMap.getInstance().getText(1)[4].startsWith(BoardRenderer.getInstance().lines[0]));
        drawn();
        press(BACK);
        await(31);
        // on an empty tile '*' does nothing
        go(0, 9);
        press(STAR);
        assertEquals(31, game.state);
        drawn();
        // '#' walks the own pieces in list order: (1,9), (1,10), (2,8), ...
        press(POUND);
        assertEquals(1, game.cursorX);
        assertEquals(10, game.cursorY);
        press(POUND);
        assertEquals(2, game.cursorX);
        assertEquals(8, game.cursorY);
        // the view follows the cursor, keeping it in the middle once off the map's left edge
        assertEquals(0, game.board.cameraBounds[6]);
        go(8, 8);
        assertEquals(game.width / 2 - 8 * 24, game.board.cameraBounds[6]);
        // the other player's turn starts with a banner that a key does not dismiss at once
        press(BACK);
        await(51);
        press(OK);
        await(31);
        assertEquals(1, game.board.currentPlayer);
        assertTrue(game.board.turnStarting);
        press(FIRE);
        assertTrue(game.board.turnStarting);
        assertEquals(31, game.state);
        drawn();
        ready();
        assertEquals("cursor on owner 1's first piece", 10, game.cursorX);
        assertEquals(1, game.cursorY);
        endTurn();
        assertEquals(0, game.board.currentPlayer);
    }

    @Test
    public void job10Move() throws Exception {
        go(2, 8);
        press(FIRE);
        await(32);
        // infantry, 6 points on foot: plain costs 2, road 1
        assertEquals(6, game.moveCosts[2][8]);
        assertEquals(4, game.moveCosts[3][8]);
        assertEquals("two plains and two road tiles", 0, game.moveCosts[4][6]);
        assertTrue(game.moveCosts[5][6] < 0);
        // attack range of infantry: the four neighbours, none holding a target
        assertTrue(game.attackRange[3][8][0]);
        assertFalse(game.attackRange[3][7][0]);
        assertFalse(game.attackRange[3][8][1]);
        drawn();
        go(4, 6);
        int[][] path = game.path;
        assertEquals(2, path[0][0]);
        assertEquals(8, path[0][1]);
        int n = 0;
        while (n < path.length && path[n][0] != -1) {
            n++;
        }
        assertEquals("path ends on the cursor", 4, path[n - 1][0]);
        assertEquals(6, path[n - 1][1]);
        assertEquals("five tiles, one step apart", 5, n);
        // out of reach the path falls back to the piece's own tile
        go(5, 6);
        assertEquals(2, game.path[0][0]);
        assertEquals(-1, game.path[1][0]);
        drawn();
        // back puts the cursor on the piece, which has not moved
        press(BACK);
        await(31);
        assertEquals(2, game.cursorX);
        assertEquals(8, game.cursorY);
        assertSame(a, game.board.unitGrid[2][8]);
        assertEquals(0, a.stage);
        // FIRE on the reachable tile walks the piece there
        press(FIRE);
        await(32);
        go(4, 6);
        press(FIRE);
        await(33);
        assertNull("lifted while it walks", game.board.unitGrid[2][8]);
        drawn();
        await(34);
        assertEquals(4, a.tileX);
        assertEquals(6, a.tileY);
    }

    @Test
    public void job11CommandMenu() throws Exception {
        // nothing in range and no building: wait and cancel
        assertEquals(2, game.actionCount);
        assertTrue(game.actionEnabled[6] && game.actionEnabled[7]);
        drawn();
        // cancel undoes the move and reopens move selection
        command(7);
        await(32);
        assertSame(a, game.board.unitGrid[2][8]);
        assertEquals(2, a.tileX);
        assertEquals(8, a.tileY);
        go(4, 6);
        press(FIRE);
        await(34);
        press(BACK);
        await(32);
        assertEquals(2, a.tileX);
        // wait ends the piece's action where it stands
        go(4, 6);
        press(FIRE);
        await(34);
        command(6);
        await(31);
        assertSame(a, game.board.unitGrid[4][6]);
        assertNull(game.board.unitGrid[2][8]);
        assertEquals("done", 1, a.stage % 6);
        // a piece that has acted cannot move again: FIRE opens the game menu
        press(FIRE);
        await(51);
        press(BACK);
        await(31);
        // '#' passes over it to the next own piece in the list, the artillery
        press(POUND);
        assertEquals(2, game.cursorX);
        assertEquals(11, game.cursorY);
        // on the own factory the menu offers recruiting; back twice puts the piece back
        Piece inf = game.board.unitGrid[1][9];
        move(1, 9, 2, 9);
        assertTrue(game.actionEnabled[5]);
        assertEquals(3, game.actionCount);
        press(BACK);
        await(32);
        press(BACK);
        await(31);
        assertSame(inf, game.board.unitGrid[1][9]);
        assertNull(game.board.unitGrid[2][9]);
    }

    @Test
    public void job12Attack() throws Exception {
        endTurn();
        move(11, 3, 9, 5);
        command(6);
        await(31);
        endTurn();
        // next to the enemy infantry the menu offers the attack; back returns to the menu
        move(4, 6, 8, 5);
        assertTrue(game.actionEnabled[0]);
        command(0);
        await(35);
        assertEquals(9, game.targetPos[0]);
        assertEquals(5, game.targetPos[1]);
        drawn();
        press(BACK);
        await(34);
        attack();
        assertTrue("hit", b.life < 100);
        assertEquals(100 - b.life, game.board.damage1);
        assertTrue("counterattack", a.life < 100);
        assertEquals(100 - a.life, game.board.damage0);
        assertEquals(1, a.stage % 6);
        // a burning piece (set by hand: no map gives the player a mortar) wears at the turn change
        b.flag = 3;
        int life = b.life;
        endTurn();
        assertEquals(1, game.board.effectCount);
        assertEquals(9, game.board.effects[0][0]);
        assertEquals(5, game.board.effects[0][1]);
        assertTrue(game.board.effects[0][2] > 0);
        assertEquals(life - game.board.effects[0][2], b.life);
        assertEquals(2, b.flag);
        drawn();
        endTurn();
        // at (9,6) both the infantry (9,5) and the post (9,7) are in range; down picks the post
        Unit post = game.board.buildingGrid[9][7];
        post.health = 5;
        move(8, 5, 9, 6);
        command(0);
        await(35);
        assertEquals(5, game.targetPos[1]);
        press(DOWN);
        assertEquals(7, game.targetPos[1]);
        press(UP);
        assertEquals(5, game.targetPos[1]);
        press(DOWN);
        press(FIRE);
        await(36);
        drawn();
        await(31);
        // a post brought to 0 health stays on the map as a ruin; only pieces count as kills
        assertEquals(0, post.health);
        assertEquals(4, post.state);
        assertSame(post, game.board.buildingGrid[9][7]);
        assertEquals(0, game.board.kills0);
        endTurn();
        // a destroyed piece leaves the board, counts as the other side's kill, strikes no counterattack
        a.life = 1;
        life = b.life;
        move(9, 5, 9, 5);
        attack();
        assertEquals(1, game.board.kills1);
        assertFalse(game.board.units.contains(a));
        assertNull(game.board.unitGrid[9][6]);
        assertEquals(life, b.life);
        assertEquals(1, b.stage % 6);
    }
}
