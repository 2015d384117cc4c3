package game;

public final class Unit {

    public static short[][] map;
    public int owner,  range;
    public int health = 100;
    public int state,  row,  id;
    public short posX;
    public short posY;

    /**
     * Reads the shared map at this unit's row. map must already be set, and col must be in range.
     */
    public final short tileAt(int col) {
        return map[row][col];
    }
}
