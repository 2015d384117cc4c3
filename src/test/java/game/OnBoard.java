package game;

import javax.microedition.lcdui.Image;

/** Key sequences on the board shared by PlayerTurnTest and RulesTest. */
public abstract class OnBoard extends Play {

    /** Draws the current screen off-screen; a drawing fault fails the test. */
    static void drawn() {
        Image img = Image.createImage(game.width, game.height);
        game.draw(img.getGraphics());
    }

    /** Waits for state s and for its enter handler to have run (state is set before it runs). */
    static void reach(int s) throws InterruptedException {
        reach(s, 20000);
    }

    static void reach(final int s, long ms) throws InterruptedException {
        await(s, ms);
        waitFor(new Cond() { public boolean ok() { return game.shownState == s; } }, 2000);
    }

    static void go(int x, int y) throws InterruptedException {
        while (game.cursorX != x || game.cursorY != y) {
            press(game.cursorX < x ? RIGHT : game.cursorX > x ? LEFT : game.cursorY < y ? DOWN : UP);
            waitFor(new Cond() {
                public boolean ok() { return game.pixelX == game.cursorX * 24 && game.pixelY == game.cursorY * 24; }
            }, 2000);
        }
    }

    static void ready() throws InterruptedException {
        waitFor(new Cond() { public boolean ok() { return game.state == 31 && !game.board.turnStarting; } }, 10000);
        reach(31);
    }

    static void endTurn() throws InterruptedException {
        press(BACK);
        reach(51);
        press(OK);
        ready();
    }

    /** Picks the piece at (x, y) and walks it to (tx, ty); waits for the command menu. */
    static void move(int x, int y, int tx, int ty) throws InterruptedException {
        go(x, y);
        press(FIRE);
        reach(32);
        go(tx, ty);
        press(FIRE);
        reach(34);
    }

    /** Command menu: picks the entry that actionEnabled calls i. */
    static void command(int i) throws InterruptedException {
        for (int k = 0; k < i; k++) {
            if (game.actionEnabled[k]) {
                press(DOWN);
            }
        }
        press(OK);
    }

    /** Attacks the only target in range and waits for the turn state. */
    static void attack() throws InterruptedException {
        command(0);
        reach(35);
        press(FIRE);
        reach(36);
        reach(31);
    }
}
