/*
 * Holds one piece's tile, type, owner and combat values, and derives attack and defense from the
 * shared statTable, scaled by a percentage bonus.
 */
package game;

public final class Piece {
    /**
     * Shared by all pieces; it must be assigned before any getStat call.
     */
    public static short[][] statTable;
    public short tileX;
    public short tileY;
    public int typeId;
    public int owner;
    public int stage;
    public int life = 100;
    public int facing;
    public int bonus = 0;
    public byte flag;
    public int id;

    public Piece() {
    }

    public Piece(int x, int y) {
        this.tileX = (short)x;
        this.tileY = (short)y;
    }

    /**
     * Row is typeId + owner*7; typeId 2 with owner 1 reads row 9.
     */
    public final int getStat(int index) {
        return statTable[this.typeId + this.owner * 7][index];
    }

    /**
     * bonus is a percentage and the division truncates: stat 15 with bonus 10 gives 15 * 110 / 100
     * = 16.
     */
    public final int getAttack() {
        return this.getStat(0) * (100 + this.bonus) / 100;
    }

    public final int getDefense() {
        return this.getStat(1) * (100 + this.bonus) / 100;
    }

    /**
     * The byte cast wraps: 200 is stored as -56.
     */
    public final void setStage(int value) {
        this.stage = (byte)value;
    }
}
