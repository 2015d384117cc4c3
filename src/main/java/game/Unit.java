package game;

public final class Unit {

    public static short[][] statTable;
    public int owner,  range;
    public int health = 100;
    public int state,  row,  id;
    public short posX;
    public short posY;

    /**
     * Reads the shared stat table at this unit's row. statTable must already be set, and col must
     * be in range.
     */
    public final short getStat(int col) {
        return statTable[row][col];
    }
}
