/*
 * Creates, identifies, writes and scores the three board object types by numeric type code.
 * indexOf finds an object's code by comparing its runtime class with the prototypes built in the
 * constructor. setField and score call indexOf when given a negative type, so callers may pass
 * either the code or -1. The same field number means a different field for each type in setField.
 */
package game;

/**
 * Prototype table: slot 0 holds TileData, slot 1 Unit and slot 2 Piece, the same numbering that
 * create, setField and score use.
 */
public final class ObjectPool {

    public int count;
    public int selected;
    private Object[] slots = new Object[3];

    public ObjectPool() {
        slots[0] = new TileData();
        slots[1] = new Unit();
        slots[2] = new Piece();
    }

    /**
     * An unknown type code returns null.
     */
    public static Object create(int type) {
        switch (type) {
            case 0: return new TileData();
            case 1: return new Unit();
            case 2: return new Piece();
        }
        return null;
    }

    /**
     * Classes must match exactly; no match gives -1.
     */
    public final int indexOf(Object o) {
        for (int i = 0; i < 3; i++) {
            if (slots[i].getClass() == o.getClass()) return i;
        }
        return -1;
    }

    /**
     * An unknown type or field number leaves the object unchanged, and this also covers a negative
     * type that indexOf cannot resolve.
     */
    public final void setField(int type, Object o, int field, int value) {
        if (type < 0) type = indexOf(o);
        switch (type) {
            case 1:
                Unit unit = (Unit) o;
                switch (field) {
                    case 0: unit.row = value; break;
                    case 1: unit.range = value; break;
                    case 2: unit.owner = value; break;
                    case 3: unit.state = value; break;
                    case 4: unit.health = value; break;
                    case 5: unit.id = value; break;
                }
                break;
            case 0:
                TileData tile = (TileData) o;
                switch (field) {
                    case 0: tile.kind = value; break;
                    case 1: tile.frame = value; break;
                    case 2: tile.marker = value; break;
                }
                break;
            case 2:
                Piece u = (Piece) o;
                switch (field) {
                    case 0: u.typeId = value; break;
                    case 1: u.facing = value; break;
                    case 2: u.owner = value; break;
                    case 3: u.stage = value; break;
                    case 4: u.life = value; break;
                    case 5: u.id = value; break;
                    case 6: u.bonus = value; break;
                }
                break;
        }
    }

    /**
     * Returns a new array on each call, indexed by the same type codes.
     */
    public static int[] defaultLimits() {
        int[] l = new int[3];
        l[0] = 252; l[1] = 720; l[2] = 644;
        return l;
    }

    /**
     * Weighted sum per type, or -1 for an unknown type. For example, a Unit with row 1, range 2,
     * owner 3 and state 4 scores 120 + 48 + 24 + 4 = 196.
     */
    public final int score(int type, Object o) {
        if (type < 0) type = indexOf(o);
        switch (type) {
            case 1:
                Unit unit = (Unit) o;
                return (unit.row * 120 + unit.range * 24 + unit.owner * 8 + unit.state);
            case 0:
                TileData tile = (TileData) o;
                // Example: a tile with kind 2 and frame 3 scores 59.
                return (tile.kind * 28 + tile.frame);
            case 2:
                Piece u = (Piece) o;
                return (u.typeId * 92 + u.facing * 46 + u.owner * 23 + u.stage);
        }
        return -1;
    }
}
