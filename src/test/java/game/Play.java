package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet X in MicroEmulator's headless host, once per JVM, and presses keys on the
 * game's canvas as a player would.
 */
public abstract class Play {
    public static final int BACK = -21, OK = -22, STAR = '*', POUND = '#';
    public static int UP, DOWN, LEFT, RIGHT, FIRE;
    protected static GameScreen game;

    @BeforeClass
    public static void launch() throws Exception {
        if (game != null) {
            return;
        }
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "X"});
            }
        });
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 400 && GameScreen.instance == null; i++) {
            Thread.sleep(25);
        }
        game = GameScreen.instance;
        UP = game.getKeyCode(Canvas.UP);
        DOWN = game.getKeyCode(Canvas.DOWN);
        LEFT = game.getKeyCode(Canvas.LEFT);
        RIGHT = game.getKeyCode(Canvas.RIGHT);
        FIRE = game.getKeyCode(Canvas.FIRE);
    }

    /** From the launch: sound on, skip the title intro, wait for the main menu. */
    protected static void toMainMenu() throws InterruptedException {
        await(2);
        press(OK);
        await(3);
        press(OK);
        await(6);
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

    /** In-game menu, end turn, and the next player's banner. */
    protected static void endTurn() throws InterruptedException {
        press(BACK);
        await(51);
        press(OK);
        ready();
    }

    /** Holds the key until one frame has acted on it, then lets it go. */
    protected static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        waitFor(new Cond() { public boolean ok() { return game.pressedAction == -1; } }, 2000);
        game.keyReleased(key);
        waitFor(new Cond() { public boolean ok() { return game.releasedAction == -1; } }, 2000);
        Thread.sleep(160);
    }

    protected static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Waits until the game is in state s. */
    protected static void await(final int s) throws InterruptedException {
        await(s, 20000);
    }

    protected static void await(final int s, long ms) throws InterruptedException {
        if (!waitFor(new Cond() { public boolean ok() { return game.state == s && game.shownState == s; } }, ms)) {
            assertEquals("state", s, game.state);
        }
    }

    protected interface Cond {
        boolean ok();
    }

    protected static boolean waitFor(Cond c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }
}
