package game;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

/**
 * Battle mode, two players on one phone, first map (map 16): both owners are played with keys,
 * so nothing moves unless the test moves it.
 */
public abstract class TwoPlayers extends Play {

    /** Main menu, battle mode, two players, the first map; waits for owner 0's turn. */
    protected static void startBattle() throws InterruptedException {
        toMainMenu();
        press(DOWN);
        press(OK);
        await(6);
        press(DOWN);
        press(OK);
        await(22);
        press(OK);
        await(31, 30000);
        ready();
    }

    /** Draws the current screen off-screen: paint() swallows exceptions, so only this shows a broken screen. */
    protected static void drawn() {
        game.draw(Image.createImage(game.width, game.height).getGraphics());
    }

    /** Waits until the turn banner has gone and keys act on the board. */
    protected static void ready() throws InterruptedException {
        waitFor(new Cond() { public boolean ok() { return game.state == 31 && !game.board.turnStarting; } }, 10000);
        await(31);
    }

    /** Steps the cursor to (x, y), letting the view catch up after every step. */
    protected static void go(int x, int y) throws InterruptedException {
        while (game.cursorX != x || game.cursorY != y) {
            press(game.cursorX < x ? RIGHT : game.cursorX > x ? LEFT : game.cursorY < y ? DOWN : UP);
            waitFor(new Cond() {
                public boolean ok() { return game.pixelX == game.cursorX * 24 && game.pixelY == game.cursorY * 24; }
            }, 2000);
        }
    }

    /** Picks the own ready piece at (x, y): '#' jumps between them, then FIRE opens move selection. */
    protected static void pick(int x, int y) throws InterruptedException {
        for (int i = 0; i < game.board.units.size() && (game.cursorX != x || game.cursorY != y); i++) {
            press(POUND);
        }
        go(x, y);
        press(FIRE);
        await(32);
    }

    /** Walks the piece at (x, y) to (tx, ty) and waits for the command menu. */
    protected static void move(int x, int y, int tx, int ty) throws InterruptedException {
        pick(x, y);
        go(tx, ty);
        press(FIRE);
        await(34);
    }

    /** Command menu: moves down to the entry of action a (an actionEnabled index) and confirms. */
    protected static void command(int a) throws InterruptedException {
        assertTrue("action " + a + " offered", game.actionEnabled[a]);
        for (int i = 0; i < a; i++) {
            if (game.actionEnabled[i]) {
                press(DOWN);
            }
        }
        press(OK);
    }

    /** The piece at (x, y) walks to (tx, ty) and waits there. */
    protected static void walk(int x, int y, int tx, int ty) throws InterruptedException {
        move(x, y, tx, ty);
        command(6);
        await(31);
    }

    /** In-game menu, end turn, and the next player's banner. */
    protected static void endTurn() throws InterruptedException {
        press(BACK);
        await(51);
        press(OK);
        ready();
    }
}
