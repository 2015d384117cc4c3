/*
 * Runs a turn-based tile strategy game on a MIDP canvas as a state machine keyed by the integer
 * state it inherits from GameCanvas. onStateEnter and onStateExit set up and tear down each
 * screen, onUpdate routes the key in heldAction to a key handler, updateState advances the screen
 * once per tick, and draw paints whatever shownState holds. Screens run from splash, sound prompt
 * and loading through the title animation and menus to map loading, then cycle through board
 * states 31 to 41 and 50 to 55 for cursor moves, movement, commands, combat, recruiting, panels
 * and results. All of them share one GameData board, one TacticsPlanner for movement and combat
 * rules, a TileMap for images and text, and a BoardRenderer for panels and overlays. Most screens
 * request their text groups on entry, read them only after loadQueued, and release them on exit,
 * so those arrays are null outside their own screen.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas {
    /**
     * Cursor style passed to menu.drawCursor, chosen in keyMoveSelect: 1 over a reachable tile, 4
     * over a capturable building, 3 over a mergeable piece, 2 over a tile in attack range, 0
     * otherwise.
     */
    private static byte cursorMode;
    /**
     * Reset to 0 by enterMapLoad; any nonzero value makes updatePlayerTurn open the result screen,
     * and 1 counts as a win in enterResult, enterLevelResult and keyLevelResult.
     */
    public int outcome;
    /**
     * loadLevel turns this into board.aiPlayer: 1 gives aiPlayer 1, anything else gives aiPlayer
     * 2.
     */
    public int side = 1;
    /**
     * 0 is the chapter campaign, 1 the second mode whose maps start at index 16; it also picks the
     * row of scores, ratings and parTurns and the save slot passed to hasSave, saveGame and
     * loadGame.
     */
    public int gameMode = 0;
    /**
     * In mode 0 this runs 0 to 15 across all chapters; in mode 1 it is the campaign entry 0 to 4
     * and the map loaded is level + 16.
     */
    public int level = 0;
    public boolean soundOn = false;
    /**
     * Set by the constructor, so it refers to the most recently built screen.
     */
    public static GameScreen instance = null;
    public GameData board;
    public TacticsPlanner rules;
    public int returnState;
    private TileMap sprites = null;
    private BoardRenderer menu = null;
    /**
     * Highest chapter-mode level index the player may pick; enterResult raises it to level + 1
     * after a win on the frontier level.
     */
    public int unlockedLevel = 0;
    /**
     * One flag per campaign entry in mode 1; only the first starts open, and updateLevelBanners
     * opens the others.
     */
    public boolean[] unlocked = {true, false, false, false, false};
    /**
     * Levels per chapter; the running sums 5, 8, 13 and 16 mark chapter boundaries, and 16 is also
     * where mode 1 map indexes begin.
     */
    public static final int[] chapterSizes = {5, 3, 5, 3};
    private String soundLabel = "声音";
    private String onLabel = "开";
    private String offLabel = "关";
    public String noteText = null;
    /**
     * Six entries for the in-game menu without a save; keyMenuList maps menuCursor 0 to 5 onto
     * them.
     */
    private static final String[] mainMenuItems;
    /**
     * Seven entries when a save exists; the load entry at position 3 pushes save, options and main
     * menu down by one.
     */
    private static final String[] mainMenuItemsWithLoad;
    public String[][] textGroups = null;
    public String[] taskTexts = null;
    private String[] buildingTitles = null;
    private String[] buildingDescs = null;
    private String[] pieceTitles = null;
    private String[] pieceDescs = null;
    private String[] briefingTexts = null;
    public String[] chapterNames = null;
    public String[] levelNames = null;
    private String[] campaignNames = null;
    private String[] missionTexts = null;
    private String missionText = null;
    /**
     * Labels indexed by action number, the same index used by actionEnabled and selectedAction.
     */
    public String[] commandLabels = {"攻击", "合并", "占据", "@IN@", "@OUT@", "招募",
            "待命", "取消"};
    private String[] levelTips = null;
    private String[] tipTexts = null;
    /**
     * Recruitable type count per map index, read by loadLevel into board.recruitTypeCount; the 21
     * entries cover maps 0 to 15 and 16 to 20.
     */
    public final int[] slotCounts = {0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    /**
     * A negative value names a general tip as -(index + 1); resetBoardState sets -1, which
     * enterHelpPanel decodes to tip 0.
     */
    public int tipIndex;
    /**
     * Set by pause on board screens; while true updateState does nothing, draw covers the screen,
     * and the next onUpdate only clears it so that key press is consumed.
     */
    public boolean paused;
    private Image logoImage = null;
    private int splashTicks = 0;
    /**
     * Set on every onUpdate call; updateSplash ends the splash as soon as it is true.
     */
    public boolean inputSeen;
    private int introStage;
    public int titleX = 0;
    public int titleY = 0;
    /**
     * One row per menuState: row 0 is the top menu, rows 1 and 2 the two mode submenus.
     * enterMainMenu turns row 1 entries 1 and 2 and row 2 entry 2 on from save and unlock state.
     */
    public boolean[][] menuEnabled = {{true, true, true, true, true}, {true, false, false}, {true, true, false}};
    /**
     * Count of true entries in the current menuEnabled row, used for wrapping menuIndex and sizing
     * the text box.
     */
    public int menuItemCount;
    /**
     * Position among the visible items only; selectedMenuItem converts it back to a raw index into
     * menuEnabled.
     */
    public int menuIndex;
    private int tick;
    public int menuState = 0;
    private int animStep = 0;
    private int listCount;
    public Player music;
    /**
     * Stage and facing captured when the player confirms a destination, so undoMove can restore
     * the piece exactly.
     */
    private int savedStage;
    private int savedFacing;
    /**
     * Pixel position of the cursor; scrollCamera moves it 8 pixels per tick toward cursorX * 24,
     * cursorY * 24, so it lags behind the tile cursor.
     */
    public int pixelX;
    public int pixelY;
    public int cursorX;
    public int cursorY;
    private boolean hasEffects;
    /**
     * Set from what lies under the cursor in keyPlayerTurn: 1 a piece, 2 a building, 0 nothing.
     */
    private byte interactMode;
    /**
     * Text group of level-specific tips for each of the 16 chapter-mode levels, or -1 when a level
     * has none.
     */
    private static final int[] levelTipIds;
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    /**
     * Move cost per tile from rules.getMoveCosts; a negative entry marks a tile the piece cannot
     * reach.
     */
    public int[][] moveCosts = null;
    /**
     * Tile sequence from rules.findPath as x, y pairs; stepMove stops at the first entry holding
     * -1.
     */
    public int[][] path = null;
    /**
     * Piece being animated; drawPieceLayer skips it and drawMovingPiece draws it at movePixelX,
     * movePixelY instead.
     */
    private Piece movingPiece;
    private int pathIndex;
    private int movePixelX;
    private int movePixelY;
    /**
     * Counts 8-pixel steps within the current tile; three steps cover one 24-pixel tile.
     */
    private byte pathStep = 0;
    /**
     * Position among enabled actions, not the action number; selectedAction converts it.
     */
    public int actionCursor;
    public int actionCount;
    public boolean[] actionEnabled = new boolean[8];
    /**
     * Per-tile flags from rules.getAttackRange; index 1 marks a tile the current piece can strike.
     */
    public boolean[][][] attackRange;
    public int[] targetPos = new int[2];
    /**
     * Damage figures from rules.computeDamage; entry 0 is added to the target owner's damage total
     * in enterAttack.
     */
    public int[] combatResult = new int[3];
    private Piece targetPiece;
    private Unit targetBuilding;
    private int targetStage;
    private int originalStage;
    /**
     * 0 while the original attacker strikes, 1 during the defender's single counterattack.
     */
    private byte roleFlag;
    /**
     * Strike rounds left, loaded from stat 5 of the attacker and decremented once per round in
     * updateAttack.
     */
    public int combatRounds;
    /**
     * Aim tile for types 4 and 5; each round feeds it to rules.randomAdjust to pick a fresh
     * targetPos.
     */
    private int[] attackerPos = new int[2];
    private boolean unitDestroyed = false;
    private int combatPhase = 0;
    /**
     * Recruit slot of the building under the piece, computed as building id - 10 and used for the
     * ten recruit arrays.
     */
    public int buildingSlot = 0;
    /**
     * First option shown in the recruit list; the visible window is three options wide.
     */
    private int visibleStart = 0;
    private int optionTotal = 0;
    public int menuCursor = 0;
    /**
     * Last valid menuCursor in the in-game menu: 5 without a save, 6 with one.
     */
    public int optionMax;
    /**
     * Set by beginPieceMove; makes enterMoveAnim animate board.pendingUnit and makes stepMove
     * attack on arrival.
     */
    private boolean pendingMove = false;
    private boolean pendingAttack = false;
    public int chapter;
    private Piece currentPiece;
    /**
     * Loading bar value 0 to 100; both loading states leave once it reaches exactly 100.
     */
    private int progress;
    /**
     * Set by every load entry in menus; updateMapLoad then calls board.loadGame instead of
     * building a new map, and clears it.
     */
    private boolean loadSaved;

    static {
        mainMenuItems = new String[] {"结束回合", "地图", "任务", "保存", "选项", "主菜单"};
        mainMenuItemsWithLoad = new String[] {"结束回合", "地图", "任务", "读取", "保存", "选项",
                "主菜单"};
        levelTipIds = new int[] {45, 46, 47, 48, -1, 49, 50, -1, 51, 52, -1, 53, -1, -1, -1, -1};
    }

    public GameScreen() {
        instance = this;
    }

    /**
     * layers is indexed [layer][x][y], so the first dimension of layer 0 is the column count.
     */
    public final int mapWidth() {
        return board.layers[0].length;
    }

    /**
     * Row count, taken from the first column of layer 0.
     */
    public final int mapHeight() {
        return board.layers[0][0].length;
    }

    /**
     * Dispatches the entry handler for the state just set, after the superclass has run its own
     * entry step; states without a case need no setup.
     */
    public final void onStateEnter() {
        super.onStateEnter();
        switch (state) {
        case 1:
            enterLoading();
            return;
        case 2:
            return;
        case 3:
            enterTitle();
            return;
        case 6:
            enterMainMenu();
            return;
        case 7:
            enterOptions();
            return;
        case 10:
            enterNote();
            return;
        case 20:
            enterChapterMenu();
            return;
        case 21:
            enterLevelMenu();
            return;
        case 22:
            enterCampaignMenu();
            return;
        case 29:
            enterMapLoad();
            return;
        case 30:
            enterTaskMenu();
            return;
        case 31:
            enterPlayerTurn();
            return;
        case 32:
            enterMoveSelect();
            return;
        case 33:
            enterMoveAnim();
            return;
        case 34:
            enterUnitCommand();
            return;
        case 35:
            enterMoveTarget();
            return;
        case 36:
            enterAttack();
            return;
        case 37:
            enterRecruit();
            return;
        case 38:
            enterWait();
            return;
        case 39:
            enterResult();
            return;
        case 40:
            enterHelpPanel();
            return;
        case 41:
            enterLevelResult();
            break;
        case 50:
            enterChapterBriefing();
            return;
        case 51:
            enterMenuList();
            return;
        case 52:
            enterMapPreview();
            return;
        case 53:
            enterMission();
            return;
        case 54:
            enterInfoPanel();
            return;
        case 55:
            enterSavedMsg();
            return;
        case 100:
            loadLogo();
            return;
        default:
            break;
        }
    }

    /**
     * Runs the exit handler for the state being left, mostly releasing its text groups, then asks
     * for a garbage collection so the released arrays can be reclaimed before the next screen
     * loads.
     */
    public final void onStateExit() {
        switch (state) {
        case 6:
            exitMainMenu();
            break;
        case 10:
            exitNote();
            break;
        case 20:
            exitChapterMenu();
            break;
        case 21:
            exitLevelMenu();
            break;
        case 22:
            exitCampaignMenu();
            break;
        case 30:
            exitTaskMenu();
            break;
        case 37:
            exitRecruit();
            break;
        case 40:
            exitHelpPanel();
            break;
        case 50:
            exitChapterBriefing();
            break;
        case 53:
            exitMission();
            break;
        case 54:
            exitInfoPanel();
            break;
        case 100:
            releaseLogo();
            break;
        default:
            break;
        }
        System.gc();
    }

    /**
     * Marks that input arrived, lets the superclass handle it, and routes heldAction to the
     * current screen's key handler. When the game is paused the first key only unpauses and is not
     * passed on.
     */
    public final void onUpdate() {
        inputSeen = true;
        super.onUpdate();
        if (paused) {
            paused = false;
            return;
        }
        switch (state) {
        case 2:
            toggleSoundChoice();
            return;
        case 3:
            pressTitle();
            return;
        case 6:
            keyMainMenu();
            return;
        case 7:
            keyOptions();
            return;
        case 10:
            keyNote();
            return;
        case 20:
            keyChapterMenu();
            return;
        case 21:
            keyLevelMenu();
            return;
        case 22:
            keyCampaignMenu();
            return;
        case 30:
            keyTaskMenu();
            return;
        case 31:
            keyPlayerTurn();
            return;
        case 32:
            keyMoveSelect();
            return;
        case 34:
            keyUnitCommand();
            return;
        case 35:
            keyMoveTarget();
            return;
        case 37:
            keyRecruit();
            return;
        case 39:
            keyResult();
            return;
        case 40:
            keyHelpPanel();
            return;
        case 41:
            keyLevelResult();
            break;
        case 50:
            keyChapterBriefing();
            return;
        case 51:
            keyMenuList();
            return;
        case 52:
            keyMapPreview();
            return;
        case 53:
            keyMission();
            return;
        case 54:
            keyInfoPanel();
            return;
        case 55:
            keySavedMsg();
            return;
        case 100:
            skipSplash();
            return;
        default:
            break;
        }
    }

    /**
     * Stops music on every pause. States 3, 5, 7, 10, 20, 22 and 41 pause through the superclass;
     * all others only set paused, which freezes updates and shows the overlay.
     */
    public final void pause() {
        try {
            // music is null until the main menu first creates it; the resulting exception is
            // caught here.
            music.stop();
        } catch (Exception ex) {
        }
        if (shownState != 5 && shownState != 3 && shownState != 7 && shownState != 10 && shownState != 22
                && shownState != 20 && shownState != 10 && shownState != 41) {
            paused = true;
            return;
        }
        super.pause();
    }

    /**
     * Restarts looping music only when sound is on and a player exists; playback errors are
     * swallowed.
     */
    public final void resume() {
        super.resume();
        try {
            if (soundOn && music != null) {
                music.setLoopCount(-1);
                music.start();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Per-tick logic for the current state, skipped entirely while paused so nothing moves behind
     * the overlay.
     */
    public final void updateState() {
        super.updateState();
        if (paused) {
            return;
        }
        switch (state) {
        case 0:
            goToSplash();
            return;
        case 1:
            updateLoading();
            return;
        case 2:
            requestRedrawIntro();
            return;
        case 3:
            updateTitle();
            return;
        case 6:
            updateMainMenu();
            return;
        case 7:
            updateOptions();
            return;
        case 10:
            return;
        case 20:
            updateChapterMenu();
            return;
        case 21:
            updateLevelMenu();
            return;
        case 22:
            updateCampaignMenu();
            return;
        case 29:
            updateMapLoad();
            return;
        case 30:
            updateTaskMenu();
            return;
        case 31:
            updatePlayerTurn();
            return;
        case 32:
            updateMoveSelect();
            return;
        case 33:
            updateMoveAnim();
            return;
        case 34:
            updateUnitCommand();
            return;
        case 35:
            updateMoveTarget();
            return;
        case 36:
            updateAttack();
            return;
        case 37:
            updateRecruit();
            return;
        case 38:
            updateWait();
            return;
        case 39:
            updateResult();
            return;
        case 40:
            updateHelpPanel();
            return;
        case 41:
            updateLevelResult();
            break;
        case 50:
            updateChapterBriefing();
            return;
        case 52:
            updateMapPreview();
            return;
        case 53:
            updateMission();
            return;
        case 54:
            updateInfoPanel();
            return;
        case 55:
            updateSavedMsg();
            return;
        case 100:
            updateSplash();
            return;
        default:
            break;
        }
    }

    /**
     * Paints the screen named by shownState on a small system font, then the soft keys, then the
     * pause overlay last so it covers everything.
     */
    public final void draw(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        super.draw(g);
        switch (shownState) {
        case 1:
            drawLoading(g);
            break;
        case 2:
            drawSoundChoice(g);
            break;
        case 3:
            drawTitle(g);
            break;
        case 6:
            drawMainMenu(g);
            break;
        case 7:
            drawOptions(g);
            break;
        case 10:
            drawNote(g);
            break;
        case 20:
            drawChapterMenu(g);
            break;
        case 21:
            drawLevelMenu(g);
            break;
        case 22:
            drawCampaignMenu(g);
            break;
        case 29:
            drawMapLoad(g);
            break;
        case 30:
            drawTaskMenu(g);
            break;
        case 31:
            drawPlayerTurn(g);
            break;
        case 32:
            drawMoveSelect(g);
            break;
        case 33:
            drawMoveAnim(g);
            break;
        case 34:
            drawUnitCommand(g);
            break;
        case 35:
            drawMoveTarget(g);
            break;
        case 36:
            drawAttack(g);
            break;
        case 37:
            drawRecruit(g);
            break;
        case 39:
            drawResult(g);
            break;
        case 40:
            drawOverlay(g);
            break;
        case 41:
            drawLevelResult(g);
            break;
        case 50:
            drawChapterBriefing(g);
            break;
        case 51:
            drawMenuList(g);
            break;
        case 52:
            drawMapPreview(g);
            break;
        case 53:
            drawMission(g);
            break;
        case 54:
            drawInfoPanel(g);
            break;
        case 55:
            drawSavedMsg(g);
            break;
        case 100:
            drawSplash(g);
            break;
        default:
            break;
        }
        drawSoftKeys(g);
        if (paused) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(255, 255, 255);
            g.drawString("暂停", width / 2, 101, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString("按任意键继续", width / 2, 120, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    private void goToSplash() {
        setState(100);
    }

    /**
     * If the image cannot be loaded the exception is ignored and logoImage stays null.
     */
    private void loadLogo() {
        try {
            logoImage = Image.createImage("/logo.png");
        } catch (Exception ex) {
        }
    }

    private void releaseLogo() {
        logoImage = null;
    }

    /**
     * Shows the splash for up to ten ticks, or less if a key arrives, then goes to the sound
     * prompt.
     */
    private void updateSplash() {
        if (splashTicks < 10 && !inputSeen) {
            splashTicks++;
            return;
        }
        setState(2);
    }

    private void skipSplash() {
        setState(2);
    }

    /**
     * Centres the logo on a white screen using the image's own size.
     */
    private void drawSplash(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.drawImage(logoImage, (width - logoImage.getWidth()) / 2,
                (height - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    private void requestRedrawIntro() {
        needsRepaint = true;
    }

    /**
     * Keys 1 and 7 turn sound on, key 2 turns it off, and both go on to loading; any other key
     * returns early so the prompt stays.
     */
    private void toggleSoundChoice() {
        switch (heldAction) {
        case 1:
        case 7:
            soundOn = true;
            break;
        case 2:
            soundOn = false;
            break;
        default:
            return;
        }
        setState(1);
    }

    /**
     * Prompt text is centred a third of the way down, with one choice label in each bottom corner,
     * 2 pixels from the edges.
     */
    private void drawSoundChoice(Graphics g) {
        g.setColor(0xA8925F);
        g.fillRect(0, 0, width, height);
        g.setColor(0x3C0002);
        g.drawString(soundLabel, (width - font.stringWidth(soundLabel)) / 2,
                height / 3, Graphics.TOP | Graphics.LEFT);
        g.drawString(offLabel, 2, height - font.getHeight() - 2, Graphics.TOP
                | Graphics.LEFT);
        g.drawString(onLabel, width - font.stringWidth(offLabel) - 2, height
                - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets a 100 ms frame delay and hides both soft keys for the loading sequence.
     */
    private void enterLoading() {
        frameDelay = 100L;
        tick = 0;
        setSoftKeys(-1, -1);
    }

    /**
     * Spreads start-up loading over ticks: tick 0 fetches the TileMap and BoardRenderer instances,
     * tick 5 loads the base set, tick 6 loads sprites 36 and 37 and reaches 100. The next tick
     * sees 100, resets progress for the map loader and goes to the title.
     */
    private void updateLoading() {
        if (progress == 100) {
            progress = 0;
            setState(3);
        } else {
            // Ticks 2 to 4 and later ones do nothing, which keeps the bar visible briefly before
            // the heavy steps.
            switch (tick) {
            case 0:
                sprites = TileMap.getInstance();
                menu = BoardRenderer.getInstance();
                setProgress(0);
                break;
            case 1:
                setProgress(10);
                break;
            case 5:
                setProgress(40);
                sprites.loadBase();
                break;
            case 6:
                setProgress(60);
                sprites.clear();
                sprites.requestSprite(36);
                sprites.requestSprite(37);
                sprites.loadQueued();
                setProgress(100);
                break;
            default:
                break;
            }
        }
        tick++;
    }

    // Bars taller than 2 pixels are inset by one pixel on each side
    private static void drawBar(Graphics g, int x, int y, int w, int h) {
        // Example: x 2, w 100, h 8 fills from x 3 with width 98; bars 2 pixels or thinner fill the
        // full width.
        if (h > 2) {
            x++;
            w = w - 2;
        }
        g.fillRect(x, y, w, h);
    }

    /**
     * Frame bar is height / 18 tall but at least 12 pixels; the inner bar is 2 pixels inset and
     * progress * (width - 6) / 100 wide, so at width 176 and progress 40 it is 68 pixels.
     */
    private void drawLoading(Graphics g) {
        g.setColor(0x00FFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0x3C0002);
        g.drawString("读取", width / 2, height / 2 - 1, Graphics.HCENTER | Graphics.BOTTOM);
        int barH = height / 18;
        if (barH < 12) {
            barH = 12;
        }
        int barY = height / 2 + 1;
        g.setColor(0xA8925F);
        drawBar(g, 1, barY, width - 2, barH);
        g.setColor(0x574331);
        drawBar(g, 2, barY + 2, progress * (width - 6) / 100, barH - 4);
    }

    /**
     * Computes the logo's resting centre from frame 1, 1 of sprite 37: rect[2] and rect[3] are
     * halved and added to a tenth of the width and a 25th of the height. At width 176 titleX is 17
     * plus half of rect[2].
     */
    private void enterTitle() {
        tick = 0;
        setSoftKeys(-1, -1);
        introStage = 0;
        animStep = 0;
        int[] rect = sprites.getFrameRect(37, 1, 1);
        titleX = width / 10 + rect[2] / 2;
        titleY = height / 25 + rect[3] / 2;
    }

    private void pressTitle() {
        menuState = 0;
        setState(6);
    }

    /**
     * Each intro stage raises animStep once per tick up to its limit, then waits until tick passes
     * the limit and moves to the next stage with animStep and tick reset. Stage 0 lasts 7 ticks,
     * stage 1 13, stage 2 10, stage 3 13, stages 4 and 5 6 each, and stage 6 opens the main menu
     * on tick 9.
     */
    private void updateTitle() {
        tick++;
        switch (introStage) {
        case 0:
            // tick % 1 is 0 for every int, so only the tick and animStep limits matter in these
            // tests.
            if (tick <= 6 && tick % 1 == 0 && animStep < 6) {
                animStep++;
                break;
            }
            if (tick == 7) {
                introStage++;
                animStep = 0;
                tick = 0;
            }
            break;
        case 1:
            if (tick <= 12 && tick % 1 == 0 && animStep < 12) {
                animStep++;
                break;
            }
            if (tick == 13) {
                introStage++;
                animStep = 0;
                tick = 0;
            }
            break;
        case 2:
            if (tick <= 8 && tick % 1 == 0 && animStep < 8) {
                animStep++;
                break;
            }
            // Stage 2 holds at animStep 8 for one extra tick, since it advances at tick 10 rather
            // than 9.
            if (tick == 10) {
                introStage++;
                animStep = 0;
                tick = 0;
            }
            break;
        case 3:
            if (tick <= 12 && tick % 1 == 0 && animStep < 12) {
                animStep++;
                break;
            }
            if (tick == 13) {
                introStage++;
                animStep = 0;
                tick = 0;
            }
            break;
        case 4:
            if (tick <= 5 && tick % 1 == 0 && animStep < 5) {
                animStep++;
                break;
            }
            if (tick == 6) {
                introStage++;
                animStep = 0;
                tick = 0;
            }
            break;
        case 5:
            if (tick <= 5 && tick % 1 == 0 && animStep < 5) {
                animStep++;
                break;
            }
            if (tick == 6) {
                introStage++;
                animStep = 0;
                tick = 0;
            }
            break;
        case 6:
            if (tick <= 8 && tick % 1 == 0 && animStep < 8) {
                animStep++;
                break;
            }
            if (tick == 9) {
                menuState = 0;
                setState(6);
            }
            break;
        default:
            break;
        }
        needsRepaint = true;
    }

    // Scanline wipe: every other line is full, the lines between are cut diagonally by edge
    private void drawWipe(Graphics g, int edge) {
        // Even rows are always drawn; odd rows are full when edge is 0, so edge 0 paints the whole
        // screen in the current colour and larger edges cut more of each odd row away.
        for (int y = 0; y < height; y += 2) {
            g.drawLine(0, y, width, y);
            if (edge == 0) {
                g.drawLine(0, y + 1, width, y + 1);
            } else {
                int lineX;
                int length;
                if (y < edge) {
                    lineX = edge - y;
                    // When edge is more than half the height the top and bottom cuts overlap, so
                    // the odd row is shortened at both ends.
                    if (edge > height - edge) {
                        length = width - (y - (height - edge)) - lineX;
                    } else {
                        length = width;
                    }
                } else if (y > height - edge) {
                    lineX = 0;
                    length = width - (y - (height - edge));
                } else {
                    lineX = 0;
                    length = width;
                }
                g.drawLine(lineX, y + 1, lineX + length, y + 1);
            }
        }
    }

    // Striped triangles in the top-left and bottom-right corners
    private void drawCorners(Graphics g, int size) {
        // Size 0 draws nothing; the top triangle's rows shrink from size to 2 pixels long as y
        // grows.
        for (int y = 0; y < size; y += 2) {
            g.drawLine(0, y, 0 + (size - y), y);
        }
        for (int y = height; y > height - size; y -= 2) {
            g.drawLine(width - (y - (height - size)), y, width, y);
        }
    }

    /**
     * Redraws the whole title frame from introStage and animStep each time: sprite 36 backs stages
     * 0 to 4 and sprite 37 stages 5 and 6, and every stage but 2 overlays wipe or corner stripes
     * in black.
     */
    private void drawTitle(Graphics g) {
        int top = height / 4;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        if (introStage < 5) {
            sprites.drawCell(g, 36, 0, 0, width / 2, height / 2);
        } else {
            sprites.drawCell(g, 37, 0, 0, width / 2, height / 2);
        }
        g.setColor(0);
        switch (introStage) {
        case 0:
            // animStep 0 gives edge 0, a fully black screen; by step 6 the edge is the full width
            // and the picture shows through.
            drawWipe(g, width / 6 * animStep);
            break;
        case 1:
            drawCorners(g, width / 12 * (12 - animStep));
            // From step 6 the logo drops toward top, then overshoots and settles: steps 10, 11 and
            // 12 place it at top - 15, top and top - 10.
            if (animStep >= 6) {
                int logoY;
                if (animStep == 10) {
                    logoY = top - 15;
                } else if (animStep == 11) {
                    logoY = top;
                } else if (animStep == 12) {
                    logoY = top - 10;
                } else {
                    // Example with height 208, so top 52: step 6 puts the logo at 52 - 4 * 72 / 3
                    // = -44, step 9 at 52 - 24 = 28.
                    logoY = top - (10 - animStep) * (top + 20) / 3;
                }
                sprites.drawCell(g, 36, 1, 0, width / 2, logoY);
            }
            break;
        case 2:
            // Frame of row 2 advances with animStep 1 to 4 and then stays on its last frame.
            if (animStep >= 1 && animStep <= 4) {
                sprites.drawCell(g, 36, 2, animStep - 1, width / 2, top);
            } else {
                sprites.drawCell(g, 36, 2, 3, width / 2, top);
            }
            sprites.drawCell(g, 36, 1, 0, width / 2, top);
            if (animStep >= 4) {
                int[] rect = sprites.getFrameRect(36, 3, 0);
                // From step 4 a third element slides in from the right: its offset (8 - animStep)
                // * (width / 2 + rect[2]) / 4 shrinks to 0 at step 8.
                sprites.drawCell(g, 36, 3, 0, width / 2 + (8 - animStep) * (width / 2 + rect[2]) / 4,
                        top + 36 + rect[3] / 2);
            }
            break;
        case 3:
            {
                sprites.drawCell(g, 36, 2, 3, width / 2, top);
                sprites.drawCell(g, 36, 1, 0, width / 2, top);
                int[] rect = sprites.getFrameRect(36, 3, 0);
                sprites.drawCell(g, 36, 3, 0, width / 2, top + 36 + rect[3] / 2);
                drawCorners(g, width / 12 * animStep);
                break;
            }
        case 4:
            {
                sprites.drawCell(g, 36, 2, 3, width / 2, top);
                sprites.drawCell(g, 36, 1, 0, width / 2, top);
                int[] rect = sprites.getFrameRect(36, 3, 0);
                sprites.drawCell(g, 36, 3, 0, width / 2, top + 36 + rect[3] / 2);
                drawWipe(g, width / 5 * (5 - animStep));
                break;
            }
        case 5:
            sprites.drawCell(g, 37, 1, 0, width / 2, top);
            drawWipe(g, width / 5 * animStep);
            break;
        case 6:
            // For steps 0 to 2 the logo moves in thirds from the screen centre line toward titleX,
            // titleY; from step 3 it is drawn at rest using frame 1, the same frame the menus
            // draw.
            if (animStep < 3) {
                sprites.drawCell(g, 37, 1, 0, width / 2 - animStep * (width / 2 - titleX) / 3,
                        top - animStep * (top - titleY) / 3);
            } else {
                sprites.drawCell(g, 37, 1, 1, titleX, titleY);
            }
            drawCorners(g, width / 8 * (8 - animStep));
            break;
        default:
            break;
        }
    }

    /**
     * Rebuilds the menu screen for the current menuState. It loads the menu images and text groups
     * 7, 9 and 10, creates the looping MIDI player once and starts or stops it to match soundOn,
     * creates the board on first use, and recomputes which items are visible.
     */
    private void enterMainMenu() {
        sprites.clear();
        sprites.requestSprite(40);
        sprites.requestSprite(37);
        sprites.requestSprite(41);
        sprites.requestSprite(44);
        sprites.requestText(7);
        sprites.requestText(9);
        sprites.requestText(10);
        // All player errors are swallowed, so a failed creation leaves music null and the menu
        // works without sound.
        try {
            if (music == null) {
                music = Manager.createPlayer(getClass().getResourceAsStream("/menu.mid"), "audio/midi");
                music.realize();
                music.prefetch();
                music.setLoopCount(-1);
            }
            if (soundOn) {
                // Starting only when not already STARTED keeps the tune running across repeated
                // entries instead of restarting it.
                if (music.getState() != Player.STARTED) {
                    music.start();
                }
            } else {
                music.stop();
            }
        } catch (Exception ex) {
        }
        sprites.loadQueued();
        textGroups = new String[3][];
        textGroups[0] = sprites.getText(7);
        textGroups[1] = sprites.getText(9);
        textGroups[2] = sprites.getText(10);
        menuIndex = 0;
        tick = 0;
        // initStorage runs only when the board is first created here; hasSave below depends on it.
        if (board == null) {
            board = new GameData();
            board.initStorage();
        }
        switch (menuState) {
        case 1:
            // The load entry follows whether a save exists for the current mode; the level-select
            // entry is only switched on here, never back off.
            menuEnabled[menuState][1] = board.hasSave(gameMode);
            if (unlockedLevel > 0) {
                menuEnabled[menuState][2] = true;
            }
            setSoftKeys(0, 1);
            break;
        case 2:
            menuEnabled[menuState][2] = board.hasSave(gameMode);
            setSoftKeys(0, 1);
            break;
        default:
            setSoftKeys(0, -1);
            break;
        }
        menuItemCount = 0;
        for (int i = 0; i < menuEnabled[menuState].length; i++) {
            if (menuEnabled[menuState][i]) {
                menuItemCount++;
            }
        }
        int[] rect = sprites.getFrameRect(37, 1, 1);
        // Text box sits under the logo frame, 160 pixels wide and 18 pixels per visible item.
        menu.setTextBounds(16, rect[3] + 18, 160, menuItemCount * 18);
        animStep = 0;
    }

    private void exitMainMenu() {
        sprites.releaseText(7);
        sprites.releaseText(9);
        sprites.releaseText(10);
        textGroups[0] = null;
        textGroups[1] = null;
        textGroups[2] = null;
        textGroups = null;
    }

    /**
     * Select acts on the raw item behind menuIndex: the top menu picks a mode or opens options,
     * the note screen or stop; row 1 starts at level 0, loads a save or opens chapter select; row
     * 2 picks a side and opens the campaign list or loads a save. Back returns to the top menu
     * from a submenu, and up and down wrap.
     */
    private void keyMainMenu() {
        switch (heldAction) {
        case 1:
        case 7:
            menuIndex = selectedMenuItem();
            switch (menuState) {
            case 0:
                switch (menuIndex) {
                case 0:
                    gameMode = 0;
                    side = 1;
                    menuState = 1;
                    setState(6);
                    break;
                case 1:
                    gameMode = 1;
                    menuState = 2;
                    setState(6);
                    break;
                case 2:
                    returnState = 6;
                    setState(7);
                    break;
                case 3:
                    setState(10);
                    break;
                case 4:
                    stop();
                    break;
                default:
                    break;
                }
                break;
            case 1:
                switch (menuIndex) {
                case 0:
                    level = 0;
                    chapter = 0;
                    setState(50);
                    break;
                case 1:
                    loadSaved = true;
                    setState(29);
                    break;
                case 2:
                    // The level-select item leads to the chapter menu only in mode 0.
                    if (gameMode == 0) {
                        setState(20);
                    }
                    break;
                default:
                    break;
                }
                break;
            case 2:
                switch (menuIndex) {
                case 0:
                    side = 1;
                    setState(22);
                    break;
                case 1:
                    side = 0;
                    setState(22);
                    break;
                case 2:
                    loadSaved = true;
                    setState(29);
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            return;
        case 2:
            if (menuState > 0) {
                menuState = 0;
                setState(6);
            }
            break;
        case 3:
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = menuItemCount - 1;
            }
            break;
        case 4:
            menuIndex++;
            if (menuIndex > menuItemCount - 1) {
                menuIndex = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * When row 1 shows a single item there is nothing to choose, so the screen goes straight to
     * the first chapter briefing. Otherwise animStep grows every second tick up to the length of
     * the row's text group, revealing items one by one.
     */
    private void updateMainMenu() {
        if (menuState == 1 && menuItemCount == 1) {
            chapter = 0;
            setState(50);
        }
        tick++;
        if (tick % 2 == 0 && animStep < textGroups[menuState].length) {
            animStep++;
        }
        needsRepaint = true;
    }

    private void drawMainMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        sprites.drawCell(g, 37, 0, 0, width / 2, height / 2);
        sprites.drawCell(g, 37, 1, 1, titleX, titleY);
        menu.drawMainMenu(g, menuState, animStep);
    }

    /**
     * Adds the option screen images without clearing the cache, because options can open from the
     * menus or from inside a game.
     */
    private void enterOptions() {
        sprites.requestSprite(41);
        sprites.requestSprite(42);
        sprites.requestSprite(31);
        sprites.loadQueued();
        tick = 0;
        menu.setPanelBounds(0, 0, width, height);
        setSoftKeys(-1, 1);
    }

    private void updateOptions() {
        needsRepaint = true;
    }

    /**
     * Up and down both flip soundOn and start or stop the music; any failure, including a null
     * player, is caught. Back returns to returnState: for a game screen it first re-requests
     * sprites 0 to 35 and 41 and restores the in-game soft keys; otherwise it shows the top menu.
     */
    private void keyOptions() {
        switch (heldAction) {
        case 1:
        case 7:
            return;
        case 2:
            if (returnState != 6) {
                for (byte i = 0; i <= 35; i++) {
                    sprites.requestSprite(i);
                }
                sprites.requestSprite(41);
                sprites.loadQueued();
                setSoftKeys(0, 2);
                setState(returnState);
            } else {
                menuState = 0;
                setState(6);
            }
            break;
        case 3:
        case 4:
            soundOn = !soundOn;
            try {
                if (soundOn) {
                    music.start();
                } else {
                    music.stop();
                }
            } catch (Exception ex) {
            }
            break;
        default:
            break;
        }
    }

    private void drawOptions(Graphics g) {
        menu.drawOptions(g);
    }

    /**
     * Clears the cache and shows the first string of text group 5 in a full-screen scrolling box
     * that starts one font line plus 2 pixels from the top.
     */
    private void enterNote() {
        sprites.clear();
        sprites.requestSprite(43);
        sprites.requestSprite(31);
        sprites.requestSprite(41);
        sprites.requestText(5);
        sprites.loadQueued();
        noteText = sprites.getText(5)[0];
        tick = 0;
        menu.setPanelBounds(0, 0, width, height);
        int top = font.getHeight() + 2;
        menu.setText(noteText, 10, top, width - 20, height - top - 10);
        setSoftKeys(-1, 1);
    }

    private void exitNote() {
        sprites.releaseText(5);
        noteText = null;
    }

    private void keyNote() {
        switch (heldAction) {
        case 2:
            menuState = 0;
            setState(6);
            break;
        case 3:
            menu.scroll(-1);
            needsRepaint = true;
            break;
        case 4:
            menu.scroll(1);
            needsRepaint = true;
            break;
        default:
            break;
        }
    }

    private void drawNote(Graphics g) {
        menu.drawNote(g);
    }

    /**
     * Shows only chapters the player has reached. Example: unlockedLevel 6 is at least 5 but below
     * 8, so two chapters are listed. The selection always starts at chapter 0.
     */
    private void enterChapterMenu() {
        sprites.requestText(6);
        sprites.loadQueued();
        chapterNames = sprites.getText(6);
        menu.lines = chapterNames;
        if (unlockedLevel < chapterSizes[0]) {
            listCount = 1;
        } else if (unlockedLevel < chapterSizes[0] + chapterSizes[1]) {
            listCount = 2;
        } else if (unlockedLevel < chapterSizes[0] + chapterSizes[1] + chapterSizes[2]) {
            listCount = 3;
        } else {
            listCount = 4;
        }
        chapter = 0;
        menu.selected = chapter;
        menu.setListRange(0, listCount, 4);
        int listH = listCount * 18;
        menu.setTextBounds((width - 160) / 2 - 4, (height - listH) / 2, 160, listH);
        setSoftKeys(0, 1);
    }

    private void exitChapterMenu() {
        sprites.releaseText(6);
        chapterNames = null;
    }

    private void updateChapterMenu() {
        needsRepaint = true;
    }

    /**
     * Up and down clamp at the ends rather than wrap; back returns to the mode 0 submenu with
     * level reset to 0.
     */
    private void keyChapterMenu() {
        switch (heldAction) {
        case 1:
        case 7:
            setState(21);
            break;
        case 2:
            level = 0;
            menuState = 1;
            setState(6);
            break;
        case 3:
            if (chapter > 0) {
                chapter--;
                menu.selected = chapter;
            }
            break;
        case 4:
            if (chapter < listCount - 1) {
                chapter++;
                menu.selected = chapter;
            }
            break;
        default:
            break;
        }
    }

    private void drawChapterMenu(Graphics g) {
        sprites.drawCell(g, 37, 0, 0, width / 2, height / 2);
        menu.drawChapterMenu(g, listCount);
    }

    /**
     * Lists the levels of the chosen chapter up to the first locked one. first is the sum of
     * earlier chapter sizes, and end is capped at unlockedLevel + 1. Example: chapter 2 with
     * unlockedLevel 9 gives first 8 and end 10, so levels 8 and 9 are shown.
     */
    private void enterLevelMenu() {
        sprites.requestText(43);
        sprites.loadQueued();
        levelNames = sprites.getText(43);
        int first = 0;
        for (int i = 0; i < chapter; i++) {
            first += chapterSizes[i];
        }
        int end = first + chapterSizes[chapter];
        if (unlockedLevel < end) {
            end = unlockedLevel + 1;
        }
        String[] names = new String[end - first];
        for (int i = first; i < end; i++) {
            names[i - first] = levelNames[i];
        }
        menu.lines = names;
        listCount = end - first;
        menu.selected = 0;
        menu.setListRange(0, listCount, chapterSizes[chapter]);
        int listH = listCount * 18;
        menu.setTextBounds((width - 160) / 2, (height - listH) / 2, 160, listH);
        setSoftKeys(0, 1);
    }

    private void exitLevelMenu() {
        sprites.releaseText(43);
        levelNames = null;
    }

    private void updateLevelMenu() {
        needsRepaint = true;
    }

    /**
     * Rebuilds the absolute level from the chapter offset plus the list position, then loads that
     * map.
     */
    private void keyLevelMenu() {
        switch (heldAction) {
        case 1:
        case 7:
            level = 0;
            for (int i = 0; i < chapter; i++) {
                level += chapterSizes[i];
            }
            level += menu.selected;
            setState(29);
            break;
        case 2:
            setState(20);
            break;
        case 3:
            if (menu.selected > 0) {
                menu.selected--;
            }
            break;
        case 4:
            if (menu.selected < listCount - 1) {
                menu.selected++;
            }
            break;
        default:
            break;
        }
    }

    private void drawLevelMenu(Graphics g) {
        sprites.drawCell(g, 37, 0, 0, width / 2, height / 2);
        menu.drawLevelMenu(g);
    }

    /**
     * Lists all five campaign entries; locked ones show a placeholder name and cannot be chosen.
     */
    private void enterCampaignMenu() {
        sprites.requestText(44);
        sprites.loadQueued();
        campaignNames = sprites.getText(44);
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) {
            if (unlocked[i]) {
                names[i] = campaignNames[i];
            } else {
                names[i] = "XXXXXX";
            }
        }
        menu.selected = 0;
        menu.lines = names;
        listCount = 5;
        menu.selected = 0;
        menu.setListRange(0, listCount, listCount);
        int listH = listCount * 18;
        menu.setTextBounds((width - 160) / 2, (height - listH) / 2, 160, listH);
        setSoftKeys(0, 1);
    }

    private void exitCampaignMenu() {
        sprites.releaseText(44);
        campaignNames = null;
    }

    private void updateCampaignMenu() {
        needsRepaint = true;
    }

    private void keyCampaignMenu() {
        switch (heldAction) {
        case 1:
        case 7:
            // The list position becomes level directly, and updateMapLoad adds 16 for mode 1 maps.
            if (unlocked[menu.selected]) {
                level = menu.selected;
                setState(29);
            }
            break;
        case 2:
            menuState = 2;
            setState(6);
            break;
        case 3:
            if (menu.selected > 0) {
                menu.selected--;
            }
            break;
        case 4:
            if (menu.selected < listCount - 1) {
                menu.selected++;
            }
            break;
        default:
            break;
        }
    }

    private void drawCampaignMenu(Graphics g) {
        sprites.drawCell(g, 37, 0, 0, width / 2, height / 2);
        menu.drawCampaignMenu(g);
    }

    /**
     * Clears the cache and loads the chapter picture from sprite 39 and its briefing text from
     * group 4; the text box begins 2 pixels below the picture's height.
     */
    private void enterChapterBriefing() {
        sprites.clear();
        sprites.requestSprite(39);
        sprites.requestSprite(41);
        sprites.requestSprite(43);
        sprites.requestSprite(32);
        sprites.requestText(4);
        sprites.loadQueued();
        briefingTexts = sprites.getText(4);
        tick = 0;
        animStep = 0;
        int[] rect = sprites.getFrameRect(39, chapter, 0);
        int top = rect[3] + 2;
        menu.setText(briefingTexts[chapter], 10, top, width - 20, height - top - 10);
        setSoftKeys(0, -1);
    }

    private void exitChapterBriefing() {
        sprites.releaseText(4);
        briefingTexts = null;
    }

    /**
     * animStep rises by one per tick to 16 and holds there until select jumps it to 17; from then
     * it rises each tick and, once past 25, leaves for the map loader, or for the main menu when
     * chapter is 4.
     */
    private void updateChapterBriefing() {
        if (tick % 1 == 0 && animStep < 16) {
            animStep++;
        }
        if (tick % 1 == 0 && animStep > 16) {
            animStep++;
        }
        if (animStep > 25) {
            if (chapter == 4) {
                setState(6);
            } else {
                setState(29);
            }
        }
        tick++;
        needsRepaint = true;
    }

    /**
     * The picture slides in from the right over steps 0 to 6, the text slides in from the left
     * until step 16, and from step 17 striped bars close in from both sides. closeW = width *
     * (animStep - 16) / 9 reaches the full width at step 25.
     */
    private void drawChapterBriefing(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        if (animStep <= 6) {
            sprites.drawCell(g, 39, chapter, 0, width - animStep * width / 6, 0);
        } else {
            sprites.drawCell(g, 39, chapter, 0, 0, 0);
        }
        if (animStep < 16) {
            menu.drawBriefing(g, 10 - (16 - animStep) * width / 10, false);
        } else if (animStep >= 16) {
            menu.drawBriefing(g, 10, true);
        }
        if (animStep > 16) {
            int closeW = width * (animStep - 16) / 9;
            for (int y = 0; y < height; y += 2) {
                g.drawLine(0, y, closeW, y);
                g.drawLine(width - closeW, y + 1, width, y + 1);
            }
        }
    }

    /**
     * Select only starts the closing animation; the screen leaves by itself once the animation
     * completes.
     */
    private void keyChapterBriefing() {
        switch (heldAction) {
        case 1:
        case 7:
            if (animStep < 17) {
                animStep = 17;
            }
            break;
        case 3:
            menu.scroll(-1);
            return;
        case 4:
            menu.scroll(1);
            return;
        default:
            break;
        }
    }

    /**
     * Clears the win state and the text box and resets keys before the loading frames start.
     */
    private void enterMapLoad() {
        outcome = 0;
        menu.setTextBounds(0, 0, 0, 0);
        resetKeys();
        setSoftKeys(-1, -1);
    }

    /**
     * Does all loading in the first tick, ending at progress 90, then adds 1 per tick so the bar
     * completes after ten more ticks. At 100 it shows the task screen in mode 0 or starts play
     * directly in mode 1.
     */
    private void updateMapLoad() {
        if (progress == 100) {
            progress = 0;
            setSoftKeys(0, 2);
            if (gameMode == 0) {
                tick = 0;
                setState(30);
                return;
            }
            setState(31);
            return;
        }
        if (progress >= 90) {
            progress++;
            return;
        }
        setProgress(0);
        if (board == null) {
            board = new GameData();
        } else {
            board.reset();
        }
        setProgress(40);
        // A new game scans layers 1 and 2 for entries with id 0 or more, records their tile, adds
        // them to the building and unit lists and grids, and counts pieces per owner; owner 0
        // counts toward unitCount0 and any other owner toward unitCount1.
        if (!loadSaved) {
            if (gameMode == 1) {
                loadLevel(level + 16);
            } else {
                loadLevel(level);
            }
            board.initGrid();
            board.unitCount1 = 0;
            board.unitCount0 = 0;
            for (int x = 0; x < mapWidth(); x++) {
                for (int y = 0; y < mapHeight(); y++) {
                    Unit building;
                    if (board.layers[1][x][y] != null && (building = (Unit) board.layers[1][x][y]).id >= 0) {
                        building.posX = (short) x;
                        building.posY = (short) y;
                        board.buildings.addElement(building);
                        board.buildingGrid[building.posX][building.posY] = building;
                    }
                    Piece piece;
                    if (board.layers[2][x][y] != null && (piece = (Piece) board.layers[2][x][y]).id >= 0) {
                        if (piece.owner == 0) {
                            board.unitCount0++;
                        } else {
                            board.unitCount1++;
                        }
                        piece.tileX = (short) x;
                        piece.tileY = (short) y;
                        board.units.addElement(piece);
                        board.unitGrid[piece.tileX][piece.tileY] = piece;
                    }
                }
            }
            setProgress(70);
            resetBoardState();
            // Puts the cursor on the first piece in list order that belongs to the player who
            // moves first.
            for (int i = 0; i < board.units.size(); i++) {
                Piece piece = (Piece) board.units.elementAt(i);
                if (piece.owner == board.currentPlayer) {
                    setCursorTile(piece.tileX, piece.tileY);
                    break;
                }
            }
        } else {
            loadSaved = false;
            board.loadGame(gameMode);
        }
        int offX = 0;
        int offY = 0;
        int camW = width;
        int camH = height;
        // Maps narrower or shorter than the screen are centred. Example: 6 columns are 144 pixels,
        // so on a 176-pixel screen offX is 16 and the camera is 144 wide.
        if (mapWidth() * 24 < width) {
            offX = (width - mapWidth() * 24) / 2;
            camW = mapWidth() * 24;
        }
        if (mapHeight() * 24 < height) {
            offY = (height - mapHeight() * 24) / 2;
            camH = mapHeight() * 24;
        }
        board.cameraBounds = TileRenderer.createBounds(offX, offY, camW, camH, mapWidth() * 24, mapHeight() * 24);
        if (board.buffer == null) {
            board.buffer = TileRenderer.createBuffer(24);
        }
        TileRenderer.resetBuffer(board.buffer);
        // A fresh rules object is built for every map, after the grids are filled, and
        // currentPiece is taken from the cursor tile.
        rules = new TacticsPlanner();
        currentPiece = board.unitGrid[cursorX][cursorY];
        TileRenderer.centerOn(board.cameraBounds, pixelX, pixelY);
        System.gc();
        setProgress(90);
    }

    /**
     * Moves to the next chapter-mode level. Reaching 5, 8, 13 or 16 shows the next chapter
     * briefing; briefing chapter 4 returns to the menu. Any other level loads the next map
     * directly. The finished map's data is then dropped.
     */
    private void advanceChapter() {
        level++;
        if (level == chapterSizes[0]) {
            chapter = 1;
            setState(50);
        } else if (level == chapterSizes[0] + chapterSizes[1]) {
            chapter = 2;
            setState(50);
        } else if (level == chapterSizes[0] + chapterSizes[1] + chapterSizes[2]) {
            chapter = 3;
            setState(50);
        } else if (level == chapterSizes[0] + chapterSizes[1] + chapterSizes[2] + chapterSizes[3]) {
            chapter = 4;
            setState(50);
        } else {
            setState(29);
        }
        clearLevelData();
    }

    /**
     * Drops every per-map structure so the next map loads into empty memory; the rules object is
     * released and must be rebuilt, as updateMapLoad does.
     */
    private void clearLevelData() {
        moveCosts = null;
        path = null;
        attackRange = null;
        board.reset();
        rules.release();
        rules = null;
        board.buildingGrid = null;
        board.unitGrid = null;
        board.layers = null;
    }

    /**
     * Draws only the terrain layer; buildings and pieces are drawn from their lists by
     * drawBuildingLayer and drawPieceLayer.
     */
    private void drawBoard(Graphics g, Object[][][] layers, int[] bounds) {
        TileRenderer.drawTiles(g, bounds, board.buffer, 0, layers[0]);
    }

    private void drawMapLoad(Graphics g) {
        drawLoading(g);
    }

    private static void assignPiece(Piece piece, int type, int owner) {
        piece.typeId = (byte) type;
        piece.owner = owner;
    }

    /**
     * Task text group is 11 + level; this screen opens only in mode 0, so groups 11 to 26 are
     * used.
     */
    private void enterTaskMenu() {
        sprites.requestSprite(41);
        sprites.requestText(11 + level);
        sprites.loadQueued();
        taskTexts = sprites.getText(11 + level);
        setSoftKeys(0, -1);
    }

    private void exitTaskMenu() {
        sprites.releaseText(11 + level);
        taskTexts = null;
    }

    /**
     * Select is ignored until tick passes 5, so the task text stays up at least six ticks; rules
     * is rebuilt here if missing.
     */
    private void keyTaskMenu() {
        switch (heldAction) {
        case 1:
        case 7:
            if (tick > 5) {
                if (rules == null) {
                    rules = new TacticsPlanner();
                }
                setState(31);
            }
            break;
        default:
            break;
        }
    }

    private void updateTaskMenu() {
        tick++;
        needsRepaint = true;
    }

    private void drawTaskMenu(Graphics g) {
        drawState(g);
        menu.drawCursor(g, cursorMode, pixelX, pixelY, tick);
        menu.drawTask(g);
    }

    /**
     * Resets the cursor style and tick for the board screen and hands the turn to the Controller
     * instance.
     */
    private void enterPlayerTurn() {
        tick = 0;
        cursorMode = 0;
        Controller.getInstance().takeTurn();
        setSoftKeys(0, 2);
    }

    /**
     * Ignores keys during the computer's turn. While the turn banner is up, a key after tick 5
     * dismisses it and selects the first piece. Otherwise select on an own mobile piece starts
     * movement, and every other select, or back, opens the in-game menu; key 8 opens the info
     * panel over a piece or building, and key 9 jumps to the next ready piece.
     */
    private void keyPlayerTurn() {
        if (board.currentPlayer == board.aiPlayer) {
            return;
        }
        if (board.turnStarting) {
            if (tick > 5) {
                board.turnStarting = false;
                selectFirstPiece();
            }
            return;
        }
        if (board.currentPlayer == board.aiPlayer) {
            return;
        }
        moveCursor();
        if (board.unitGrid[cursorX][cursorY] != null) {
            interactMode = 1;
        } else if (board.buildingGrid[cursorX][cursorY] != null) {
            interactMode = 2;
        } else {
            interactMode = 0;
        }
        boolean openMenu = false;
        switch (heldAction) {
        case 1:
        case 7:
            if (interactMode == 1) {
                currentPiece = board.unitGrid[cursorX][cursorY];
                if (currentPiece.owner == board.currentPlayer) {
                    targetX = cursorX;
                    targetY = cursorY;
                    startX = cursorX;
                    startY = cursorY;
                    if (TacticsPlanner.isMobile(board.unitGrid[cursorX][cursorY])) {
                        setState(32);
                    } else {
                        openMenu = true;
                    }
                } else {
                    openMenu = true;
                }
            } else {
                openMenu = true;
            }
            if (openMenu) {
                setState(51);
                return;
            }
            break;
        case 2:
            setState(51);
            return;
        case 8:
            if (board.unitGrid[cursorX][cursorY] == null && board.buildingGrid[cursorX][cursorY] == null) {
                break;
            }
            setState(54);
            return;
        case 9:
            selectNextPiece();
            break;
        default:
            break;
        }
    }

    /**
     * Leaves for the result screen on any outcome, keeps the camera following the cursor, and runs
     * turn-start timing. A human banner clears itself after 10 ticks; the computer plans at tick
     * 1, and at tick 5 after that it moves the planned piece or ends its turn if that piece cannot
     * move.
     */
    private void updatePlayerTurn() {
        if (outcome != 0) {
            setState(39);
        }
        scrollCamera();
        centerCamera();
        tick++;
        needsRepaint = true;
        if (board.turnStarting) {
            if (board.currentPlayer == board.aiPlayer) {
                // tick is reset to 0 when the plan is taken, so the tick 5 test below counts from
                // the plan.
                if (tick == 1) {
                    tick = 0;
                    board.turnStarting = false;
                    nextAiMove();
                    if (board.aiPlan != null) {
                        cursorX = board.aiPlan[0][0];
                        cursorY = board.aiPlan[0][1];
                    }
                }
            } else if (tick == 10) {
                tick = 0;
                board.turnStarting = false;
                selectFirstPiece();
            }
        } else if (board.currentPlayer == board.aiPlayer && tick == 5) {
            interactMode = 1;
            targetX = cursorX;
            targetY = cursorY;
            startX = cursorX;
            startY = cursorY;
            pixelX = cursorX * 24;
            pixelY = cursorY * 24;
            if (hasEffects) {
                hasEffects = false;
            }
            if (TacticsPlanner.isMobile(board.unitGrid[cursorX][cursorY])) {
                setState(32);
            } else {
                endTurn();
            }
        }
        Controller.getInstance().computeMode();
    }

    /**
     * Draws terrain, buildings and pieces in that order, then the cursor and tile info. The human
     * turn banner takes priority; otherwise any wear effects from endTurn show until tick passes
     * 8.
     */
    private void drawPlayerTurn(Graphics g) {
        drawBoard(g, board.layers, board.cameraBounds);
        drawBuildingLayer(g);
        if (interactMode == 3) {
            menu.drawAttackArea(g);
            menu.drawPath(g, tick);
        }
        drawPieceLayer(g);
        menu.drawCursor(g, cursorMode, pixelX, pixelY, tick);
        menu.drawTileInfo(g, cursorX, cursorY);
        if (board.turnStarting && board.currentPlayer != board.aiPlayer && outcome == 0) {
            menu.drawTurnBanner(g);
            return;
        }
        if (board.effectCount > 0 && hasEffects) {
            for (int i = 0; i < board.effectCount; i++) {
                menu.drawEffect(g, board.effects[i][0], board.effects[i][1], board.effects[i][2], tick);
            }
            if (tick > 8) {
                hasEffects = false;
            }
        }
    }

    /**
     * Loads building and piece titles and descriptions, texts 0 to 3, and shows the description
     * for whatever is under the cursor. Pieces are indexed by typeId and buildings by row, and a
     * piece takes precedence when both share a tile.
     */
    private void enterInfoPanel() {
        sprites.requestSprite(43);
        sprites.loadQueued();
        sprites.requestText(0);
        sprites.requestText(1);
        sprites.requestText(2);
        sprites.requestText(3);
        sprites.loadQueued();
        buildingTitles = sprites.getText(0);
        buildingDescs = sprites.getText(1);
        pieceTitles = sprites.getText(2);
        pieceDescs = sprites.getText(3);
        menu.setPanelBounds(0, 0, width, height);
        if (board.unitGrid[cursorX][cursorY] != null) {
            menu.setText(pieceDescs[board.unitGrid[cursorX][cursorY].typeId], 20, 88, width - 40, height - 88 - 10);
        } else if (board.buildingGrid[cursorX][cursorY] != null) {
            menu.setText(buildingDescs[board.buildingGrid[cursorX][cursorY].row], 20, 72, width - 40,
                    height - 72 - 10);
        }
        setSoftKeys(-1, 1);
    }

    private void exitInfoPanel() {
        sprites.releaseText(0);
        sprites.releaseText(1);
        sprites.releaseText(2);
        sprites.releaseText(3);
        buildingTitles = null;
        buildingDescs = null;
        pieceTitles = null;
        pieceDescs = null;
    }

    private void keyInfoPanel() {
        switch (heldAction) {
        case 2:
            setState(31);
            break;
        case 3:
            menu.scroll(-1);
            return;
        case 4:
            menu.scroll(1);
            return;
        default:
            break;
        }
    }

    private void updateInfoPanel() {
        needsRepaint = true;
    }

    /**
     * A piece under the cursor is shown in preference to the building beneath it, matching
     * enterInfoPanel.
     */
    private void drawInfoPanel(Graphics g) {
        if (board.unitGrid[cursorX][cursorY] != null) {
            menu.drawPieceInfo(g, board.unitGrid[cursorX][cursorY], pieceTitles);
            return;
        }
        if (board.buildingGrid[cursorX][cursorY] != null) {
            menu.drawBuildingInfo(g, board.buildingGrid[cursorX][cursorY],
                    buildingTitles[board.buildingGrid[cursorX][cursorY].row]);
        }
    }

    /**
     * Loads the general tips from group 54 and, when the level has one, its own tip group. A
     * negative tipIndex picks a general tip and is rewritten to its decoded index, for example -3
     * becomes 2; a non-negative one picks a level tip. Empty strings leave the panel text unset.
     */
    private void enterHelpPanel() {
        if (levelTipIds[level] >= 0) {
            sprites.requestText(levelTipIds[level]);
            sprites.loadQueued();
            levelTips = sprites.getText(levelTipIds[level]);
        }
        sprites.requestSprite(41);
        sprites.requestText(54);
        sprites.loadQueued();
        tipTexts = sprites.getText(54);
        int panelW = width;
        int panelY = height - 40;
        // A negative index selects a general tip, encoded as -(index + 1)
        if (tipIndex < 0) {
            tipIndex = tipIndex * -1 - 1;
            if (!"".equals(tipTexts[tipIndex])) {
                menu.setText(tipTexts[tipIndex], 0, panelY, panelW - 15, 40);
                menu.setTextBounds(0, panelY, panelW, 40);
            }
        } else if (!"".equals(levelTips[tipIndex])) {
            menu.setText(levelTips[tipIndex], 0, panelY, panelW - 15, 40);
            menu.setTextBounds(0, panelY, panelW, 40);
        }
        setSoftKeys(-1, -1);
    }

    /**
     * Releases the level tip group only when enterHelpPanel requested one.
     */
    private void exitHelpPanel() {
        if (levelTipIds[level] >= 0) {
            sprites.releaseText(levelTipIds[level]);
        }
        levelTips = null;
        sprites.releaseText(54);
        tipTexts = null;
    }

    private void updateHelpPanel() {
        needsRepaint = true;
    }

    /**
     * Select and back both return to the screen saved in returnState.
     */
    private void keyHelpPanel() {
        switch (heldAction) {
        case 1:
        case 2:
        case 7:
            setState(returnState);
            break;
        case 3:
            menu.scroll(-1);
            return;
        case 4:
            menu.scroll(1);
            return;
        default:
            break;
        }
    }

    /**
     * Repaints the screen in returnState underneath, then the text panel on top.
     */
    private void drawOverlay(Graphics g) {
        switch (returnState) {
        case 29:
            drawMapLoad(g);
            break;
        case 31:
            drawPlayerTurn(g);
            break;
        case 32:
            drawMoveSelect(g);
            break;
        case 33:
            drawMoveAnim(g);
            break;
        case 34:
            drawUnitCommand(g);
            break;
        case 35:
            drawMoveTarget(g);
            break;
        case 36:
            drawAttack(g);
            break;
        case 37:
            drawRecruit(g);
            break;
        case 52:
            drawMapPreview(g);
            break;
        default:
            break;
        }
        menu.drawTextPanel(g);
    }

    /**
     * Costs, path and attack range are computed from the piece's current tile; targetX, targetY
     * start on that tile, so the first path has no steps.
     */
    private void enterMoveSelect() {
        moveCosts = rules.getMoveCosts(currentPiece);
        path = rules.findPath(targetX, targetY);
        attackRange = rules.getAttackRange(currentPiece, currentPiece.tileX, currentPiece.tileY);
        tick = 0;
        cursorMode = 1;
        setSoftKeys(0, 1);
    }

    /**
     * Cursor keys move the target tile, refresh the path and choose the cursor style. When the
     * target is unusable the path is recomputed to the piece's own tile so no route is drawn.
     */
    private void keyMoveSelect() {
        if (board.currentPlayer == board.aiPlayer) {
            return;
        }
        switch (heldAction) {
        case 3:
        case 4:
        case 5:
        case 6:
            moveCursor();
            targetX = cursorX;
            targetY = cursorY;
            path = rules.findPath(targetX, targetY);
            cursorMode = 1;
            if (moveCosts[targetX][targetY] >= 0) {
                if (board.unitGrid[targetX][targetY] == null || board.unitGrid[targetX][targetY] == currentPiece) {
                    if (board.buildingGrid[targetX][targetY] != null) {
                        Unit building = board.buildingGrid[targetX][targetY];
                        switch (building.row) {
                        case 3:
                        case 4:
                            if (rules.canCapture(currentPiece, building)) {
                                cursorMode = 4;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                } else if (!TacticsPlanner.canMerge(currentPiece, board.unitGrid[targetX][targetY])) {
                    cursorMode = 0;
                    path = rules.findPath(currentPiece.tileX, currentPiece.tileY);
                } else {
                    cursorMode = 3;
                }
            } else if (attackRange[targetX][targetY][1]) {
                path = rules.findPath(currentPiece.tileX, currentPiece.tileY);
                cursorMode = 2;
            } else {
                path = rules.findPath(currentPiece.tileX, currentPiece.tileY);
                cursorMode = 0;
            }
            break;
        default:
            break;
        }
        // Select records stage and facing for undo. Confirming the piece's own tile opens the
        // command menu; a reachable empty or mergeable tile starts the move animation; a reachable
        // tile blocked by another piece does nothing; an unreachable tile in range starts an
        // attack from where the piece stands.
        switch (heldAction) {
        case 1:
        case 7:
            savedStage = currentPiece.stage;
            savedFacing = currentPiece.facing;
            if (targetX == currentPiece.tileX && targetY == currentPiece.tileY) {
                setState(34);
                break;
            }
            if (moveCosts[targetX][targetY] > -1) {
                if (board.unitGrid[targetX][targetY] == null
                        || TacticsPlanner.canMerge(currentPiece, board.unitGrid[targetX][targetY])) {
                    setState(33);
                }
                return;
            }
            if (attackRange[targetX][targetY][1]) {
                targetPos[0] = targetX;
                targetPos[1] = targetY;
                // Types 4 and 5 aim at attackerPos and strike the tile randomAdjust returns.
                if (currentPiece.typeId == 4 || currentPiece.typeId == 5) {
                    attackerPos[0] = targetPos[0];
                    attackerPos[1] = targetPos[1];
                    targetPos = rules.randomAdjust(currentPiece, attackerPos);
                }
                combatResult = rules.computeDamage(currentPiece, targetPos[0], targetPos[1]);
                combatRounds = currentPiece.getStat(5);
                roleFlag = 0;
                setState(36);
            }
            return;
        // Back snaps the cursor to the start tile without scrolling and returns to the board.
        case 2:
            setCursorTile(startX, startY);
            TileRenderer.centerOn(board.cameraBounds, pixelX, pixelY);
            setState(31);
            break;
        default:
            return;
        }
    }

    /**
     * On the computer's turn the plan is acted out on a timer: tick 3 moves the cursor to the
     * destination in aiPlan[1], and tick 6 either attacks aiPlan[3] from where the piece stands,
     * when the destination is its own tile and the planned action is 0, or starts the move
     * animation.
     */
    private void updateMoveSelect() {
        scrollCamera();
        centerCamera();
        tick++;
        needsRepaint = true;
        if (board.currentPlayer == board.aiPlayer) {
            if (tick == 3) {
                cursorX = board.aiPlan[1][0];
                cursorY = board.aiPlan[1][1];
                targetX = cursorX;
                targetY = cursorY;
                pixelX = targetX * 24;
                pixelY = targetY * 24;
                path = rules.findPath(targetX, targetY);
            } else if (tick == 6) {
                pixelX = targetX * 24;
                pixelY = targetY * 24;
                if (board.aiPlan[0][0] == board.aiPlan[1][0] && board.aiPlan[0][1] == board.aiPlan[1][1]
                        && board.aiPlan[2][0] == 0) {
                    targetPos[0] = board.aiPlan[3][0];
                    targetPos[1] = board.aiPlan[3][1];
                    board.unitGrid[targetX][targetY] = currentPiece;
                    if (currentPiece.typeId == 4 || currentPiece.typeId == 5) {
                        attackerPos[0] = targetPos[0];
                        attackerPos[1] = targetPos[1];
                        targetPos = rules.randomAdjust(currentPiece, attackerPos);
                    }
                    combatResult = rules.computeDamage(currentPiece, targetPos[0], targetPos[1]);
                    combatRounds = currentPiece.getStat(5);
                    roleFlag = 0;
                    setCursorTile(targetPos[0], targetPos[1]);
                    TileRenderer.centerOn(board.cameraBounds, pixelX, pixelY);
                    setState(36);
                } else {
                    setState(33);
                }
            }
        }
        Controller.getInstance().handleTimer();
    }

    /**
     * Draws the reachable area under buildings, then attack range and path, then pieces and the
     * cursor on top.
     */
    private void drawMoveSelect(Graphics g) {
        drawBoard(g, board.layers, board.cameraBounds);
        menu.drawMoveArea(g);
        drawBuildingLayer(g);
        menu.drawAttackArea(g);
        menu.drawPath(g, tick);
        drawPieceLayer(g);
        menu.drawCursor(g, cursorMode, pixelX, pixelY, tick);
        menu.drawTileInfo(g, targetX, targetY);
    }

    /**
     * A normal move lifts the piece off its start tile in unitGrid, so it is on no grid tile until
     * a command places it at the destination; it animates with stage 5 and faces the direction of
     * travel, keeping its facing for vertical moves.
     */
    private void enterMoveAnim() {
        tick = 0;
        pathIndex = 0;
        if (pendingMove) {
            movingPiece = board.pendingUnit;
        } else {
            movingPiece = board.unitGrid[startX][startY];
            board.unitGrid[startX][startY] = null;
        }
        movePixelX = startX * 24;
        movePixelY = startY * 24;
        TileRenderer.centerOn(board.cameraBounds, movePixelX, movePixelY);
        movingPiece.setStage(5);
        if (targetX < movingPiece.tileX) {
            movingPiece.facing = 1;
        } else if (targetX > movingPiece.tileX) {
            movingPiece.facing = 0;
        }
    }

    /**
     * Waits two ticks, then advances the piece 8 pixels per tick and keeps the camera on it; a
     * four-tile path needs twelve steps.
     */
    private void updateMoveAnim() {
        tick++;
        needsRepaint = true;
        if (tick > 2) {
            stepMove();
        }
        TileRenderer.centerOn(board.cameraBounds, movePixelX, movePixelY);
    }

    private void drawMoveAnim(Graphics g) {
        drawState(g);
        drawMovingPiece(g);
    }

    // Advances the moving piece 8 pixels along the path; three steps make one tile
    private void stepMove() {
        // The entry after the last tile holds -1, which ends the walk.
        if (path[pathIndex + 1][0] != -1 && path[pathIndex + 1][1] != -1) {
            if (path[pathIndex + 1][0] > path[pathIndex][0]) {
                movePixelX += 8;
                pathStep++;
            } else if (path[pathIndex + 1][0] < path[pathIndex][0]) {
                movePixelX -= 8;
                pathStep++;
            } else if (path[pathIndex + 1][1] > path[pathIndex][1]) {
                movePixelY += 8;
                pathStep++;
            } else if (path[pathIndex + 1][1] < path[pathIndex][1]) {
                movePixelY -= 8;
                pathStep++;
            }
            if (pathStep == 3) {
                pathIndex++;
                pathStep = 0;
            }
        } else {
            // On arrival the piece takes the destination tile, picks its resting stage from the
            // building there, and the cursor snaps to it.
            movingPiece.tileX = (short) targetX;
            movingPiece.tileY = (short) targetY;
            currentPiece = movingPiece;
            updatePieceStage();
            setCursorTile(targetX, targetY);
            TileRenderer.centerOn(board.cameraBounds, pixelX, pixelY);
            // A pendingUnit prepares to strike its own destination tile; if it has just finished
            // an attack (pendingAttack) the sequence ends and play returns to the board instead.
            if (pendingMove) {
                targetPos[0] = targetX;
                targetPos[1] = targetY;
                attackerPos[0] = targetPos[0];
                attackerPos[1] = targetPos[1];
                combatResult = rules.computeDamage(currentPiece, targetPos[0], targetPos[1]);
                combatRounds = currentPiece.getStat(5);
                roleFlag = 0;
                if (pendingAttack) {
                    pendingMove = false;
                    pendingAttack = false;
                    selectNextPiece();
                    setState(31);
                } else {
                    setState(36);
                }
            } else {
                movingPiece = null;
                // The computer skips the command menu: the action list is built and the planned
                // action chosen and performed at once.
                if (board.currentPlayer == board.aiPlayer) {
                    enterUnitCommand();
                    actionCursor = aiActionIndex();
                    performAction();
                    return;
                }
                setState(34);
            }
        }
    }

    /**
     * Clears all eight action flags before computeActions enables the valid ones for the piece at
     * its destination.
     */
    private void enterUnitCommand() {
        tick = 0;
        actionCursor = 0;
        for (byte i = 0; i < 8; i++) {
            actionEnabled[i] = false;
        }
        computeActions();
        cursorMode = 0;
        menu.setTextBounds(0, 0, 0, 0);
        setSoftKeys(0, 1);
    }

    /**
     * Converts the planned raw action aiPlan[2][0] into a position among enabled actions. Example:
     * enabled actions 0, 6 and 7 with plan 6 give 1. If the plan names a disabled action the
     * result equals the enabled count, and selectedAction then returns 8, which performAction does
     * not handle.
     */
    private int aiActionIndex() {
        int index = 0;
        for (int i = 0; i < 8; i++) {
            if (actionEnabled[i]) {
                if (board.aiPlan[2][0] == i) {
                    return index;
                }
                index++;
            }
        }
        return index;
    }

    /**
     * Inverse of the above: walks enabled actions to the one at actionCursor. Example: enabled 0,
     * 2, 6 and 7 with cursor 2 gives 6; a cursor past the end gives 8.
     */
    private int selectedAction() {
        int index = 0;
        int i;
        for (i = 0; i < 8; i++) {
            if (actionEnabled[i]) {
                if (index == actionCursor) {
                    return i;
                }
                index++;
            }
        }
        return i;
    }

    /**
     * Same mapping for menu rows. Example: row 1 as true, false, true with menuIndex 1 gives item
     * 2.
     */
    private int selectedMenuItem() {
        int index = 0;
        int i;
        for (i = 0; i < menuEnabled[menuState].length; i++) {
            if (menuEnabled[menuState][i]) {
                if (index == menuIndex) {
                    return i;
                }
                index++;
            }
        }
        return i;
    }

    /**
     * Up and down wrap within actionCount; select performs the action; back undoes the move.
     */
    private void keyUnitCommand() {
        if (board.currentPlayer == board.aiPlayer) {
            return;
        }
        if (heldAction == 3) {
            actionCursor--;
            if (actionCursor < 0) {
                actionCursor = actionCount - 1;
            }
        } else if (heldAction == 4) {
            actionCursor++;
            if (actionCursor > actionCount - 1) {
                actionCursor = 0;
            }
        } else if (heldAction == 7 || heldAction == 1) {
            performAction();
        } else if (heldAction == 2) {
            undoMove();
        }
    }

    /**
     * Runs the chosen action. Every action except merge and cancel first writes the piece into
     * unitGrid at the destination, since stepMove left it off the grid. The computer's attack uses
     * its planned target instead of target selection, and its recruit uses the planned type at
     * once.
     */
    private void performAction() {
        switch (selectedAction()) {
        case 0:
            if (board.currentPlayer == board.aiPlayer) {
                enterMoveTarget();
                targetPos[0] = board.aiPlan[3][0];
                targetPos[1] = board.aiPlan[3][1];
                board.unitGrid[targetX][targetY] = currentPiece;
                if (currentPiece.typeId == 4 || currentPiece.typeId == 5) {
                    attackerPos[0] = targetPos[0];
                    attackerPos[1] = targetPos[1];
                    targetPos = rules.randomAdjust(currentPiece, attackerPos);
                }
                combatResult = rules.computeDamage(currentPiece, targetPos[0], targetPos[1]);
                combatRounds = currentPiece.getStat(5);
                setCursorTile(targetPos[0], targetPos[1]);
                TileRenderer.centerOn(board.cameraBounds, pixelX, pixelY);
                roleFlag = 0;
                setState(36);
                break;
            }
            setState(35);
            break;
        case 1:
            // Merging joins the piece into the one at the destination, which then becomes
            // currentPiece.
            rules.merge(currentPiece, board.unitGrid[targetX][targetY]);
            currentPiece = board.unitGrid[targetX][targetY];
            System.gc();
            setState(31);
            if (board.currentPlayer == board.aiPlayer) {
                nextAiMove();
            }
            break;
        case 2:
            {
                board.unitGrid[targetX][targetY] = currentPiece;
                currentPiece.setStage(1);
                Unit building = board.buildingGrid[currentPiece.tileX][currentPiece.tileY];
                building.owner = currentPiece.owner;
                // Capturing a row 4 building clears its recruit slot, cancelling whatever was
                // queued there.
                if (building.row == 4) {
                    board.recruitTypes[building.id - 10] = -1;
                    board.recruitTimers[building.id - 10] = -1;
                    board.recruitUnits[building.id - 10] = null;
                }
                setState(31);
                if (board.currentPlayer == board.aiPlayer) {
                    nextAiMove();
                }
                break;
            }
        case 5:
            board.unitGrid[targetX][targetY] = currentPiece;
            // Recruiting marks the piece done with its group base plus 1; the human then picks a
            // type in state 37.
            currentPiece.setStage(stageBase(currentPiece.stage) + 1);
            if (board.currentPlayer == board.aiPlayer) {
                buildingSlot = board.buildingGrid[currentPiece.tileX][currentPiece.tileY].id - 10;
                board.recruitTypes[buildingSlot] = board.aiPlan[2][1];
                board.recruitUnits[buildingSlot] = rules.createUnit(currentPiece, (byte) board.recruitTypes[buildingSlot]);
                board.recruitTimers[buildingSlot] = board.recruitUnits[buildingSlot].getStat(11);
                assignPiece(board.recruitUnits[buildingSlot], board.recruitTypes[buildingSlot], currentPiece.owner);
                setState(31);
                nextAiMove();
                break;
            }
            setState(37);
            break;
        case 6:
            board.unitGrid[targetX][targetY] = currentPiece;
            // Waiting adds 1 to the stage, which marks the piece as no longer ready.
            currentPiece.setStage(currentPiece.stage + 1);
            setState(31);
            if (board.currentPlayer == board.aiPlayer) {
                nextAiMove();
            }
            break;
        case 7:
            undoMove();
            break;
        default:
            break;
        }
        // After any action, a type 3 piece standing on a row 2 building sets that building's
        // health to 0 and state to 4.
        if (currentPiece != null && currentPiece.typeId == 3
                && board.buildingGrid[currentPiece.tileX][currentPiece.tileY] != null
                && board.buildingGrid[currentPiece.tileX][currentPiece.tileY].row == 2) {
            board.buildingGrid[currentPiece.tileX][currentPiece.tileY].health = 0;
            board.buildingGrid[currentPiece.tileX][currentPiece.tileY].state = 4;
        }
    }

    /**
     * Restores the pre-command pose. If the piece never left its tile it goes back to the grid and
     * the board; otherwise it returns to its start tile and move selection reopens so another
     * destination can be chosen.
     */
    private void undoMove() {
        currentPiece.setStage(savedStage);
        currentPiece.facing = savedFacing;
        if (targetX == startX && startY == targetY) {
            board.unitGrid[startX][startY] = currentPiece;
            setState(31);
        } else {
            currentPiece.tileX = (short) startX;
            currentPiece.tileY = (short) startY;
            board.unitGrid[startX][startY] = currentPiece;
            setState(32);
        }
    }

    private void updateUnitCommand() {
        tick++;
        needsRepaint = true;
        Controller.getInstance().triggerEvent();
    }

    private void drawState(Graphics g) {
        drawBoard(g, board.layers, board.cameraBounds);
        drawBuildingLayer(g);
        drawPieceLayer(g);
    }

    private void drawUnitCommand(Graphics g) {
        drawState(g);
        menu.drawCursor(g, cursorMode, pixelX, pixelY, tick);
        menu.drawCommandMenu(g);
    }

    /**
     * A mergeable piece at the destination allows only merge and cancel. Otherwise wait and cancel
     * are always offered, attack is added if any tile is in range, and on a row 3 or 4 building
     * either capture or, on an own building where recruiting is allowed, recruit. At most four
     * actions result.
     */
    private void computeActions() {
        if (board.unitGrid[targetX][targetY] != null && !currentPiece.equals(board.unitGrid[targetX][targetY])
                && TacticsPlanner.canMerge(currentPiece, board.unitGrid[targetX][targetY])) {
            actionEnabled[1] = true;
            actionEnabled[7] = true;
            actionCount = 2;
            return;
        }
        actionEnabled[6] = true;
        actionEnabled[7] = true;
        actionCount = 2;
        attackRange = rules.getAttackRange(currentPiece, currentPiece.tileX, currentPiece.tileY);
        boolean found = false;
        // The scan stops at the first attackable tile, since one is enough to enable attack.
        for (int x = 0; x < mapWidth(); x++) {
            for (int y = 0; y < mapHeight(); y++) {
                if (attackRange[x][y][1]) {
                    actionEnabled[0] = true;
                    actionCount++;
                    found = true;
                }
                if (found) {
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        Unit building = board.buildingGrid[targetX][targetY];
        if (building != null) {
            switch (building.row) {
            case 3:
            case 4:
                if (rules.canCapture(currentPiece, building)) {
                    actionEnabled[2] = true;
                    actionCount++;
                } else if (building.owner == currentPiece.owner
                        && rules.canRecruit(currentPiece, currentPiece.tileX, currentPiece.tileY)) {
                    actionEnabled[5] = true;
                    actionCount++;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Recomputes the range from the piece's tile, puts targetPos on an in-range tile found by a
     * column-major scan, and moves the cursor there.
     */
    private void enterMoveTarget() {
        tick = 0;
        attackRange = rules.getAttackRange(currentPiece, currentPiece.tileX, currentPiece.tileY);
        for (int x = 0; x < mapWidth(); x++) {
            for (int y = 0; y < mapHeight(); y++) {
                if (attackRange[x][y][1]) {
                    targetPos[0] = x;
                    targetPos[1] = y;
                    break;
                }
            }
        }
        setCursorTile(targetPos[0], targetPos[1]);
        TileRenderer.centerOn(board.cameraBounds, pixelX, pixelY);
        cursorMode = 2;
        setSoftKeys(0, 1);
    }

    /**
     * Select places the piece on the grid at its destination, works out damage and rounds for the
     * chosen tile and starts the attack. Back returns to the command menu. Each direction key
     * passes 0 to 3 to rules.moveTarget to step targetPos to another candidate.
     */
    private void keyMoveTarget() {
        if (board.currentPlayer == board.aiPlayer) {
            return;
        }
        switch (heldAction) {
        case 1:
        case 7:
            board.unitGrid[targetX][targetY] = currentPiece;
            if (currentPiece.typeId == 4 || currentPiece.typeId == 5) {
                attackerPos[0] = targetPos[0];
                attackerPos[1] = targetPos[1];
                targetPos = rules.randomAdjust(currentPiece, attackerPos);
            }
            combatResult = rules.computeDamage(currentPiece, targetPos[0], targetPos[1]);
            setCursorTile(targetPos[0], targetPos[1]);
            TileRenderer.centerOn(board.cameraBounds, pixelX, pixelY);
            combatRounds = currentPiece.getStat(5);
            roleFlag = 0;
            setState(36);
            break;
        case 2:
            setState(34);
            break;
        case 3:
            rules.moveTarget(targetPos, 0);
            setCursorTile(targetPos[0], targetPos[1]);
            TileRenderer.centerOn(board.cameraBounds, pixelX, pixelY);
            return;
        case 4:
            rules.moveTarget(targetPos, 1);
            setCursorTile(targetPos[0], targetPos[1]);
            TileRenderer.centerOn(board.cameraBounds, pixelX, pixelY);
            return;
        case 5:
            rules.moveTarget(targetPos, 2);
            setCursorTile(targetPos[0], targetPos[1]);
            TileRenderer.centerOn(board.cameraBounds, pixelX, pixelY);
            return;
        case 6:
            rules.moveTarget(targetPos, 3);
            setCursorTile(targetPos[0], targetPos[1]);
            TileRenderer.centerOn(board.cameraBounds, pixelX, pixelY);
            return;
        default:
            return;
        }
    }

    private void updateMoveTarget() {
        tick++;
        needsRepaint = true;
    }

    private void drawMoveTarget(Graphics g) {
        drawBoard(g, board.layers, board.cameraBounds);
        drawBuildingLayer(g);
        menu.drawTargetArea(g);
        drawPieceLayer(g);
        menu.drawCursor(g, cursorMode, targetPos[0] * 24, targetPos[1] * 24, tick);
        menu.drawTileInfo(g, targetPos[0], targetPos[1]);
    }

    // Rounds a stage down to the start of its group of six
    private static int stageBase(int stage) {
        // Example: stage 14 steps to 13 and 12 and stops; stage 18 is already a multiple of six
        // and stays.
        int result = stage;
        for (int i = 0; i < 6 && result % 6 != 0; i++, result--) {
        }
        return result;
    }

    /**
     * Sets up one strike: looks up the piece and building at targetPos and stores the attacker's
     * stage. A piece in stage 18 signals by setting its building's state to 1 instead of changing
     * pose; others take base plus 2. Damage from combatResult[0] is added at once to the total for
     * the target owner's side.
     */
    private void enterAttack() {
        targetPiece = board.unitGrid[targetPos[0]][targetPos[1]];
        targetBuilding = board.buildingGrid[targetPos[0]][targetPos[1]];
        originalStage = currentPiece.stage;
        if (currentPiece.stage == 18) {
            board.buildingGrid[currentPiece.tileX][currentPiece.tileY].state = 1;
        } else {
            currentPiece.setStage(stageBase(currentPiece.stage) + 2);
        }
        if (targetPiece != null) {
            if (targetPiece.owner == 0) {
                board.damage0 += combatResult[0];
            } else {
                board.damage1 += combatResult[0];
            }
            targetStage = targetPiece.stage;
        }
        // The attacker turns toward the target column and keeps its facing when the target is in
        // the same column.
        if (targetPos[0] < currentPiece.tileX) {
            currentPiece.facing = 1;
        } else if (targetPos[0] > currentPiece.tileX) {
            currentPiece.facing = 0;
        }
        setCursorTile(targetPos[0], targetPos[1]);
        TileRenderer.centerOn(board.cameraBounds, pixelX, pixelY);
        tick = 0;
        combatPhase = 0;
        needsRepaint = true;
        setSoftKeys(-1, -1);
    }

    /**
     * Plays a strike in four phases. Phase 0 holds the attack pose 5 ticks; phase 1 shows the hit
     * and checks for destruction at tick 6; phase 2 waits 9 ticks for destroyed objects and
     * removes them; phase 3 decides whether another round, a counterattack or the end follows.
     * Every phase change sets tick to 0, and the tick++ at the end makes the next phase start at
     * 1.
     */
    private void updateAttack() {
        switch (combatPhase) {
        case 0:
            if (tick == 5) {
                if (roleFlag == 0) {
                    if (currentPiece.stage == 18) {
                        board.buildingGrid[currentPiece.tileX][currentPiece.tileY].state = 0;
                    }
                    // For the attacker this is the same as stageBase, putting it back in its ready
                    // pose for the hit phase.
                    currentPiece.setStage(currentPiece.stage / 6 * 6);
                } else {
                    // On a counterattack the original attacker, now the target, will rest at its
                    // group base plus 1 once the hit pose ends.
                    targetStage = targetPiece.stage / 6 * 6 + 1;
                    if (currentPiece.stage == 18) {
                        board.buildingGrid[currentPiece.tileX][currentPiece.tileY].state = 0;
                    } else {
                        currentPiece.setStage(originalStage);
                    }
                }
                combatPhase++;
                tick = 0;
            }
            break;
        case 1:
            if (tick == 1 && targetPiece != null) {
                // Offset 3 in the target's group is its hit pose; tick 3 restores the earlier
                // stage only if the target survived and is still in that pose.
                targetPiece.setStage(targetPiece.stage / 6 * 6 + 3);
                break;
            }
            if (tick == 3 && targetPiece != null) {
                if (targetPiece.life > 0 && targetPiece.stage % 6 == 3) {
                    targetPiece.setStage(targetStage);
                }
                break;
            }
            if (tick == 6) {
                // A piece with no life left takes offset 4; a building with no health goes to
                // state 3 unless it already has state 3, or has state 4 while not in row 5.
                if (targetPiece != null && targetPiece.life <= 0 && targetPiece.stage % 6 != 4) {
                    tick = 0;
                    unitDestroyed = true;
                    targetPiece.setStage(targetPiece.stage / 6 * 6 + 4);
                }
                if (targetBuilding != null && targetBuilding.health <= 0 && targetBuilding.state != 3
                        && (targetBuilding.state != 4 || targetBuilding.state == 4 && targetBuilding.row == 5)) {
                    tick = 0;
                    unitDestroyed = true;
                    targetBuilding.state = 3;
                    if (board.unitGrid[targetBuilding.posX][targetBuilding.posY] != null) {
                        board.unitGrid[targetBuilding.posX][targetBuilding.posY]
                                .setStage(board.unitGrid[targetBuilding.posX][targetBuilding.posY].stage % 6 + 0);
                    }
                }
                tick = 0;
                combatPhase++;
            }
            break;
        case 2:
            if (unitDestroyed) {
                if (tick >= 9) {
                    unitDestroyed = false;
                    if (targetPiece != null && targetPiece.life <= 0) {
                        board.unitGrid[targetPiece.tileX][targetPiece.tileY] = null;
                        board.units.removeElement(targetPiece);
                        // The kill is credited to the side of the piece now striking.
                        if (currentPiece != null && currentPiece.owner == 0) {
                            board.kills0++;
                        } else {
                            board.kills1++;
                        }
                    }
                    if (targetBuilding != null && targetBuilding.health <= 0) {
                        // Destroyed buildings other than rows 3 and 4 leave the map, and a row 5
                        // one also sets state 4 on the building rules.findLinkedBuilding returns;
                        // rows 3 and 4 remain with state 4.
                        if (targetBuilding.row != 4 && targetBuilding.row != 3) {
                            int[] linked;
                            if (targetBuilding.row == 5
                                    && (linked = rules.findLinkedBuilding(targetBuilding.posX, targetBuilding.posY)) != null) {
                                board.buildingGrid[linked[0]][linked[1]].state = 4;
                            }
                            board.buildingGrid[targetBuilding.posX][targetBuilding.posY] = null;
                            board.buildings.removeElement(targetBuilding);
                        } else {
                            targetBuilding.state = 4;
                        }
                    }
                    tick = 0;
                    combatPhase++;
                }
                break;
            }
            tick = 0;
            combatPhase++;
            break;
        case 3:
            if (tick >= 2) {
                // Example: stat 5 of 2 gives two strikes, with a new aim for types 4 and 5 and
                // fresh damage each time.
                combatRounds--;
                if (combatRounds > 0) {
                    if (currentPiece.typeId == 4 || currentPiece.typeId == 5) {
                        targetPos = rules.randomAdjust(currentPiece, attackerPos);
                    }
                    combatResult = rules.computeDamage(currentPiece, targetPos[0], targetPos[1]);
                    roleFlag = 0;
                    setState(36);
                } else if (rules.canAttack(targetPiece, currentPiece) && roleFlag == 0 && targetPiece.life > 0) {
                    // The defender strikes back: swap roles
                    tick = 0;
                    targetPos[0] = currentPiece.tileX;
                    targetPos[1] = currentPiece.tileY;
                    Piece attacker = currentPiece;
                    currentPiece = targetPiece;
                    targetPiece = attacker;
                    roleFlag = 1;
                    combatResult = rules.computeDamage(currentPiece, targetPos[0], targetPos[1]);
                    setState(36);
                } else {
                    // The attacker is marked done only when no counterattack happened; a
                    // pendingUnit then walks on to the right edge of its row.
                    if ((!rules.canAttack(targetPiece, currentPiece) || targetPiece.life <= 0) && roleFlag == 0) {
                        currentPiece.setStage(stageBase(currentPiece.stage) + 1);
                    }
                    targetPiece = null;
                    if (pendingMove) {
                        pendingAttack = true;
                        beginPieceMove(currentPiece.tileX, currentPiece.tileY, mapWidth() - 1, currentPiece.tileY);
                    } else {
                        setState(31);
                    }
                    if (board.currentPlayer == board.aiPlayer) {
                        nextAiMove();
                    }
                }
            }
            break;
        default:
            break;
        }
        tick++;
        needsRepaint = true;
    }

    /**
     * Hit effects show only while the target is not being destroyed; a pendingUnit in combat is
     * drawn separately because it is not on the grid.
     */
    private void drawAttack(Graphics g) {
        drawState(g);
        if (combatPhase == 1 && !unitDestroyed) {
            menu.drawAttackEffect(g, currentPiece.typeId, targetPos[0], targetPos[1], tick);
        }
        if (pendingMove) {
            drawMovingPiece(g);
        }
    }

    /**
     * Opens the recruit list for the building under the piece, preselecting type 0 in its slot;
     * optionTotal comes from the map's recruitable type count.
     */
    private void enterRecruit() {
        sprites.requestSprite(43);
        sprites.loadQueued();
        buildingSlot = board.buildingGrid[currentPiece.tileX][currentPiece.tileY].id - 10;
        board.recruitTypes[buildingSlot] = 0;
        visibleStart = 0;
        tick = 0;
        setSoftKeys(0, 1);
        actionCursor = 0;
        optionTotal = board.recruitTypeCount;
        int textW = width - 40;
        int textH = height - 90 - 22;
        sprites.requestText(2);
        sprites.requestText(3);
        sprites.loadQueued();
        pieceTitles = sprites.getText(2);
        pieceDescs = sprites.getText(3);
        menu.setText(pieceDescs[visibleStart], 20, 90, textW, textH);
        setSoftKeys(0, 1);
    }

    private void exitRecruit() {
        sprites.releaseText(2);
        sprites.releaseText(3);
        sprites.loadQueued();
        pieceDescs = null;
        pieceTitles = null;
    }

    private void updateRecruit() {
        needsRepaint = true;
        tick++;
    }

    /**
     * Returns index itself, capped at recruitTypeCount; example: count 3 with index 5 gives 3.
     */
    private int findRecruitSlot(int index) {
        int slot = 0;
        for (int i = 0; slot < board.recruitTypeCount && i != index; i++, slot++) {
        }
        return slot;
    }

    /**
     * Select creates the unit for the chosen type, sets its timer from stat 11 and its owner. Back
     * takes the piece off the grid, returns it to its ready pose, clears the slot and reopens the
     * command menu. Keys 5 and 6 step through types without wrapping, scrolling the three-line
     * window; example: with six types, moving to 3 while visibleStart is 0 shifts the window to 1.
     */
    private void keyRecruit() {
        switch (heldAction) {
        case 1:
        case 7:
            board.recruitUnits[buildingSlot] = rules.createUnit(currentPiece, (byte) board.recruitTypes[buildingSlot]);
            board.recruitTimers[buildingSlot] = board.recruitUnits[buildingSlot].getStat(11);
            assignPiece(board.recruitUnits[buildingSlot], board.recruitTypes[buildingSlot], currentPiece.owner);
            setState(31);
            break;
        case 2:
            if (board.unitGrid[targetX][targetY] != null) {
                board.unitGrid[targetX][targetY] = null;
                currentPiece.setStage(currentPiece.stage / 6 * 6);
            }
            board.recruitTypes[buildingSlot] = -1;
            setState(34);
            break;
        case 5:
            actionCursor--;
            if (actionCursor < 0) {
                actionCursor = 0;
            }
            board.recruitTypes[buildingSlot] = findRecruitSlot(actionCursor);
            if (actionCursor < visibleStart && visibleStart > 0) {
                visibleStart--;
            }
            menu.setText(pieceDescs[board.recruitTypes[buildingSlot]], 20, 90, width - 40, height - 90 - 22);
            return;
        case 6:
            actionCursor++;
            if (actionCursor > optionTotal - 1) {
                actionCursor = optionTotal - 1;
            }
            board.recruitTypes[buildingSlot] = findRecruitSlot(actionCursor);
            if (actionCursor < optionTotal && actionCursor > visibleStart + 2) {
                visibleStart++;
            }
            menu.setText(pieceDescs[board.recruitTypes[buildingSlot]], 20, 90, width - 40, height - 90 - 22);
            return;
        default:
            return;
        }
    }

    private void drawRecruit(Graphics g) {
        menu.drawRecruitList(g, actionCursor, visibleStart);
    }

    /**
     * Sizes the menu box at 18 pixels per item plus a margin, using the longer item list when a
     * save exists.
     */
    private void enterMenuList() {
        int listH = mainMenuItems.length * 18 + 12;
        optionMax = mainMenuItems.length - 1;
        if (board.hasSave(gameMode)) {
            listH = mainMenuItemsWithLoad.length * 18 + 14;
            optionMax++;
        }
        menu.setTextBounds(0, 0, 80, listH);
        menuCursor = 0;
        setSoftKeys(0, 1);
    }

    /**
     * Select maps menuCursor through whichever list drawMenuList shows; ending the turn stays on
     * this state and only asks for a repaint. Back returns to the board, and up and down wrap
     * between 0 and optionMax.
     */
    private void keyMenuList() {
        switch (heldAction) {
        case 1:
        case 7:
            if (board.hasSave(gameMode)) {
                switch (menuCursor) {
                case 0:
                    endTurn();
                    needsRepaint = true;
                    return;
                case 1:
                    setState(52);
                    break;
                case 2:
                    setState(53);
                    break;
                case 3:
                    loadSaved = true;
                    setState(29);
                    break;
                case 4:
                    board.saveGame(gameMode);
                    setState(55);
                    break;
                case 5:
                    // returnState records this menu state so options come back here after
                    // re-requesting the game sprites.
                    returnState = state;
                    setState(7);
                    break;
                case 6:
                    menuState = 0;
                    setState(6);
                    break;
                default:
                    needsRepaint = true;
                    return;
                }
                break;
            }
            switch (menuCursor) {
            case 0:
                endTurn();
                needsRepaint = true;
                return;
            case 1:
                setState(52);
                break;
            case 2:
                setState(53);
                break;
            case 3:
                board.saveGame(gameMode);
                setState(55);
                break;
            case 4:
                returnState = state;
                setState(7);
                break;
            case 5:
                menuState = 0;
                setState(6);
                break;
            default:
                needsRepaint = true;
                return;
            }
            break;
        case 2:
            setState(31);
            break;
        case 3:
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = optionMax;
            }
            break;
        case 4:
            menuCursor++;
            if (menuCursor > optionMax) {
                menuCursor = 0;
            }
            break;
        default:
            break;
        }
        needsRepaint = true;
    }

    private void drawMenuList(Graphics g) {
        drawState(g);
        if (board.hasSave(gameMode)) {
            menu.drawGameMenu(g, mainMenuItemsWithLoad);
        } else {
            menu.drawGameMenu(g, mainMenuItems);
        }
    }

    /**
     * turnCount counts both players' turns, and turn = turnCount / 2 + 1, so turnCount 3 gives turn
     * 2. currentPlayer alternates between 0 and 1.
     */
    private void endTurn() {
        // Example: turnCount 3 gives turn 2.
        board.turnCount++;
        board.turn = board.turnCount / 2 + 1;
        board.currentPlayer = (byte) ((board.currentPlayer + 1) % 2);
        resetUnitStages();
        board.turnStarting = true;
        // Recruit timers in the ten slots count down only on their owner's turn. At 0 the waiting
        // unit is added to units and placed in unitGrid at its tileX, tileY, and the slot is
        // cleared; while a piece stands on that tile, the timer stays at 1.
        for (int i = 0; i < 10; i++) {
            if (board.recruitTimers[i] > 0 && board.recruitUnits[i].owner == board.currentPlayer) {
                board.recruitTimers[i]--;
                if (board.recruitTimers[i] == 0 && board.unitGrid[board.recruitUnits[i].tileX][board.recruitUnits[i].tileY] != null) {
                    board.recruitTimers[i] = 1;
                }
                if (board.recruitTimers[i] == 0) {
                    board.recruitTypes[i] = -1;
                    board.units.addElement(board.recruitUnits[i]);
                    board.unitGrid[board.recruitUnits[i].tileX][board.recruitUnits[i].tileY] = board.recruitUnits[i];
                    board.recruitUnits[i] = null;
                }
            }
        }
        // Each unit with a positive flag gets an effect entry at its tile holding the value from
        // applyWear; drawPlayerTurn shows them while hasEffects is true.
        board.effectCount = 0;
        for (int i = 0; i < board.units.size(); i++) {
            Piece piece = (Piece) board.units.elementAt(i);
            if (piece.flag > 0) {
                board.effects[board.effectCount][0] = piece.tileX;
                board.effects[board.effectCount][1] = piece.tileY;
                board.effects[board.effectCount][2] = TacticsPlanner.applyWear(piece);
                board.effectCount++;
                hasEffects = true;
            }
        }
        if (board.currentPlayer == board.aiPlayer) {
            rules.collectIdleUnits();
        }
        setState(31);
    }

    /**
     * Puts every unit back at its group base, which is the stage offset 0 that selectNextPiece
     * treats as ready.
     */
    private void resetUnitStages() {
        int count = board.units.size();
        for (int i = 0; i < count; i++) {
            Piece piece = (Piece) board.units.elementAt(i);
            piece.setStage(stageBase(piece.stage));
        }
    }

    /**
     * Sizes a minimap at 8 pixels per tile, capped at the screen minus 20, centred, with a frame
     * 12 pixels wider on each side. Example: a 15 by 20 map on a 176 by 208 screen gives 120 by
     * 160 at 28, 24.
     */
    private void enterMapPreview() {
        tick = 0;
        int previewW = width - 20;
        int previewH = height - 20;
        if (mapWidth() * 8 <= previewW) {
            previewW = mapWidth() * 8;
        }
        if (mapHeight() * 8 <= previewH) {
            previewH = mapHeight() * 8;
        }
        int previewX = (width - previewW) / 2;
        int previewY = (height - previewH) / 2;
        menu.setTextBounds(previewX, previewY, previewW, previewH);
        menu.setPanelBounds(previewX - 12, previewY - 12, previewW + 24, previewH + 24);
        setSoftKeys(-1, 1);
    }

    private void updateMapPreview() {
        needsRepaint = true;
        tick++;
    }

    private void drawMapPreview(Graphics g) {
        drawState(g);
        menu.drawMiniMap(g, tick);
    }

    /**
     * Every direction key is passed to the minimap scroller as is.
     */
    private void keyMapPreview() {
        switch (heldAction) {
        case 2:
            setState(31);
            break;
        case 3:
        case 4:
        case 5:
        case 6:
            menu.scrollMap(heldAction);
            return;
        default:
            break;
        }
    }

    /**
     * Mode 0 shows line missionIndex of the level's group 27 + level; mode 1 shows the single text
     * of group 55. The panel covers the middle three quarters of the screen.
     */
    private void enterMission() {
        sprites.requestText(27 + level);
        sprites.requestText(55);
        sprites.loadQueued();
        missionTexts = sprites.getText(27 + level);
        missionText = sprites.getText(55)[0];
        int panelW = width * 3 / 4;
        int panelH = height * 3 / 4;
        int panelX = (width - panelW) / 2;
        int panelY = (height - panelH) / 2;
        if (gameMode == 0) {
            menu.setText(missionTexts[board.missionIndex], panelX, panelY, panelW, panelH);
        } else {
            menu.setText(missionText, panelX, panelY, panelW, panelH);
        }
        menu.setTextBounds(panelX, panelY, panelW, panelH);
        setSoftKeys(-1, 1);
    }

    private void exitMission() {
        sprites.releaseText(27 + level);
        missionTexts = null;
        sprites.releaseText(55);
        missionText = null;
    }

    private void keyMission() {
        switch (heldAction) {
        case 2:
            setState(31);
            break;
        case 3:
            menu.scroll(-1);
            return;
        case 4:
            menu.scroll(1);
            return;
        default:
            break;
        }
    }

    private void updateMission() {
        needsRepaint = true;
    }

    private void drawMission(Graphics g) {
        drawState(g);
        menu.drawMission(g);
    }

    private void enterSavedMsg() {
        tick = 0;
        setSoftKeys(0, -1);
    }

    /**
     * Select is ignored until tick passes 3, so the message stays up briefly.
     */
    private void keySavedMsg() {
        if ((heldAction == 1 || heldAction == 7) && tick > 3) {
            setState(31);
        }
    }

    private void updateSavedMsg() {
        tick++;
        needsRepaint = true;
    }

    private void drawSavedMsg(Graphics g) {
        drawState(g);
        BoardRenderer.fillBlackRect(g, 0, height / 2 - 20, width, 40);
        g.setColor(255);
        g.drawString("保存成功", width / 2, height / 2 - fontHeight / 2 + 10, Graphics.HCENTER | Graphics.BASELINE);
    }

    private void enterWait() {
        tick = 0;
    }

    private void updateWait() {
        tick++;
    }

    /**
     * A mode 0 win on the frontier level unlocks the next; the save slot is cleared whatever the
     * outcome.
     */
    private void enterResult() {
        if (gameMode == 0 && outcome == 1 && unlockedLevel <= level) {
            unlockedLevel = level + 1;
        }
        board.clearSave();
        tick = 0;
        setSoftKeys(0, -1);
    }

    private void keyResult() {
        if ((heldAction == 1 || heldAction == 7) && tick > 3) {
            setState(41);
        }
    }

    private void updateResult() {
        tick++;
        needsRepaint = true;
    }

    private void drawResult(Graphics g) {
        drawState(g);
        menu.drawResult(g);
    }

    /**
     * Soft key icons come from sprite 41, with the key value picking the frame and the second
     * index picking the left or right corner at the screen's bottom edge.
     */
    private void drawSoftKeys(Graphics g) {
        switch (state) {
        case 31:
        case 32:
        case 33:
        case 35:
        case 36:
            // Soft keys are hidden while the computer plays
            if (board.currentPlayer != board.aiPlayer) {
                int left = getLeftSoftKey();
                int right = getRightSoftKey();
                if (left >= 0) {
                    sprites.drawCell(g, 41, left, 0, 0, height);
                }
                if (right >= 0) {
                    sprites.drawCell(g, 41, right, 1, width, height);
                }
                return;
            }
            break;
        default:
            {
                int left = getLeftSoftKey();
                int right = getRightSoftKey();
                if (left >= 0) {
                    sprites.drawCell(g, 41, left, 0, 0, height);
                }
                if (right >= 0) {
                    sprites.drawCell(g, 41, right, 1, width, height);
                }
                break;
            }
        }
    }

    /**
     * serviceRepaints blocks until the pending repaint has been painted, so the bar updates even
     * though loading runs within one tick.
     */
    private void setProgress(int value) {
        progress = value;
        repaint();
        serviceRepaints();
    }

    // Takes the computer's next planned move; ends the turn when it has none
    private void nextAiMove() {
        // A plan is used only if its first tile is valid and holds a piece of the side to move;
        // any other plan leaves no piece and ends the turn.
        board.aiPlan = rules.planTurn();
        if (board.aiPlan != null && board.aiPlan[0][0] >= 0 && board.aiPlan[0][1] >= 0) {
            currentPiece = board.unitGrid[board.aiPlan[0][0]][board.aiPlan[0][1]];
            if (currentPiece.owner != board.currentPlayer) {
                currentPiece = null;
            }
        } else {
            currentPiece = null;
        }
        if (currentPiece == null) {
            endTurn();
            return;
        }
        cursorX = currentPiece.tileX;
        cursorY = currentPiece.tileY;
        pixelX = cursorX * 24;
        pixelY = cursorY * 24;
        TileRenderer.centerOn(board.cameraBounds, pixelX, pixelY);
    }

    /**
     * Cycles through the unit list after currentPiece to the next own piece in a ready pose,
     * skipping currentPiece itself. Example: with own ready pieces A and C around enemy B, A leads
     * to C and C wraps back to A. If none qualifies the selection is left unchanged.
     */
    private void selectNextPiece() {
        if (currentPiece == null) {
            selectFirstPiece();
        }
        int count = board.units.size();
        int index = (board.units.indexOf(currentPiece) + 1) % count;
        int checked = 0;
        while (checked < count) {
            Piece candidate = (Piece) board.units.elementAt(index);
            if (candidate.owner == board.currentPlayer && candidate.stage % 6 == 0) {
                if (candidate.equals(currentPiece)) {
                    index = (index + 1) % count;
                    checked++;
                    continue;
                }
                setCursorTile(candidate.tileX, candidate.tileY);
                TileRenderer.centerOn(board.cameraBounds, pixelX, pixelY);
                currentPiece = candidate;
                return;
            }
            index = (index + 1) % count;
            checked++;
        }
    }

    /**
     * The cursor steps one tile only when the pixel position has caught up, so a held key advances
     * one tile every three ticks; it is clamped to the map edges.
     */
    private void moveCursor() {
        switch (heldAction) {
        case 3:
            if (cursorY * 24 == pixelY) {
                cursorY--;
            }
            if (cursorY < 0) {
                cursorY = 0;
            }
            break;
        case 4:
            if (cursorY * 24 == pixelY) {
                cursorY++;
            }
            if (cursorY > mapHeight() - 1) {
                cursorY = mapHeight() - 1;
            }
            break;
        case 5:
            if (cursorX * 24 == pixelX) {
                cursorX--;
            }
            if (cursorX < 0) {
                cursorX = 0;
            }
            break;
        case 6:
            if (cursorX * 24 == pixelX) {
                cursorX++;
            }
            if (cursorX > mapWidth() - 1) {
                cursorX = mapWidth() - 1;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Moves the pixel position 8 pixels per axis toward the cursor tile; 24 is a multiple of 8, so
     * it always lands exactly.
     */
    private void scrollCamera() {
        if (cursorX * 24 > pixelX) {
            pixelX += 8;
        }
        if (cursorX * 24 < pixelX) {
            pixelX -= 8;
        }
        if (cursorY * 24 > pixelY) {
            pixelY += 8;
        }
        if (cursorY * 24 < pixelY) {
            pixelY -= 8;
        }
    }

    private void centerCamera() {
        TileRenderer.centerOn(board.cameraBounds, pixelX, pixelY);
    }

    /**
     * Draws each building near the screen at its tile centre, 12 pixels in from the camera offset
     * in cameraBounds[6] and [7], culled with a 12-pixel margin. Rows 1, 3 and 5 in state 3 get
     * overlay frame 0 and row 5 also frame 1; row 4 gets frame 0 in state 3 plus the recruit
     * countdown at its landing spot.
     */
    private void drawBuildingLayer(Graphics g) {
        int count = board.buildings.size();
        for (int i = 0; i < count; i++) {
            Unit building = (Unit) board.buildings.elementAt(i);
            int x = building.posX * 24 + board.cameraBounds[6] + 12;
            int y = building.posY * 24 + board.cameraBounds[7] + 12;
            if (x >= -12 && x < width + 12 && y >= -12 && y < height + 12) {
                sprites.drawObjectAt(g, 1, building, tick, x, y);
                switch (building.row) {
                case 5:
                    if (building.state == 3) {
                        sprites.drawCell(g, 33, 1, tick, x, y);
                    }
                    // falls through
                case 1:
                    if (building.state != 3) {
                        continue;
                    }
                    break;
                case 3:
                    if (building.state == 3) {
                        break;
                    }
                    continue;
                case 4:
                    if (building.state == 3) {
                        sprites.drawCell(g, 33, 0, tick, x, y);
                    }
                    if (board.recruitTimers[building.id - 10] > 0) {
                        int[] pos = rules.findLandingSpot(building.posX, building.posY);
                        menu.drawCountdown(g, board.recruitTimers[building.id - 10], pos[0], pos[1]);
                    }
                    continue;
                default:
                    continue;
                }
                sprites.drawCell(g, 33, 0, tick, x, y);
            }
        }
    }

    /**
     * Draws every unit but the one being animated. Types 3 to 5 in stage offset 4 get an overlay,
     * and status is drawn for every piece except the current target outside state 31.
     */
    private void drawPieceLayer(Graphics g) {
        int count = board.units.size();
        for (int i = 0; i < count; i++) {
            Piece piece = (Piece) board.units.elementAt(i);
            if (movingPiece == null || !piece.equals(movingPiece)) {
                int x = piece.tileX * 24 + board.cameraBounds[6] + 12;
                int y = piece.tileY * 24 + board.cameraBounds[7] + 12;
                if (x >= -12 && x < width + 12 && y >= -12 && y < height + 12) {
                    sprites.drawObjectAt(g, 2, piece, tick, x, y);
                    switch (piece.typeId) {
                    case 3:
                    case 4:
                    case 5:
                        if (piece.stage % 6 == 4) {
                            sprites.drawCell(g, 33, 2, tick, x, y);
                        }
                        break;
                    default:
                        break;
                    }
                }
                if (targetPiece != null && piece.equals(targetPiece) && state != 31) {
                    continue;
                }
                menu.drawPieceStatus(g, piece, x, y);
            }
        }
    }

    /**
     * Takes the first own piece in list order, whether or not it has already acted.
     */
    private void selectFirstPiece() {
        int count = board.units.size();
        for (int i = 0; i < count; i++) {
            Piece piece = (Piece) board.units.elementAt(i);
            if (piece.owner == board.currentPlayer) {
                currentPiece = piece;
                setCursorTile(piece.tileX, piece.tileY);
                TileRenderer.centerOn(board.cameraBounds, pixelX, pixelY);
                return;
            }
        }
    }

    /**
     * Types 0 and 1 rest at stage 6 on row 0 buildings and stage 18 on row 1 buildings; every
     * other case rests at stage 0.
     */
    private void updatePieceStage() {
        Unit building = board.buildingGrid[targetX][targetY];
        if (building != null && (currentPiece.typeId == 0 || currentPiece.typeId == 1)) {
            switch (building.row) {
            case 0:
                currentPiece.setStage(6);
                break;
            case 1:
                currentPiece.setStage(18);
                break;
            default:
                currentPiece.setStage(0);
                break;
            }
        } else {
            currentPiece.setStage(0);
        }
    }

    private void drawMovingPiece(Graphics g) {
        int x = movePixelX + board.cameraBounds[6] + 12;
        int y = movePixelY + board.cameraBounds[7] + 12;
        if (movingPiece != null) {
            // Type 6 is drawn 10 pixels higher than other pieces.
            if (movingPiece.typeId == 6) {
                sprites.drawObjectAt(g, 2, movingPiece, tick, x, y - 10);
            } else {
                sprites.drawObjectAt(g, 2, movingPiece, tick, x, y);
            }
        }
    }

    // Unlocks the next campaign once every level of a chapter has a rating of at least 2
    private void updateLevelBanners() {
        // Only mode 0 ratings are checked; example: ratings of 2 or more on levels 0 to 4 open
        // campaign entry 1.
        boolean all = true;
        for (int i = 0; i < chapterSizes[0]; i++) {
            if (board.ratings[0][i] < 2) {
                all = false;
                break;
            }
        }
        if (all && !unlocked[1]) {
            unlocked[1] = true;
        }
        all = true;
        for (int i = chapterSizes[0]; i < chapterSizes[0] + chapterSizes[1]; i++) {
            if (board.ratings[0][i] < 2) {
                all = false;
                break;
            }
        }
        if (all && !unlocked[2]) {
            unlocked[2] = true;
        }
        all = true;
        for (int i = chapterSizes[0] + chapterSizes[1]; i < chapterSizes[0] + chapterSizes[1] + chapterSizes[2]; i++) {
            if (board.ratings[0][i] < 2) {
                all = false;
                break;
            }
        }
        if (all && !unlocked[3]) {
            unlocked[3] = true;
        }
        all = true;
        for (int i = chapterSizes[0] + chapterSizes[1] + chapterSizes[2]; i < chapterSizes[0] + chapterSizes[1]
                + chapterSizes[2] + chapterSizes[3]; i++) {
            if (board.ratings[0][i] < 2) {
                all = false;
                break;
            }
        }
        if (all && !unlocked[4]) {
            unlocked[4] = true;
        }
    }

    /**
     * Scores the level: 5000 for a win or 3000 otherwise, plus the damage-per-unit difference
     * times 10, plus 100 for each turn under par. Example: a win with damage1 200 over 4 units,
     * damage0 100 over 5, par 10 and turnCount 7 gives 5000 + 500 - 200 + 200 = 5500. Under 4900
     * rates 1, over 5500 rates 3, otherwise 2; a rating is never lowered.
     */
    private void enterLevelResult() {
        sprites.requestSprite(44);
        sprites.loadQueued();
        menu.setTextBounds(width / 6, height / 6, width / 2, height / 3);
        menu.setPanelBounds(0, 0, width, height);
        tick = 0;
        if (outcome == 1) {
            board.scores[gameMode][level] = 5000;
        } else {
            board.scores[gameMode][level] = 3000;
        }
        board.scores[gameMode][level] += board.damage1 * 10 / board.unitCount1 - board.damage0 * 10 / board.unitCount0;
        board.scores[gameMode][level] += (GameData.parTurns[gameMode][level] - (board.turnCount + 1)) * 100;
        if (board.scores[gameMode][level] < 4900) {
            if (board.ratings[gameMode][level] < 1) {
                board.ratings[gameMode][level] = 1;
            }
        } else if (board.scores[gameMode][level] > 5500) {
            if (board.ratings[gameMode][level] < 3) {
                board.ratings[gameMode][level] = 3;
            }
        } else if (board.ratings[gameMode][level] < 2) {
            board.ratings[gameMode][level] = 2;
        }
        board.saveSkills();
        setSoftKeys(0, -1);
        updateLevelBanners();
        board.saveFlags();
    }

    private void updateLevelResult() {
        tick++;
    }

    /**
     * After tick 3, mode 1 games and losses return to the top menu, while a chapter-mode win moves
     * on through advanceChapter.
     */
    private void keyLevelResult() {
        switch (heldAction) {
        case 1:
        case 7:
            if (tick > 3) {
                if (gameMode == 1 || outcome != 1) {
                    menuState = 0;
                    setState(6);
                    break;
                }
                advanceChapter();
                return;
            }
            break;
        default:
            break;
        }
    }

    private void drawLevelResult(Graphics g) {
        menu.drawLevelResult(g);
    }

    /**
     * Empties all ten recruit slots, marks the 20 marks as unset, resets the tip to general tip 0,
     * and starts counting turns from zero with player 0 to move.
     */
    private void resetBoardState() {
        for (int i = 0; i < 10; i++) {
            board.recruitTypes[i] = -1;
            board.recruitTimers[i] = 0;
        }
        for (int i = 0; i < 20; i++) {
            board.marks[i] = -1;
        }
        tipIndex = -1;
        Controller.getInstance();
        board.turn = 0;
        board.currentPlayer = 0;
        board.turnCount = 0;
    }

    /**
     * Moves board.pendingUnit instead of a grid piece. pendingMove makes enterMoveAnim and
     * stepMove use it and attack on arrival. Facing is right unless the target column lies to the
     * left.
     */
    public final void beginPieceMove(int fromX, int fromY, int toX, int toY) {
        startX = fromX;
        startY = fromY;
        targetX = toX;
        targetY = toY;
        pendingMove = true;
        // Costs are computed before findPath, the same order enterMoveSelect uses.
        moveCosts = rules.getMoveCosts(board.pendingUnit);
        path = rules.findPath(targetX, targetY);
        if (toX < fromX) {
            board.pendingUnit.facing = 1;
        } else {
            board.pendingUnit.facing = 0;
        }
        setState(33);
    }

    /**
     * Snaps the pixel position too, so the camera jumps rather than scrolls.
     */
    public final void setCursorTile(int col, int row) {
        cursorX = col;
        cursorY = row;
        pixelX = col * 24;
        pixelY = row * 24;
    }

    /**
     * With currentPlayer always 0 or 1, aiPlayer 2 never matches it and both sides take human
     * turns. The cache is cleared and refilled with sprites 0 to 35, 41 and 43, three stat tables
     * and the map, and the tables are then shared through static fields of Piece, Unit and
     * TileData.
     */
    public final void loadLevel(int map) {
        if (side == 1) {
            board.aiPlayer = 1;
        } else {
            board.aiPlayer = 2;
        }
        sprites.clear();
        for (byte i = 0; i <= 35; i++) {
            sprites.requestSprite(i);
        }
        sprites.requestSprite(43);
        sprites.requestSprite(41);
        sprites.requestTable(0);
        sprites.requestTable(1);
        sprites.requestTable(2);
        sprites.requestMap(map);
        sprites.loadQueued();
        Piece.statTable = sprites.getTable(0);
        Unit.statTable = sprites.getTable(1);
        TileData.tiles = sprites.getTable(2);
        board.layers = sprites.getMap(map);
        board.recruitTypeCount = slotCounts[map];
        board.missionIndex = 0;
    }
}
