package game;

/**
 * Battle mode, two players on one phone, first map (map 16): both owners are played with keys,
 * so nothing moves unless the test moves it.
 */
public abstract class TwoPlayers extends Play {

    /** Main menu, battle mode, two players, the first map; waits for owner 0's turn. */
    protected static void startBattle() throws InterruptedException {
        toMainMenu();
        toMapList();
        press(OK);
        await(31, 30000);
        ready();
    }

    /** From the main menu: battle mode, two players, the map list [22]. */
    protected static void toMapList() throws InterruptedException {
        press(DOWN);
        press(OK);
        await(6);
        press(DOWN);
        press(OK);
        await(22);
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

    /** The piece at (x, y) walks to (tx, ty) and waits there. */
    protected static void walk(int x, int y, int tx, int ty) throws InterruptedException {
        move(x, y, tx, ty);
        command(6);
        await(31);
    }

    /** Attacks the only target in range and waits for the turn state. */
    protected static void attack() throws InterruptedException {
        command(0);
        await(35);
        press(FIRE);
        await(36);
        await(31);
    }
}
