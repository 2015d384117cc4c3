/*
 * Runs a full-screen MIDP canvas driven by its own thread. start shows the canvas, calls
 * initScreen and launches run, which loops until stop clears running and then destroys the MIDlet.
 * On each frame, key events are turned into action codes by mapKey, recorded by keyPressed and
 * keyReleased, and handed to onUpdate; then updateState runs, and a repaint is requested when
 * needsRepaint is set, with paint calling draw. setState brackets every state change with
 * onStateExit and onStateEnter, and hideNotify and showNotify pause and resume the loop.
 * loadRecords and saveRecords move byte arrays between callers and a record store, seeding a
 * missing store from the records field.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Full-screen canvas that runs its own frame thread. Subclasses fill in onStateEnter, onStateExit,
 * onUpdate, updateState and draw. Action fields use -1 for none and 0 for an unmapped key.
 */
public class GameCanvas
extends Canvas
implements Runnable {
    /**
     * Created on the first getInstance call and returned unchanged on every later call.
     */
    private static GameScreen instance;
    /**
     * Holds the start timestamp and then the elapsed milliseconds of the last updateState call;
     * run subtracts it from the frame's sleep.
     */
    private long frameTime;
    public int height;
    /**
     * run checks and clears this once per frame, so several requests within one frame yield a
     * single repaint.
     */
    public boolean needsRepaint;
    public int pressedAction;
    public int releasedAction;
    /**
     * Action of the key currently down; keyReleased clears it only when the released key maps to
     * the same action.
     */
    public int heldAction;
    /**
     * Becomes true one frame after a hold with no new press or release, and from then on makes
     * onUpdate run every frame while heldAction stays set.
     */
    private boolean keyHeld;
    public MIDlet midlet;
    /**
     * Target frame length in milliseconds; initScreen sets 150, about 6.7 frames per second.
     */
    public long frameDelay;
    private boolean running;
    private boolean paused;
    /**
     * True while paint runs; run waits on it for up to three half-frames.
     */
    private boolean painting;
    public int width;
    public Font font;
    public int fontHeight;
    private int offsetX;
    private int offsetY;
    /**
     * state is what updateState and the exit and enter hooks act on; shownState, which draw reads,
     * is set to it only after onStateEnter returns.
     */
    public int state;
    public int shownState;
    private Object player = null;
    private int leftSoftKey = -1;
    private int rightSoftKey = -1;
    /**
     * In-memory record contents, entry k standing for record id k + 1. loadRecords and saveRecords
     * fall back to it when the store does not exist, and openRecordStore writes all of it when
     * creating the store.
     */
    public byte[][] records;

    public static final GameScreen getInstance() {
        if (GameCanvas.instance == null) {
            GameCanvas.instance = new GameScreen();
        }
        return GameCanvas.instance;
    }

    public GameCanvas() {
        this.running = false;
    }

    /**
     * A second call while the loop is running only resumes. initScreen runs before the canvas is
     * shown and before the thread starts, so size, font and the initial state exist for the first
     * frame. A RuntimeException ends the call silently.
     */
    public final void start(MIDlet app) {
        try {
            if (!this.running) {
                this.midlet = app;
                this.initScreen();
                Display.getDisplay(app).setCurrent(this);
                this.running = true;
                this.paused = false;
                this.painting = false;
                new Thread(this).start();
                return;
            }
            this.resume();
        }
        catch (RuntimeException runtimeException) {
            return;
        }
    }

    public void pause() {
        this.paused = true;
    }

    /**
     * Clearing painting lets the next frame run without the half-frame waits, and clearing keys
     * drops input that arrived while hidden.
     */
    public void resume() {
        this.needsRepaint = true;
        this.resetKeys();
        this.paused = false;
        this.painting = false;
    }

    /**
     * Drops pending and held keys, as resume does.
     */
    public final void resetKeys() {
        this.pressedAction = -1;
        this.releasedAction = -1;
        this.heldAction = -1;
        this.keyHeld = false;
    }

    /**
     * Soft key labels are frames of sprite 41; -1 hides one.
     */
    public final void setSoftKeys(int left, int right) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
    }

    public final int getLeftSoftKey() {
        return this.leftSoftKey;
    }

    public final int getRightSoftKey() {
        return this.rightSoftKey;
    }

    /**
     * The loop sees the cleared flag only at its next check, so the current frame, including its
     * sleep, finishes before notifyDestroyed is called.
     */
    public final void stop() {
        this.running = false;
    }

    /**
     * The platform calls hideNotify and showNotify when the canvas leaves or returns to the
     * screen.
     */
    public final void hideNotify() {
        this.pause();
    }

    public final void showNotify() {
        this.resume();
    }

    public final void run() {
        // Counts consecutive half-frame waits during a paint; after 3 the frame runs anyway, so
        // with frameDelay 150 a long paint delays a frame by at most 225 ms.
        int slowTicks = 0;
        while (this.running) {
            try {
                // While paused, no input is handled and no update runs; the loop only sleeps and
                // rechecks.
                if (this.paused) {
                    Thread.sleep(this.frameDelay);
                    continue;
                }
                if (this.painting && slowTicks < 3) {
                    ++slowTicks;
                    Thread.sleep(this.frameDelay / 2L);
                    continue;
                }
                slowTicks = 0;
                // A released hold resets keyHeld, so a later hold starts the one-frame delay
                // again.
                if (this.heldAction == -1) {
                    this.keyHeld = false;
                }
                // onUpdate runs on a fresh press or release, or on each frame of an established
                // hold. Example: a press on frame 1 runs onUpdate, frame 2 only sets keyHeld, and
                // frames 3 onward call onUpdate until the key is released.
                if (this.keyHeld && this.heldAction != -1 || this.pressedAction != -1 || this.releasedAction != -1) {
                    int pressed = this.pressedAction;
                    int released = this.releasedAction;
                    this.onUpdate();
                    // A key pressed or released while onUpdate ran is kept for the next frame.
                    if (this.pressedAction == pressed) {
                        this.pressedAction = -1;
                    }
                    if (this.releasedAction == released) {
                        this.releasedAction = -1;
                    }
                } else if (this.heldAction != -1) {
                    this.keyHeld = true;
                }
                // Only updateState is timed; time spent in onUpdate and repaint is not subtracted
                // from the wait.
                this.frameTime = System.currentTimeMillis();
                this.updateState();
                this.frameTime = System.currentTimeMillis() - this.frameTime;
                if (this.needsRepaint) {
                    this.needsRepaint = false;
                    this.repaint();
                }
                long wait;
                // Sleeps for the rest of the frame with a 10 ms floor: a 150 ms delay and a 40 ms
                // update sleep 110 ms, while a 145 ms update sleeps 10 ms.
                if ((wait = this.frameDelay - this.frameTime) < 10L) {
                    wait = 10L;
                }
                Thread.sleep(wait);
            }
            catch (InterruptedException interruptedException) {
            }
            catch (RuntimeException runtimeException) {}
        }
        // Reached only after stop clears running.
        this.midlet.notifyDestroyed();
    }

    /**
     * Sets the frame length, screen size, font and empty key state, then enters state -1 through
     * setState, so onStateExit and onStateEnter each run once before the first frame.
     */
    public final void initScreen() {
        this.frameDelay = 150L;
        this.setFullScreenMode(true);
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.needsRepaint = true;
        this.font = Font.getDefaultFont();
        this.fontHeight = this.font.getHeight();
        this.pressedAction = -1;
        this.releasedAction = -1;
        this.heldAction = -1;
        this.keyHeld = false;
        this.offsetX = -1;
        this.offsetY = -1;
        this.setState(-1);
    }

    /**
     * Sets painting so the frame thread holds off. finally clears it even when draw throws.
     */
    public final void paint(Graphics g) {
        try {
            this.painting = true;
            // Full-screen mode and size are re-read on every paint, so draw sees a size change
            // made since initScreen.
            this.setFullScreenMode(true);
            this.width = this.getWidth();
            this.height = this.getHeight();
            g.setClip(0, 0, this.width, this.height);
            g.setFont(this.font);
            this.draw(g);
            // Resets the clip after draw so that a clip left by a subclass does not carry
            // over.
            g.setClip(0, 0, this.width, this.height);
        }
        catch (RuntimeException runtimeException) {
        }
        finally {
            this.painting = false;
        }
    }

    public final void setOffset(int newX, int newY) {
        this.offsetX = newX;
        this.offsetY = newY;
    }

    public final int getOffsetY() {
        return this.offsetY;
    }

    public final int getOffsetX() {
        return this.offsetX;
    }

    /**
     * Key -11 is mapped as -6 on press, and as -7 on release in keyReleased.
     */
    public final void keyPressed(int key) {
        try {
            if (key == -11) {
                key = -6;
            }
            int action = this.mapKey(key);
            // An unmapped key (0) is stored only when no press is pending, so it never overwrites
            // a mapped press waiting for the next frame; heldAction follows whatever is stored.
            if (this.pressedAction == -1 || action != 0) {
                this.pressedAction = action;
                this.heldAction = action;
            }
        }
        catch (RuntimeException runtimeException) {
        }
    }

    public final void keyReleased(int key) {
        try {
            if (key == -11) {
                key = -7;
            }
            int action = this.mapKey(key);
            // The pending release follows the same rule as in keyPressed. heldAction is cleared
            // only when the released action matches it, so releasing a second key keeps the first
            // one held.
            if (this.releasedAction == -1 || action != 0) {
                this.releasedAction = action;
                if (this.heldAction == action) {
                    this.heldAction = -1;
                }
            }
        }
        catch (RuntimeException runtimeException) {
        }
    }

    /**
     * Checks in a fixed order. Codes 22 and 21 of either sign give 1 and 2, game actions give 3 to
     * 7, digit keys give 10 to 19, star and pound give 8 and 9, and anything else gives 0. A digit
     * key for which getGameAction reports a direction or FIRE returns that action, not its digit
     * code.
     */
    private int mapKey(int key) {
        if (key == -11) {
            key = 22;
        }
        if (Math.abs(key) == 22) {
            return 1;
        }
        if (Math.abs(key) == 21) {
            return 2;
        }
        // getGameAction throws IllegalArgumentException for an invalid key code; keyPressed and
        // keyReleased catch RuntimeException, so such a key is dropped.
        switch (this.getGameAction(key)) {
            case Canvas.UP: {
                return 3;
            }
            case Canvas.LEFT: {
                return 5;
            }
            case Canvas.RIGHT: {
                return 6;
            }
            case Canvas.DOWN: {
                return 4;
            }
            case Canvas.FIRE: {
                return 7;
            }
        }
        switch (key) {
            case Canvas.KEY_NUM1: {
                return 11;
            }
            case Canvas.KEY_NUM2: {
                return 12;
            }
            case Canvas.KEY_NUM3: {
                return 13;
            }
            case Canvas.KEY_NUM4: {
                return 14;
            }
            case Canvas.KEY_NUM5: {
                return 15;
            }
            case Canvas.KEY_NUM6: {
                return 16;
            }
            case Canvas.KEY_NUM7: {
                return 17;
            }
            case Canvas.KEY_NUM8: {
                return 18;
            }
            case Canvas.KEY_NUM9: {
                return 19;
            }
            case Canvas.KEY_NUM0: {
                return 10;
            }
            case Canvas.KEY_STAR: {
                return 8;
            }
            case Canvas.KEY_POUND: {
                return 9;
            }
        }
        return 0;
    }

    /**
     * shownState is -2 while exit and enter run, so draw, which switches on shownState,
     * matches no state mid-transition.
     */
    public final void setState(int newState) {
        this.shownState = -2;
        // onStateExit still sees the old state and onStateEnter sees the new one.
        this.onStateExit();
        // Requests garbage collection after exit has released the old state's objects and before
        // enter allocates new ones.
        System.gc();
        this.state = newState;
        this.onStateEnter();
        this.shownState = this.state;
        this.needsRepaint = true;
    }

    public void onStateEnter() {
    }

    public void onStateExit() {
    }

    /**
     * Called from run only on frames with a key event or an established hold; pressedAction and
     * releasedAction hold the event during the call.
     */
    public void onUpdate() {
    }

    /**
     * Runs on every unpaused frame; the default moves the -1 state set by initScreen to state 0 on
     * the first frame.
     */
    public void updateState() {
        switch (this.state) {
            case -1: {
                this.setState(0);
            }
        }
    }

    /**
     * Switches on shownState, not state.
     */
    public void draw(Graphics g) {
        // The default only clears the screen to white for state -1, the state shown before the
        // first frame.
        switch (this.shownState) {
            case -1: {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.width, this.height);
            }
        }
    }

    /**
     * Does nothing while player is null; a MediaException from stop is dropped.
     */
    public final void stopPlayer() {
        try {
            Player p;
            if ((p = (Player)this.player) != null) {
                p.stop();
            }
        }
        catch (MediaException mediaException) {
        }
    }

    /**
     * Record ids start at 1, so data[i] receives record offset + i + 1; for offset 3 and one array
     * that is record 4. A successful read replaces data[i] with the array getRecord returns, so a
     * caller's preset length and prefill survive only when the read fails. Any store error other
     * than a missing store returns with data left as it was, possibly partly filled.
     */
    public final void loadRecords(byte[][] data, int offset) {
        RecordStore rs = null;
        try {
            try {
                rs = RecordStore.openRecordStore("wwone_xxx", false);
                for (int i = 0; i < data.length; ++i) {
                    data[i] = rs.getRecord(offset + i + 1);
                }
                return;
            }
            catch (RecordStoreNotFoundException e) {
                for (int i = 0; i < data.length; ++i) {
                    // records must be set before this path runs, as GameData.initStorage does.
                    data[i] = this.records[offset + i];
                }
                this.openRecordStore();
                return;
            }
            catch (RecordStoreException recordStoreException) {
                return;
            }
        }
        finally {
            // The store is closed on every path, including the early returns; errors on close are
            // ignored.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (Exception exception) {}
        }
    }

    /**
     * Writes data[i] over record offset + i + 1. When the store does not exist yet, the arrays go
     * into records instead and the store is then created from records, so the save ends up in the
     * new store.
     */
    public final void saveRecords(byte[][] data, int offset) {
        RecordStore rs = null;
        try {
            try {
                rs = RecordStore.openRecordStore("wwone_xxx", false);
                for (int i = 0; i < data.length; ++i) {
                    rs.setRecord(offset + i + 1, data[i], 0, data[i].length);
                }
                return;
            }
            catch (RecordStoreNotFoundException e) {
                for (int i = 0; i < data.length; ++i) {
                    this.records[offset + i] = data[i];
                }
                this.openRecordStore();
                return;
            }
            catch (RecordStoreException recordStoreException) {
                return;
            }
        }
        finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (Exception exception) {}
        }
    }

    /**
     * Creates the store if needed and appends every records entry in order. On a new store the ids
     * come out as 1, 2, 3 and so on, matching the offset + i + 1 numbering used by loadRecords and
     * saveRecords.
     */
    private void openRecordStore() {
        RecordStore rs = null;
        try {
            try {
                rs = RecordStore.openRecordStore("wwone_xxx", true);
                for (int i = 0; i < this.records.length; ++i) {
                    rs.addRecord(this.records[i], 0, this.records[i].length);
                }
                return;
            }
            catch (RecordStoreException e) {
                return;
            }
        }
        finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (Exception exception) {}
        }
    }
}
