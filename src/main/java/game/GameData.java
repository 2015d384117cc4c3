/*
 * Keeps the board state of a match: unit and building lists with grids indexed by tile, per-player
 * counts, damage and kills, recruit slots, and scores and ratings. This state is turned into byte
 * records and back through the canvas's loadRecords and saveRecords. Record offsets 0 and 1 serve
 * as save slots, offset 2 holds unlock flags and offset 3 holds scores and ratings. initStorage
 * prepares in-memory defaults for all four, and it has to run before the other loads so that a
 * missing store can be created. saveGame and loadGame walk one shared layout of big-endian ints
 * and shorts, with pieces in 37-byte slots and buildings in 32-byte slots.
 */
package game;

import java.util.Vector;

public final class GameData {
    /**
     * Taken from GameCanvas.getInstance, so every GameData works on the same canvas object.
     */
    public GameScreen canvas;
    /**
     * Four record buffers of 2048, 2048, 90 and 240 bytes, allocated by initStorage and handed to
     * the canvas as its records fallback.
     */
    private byte[][] storage;
    public boolean loaded = false;
    public byte missionIndex;
    public byte aiPlayer;
    public int turnCount;
    public int turn = 0;
    public Vector units;
    public Vector buildings;
    public Piece[][] unitGrid;
    public Unit[][] buildingGrid;
    public int[][] effects = new int[60][3];
    public int[][] aiPlan;
    /**
     * Ten parallel recruit slots. A slot whose timer is above 0 also carries a piece in
     * recruitUnits, and only then does saveGame write that piece.
     */
    public int[] recruitTypes = new int[10];
    public int[] recruitTimers = new int[10];
    public Piece[] recruitUnits = new Piece[10];
    public int effectCount;
    /**
     * Two groups of 16 and 5 entries; saveSkills and loadSkills loop over these same counts.
     */
    public int[][] scores = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
    public byte[][] ratings = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
    public static final int[][] parTurns = new int[][]{{7, 4, 12, 9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8}, {8, 8, 8, 8, 8}};
    public int unitCount0;
    public int unitCount1;
    public int damage0;
    public int damage1;
    public int kills0;
    public int kills1;
    public int[] marks = new int[20];
    public int currentPlayer;
    public Piece pendingUnit;
    public int recruitTypeCount;
    public Object[] buffer = null;
    public int[] cameraBounds;
    public Object[][][] layers;
    public boolean turnStarting;

    /**
     * Only the outer storage array is created here; the record buffers wait for initStorage.
     */
    public GameData() {
        this.storage = new byte[4][];
        this.canvas = GameCanvas.getInstance();
    }

    /**
     * Builds a type-6 piece for the given owner and tile and keeps it only in pendingUnit; it is
     * not added to units or unitGrid here. Coordinates are cast to short, so values outside the
     * short range wrap.
     */
    public final void spawnUnit(int tx, int ty, int owner) {
        this.pendingUnit = new Piece();
        this.pendingUnit.typeId = 6;
        this.pendingUnit.owner = owner;
        this.pendingUnit.tileX = (short)tx;
        this.pendingUnit.tileY = (short)ty;
    }

    /**
     * Replaces both lists and both grids with new empty ones sized by the canvas's current map
     * width and height; anything still holding the previous lists keeps the old objects.
     */
    public final void initGrid() {
        this.units = new Vector();
        this.buildings = new Vector();
        this.unitGrid = new Piece[this.canvas.mapWidth()][this.canvas.mapHeight()];
        this.buildingGrid = new Unit[this.canvas.mapWidth()][this.canvas.mapHeight()];
    }

    /**
     * Clears containers in place. unitCount0, unitCount1, currentPlayer, marks and the slot tables are kept.
     * The loops use the current canvas size, so the grids must not be smaller than that.
     */
    public final void reset() {
        this.missionIndex = 0;
        this.turnCount = 0;
        if (this.units != null) {
            this.units.removeAllElements();
        }
        if (this.buildings != null) {
            this.buildings.removeAllElements();
        }
        // Both grids must exist; if either is null, neither is cleared.
        if (this.unitGrid != null && this.buildingGrid != null) {
            for (int col = 0; col < this.canvas.mapWidth(); ++col) {
                for (int row = 0; row < this.canvas.mapHeight(); ++row) {
                    this.unitGrid[col][row] = null;
                    this.buildingGrid[col][row] = null;
                }
            }
        }
        this.damage0 = 0;
        this.damage1 = 0;
        this.kills0 = 0;
        this.kills1 = 0;
    }

    /**
     * The four buffers are allocated only on the first call, but both save slots are refilled on
     * every call. A freshly allocated flag or skill buffer is all zero, so on a first run with no
     * store loadFlags reads unlockedLevel 0 and loadSkills reads zero scores.
     */
    public final void initStorage() {
        if (this.storage[0] == null) {
            this.storage[0] = new byte[2048];
            this.storage[1] = new byte[2048];
            this.storage[2] = new byte[90];
            this.storage[3] = new byte[240];
        }
        // Save slots are filled with -1, so an unsaved slot reads gameMode -1 and hasSave
        // reports false.
        for (int k = 0; k < 2; ++k) {
            for (int pos = 0; pos < 2048; ++pos) {
                this.storage[k][pos] = -1;
            }
        }
        // Must be set before loadFlags, whose read falls back to the canvas records when no store
        // exists. Both objects then share one outer array, so a fallback save that replaces a
        // canvas record also replaces the matching storage entry.
        this.canvas.records = this.storage;
        this.loadFlags();
        this.loadSkills();
    }

    /**
     * Packs each entry as a 4-byte score followed by a 1-byte rating. First-group entry k starts
     * at 5k and second-group entry k at 80 + 5k, 105 bytes in all of the 240-byte buffer at record
     * offset 3.
     */
    public final void saveSkills() {
        byte[][] buf = new byte[][]{new byte[240]};
        int pos = 0;
        for (int k = 0; k < 16; ++k) {
            GameData.writeInt(this.scores[0][k], buf[0], pos);
            pos += 4;
            buf[0][pos] = this.ratings[0][k];
            ++pos;
        }
        for (int k = 0; k < 5; ++k) {
            GameData.writeInt(this.scores[1][k], buf[0], pos);
            pos += 4;
            buf[0][pos] = this.ratings[1][k];
            ++pos;
        }
        this.canvas.saveRecords(buf, 3);
    }

    /**
     * Reads the same 105-byte layout back; if the read fails, the fresh zero buffer yields zero
     * scores and ratings.
     */
    private void loadSkills() {
        byte[][] buf = new byte[][]{new byte[240]};
        this.canvas.loadRecords(buf, 3);
        int pos = 0;
        for (int k = 0; k < 16; ++k) {
            this.scores[0][k] = GameData.readInt(buf[0], pos);
            pos += 4;
            this.ratings[0][k] = buf[0][pos];
            ++pos;
        }
        for (int k = 0; k < 5; ++k) {
            this.scores[1][k] = GameData.readInt(buf[0], pos);
            pos += 4;
            this.ratings[1][k] = buf[0][pos];
            ++pos;
        }
    }

    /**
     * Layout: unlockedLevel as an int at 0, then one byte per entry at 4 + k, 1 when true.
     */
    public final void saveFlags() {
        byte[][] buf = new byte[][]{new byte[90]};
        GameData.writeInt(this.canvas.unlockedLevel, buf[0], 0);
        for (int k = 0; k < this.canvas.unlocked.length; ++k) {
            if (!this.canvas.unlocked[k]) continue;
            buf[0][4 + k] = 1;
        }
        this.canvas.saveRecords(buf, 2);
    }

    /**
     * After the int, each entry whose byte at 4 + k is 1 is set true. Entries already true are
     * never cleared.
     */
    private void loadFlags() {
        // The 2048-byte size matters only when the read fails; a successful read swaps in the
        // stored record itself.
        byte[][] buf = new byte[][]{new byte[2048]};
        this.canvas.loadRecords(buf, 2);
        this.canvas.unlockedLevel = GameData.readInt(buf[0], 0);
        for (int k = 0; k < this.canvas.unlocked.length; ++k) {
            if (buf[0][4 + k] != 1) continue;
            this.canvas.unlocked[k] = true;
        }
    }

    /**
     * Layout: gameMode, level, side and the unit count at 0, 4, 8 and 12. Units follow from 16
     * in 37-byte slots, then the building count and 32-byte buildings. After those come the mode
     * byte, the cursor, the stocks, turnCount, tipIndex, currentPlayer, 20 marks, then 10 slots.
     * loadGame reads in exactly this order.
     */
    public final void saveGame(int slot) {
        byte[][] buf = new byte[][]{new byte[2048]};
        int pos = 0;
        GameData.writeInt(this.canvas.gameMode, buf[0], pos);
        pos += 4;
        GameData.writeInt(this.canvas.level, buf[0], pos);
        pos += 4;
        GameData.writeInt(this.canvas.side, buf[0], pos);
        pos += 4;
        // The unit count goes at 12. The loop below writes slots at computed offsets without
        // moving pos, so pos jumps past them in the next step.
        int size = this.canvas.board.units.size();
        GameData.writeInt(size, buf[0], pos);
        for (int idx = 0; idx < size; ++idx) {
            Piece u = (Piece)this.canvas.board.units.elementAt(idx);
            System.out.println("u.life:" + u.life);
            // each unit takes a 37-byte slot
            GameData.writeUnit(buf[0], u, 16 + idx * 37);
        }
        // Example: with 3 units the building count sits at 16 + 111 = 127 and buildings start at
        // 131.
        pos = 16 + size * 37;
        int bSize = this.canvas.board.buildings.size();
        GameData.writeInt(bSize, buf[0], pos);
        pos += 4;
        for (int idx = 0; idx < bSize; ++idx) {
            GameData.writeBuilding(buf[0], (Unit)this.canvas.board.buildings.elementAt(idx), pos + idx * 32);
        }
        // Continuing the example with 2 buildings, the mission byte lands at 195 and the eleven
        // ints that follow fill 196 to 239. The 20 marks then fill 240 to 319, and the recruit
        // slots start at 320.
        pos += bSize * 32;
        buf[0][pos] = this.missionIndex;
        ++pos;
        GameData.writeInt(this.canvas.cursorX, buf[0], pos);
        pos += 4;
        GameData.writeInt(this.canvas.cursorY, buf[0], pos);
        pos += 4;
        GameData.writeInt(this.unitCount0, buf[0], pos);
        pos += 4;
        GameData.writeInt(this.unitCount1, buf[0], pos);
        pos += 4;
        GameData.writeInt(this.damage0, buf[0], pos);
        pos += 4;
        GameData.writeInt(this.damage1, buf[0], pos);
        pos += 4;
        GameData.writeInt(this.kills0, buf[0], pos);
        pos += 4;
        GameData.writeInt(this.kills1, buf[0], pos);
        pos += 4;
        GameData.writeInt(this.turnCount, buf[0], pos);
        pos += 4;
        GameData.writeInt(this.canvas.tipIndex, buf[0], pos);
        pos += 4;
        GameData.writeInt(this.currentPlayer, buf[0], pos);
        pos += 4;
        for (int idx = 0; idx < 20; ++idx) {
            GameData.writeInt(this.marks[idx], buf[0], pos);
            pos += 4;
        }
        // A slot takes 8 bytes, or 45 when its timer is above 0 and the piece follows; loadGame
        // applies the same test to know whether 37 more bytes follow.
        for (int idx = 0; idx < 10; ++idx) {
            if (this.recruitTimers[idx] > 0) {
                GameData.writeInt(this.recruitTimers[idx], buf[0], pos);
                pos += 4;
                GameData.writeInt(this.recruitTypes[idx], buf[0], pos);
                pos += 4;
                GameData.writeUnit(buf[0], this.recruitUnits[idx], pos);
                pos += 37;
                continue;
            }
            GameData.writeInt(this.recruitTimers[idx], buf[0], pos);
            pos += 4;
            GameData.writeInt(this.recruitTypes[idx], buf[0], pos);
            pos += 4;
        }
        // The slot number is the record offset, so slots 0 and 1 are stored as records 1 and 2.
        this.canvas.saveRecords(buf, slot);
    }

    /**
     * Reads the first int, gameMode. The -1 prefill covers a failed load: four 0xFF bytes read
     * as -1, so the slot counts as empty.
     */
    public final boolean hasSave(int slot) {
        byte[][] buf = new byte[][]{new byte[2048]};
        for (int k = 0; k < 4; ++k) {
            buf[0][k] = -1;
        }
        this.canvas.loadRecords(buf, slot);
        int modeTmp = GameData.readInt(buf[0], 0);
        System.out.println("modeTmp" + modeTmp);
        if (modeTmp < 0) {
            return false;
        }
        return true;
    }

    /**
     * Fills the current mode's slot with -1, so hasSave reports it empty.
     */
    public final void clearSave() {
        byte[][] buf = new byte[][]{new byte[2048]};
        for (int pos = 0; pos < 2048; ++pos) {
            buf[0][pos] = -1;
        }
        // Uses gameMode as the slot, so it clears whichever slot matches the current mode;
        // loadGame sets that mode from the save it reads.
        this.canvas.saveRecords(buf, this.canvas.gameMode);
    }

    /**
     * Reads the saveGame layout in the same order. For slot 1 the level is shifted by 16 for map
     * loading, so level 2 loads map 18, while canvas.level keeps the stored value. Each piece and
     * building is put both in its list and in the grid cell at its stored tile.
     */
    public final void loadGame(int slot) {
        byte[][] buf = new byte[][]{new byte[2048]};
        this.canvas.loadRecords(buf, slot);
        int pos = 0;
        this.canvas.gameMode = GameData.readInt(buf[0], pos);
        pos += 4;
        this.canvas.level = GameData.readInt(buf[0], pos);
        pos += 4;
        this.canvas.side = GameData.readInt(buf[0], pos);
        pos += 4;
        int tmpLevel = this.canvas.level;
        if (slot == 1) {
            tmpLevel = this.canvas.level + 16;
        }
        this.canvas.loadLevel(tmpLevel);
        // Runs after loadLevel, so the new grids take the map size the canvas reports at this
        // point.
        this.initGrid();
        int usize = GameData.readInt(buf[0], pos);
        pos += 4;
        this.layers = TileMap.getInstance().getMap(tmpLevel);
        TileMap.getInstance().requestMap(tmpLevel);
        this.canvas.board.reset();
        for (int i = 0; i < usize; ++i) {
            Piece u = null;
            try {
                u = GameData.readUnit(buf[0], pos + i * 37);
            }
            catch (Exception e1) {
                System.out.println("e1:");
                e1.printStackTrace();
            }
            this.units.addElement(u);
            this.unitGrid[u.tileX][u.tileY] = u;
            System.out.println("u.life:" + u.life);
        }
        pos += usize * 37;
        int bsize = GameData.readInt(buf[0], pos);
        pos += 4;
        for (int i = 0; i < bsize; ++i) {
            Unit tmpBuilding = GameData.readBuilding(buf[0], pos + i * 32);
            this.buildings.addElement(tmpBuilding);
            this.buildingGrid[tmpBuilding.posX][tmpBuilding.posY] = tmpBuilding;
        }
        pos += bsize * 32;
        this.missionIndex = buf[0][pos];
        ++pos;
        this.canvas.cursorX = GameData.readInt(buf[0], pos);
        pos += 4;
        this.canvas.cursorY = GameData.readInt(buf[0], pos);
        pos += 4;
        // Pixel position is the tile times 24: cursor 3,5 gives 72,120.
        this.canvas.pixelX = this.canvas.cursorX * 24;
        this.canvas.pixelY = this.canvas.cursorY * 24;
        this.unitCount0 = GameData.readInt(buf[0], pos);
        pos += 4;
        this.unitCount1 = GameData.readInt(buf[0], pos);
        pos += 4;
        this.damage0 = GameData.readInt(buf[0], pos);
        pos += 4;
        this.damage1 = GameData.readInt(buf[0], pos);
        pos += 4;
        this.kills0 = GameData.readInt(buf[0], pos);
        pos += 4;
        this.kills1 = GameData.readInt(buf[0], pos);
        pos += 4;
        this.turnCount = GameData.readInt(buf[0], pos);
        // turnCount 10 gives 6; 7 gives 4.
        this.turn = this.turnCount / 2 + 1;
        pos += 4;
        this.canvas.tipIndex = GameData.readInt(buf[0], pos);
        pos += 4;
        this.currentPlayer = GameData.readInt(buf[0], pos);
        pos += 4;
        for (int i = 0; i < 20; ++i) {
            this.marks[i] = GameData.readInt(buf[0], pos);
            pos += 4;
        }
        for (int i = 0; i < 10; ++i) {
            this.recruitTimers[i] = GameData.readInt(buf[0], pos);
            pos += 4;
            this.recruitTypes[i] = GameData.readInt(buf[0], pos);
            pos += 4;
            // Only ids above 0 are followed by a unit; other slots keep their previous recruitUnits
            // entry.
            if (this.recruitTimers[i] <= 0) continue;
            this.recruitUnits[i] = GameData.readUnit(buf[0], pos);
            pos += 37;
        }
    }

    /**
     * The fields take 2 + 2 + 6 × 4 + 1 + 4 = 33 bytes, so the last 4 bytes of each 37-byte slot
     * are left untouched.
     */
    private static void writeUnit(byte[] buf, Piece u, int pos) {
        GameData.writeShort(u.tileX, buf, pos);
        pos += 2;
        GameData.writeShort(u.tileY, buf, pos);
        pos += 2;
        GameData.writeInt(u.typeId, buf, pos);
        pos += 4;
        GameData.writeInt(u.owner, buf, pos);
        pos += 4;
        GameData.writeInt(u.stage, buf, pos);
        pos += 4;
        GameData.writeInt(u.life, buf, pos);
        pos += 4;
        GameData.writeInt(u.facing, buf, pos);
        pos += 4;
        GameData.writeInt(u.bonus, buf, pos);
        pos += 4;
        buf[pos] = u.flag;
        ++pos;
        GameData.writeInt(u.id, buf, pos);
    }

    /**
     * Mirrors writeUnit's offsets: typeId at slot offset 4, flag at 28 and id at 29.
     */
    private static Piece readUnit(byte[] buf, int pos) {
        Piece u = new Piece();
        u.tileX = GameData.readShort(buf, pos);
        u.tileY = GameData.readShort(buf, pos += 2);
        u.typeId = GameData.readInt(buf, pos += 2);
        u.owner = GameData.readInt(buf, pos += 4);
        u.stage = GameData.readInt(buf, pos += 4);
        u.life = GameData.readInt(buf, pos += 4);
        u.facing = GameData.readInt(buf, pos += 4);
        u.bonus = GameData.readInt(buf, pos += 4);
        u.flag = buf[pos += 4];
        u.id = GameData.readInt(buf, pos + 1);
        return u;
    }

    /**
     * Uses 2 + 2 + 6 × 4 = 28 bytes of each 32-byte slot: two shorts, then row, owner, range,
     * health, state and id.
     */
    private static void writeBuilding(byte[] buf, Unit b, int pos) {
        GameData.writeShort(b.posX, buf, pos);
        pos += 2;
        GameData.writeShort(b.posY, buf, pos);
        pos += 2;
        GameData.writeInt(b.row, buf, pos);
        pos += 4;
        GameData.writeInt(b.owner, buf, pos);
        pos += 4;
        GameData.writeInt(b.range, buf, pos);
        pos += 4;
        GameData.writeInt(b.health, buf, pos);
        pos += 4;
        GameData.writeInt(b.state, buf, pos);
        pos += 4;
        GameData.writeInt(b.id, buf, pos);
    }

    /**
     * Same offsets as writeBuilding, with id at slot offset 24.
     */
    private static Unit readBuilding(byte[] buf, int pos) {
        Unit b = new Unit();
        b.posX = GameData.readShort(buf, pos);
        b.posY = GameData.readShort(buf, pos += 2);
        b.row = GameData.readInt(buf, pos += 2);
        b.owner = GameData.readInt(buf, pos += 4);
        b.range = GameData.readInt(buf, pos += 4);
        b.health = GameData.readInt(buf, pos += 4);
        b.state = GameData.readInt(buf, pos += 4);
        b.id = GameData.readInt(buf, pos + 4);
        return b;
    }

    /**
     * Big-endian: 300 becomes 0, 0, 1, 44.
     */
    private static void writeInt(int n, byte[] buf, int idx) {
        buf[idx + 0] = (byte)((n & 0xFF000000) >> 24);
        buf[idx + 1] = (byte)((n & 0xFF0000) >> 16);
        buf[idx + 2] = (byte)((n & 0xFF00) >> 8);
        buf[idx + 3] = (byte)(n & 0xFF);
    }

    /**
     * Masks each byte with 0xFF so that negative bytes are not sign-extended; 0, 0, 1, 44 gives
     * back 300.
     */
    private static int readInt(byte[] buf, int idx) {
        return (buf[idx] & 0xFF) << 24 | (buf[idx + 1] & 0xFF) << 16 | (buf[idx + 2] & 0xFF) << 8 | buf[idx + 3] & 0xFF;
    }

    /**
     * High byte first: 258 becomes 1, 2.
     */
    private static void writeShort(short s, byte[] buf, int idx) {
        buf[idx + 0] = (byte)((s & 0xFF00) >> 8);
        buf[idx + 1] = (byte)(s & 0xFF);
    }

    /**
     * The cast back to short restores the sign: 255, 254 gives -2.
     */
    private static short readShort(byte[] buf, int idx) {
        return (short)((buf[idx] & 0xFF) << 8 | buf[idx + 1] & 0xFF);
    }
}
