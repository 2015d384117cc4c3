/*
 * Plans moves for computer-controlled units on a tile grid and does the damage, wear, merge and
 * recruit arithmetic those moves need. The constructor caches the board's building and unit grids
 * and scans layer 0 for the spawn and target markers. collectIdleUnits must run before planTurn:
 * it stacks owner-1 units standing on kind-8 tiles and queues the other owner-1 units. Each
 * planTurn call then takes one unit and fills the shared cost and mask arrays. It asks GridSearch
 * for distances and attack ranges, scores candidate actions into a fixed short array, and returns
 * the best one in a reused result array.
 */
package game;

import java.util.Random;

public final class TacticsPlanner {

    private GameScreen screen;
    private GameData board;

    private Unit[][] buildings = null;       // board.buildingGrid
    private Piece[][] units = null;       // board.unitGrid

    /**
     * Every cost, path and range query goes through this single instance. Results are read from
     * its fields right after each call, so they reflect only the most recent computation.
     */
    public GridSearch pathfinder;

    /**
     * Grid sizes taken from the screen. Every grid here is indexed [row][col], with row running up
     * to width and col up to height.
     */
    private int width = 0;
    private int height = 0;

    private Random random = null;

    /**
     * The last tile in row-major scan order whose marker is 11, or -1 when none exists. planTurn
     * uses it as the fallback destination when a route is blocked and no redirect is found.
     */
    private int spawnRow = -1, spawnCol = -1;
    /**
     * The last tile with marker 12. When it is set, planTurn uses it in place of every other
     * objective.
     */
    private int targetRow = -1, targetCol = -1; // objective target

    /**
     * Filled by fillHostileMask and passed to markRange as the set of tiles an attack may hit.
     */
    private boolean[][] hostileMask = null;
    /**
     * True where a unit of another owner stands. planTurn uses it to keep only attack targets that
     * are enemy units.
     */
    private boolean[][] enemyMask = null;

    /**
     * The per-tile entry cost handed to computeCosts. It is rebuilt for each unit by
     * fillMoveCosts.
     */
    private int[][] moveCosts = null;

    /**
     * Queue entries are (row, col, done) triples, with room for 30 units. candidates holds six
     * shorts per entry: score, from row, from col, kind, to row, to col; 30 entries and a scratch
     * slot.
     */
    private short[] unitQueue = new short[30 * 3];
    /**
     * Holds (row, col) pairs for at most 10 entries, because collectFactories stops at 10.
     * popFactory uses it as a stack.
     */
    private short[] factoryPositions = new short[20];
    private short[] candidates = new short[31 * 6];

    /**
     * These counters mark how many entries of the three arrays above are live. The arrays
     * themselves are never cleared, so entries past a counter are stale.
     */
    private int unitQueueSize = 0;
    private int factoryCount = 0;
    private int candidateCount = 0;

    /**
     * Reused by every planTurn call, so a caller that keeps a previous result sees it overwritten.
     * Row 0 holds the unit's tile and row 1 the move destination. Row 2 holds the action kind and
     * the recruit key, and row 3 the action's target tile.
     */
    private int[][] result = new int[4][2];

    /**
     * Needs GameScreen.instance to exist with its board already loaded. The three work arrays are
     * sized to the map once here and are not resized later.
     */
    public TacticsPlanner() {
        this.random = new Random();
        this.screen = GameScreen.instance;
        this.board = screen.board;
        this.buildings = board.buildingGrid;
        this.units = board.unitGrid;
        this.pathfinder = new GridSearch(board.layers);
        this.width = screen.mapWidth();
        this.height = screen.mapHeight();
        this.moveCosts = new int[width][height];
        this.hostileMask = new boolean[width][height];
        this.enemyMask = new boolean[width][height];
        // This runs last because it reads board.layers, which is set above.
        this.findSpawnAndTargets();
    }

    /**
     * After this call, any method that uses the pathfinder, the random source or the masks throws
     * NullPointerException. The planner therefore cannot be reused.
     */
    public final void release() {
        this.random = null;
        this.pathfinder.release();
        this.pathfinder = null;
        this.moveCosts = null;
        this.hostileMask = null;
        this.enemyMask = null;
    }

    private void findSpawnAndTargets() {
        // Resetting to -1 first means a map without a marker leaves the position at -1. Later hits
        // overwrite earlier ones.
        this.spawnRow = -1; this.spawnCol = -1;
        this.targetRow = -1; this.targetCol = -1;
        for (int row = 0; row < screen.mapWidth(); row++) {
            for (int col = 0; col < screen.mapHeight(); col++) {
                int type = ((TileData)board.layers[0][row][col]).marker;
                if (type == 11) {
                    this.spawnRow = row; this.spawnCol = col;
                } else if (type == 12) {
                    this.targetRow = row; this.targetCol = col;
                }
            }
        }
    }

//==============================================================================
// PUBLIC API
//==============================================================================

    public static boolean isMobile(Piece unit) {
        if (unit == null) return false;
        // Only stages 0, 6, 12 and 18 count, so for example stage 7 gives false.
        if (unit.stage != 0 && unit.stage != 6 && unit.stage != 12 && unit.stage != 18) return false;
        return true;
    }

    /**
     * Rebuilds moveCosts for this unit, then has the pathfinder spread costs from the unit's tile,
     * with stat 2 as the last argument. Returns null for a null unit.
     */
    public final int[][] getMoveCosts(Piece unit) {
        if (unit == null) return null;
        this.fillMoveCosts(unit);
        this.pathfinder.computeCosts(this.moveCosts, unit.tileX, unit.tileY, unit.getStat(2));
        return this.pathfinder.getDistances();
    }

    /**
     * Takes no unit. It traces over whatever state the pathfinder holds from its last computation,
     * so the cost query for the intended unit should come first.
     */
    public final int[][] findPath(int row, int col) {
        this.pathfinder.tracePath(row, col);
        return this.pathfinder.path;
    }

    /**
     * Marks the hostile mask for this unit first. If the origin holds a row-1 building and the
     * unit is typeId 0 or 1, the building's stats 8 and 9 set the range; otherwise the unit's
     * stats 6 and 7 do. planTurn reads index 1 of the third dimension of the returned array.
     */
    public final boolean[][][] getAttackRange(Piece unit, int row, int col) {
        if (unit == null) return null;
        this.fillHostileMask(unit);
        if (this.isCity(row, col) && TacticsPlanner.isCapturable(unit)) {
            this.pathfinder.markRange(this.hostileMask, row, col, buildings[row][col].getStat(8), buildings[row][col].getStat(9), 0);
        } else {
            this.pathfinder.markRange(this.hostileMask, row, col, unit.getStat(6), unit.getStat(7), 0);
        }
        return this.pathfinder.reachable;
    }

    public final void moveTarget(int[] target, int index) {
        this.pathfinder.snapToTarget(target, index);
    }

    /**
     * Returns {damage to the unit on the tile, damage to the building on the tile, bonus gained}.
     * It applies them as it goes: building health and defender life drop, and the attacker's bonus
     * rises. Calling it is therefore a real attack, not a forecast.
     */
    public final int[] computeDamage(Piece unit, int row, int col) {
        if (unit == null) return null;

        int[] out = {0, 0, 0};
        // Only a standing building whose row is neither 0 nor 2 takes damage. Every result is
        // clamped between 0 and the building's remaining health.
        if (this.buildings[row][col] != null
                && this.buildings[row][col].health > 0
                && this.buildings[row][col].row != 0
                && this.buildings[row][col].row != 2) {

            int defenseTerrain = this.buildings[row][col].getStat(4);
            if (this.onOwnCity(unit)) {
                // On a row-1 building the attack comes from that building's stat 3, scaled by the
                // attacker's bonus. For example, stat 3 of 40 and bonus 50 give 60. With defence
                // 20 and life 50 that yields (60 - 20) * 50 / 100 = 20.
                out[1] = (this.buildings[unit.tileX][unit.tileY].getStat(3) * (100 + unit.bonus) / 100 - defenseTerrain) * unit.life / 100;
                if (out[1] > this.buildings[row][col].health) out[1] = this.buildings[row][col].health;
                else if (out[1] < 0) out[1] = 0;
            } else {
                if (unit.getStat(8) == 0) {
                    // When stat 8 is 0 the damage is halved. Attack 60, defence 20 and life 50
                    // give 40 * 50 / 100 / 2 = 10, where stat 8 non-zero would give 20.
                    out[1] = (unit.getAttack() - defenseTerrain) * unit.life / 100 / 2;
                    if (out[1] > this.buildings[row][col].health) out[1] = this.buildings[row][col].health;
                    else if (out[1] < 0) out[1] = 0;
                } else {
                    out[1] = (unit.getAttack() - defenseTerrain) * unit.life / 100;
                    if (out[1] > this.buildings[row][col].health) out[1] = this.buildings[row][col].health;
                    else if (out[1] < 0) out[1] = 0;
                }
            }
            this.buildings[row][col].health -= out[1];
        }

        // A row-5 building brought to zero health takes its occupant with it. All of the
        // occupant's life is counted as out[0], and the normal unit damage below is skipped.
        boolean destroyedBuilding = false;
        if (this.buildings[row][col] != null && this.units[row][col] != null) {
            if (this.buildings[row][col].row == 5 && this.buildings[row][col].health <= 0) {
                destroyedBuilding = true;
                out[0] = this.units[row][col].life;
                this.units[row][col].life = 0;
            }
        }

        if (this.units[row][col] != null && !destroyedBuilding) {
            if (this.onOwnCity(unit)) {
                int selfAtk = this.buildings[unit.tileX][unit.tileY].getStat(3) * (100 + unit.bonus) / 100;
                int tileDef = 0;
                int terrainIdx = ((TileData)this.board.layers[0][row][col]).kind;
                int targetDef = 0;
                if (this.buildings[row][col] != null && this.buildings[row][col].health > 0) {
                    targetDef = this.units[row][col].getStat(1) + this.buildings[row][col].getStat(0);
                } else {
                    targetDef = this.units[row][col].getStat(1) + TileData.getTile(terrainIdx, 0);
                }
                // In this branch the defence is scaled by the attacker's own bonus. selfAtk 60,
                // defence 20, bonus 50 and life 80 give (60 - 30) * 80 / 100 = 24.
                out[0] = (selfAtk - targetDef * (100 + unit.bonus) / 100) * unit.life / 100;
                if (out[0] > this.units[row][col].life) out[0] = this.units[row][col].life;
                else if (out[0] < 0) out[0] = 0;
            } else {
                int selfAtk = unit.getStat(0) * (100 + unit.bonus) / 100;
                int terrainIdx = ((TileData)this.board.layers[0][row][col]).kind;
                int targetDef = 0;
                // a standing building scales the defence by the defender's bonus, bare terrain by the attacker's
                Piece bonusSource;
                if (this.buildings[row][col] != null && this.buildings[row][col].health > 0) {
                    targetDef = this.units[row][col].getStat(1) + this.buildings[row][col].getStat(0);
                    bonusSource = this.units[row][col];
                } else {
                    targetDef = this.units[row][col].getStat(1) + TileData.getTile(terrainIdx, 0);
                    bonusSource = unit;
                }
                targetDef = targetDef * (100 + bonusSource.bonus) / 100;

                // Full damage applies when the attacker has a non-zero stat 8, or when the
                // defender's stat 9 is not 1 and it is not on a cover tile. Otherwise the damage
                // is halved. For example, 60 against a scaled defence of 30 with life 100 gives 30
                // full or 15 halved.
                if (unit.getStat(8) != 0 || (this.units[row][col].getStat(9) != 1 && !this.isCoverTile(row, col))) {
                    out[0] = (unit.getStat(0) * (100 + unit.bonus) / 100 - targetDef) * unit.life / 100;
                    if (out[0] > this.units[row][col].life) out[0] = this.units[row][col].life;
                    else if (out[0] < 0) out[0] = 0;
                } else {
                    out[0] = (selfAtk - targetDef) * unit.life / 100 / 2;
                    if (out[0] > this.units[row][col].life) out[0] = this.units[row][col].life;
                    else if (out[0] < 0) out[0] = 0;
                }
            }
            this.units[row][col].life -= out[0];
            // A typeId-5 attacker sets the defender's flag to 3. applyWear spends one of these
            // counts on each call.
            if (unit.typeId == 5) this.units[row][col].flag = 3;
        }

        // The gain is 10 plus a tenth of the total damage. It is reduced by twice that tenth when
        // the defender shares the attacker's owner, then divided by stat 5 when that stat is
        // above 1. For example, 35 damage gives 13; against a same-owner defender it drops to 7;
        // with stat 5 = 2 it becomes 3. The result is capped so that bonus never exceeds 100.
        int bonusGain = 10 + (out[0] + out[1]) / 10;
        if (this.units[row][col] != null && unit.owner == this.units[row][col].owner) {
            bonusGain -= (out[0] + out[1]) / 10 * 2;
        }
        if (unit.getStat(5) > 1) bonusGain /= unit.getStat(5);
        if (unit.bonus + bonusGain > 100) bonusGain = 100 - unit.bonus;
        unit.bonus += bonusGain;
        // The gain is already capped just above, so this clamp only matters if the bonus was over
        // 100 before the call.
        if (unit.bonus > 100) unit.bonus = 100;

        out[2] = bonusGain;
        return out;
    }

    /**
     * Requires orthogonal adjacency. Attacks are refused if the attacker stands on a row-1
     * building as a typeId 0/1 unit, if either side has a non-zero stat 4, or if either side is
     * typeId 1.
     */
    public final boolean canAttack(Piece attacker, Piece defender) {
        if (attacker == null || defender == null) return false;
        if (this.onOwnCity(attacker)) return false;
        if (attacker.getStat(4) != 0 || defender.getStat(4) != 0) return false;
        if (TacticsPlanner.isMarked(attacker) || TacticsPlanner.isMarked(defender)) return false;
        if (!TacticsPlanner.isAdjacent(attacker.tileX, attacker.tileY, defender.tileX, defender.tileY)) return false;
        return true;
    }

    /**
     * Returns -1 for null and 0 when flag is not positive. Otherwise it spends one flag count and
     * removes wear = 50 - stat 1, scaled by life and halved when stat 9 is 1. Life never drops
     * below 3. For example, stat 1 of 20 and life 80 give a loss of 24. With life 10, a loss of 24
     * stops at 3 and returns 7.
     */
    public static int applyWear(Piece unit) {
        if (unit == null) return -1;

        int wear = 50 - unit.getStat(1);
        if (unit.flag <= 0) return 0;

        int loss = 0;
        // Any stat 9 other than 0 or 1 leaves the loss at 0, but the flag is still spent.
        switch (unit.getStat(9)) {
            case 0:
                loss = wear * unit.life / 100;
                break;
            case 1:
                loss = wear * unit.life / 100 / 2;
                break;
        }

        --unit.flag;
        if (unit.life < 3) return 0;
        if (unit.life - loss < 3) {
            int actualLoss = unit.life - 3;
            unit.life = 3;
            return actualLoss;
        }
        unit.life -= loss;
        return loss;
    }

    /**
     * The order of the && chain matters. findLandingSpot only runs once the earlier checks pass,
     * and spawn is assigned before it is used as an index. The recruit slot for the building,
     * found at id - 10, must be negative. A kind-8 neighbour must exist and be empty.
     */
    public final boolean canRecruit(Piece unit, int row, int col) {
        int[] spawn = null;
        if (unit != null
                && this.buildings[row][col] != null
                && TacticsPlanner.isCapturable(unit)
                && this.buildings[row][col].owner == unit.owner
                && this.buildings[row][col].row == 4
                && this.board.recruitTypes[this.buildings[row][col].id - 10] < 0
                && (spawn = this.findLandingSpot(row, col)) != null
                && this.units[spawn[0]][spawn[1]] == null) {
            return true;
        }
        return false;
    }

    /**
     * Capture needs a row 3 or 4 building of another owner with health left, and a unit of typeId
     * 0 or 1. Neither argument is checked for null.
     */
    public final boolean canCapture(Piece unit, Unit cell) {
        if (cell.row != 3 && cell.row != 4) return false;
        if (cell.owner == unit.owner) return false;
        if (cell.health <= 0) return false;
        if (!TacticsPlanner.isCapturable(unit)) return false;
        return true;
    }

    /**
     * Only positions a new Piece on the first landing spot next to the unit and sets its type. The
     * piece is not added to the board. The caller must make sure a landing spot exists, since the
     * lookup's result is indexed directly.
     */
    public final Piece createUnit(Piece unit, byte newType) {
        Piece spawn = new Piece((short)this.findLandingSpot(unit.tileX, unit.tileY)[0], (short)this.findLandingSpot(unit.tileX, unit.tileY)[1]);
        spawn.typeId = newType;
        return spawn;
    }

    /**
     * Same owner and type, with combined life of at most 100. For example, 60 + 40 passes but 60 +
     * 41 does not.
     */
    public static boolean canMerge(Piece a, Piece b) {
        if (a == null || b == null) return false;
        if (a.owner != b.owner) return false;
        if (a.typeId != b.typeId) return false;
        if (a.life + b.life > 100) return false;
        return true;
    }

    /**
     * The target keeps the summed life, the integer mean of the bonuses (15 and 20 give 17) and
     * the larger flag. The source is removed from the board's unit list.
     */
    public final void merge(Piece source, Piece target) {
        if (source == null || target == null) return;
        target.life = source.life + target.life;
        target.bonus = (source.bonus + target.bonus) / 2;
        this.board.units.removeElement(source);
        this.units[target.tileX][target.tileY] = target;
        target.flag = (byte)Math.max(source.flag, target.flag);
    }

    /**
     * When combatRounds is 1 the input is returned unchanged. Otherwise a unit with a non-zero
     * stat 4 scatters when a 0 to 99 roll exceeds its effective stat 3. For example, stat 3 of 50
     * and bonus 20 give 60, so rolls of 61 to 99 scatter. Stat 4 of 1 picks from centerCrossDirs
     * and 2 from allDirs. An out-of-bounds result falls back to the caller's own array.
     */
    public final int[] randomAdjust(Piece unit, int[] pos) {
        int[] adjusted = {0, 0};
        int effectiveAtk = unit.getStat(3) * (100 + unit.bonus) / 100;
        int roll = Math.abs(this.random.nextInt()) % 100;
        if (unit == null) return null;
        if (this.screen.combatRounds == 1) return pos;

        if (unit.getStat(4) != 0 && roll > effectiveAtk) {
            int i;
            switch (unit.getStat(4)) {
                case 1:
                    i = Math.abs(this.random.nextInt()) % GridSearch.centerCrossDirs.length;
                    adjusted[0] = pos[0] + GridSearch.centerCrossDirs[i][0];
                    adjusted[1] = pos[1] + GridSearch.centerCrossDirs[i][1];
                    break;
                case 2:
                    i = Math.abs(this.random.nextInt()) % GridSearch.allDirs.length;
                    adjusted[0] = pos[0] + GridSearch.allDirs[i][0];
                    adjusted[1] = pos[1] + GridSearch.allDirs[i][1];
                    break;
            }
            if (!this.pathfinder.inBounds(adjusted[0], adjusted[1])) {
                return pos;
            }
            return adjusted;
        }
        return pos;
    }

//==============================================================================
// EVAL
//==============================================================================

    private void fillMoveCosts(Piece unit) {
        for (int row = 0; row < this.width; ++row) {
            for (int col = 0; col < this.height; ++col) {
                int tileIdx = ((TileData)this.board.layers[0][row][col]).kind;

                // terrain/tile base cost
                switch (unit.getStat(10)) {
                    case 0: this.moveCosts[row][col] = TileData.getTile(tileIdx, 1); break;
                    case 1: this.moveCosts[row][col] = TileData.getTile(tileIdx, 2); break;
                }

                // building override
                if (this.buildings[row][col] != null && this.buildings[row][col].health > 0) {
                    switch (unit.getStat(10)) {
                        case 0: this.moveCosts[row][col] = this.buildings[row][col].getStat(1); break;
                        case 1: this.moveCosts[row][col] = this.buildings[row][col].getStat(2); break;
                    }
                }

                // enemy unit override
                if (this.units[row][col] != null && unit.owner != this.units[row][col].owner) {
                    // Tiles held by another owner get cost 1024, which makes them far more
                    // expensive than normal terrain costs.
                    this.moveCosts[row][col] = 1024;
                }

                // type 6 ignores all movement costs
                if (unit.typeId == 6) {
                    this.moveCosts[row][col] = 0;
                }
            }
        }
    }

    /**
     * True only for a row-1 building under the unit while the unit is typeId 0 or 1. The
     * building's owner is not compared.
     */
    private boolean onOwnCity(Piece unit) {
        if (this.buildings[unit.tileX][unit.tileY] != null && this.buildings[unit.tileX][unit.tileY].row == 1 && TacticsPlanner.isCapturable(unit)) return true;
        return false;
    }

    private boolean isCity(int row, int col) {
        if (this.buildings[row][col] != null && this.buildings[row][col].row == 1) return true;
        return false;
    }

    /**
     * A row-0 building counts only while a typeId 0 or 1 unit of any owner stands on it.
     */
    private boolean isCoverTile(int row, int col) {
        if (this.buildings[row][col] != null
                && this.units[row][col] != null
                && TacticsPlanner.isCapturable(this.units[row][col])
                && this.buildings[row][col].row == 0) return true;
        return false;
    }

    private static boolean isCapturable(Piece unit) {
        if (unit.typeId != 0 && unit.typeId != 1) return false;
        return true;
    }

    private static boolean isMarked(Piece unit) {
        if (unit.typeId == 1) return true;
        return false;
    }

    /**
     * The unit test runs after the building test, so any unit on a tile decides the mark. An enemy
     * unit marks its tile, and a friendly unit clears a hostile building's mark.
     */
    private void fillHostileMask(Piece unit) {
        for (int row = 0; row < this.width; ++row) {
            for (int col = 0; col < this.height; ++col) {
                this.hostileMask[row][col] = false;
                if (this.buildings[row][col] != null
                        && this.buildings[row][col].owner != unit.owner
                        && this.buildings[row][col].row != 0
                        && this.buildings[row][col].row != 2
                        && this.buildings[row][col].health > 0) {
                    this.hostileMask[row][col] = true;
                }
                if (this.units[row][col] != null) {
                    this.hostileMask[row][col] = this.units[row][col].owner != unit.owner;
                }
            }
        }
    }

    private void fillEnemyMask(Piece unit) {
        for (int row = 0; row < this.width; ++row) {
            for (int col = 0; col < this.height; ++col) {
                this.enemyMask[row][col] = false;
                if (this.units[row][col] != null) {
                    this.enemyMask[row][col] = this.units[row][col].owner != unit.owner;
                }
            }
        }
    }

    /**
     * Orthogonal neighbours only. A diagonal step sums to 2 and fails.
     */
    private static boolean isAdjacent(int r1, int c1, int r2, int c2) {
        return Math.abs(r1 - r2) + Math.abs(c1 - c2) == 1;
    }

//==============================================================================
// SPAWN / TERRAIN HELPERS
//==============================================================================

    public final int[] findLandingSpot(int row, int col) {
        int[] pos = {0, 0};
        // Directions are tried in centerCrossDirs order, and the first tile whose kind is 8
        // wins. A new array is returned for each hit, and null is returned when none qualify.
        for (int d = 0; d < GridSearch.centerCrossDirs.length; d++) {
            if (this.isSpawnable(row + GridSearch.centerCrossDirs[d][0], col + GridSearch.centerCrossDirs[d][1])) {
                pos[0] = row + GridSearch.centerCrossDirs[d][0];
                pos[1] = col + GridSearch.centerCrossDirs[d][1];
                return pos;
            }
        }
        return null;
    }

    private boolean isSpawnable(int row, int col) {
        if (!this.pathfinder.inBounds(row, col)) return false;
        if (((TileData)this.board.layers[0][row][col]).kind == 8) return true;
        return false;
    }

    /**
     * Returns the first neighbour, in centerCrossDirs order, holding a row-5 building. When none
     * exists it returns null rather than the initial -1 pair.
     */
    public final int[] findLinkedBuilding(int row, int col) {
        int[] pos = {-1, -1};
        for (int d = 0; d < GridSearch.centerCrossDirs.length; d++) {
            if (this.isCapturableTile(row + GridSearch.centerCrossDirs[d][0], col + GridSearch.centerCrossDirs[d][1])) {
                pos[0] = row + GridSearch.centerCrossDirs[d][0];
                pos[1] = col + GridSearch.centerCrossDirs[d][1];
                return pos;
            }
        }
        return null;
    }

    private boolean isCapturableTile(int row, int col) {
        if (!this.pathfinder.inBounds(row, col)) return false;
        if (this.buildings[row][col] != null && this.buildings[row][col].row == 5) return true;
        return false;
    }

//==============================================================================
// TURN PLANNING
//==============================================================================

    public final void collectIdleUnits() {
        // Factories are collected first so that containsFactory can keep those units out of the
        // queue. Every queued entry starts with its done flag at 0.
        this.unitQueueSize = 0;
        this.collectFactories();
        for (int i = 0; i < this.board.units.size(); i++) {
            Piece idle = (Piece)this.board.units.elementAt(i);
            // Only units of owner 1 are planned.
            if (idle.owner != 1) continue;
            if (this.containsFactory(idle.tileX, idle.tileY)) continue;
            this.unitQueue[this.unitQueueSize * 3 + 0] = idle.tileX;
            this.unitQueue[this.unitQueueSize * 3 + 1] = idle.tileY;
            this.unitQueue[this.unitQueueSize * 3 + 2] = 0;
            this.unitQueueSize++;
        }
    }

    /**
     * Plans one unit per call, so a caller repeats until null. It returns null once no queue entry
     * has a done flag of 0, or when no unit can be fetched. Kinds used: 0 attack, 1 merge, 2
     * capture, 5 recruit and 6 move or wait.
     */
    public final int[][] planTurn() {
        boolean allDone = true;
        for (int q = 0; q < this.unitQueueSize; q++) {
            if (this.unitQueue[q * 3 + 2] == 0) { allDone = false; break; }
        }
        // Only the queue is checked here. With an empty queue the call ends even if units are
        // still stacked in factoryPositions.
        if (allDone) return null;

        this.candidateCount = 0;
        Piece unit = this.nextUnit();
        if (unit == null) return null;

        // planTurn treats a non-negative entry in reach as a reachable tile.
        int[][] reach = this.getMoveCosts(unit);
        // Fills the hostile mask and the pathfinder's range for the unit's current tile. The
        // returned array is not kept.
        this.getAttackRange(unit, unit.tileX, unit.tileY);
        this.fillEnemyMask(unit);

        // 1. wait in place
        this.addCandidate(0, unit.tileX, unit.tileY, 6, unit.tileX, unit.tileY);

        // 2. capture current tile
        if (this.buildings[unit.tileX][unit.tileY] != null
                && (this.buildings[unit.tileX][unit.tileY].row == 4 || this.buildings[unit.tileX][unit.tileY].row == 3)
                && this.buildings[unit.tileX][unit.tileY].owner != unit.owner
                && this.buildings[unit.tileX][unit.tileY].health > 0
                && TacticsPlanner.isCapturable(unit)) {
            this.addCandidate(1500, unit.tileX, unit.tileY, 2, unit.tileX, unit.tileY);
        }

        // 3. stay on a cover or city tile
        if (this.buildings[unit.tileX][unit.tileY] != null
                && (this.buildings[unit.tileX][unit.tileY].row == 0 || this.buildings[unit.tileX][unit.tileY].row == 1)) {
            this.addCandidate(400, unit.tileX, unit.tileY, 6, unit.tileX, unit.tileY);
        }

        // 4. evaluate every reachable tile for possible actions
        int spawnKey = 0;
        for (int c = 0; c < this.width; c++) {
            for (int v = 0; v < this.height; v++) {

                // 4a. type 4 building: recruit or capture
                if (TacticsPlanner.isCapturable(unit) && reach[c][v] >= 0 && this.buildings[c][v] != null && this.buildings[c][v].row == 4) {
                    if (this.units[c][v] == null) {
                        if (this.buildings[c][v].owner == unit.owner) {
                            // spawn from own building
                            if (this.canRecruit(unit, c, v) && this.board.unitCount1 + 1 < 20) {
                                this.addCandidate(3500, c, v, 5, c, v);
                                spawnKey = this.randomInt();
                            }
                        } else {
                            // plan to capture enemy building at its position
                            this.addCandidate(3500, c, v, 2, c, v);
                        }
                    } else if (unit.tileX == c && unit.tileY == v) {
                        if (this.canRecruit(unit, unit.tileX, unit.tileY)) {
                            if (this.board.unitCount1 + 1 < 20) {
                                this.addCandidate(3500, c, v, 5, c, v);
                                spawnKey = this.randomInt();
                            }
                        } else {
                            this.addCandidate(3500, c, v, 6, c, v);
                        }
                    }
                }

                // 4b. move onto enemy building: capture
                if (reach[c][v] >= 0 && (unit.tileX != c || unit.tileY != v) && this.buildings[c][v] != null
                        && this.units[c][v] == null
                        && (this.buildings[c][v].row == 4 || this.buildings[c][v].row == 3)
                        && this.buildings[c][v].owner != unit.owner
                        && this.buildings[c][v].health > 0
                        && TacticsPlanner.isBuildingType(this.buildings[c][v].id)
                        && TacticsPlanner.isCapturable(unit)) {
                    this.addCandidate(1500, c, v, 2, c, v);
                }

                // 4c. move onto a cover or city tile
                if (reach[c][v] >= 0 && (unit.tileX != c || unit.tileY != v) && this.buildings[c][v] != null
                        && this.units[c][v] == null
                        && (this.buildings[c][v].row == 0 || this.buildings[c][v].row == 1)
                        && TacticsPlanner.isCapturable(unit)) {
                    this.addCandidate(100, c, v, 6, c, v);
                }

                // 4d. merge with a friendly unit
                if (reach[c][v] >= 0 && this.units[c][v] != null
                        && !(c == unit.tileX && v == unit.tileY)
                        && TacticsPlanner.canMerge(unit, this.units[c][v])
                        && unit.flag == 0 && this.units[c][v].flag == 0) {
                    this.addCandidate(2000, c, v, 1, c, v);
                }

                // 4e. attack nearby enemy
                if (unit.id != 1949 && reach[c][v] >= 0
                        && (this.units[c][v] == null || (unit.tileX == c && unit.tileY == v))) {
                    boolean[][][] threats = this.getAttackRange(unit, c, v);
                    for (int r = 0; r < this.width; r++) {
                        for (int col = 0; col < this.height; col++) {
                            if (threats[r][col][1] && this.enemyMask[r][col]) {
                                if (unit.life < 0) continue;
                                // The scratch score is built in the slot addCandidate writes next.
                                // With 30 entries kept, that is the spare 31st slot. For example,
                                // an enemy with life 40 gives 60 + 1000 = 1060; from a cover tile,
                                // not adjacent, it gives 1060 + 500 + 50 = 1610.
                                this.candidates[this.candidateCount * 6 + 0] = (short)(100 - this.units[r][col].life);
                                this.candidates[this.candidateCount * 6 + 0] = (short)(this.candidates[this.candidateCount * 6 + 0] + 1000);
                                if (this.buildings[c][v] != null && (this.buildings[c][v].row == 0 || this.buildings[c][v].row == 1)) {
                                    this.candidates[this.candidateCount * 6 + 0] = (short)(this.candidates[this.candidateCount * 6 + 0] + 500);
                                }
                                if (!TacticsPlanner.isAdjacent(c, v, r, col)) {
                                    this.candidates[this.candidateCount * 6 + 0] = (short)(this.candidates[this.candidateCount * 6 + 0] + 50);
                                }
                                if (this.units[r][col].getStat(4) != 0) {
                                    this.candidates[this.candidateCount * 6 + 0] = (short)(this.candidates[this.candidateCount * 6 + 0] + 50);
                                }
                                if (this.units[r][col].getStat(9) == 0) {
                                    this.candidates[this.candidateCount * 6 + 0] = (short)(this.candidates[this.candidateCount * 6 + 0] + 50);
                                }
                                if (this.buildings[c][v] != null && this.buildings[c][v].row == 4) {
                                    this.candidates[this.candidateCount * 6 + 0] = (short)(this.candidates[this.candidateCount * 6 + 0] + 1000);
                                }
                                // The largest bonus applies when the origin holds an id-10
                                // building occupied by an owner-0 unit.
                                if (this.buildings[c][v] != null && this.units[c][v] != null && this.buildings[c][v].id == 10 && this.units[c][v].owner == 0) {
                                    this.candidates[this.candidateCount * 6 + 0] = (short)(this.candidates[this.candidateCount * 6 + 0] + 3500);
                                }
                                this.addCandidate(this.candidates[this.candidateCount * 6 + 0], c, v, 0, r, col);
                            } else if (threats[r][col][1] && !this.enemyMask[r][col] && this.buildings[r][col] != null && this.buildings[r][col].id == 10) {
                                this.addCandidate(3000, c, v, 0, r, col);
                            }
                        }
                    }
                }
            }
        }

        // 5. objective-based movement
        if (unit.id != 98 && unit.id != 99) {
            int tr = -1, tc = -1;
            int bestTarget = this.width + this.height;
            boolean hasObjective = false;

            // buildings of types 11-15 with fewer than three of their owner's units nearby
            for (int i = 0; i < this.board.buildings.size(); i++) {
                Unit cell = (Unit)this.board.buildings.elementAt(i);
                if (!TacticsPlanner.isBuildingType(cell.id)) continue;
                if (this.isLightlyThreatened(cell.posX, cell.posY, cell.owner)) {
                    hasObjective = true;
                    int dist = Math.abs(unit.tileX - cell.posX) + Math.abs(unit.tileY - cell.posY);
                    if (dist < bestTarget) { tr = cell.posX; tc = cell.posY; bestTarget = dist; }
                }
            }

            // buildings of type 10
            for (int i = 0; i < this.board.buildings.size(); i++) {
                Unit cell = (Unit)this.board.buildings.elementAt(i);
                if (cell.id == 10) {
                    hasObjective = true;
                    int dist = Math.abs(unit.tileX - cell.posX) + Math.abs(unit.tileY - cell.posY);
                    if (dist < bestTarget) { tr = cell.posX; tc = cell.posY; bestTarget = dist; }
                }
            }

            // units marked 98 or 99 with fewer than three of their owner's units nearby
            for (int i = 0; i < this.board.units.size(); i++) {
                Piece cell = (Piece)this.board.units.elementAt(i);
                if (cell.id != 99 && cell.id != 98) continue;
                if (!this.isLightlyThreatened(cell.tileX, cell.tileY, cell.owner)) continue;
                hasObjective = true;
                int dist = Math.abs(unit.tileX - cell.tileX) + Math.abs(unit.tileY - cell.tileY);
                if (dist < bestTarget) { tr = cell.tileX; tc = cell.tileY; bestTarget = dist; }
            }

            // unoccupied type 4 buildings
            int factoryDist = this.width + this.height;
            if (TacticsPlanner.isCapturable(unit)) {
                for (int i = 0; i < this.board.buildings.size(); i++) {
                    Unit cell = (Unit)this.board.buildings.elementAt(i);
                    if (cell.row != 4 || this.units[cell.posX][cell.posY] != null) continue;
                    hasObjective = true;
                    int dist = Math.abs(unit.tileX - cell.posX) + Math.abs(unit.tileY - cell.posY);
                    if (dist < factoryDist) { tr = cell.posX; tc = cell.posY; factoryDist = dist; }
                }
            }

            // otherwise head for the nearest enemy unit
            if (!hasObjective) {
                int bestEnemy = this.width + this.height;
                for (int i = 0; i < this.board.units.size(); i++) {
                    Piece cell = (Piece)this.board.units.elementAt(i);
                    if (cell.owner == unit.owner) continue;
                    int dist = Math.abs(unit.tileX - cell.tileX) + Math.abs(unit.tileY - cell.tileY);
                    if (dist < bestEnemy) { tr = cell.tileX; tc = cell.tileY; bestEnemy = dist; }
                }
            }

            // the map's target tile overrides any other objective
            if (this.targetRow != -1 && this.targetCol != -1) {
                tr = this.targetRow;
                tc = this.targetCol;
            }

            // if a type 7 tile blocks the path, redirect next to the nearest type 5 building
            if (tr != -1 && tc != -1 && this.isPathBlocked(unit.tileX, unit.tileY, tr, tc)) {
                int[] redirect = this.findNearestCapturable(tr, tc);
                if (redirect != null) {
                    tr = redirect[0]; tc = redirect[1];
                } else if (this.screen.level == 2 && unit.tileY >= 8) {
                    tr = 11; tc = 12;
                } else {
                    tr = this.spawnRow; tc = this.spawnCol;
                }
            }

            // move toward objective
            if (tr != -1 && tc != -1) {
                // Picks the reachable empty tile with the smallest squared straight-line distance
                // to the objective. The unit's own tile is occupied, so it is never picked. For
                // objective (5,5), tiles (3,4) and (4,3) both give 5, and the first in scan order,
                // (3,4), wins.
                int bestTr = -1, bestTc = -1, bestDist = this.width * this.width + this.height * this.height;
                for (int r = 0; r < this.width; r++) {
                    for (int col = 0; col < this.height; col++) {
                        if (reach[r][col] < 0 || this.units[r][col] != null) continue;
                        int dr = Math.abs(r - tr), dc = Math.abs(col - tc);
                        if (dr * dr + dc * dc < bestDist) {
                            bestDist = dr * dr + dc * dc;
                            bestTr = r; bestTc = col;
                        }
                    }
                }
                if (bestTr != -1 || bestTc != -1) {
                    this.addCandidate(600, bestTr, bestTc, 6, bestTr, bestTc);
                }
            }
        }

        // find best candidate
        int bestIdx = 0;
        short bestScore = 0;
        for (int i = 0; i < this.candidateCount; i++) {
            if (this.candidates[i * 6 + 0] > bestScore) {
                bestScore = (short)this.candidates[i * 6 + 0];
                bestIdx = i;
            }
        }

        this.result[0][0] = unit.tileX;
        this.result[0][1] = unit.tileY;
        this.result[1][0] = this.candidates[bestIdx * 6 + 1];
        this.result[1][1] = this.candidates[bestIdx * 6 + 2];
        this.result[2][0] = this.candidates[bestIdx * 6 + 3];
        this.result[2][1] = spawnKey;
        this.result[3][0] = this.candidates[bestIdx * 6 + 4];
        this.result[3][1] = this.candidates[bestIdx * 6 + 5];
        return this.result;
    }

    /**
     * When 30 entries are kept, a newcomer must beat slot 29's score and then replaces it. For
     * example, with 600 in slot 29, a 1500 replaces it and a 600 is dropped.
     */
    private void addCandidate(int score, int fromRow, int fromCol, int kind, int toRow, int toCol) {
        // Once 30 are kept, the last entry holds the best of the rest: only the best is taken.
        if (this.candidateCount == 30) {
            if (score <= this.candidates[29 * 6 + 0]) return;
            this.candidateCount--;
        }
        this.candidates[this.candidateCount * 6 + 0] = (short)score;
        this.candidates[this.candidateCount * 6 + 1] = (short)fromRow;
        this.candidates[this.candidateCount * 6 + 2] = (short)fromCol;
        this.candidates[this.candidateCount * 6 + 3] = (short)kind;
        this.candidates[this.candidateCount * 6 + 4] = (short)toRow;
        this.candidates[this.candidateCount * 6 + 5] = (short)toCol;
        this.candidateCount++;
    }

//==============================================================================
// FACTORY HELPERS
//==============================================================================

    private int collectFactories() {
        this.factoryCount = 0;
        for (int row = 0; row < this.screen.mapWidth(); row++) {
            for (int col = 0; col < this.screen.mapHeight(); col++) {
                if (((TileData)this.board.layers[0][row][col]).kind != 8) continue;
                if (this.units[row][col] == null || this.units[row][col].owner != 1) continue;
                if (this.factoryCount < 10) {
                    this.factoryPositions[this.factoryCount * 2 + 0] = (short)row;
                    this.factoryPositions[this.factoryCount * 2 + 1] = (short)col;
                    this.factoryCount++;
                }
            }
        }
        return this.factoryCount;
    }

    /**
     * Last collected is returned first. The grid is read at call time, so a tile left empty yields
     * null after the count has already dropped.
     */
    private Piece popFactory() {
        if (this.factoryCount <= 0) return null;
        --this.factoryCount;
        return this.units[this.factoryPositions[this.factoryCount * 2 + 0]][this.factoryPositions[this.factoryCount * 2 + 1]];
    }

    /**
     * Searches only the entries still on the stack, so it must run right after collectFactories,
     * before any pop.
     */
    private boolean containsFactory(int row, int col) {
        for (int i = 0; i < this.factoryCount; i++) {
            if (this.factoryPositions[i * 2 + 0] == row && this.factoryPositions[i * 2 + 1] == col) return true;
        }
        return false;
    }

//==============================================================================
// PATH BLOCKING / OBJECTIVE HELPERS
//==============================================================================

    private boolean isPathBlocked(int r1, int c1, int r2, int c2) {
        // check whether the L-shaped route from (r1, c1) to (r2, c2) crosses a type 7 tile
        // horizontal segment at row r1
        int minCol = c1 < c2 ? c1 : c2;
        int maxCol = c1 > c2 ? c1 : c2;
        for (int col = minCol; col <= maxCol; col++) {
            if (((TileData)this.board.layers[0][r1][col]).kind == 7) return true;
        }
        // vertical segment at col c2
        int minRow = r1 < r2 ? r1 : r2;
        int maxRow = r1 > r2 ? r1 : r2;
        for (int row = minRow; row <= maxRow; row++) {
            if (((TileData)this.board.layers[0][row][c2]).kind == 7) return true;
        }
        return false;
    }

    /**
     * Finds the live row-5 building closest by squared distance, then moves to its first passable
     * neighbour in centerCrossDirs order. If no neighbour is passable, the building's own tile is
     * returned. Returns null when no such building exists.
     */
    private int[] findNearestCapturable(int r, int c) {
        int[] pos = {0, 0};
        int bestDist = this.width * this.width + this.height * this.height;
        int bestR = -1, bestC = -1;

        for (int i = 0; i < this.board.buildings.size(); i++) {
            Unit cell = (Unit)this.board.buildings.elementAt(i);
            if (cell.row != 5 || cell.health <= 0) continue;
            int dist = Math.abs(cell.posX - r) * Math.abs(cell.posX - r) + Math.abs(cell.posY - c) * Math.abs(cell.posY - c);
            if (dist < bestDist) { bestDist = dist; bestR = cell.posX; bestC = cell.posY; }
        }

        if (bestR == -1 || bestC == -1) return null;

        // adjacent passable tile
        for (int d = 0; d < GridSearch.centerCrossDirs.length; d++) {
            int nr = bestR + GridSearch.centerCrossDirs[d][0];
            int nc = bestC + GridSearch.centerCrossDirs[d][1];
            if (this.isPassable(nr, nc)) { bestR = nr; bestC = nc; break; }
        }

        if (bestR < 0 || bestC < 0) return null;
        pos[0] = bestR;
        pos[1] = bestC;
        return pos;
    }

    private boolean isPassable(int row, int col) {
        if (!this.pathfinder.inBounds(row, col)) return false;
        // Any in-bounds tile whose kind is not 7 is passable.
        if (((TileData)this.board.layers[0][row][col]).kind != 7) return true;
        return false;
    }

    private static boolean isBuildingType(int type) {
        // Accepts ids 11 through 15 inclusive.
        return type == 11 || type == 12 || type == 13 || type == 14 || type == 15;
    }

    private boolean isLightlyThreatened(int row, int col, int owner) {
        int nearbyEnemies = 0;
        for (int i = 0; i < this.board.units.size(); i++) {
            Piece piece = (Piece)this.board.units.elementAt(i);
            if (piece.owner != owner) continue;
            // The count covers units of the given owner within Manhattan distance 2. The result
            // is true when at most two such units are found.
            int dist = Math.abs(piece.tileX - row) + Math.abs(piece.tileY - col);
            if (dist < 3) nearbyEnemies++;
        }
        if (nearbyEnemies < 3) return true;
        return false;
    }

    /**
     * The factory stack is drained before the queue. A queue entry is marked done before its tile
     * is read, so an empty tile yields null and that entry is not retried.
     */
    private Piece nextUnit() {
        Piece factoryUnit = this.popFactory();
        if (factoryUnit != null) return factoryUnit;
        int next;
        if ((next = this.nextUnprocessedIndex()) > -1 && next < this.unitQueueSize) {
            this.unitQueue[next * 3 + 2] = 1;
            return this.units[this.unitQueue[next * 3 + 0]][this.unitQueue[next * 3 + 1]];
        }
        return null;
    }

    /**
     * Returns the lowest index whose done flag is 0, or -1 when all are done.
     */
    private int nextUnprocessedIndex() {
        for (int i = 0; i < this.unitQueueSize; i++) {
            if (this.unitQueue[i * 3 + 2] == 0) return i;
        }
        return -1;
    }

    /**
     * Gives an index from 0 to recruitTypeCount - 1. A zero count throws ArithmeticException.
     */
    private int randomInt() {
        return Math.abs(this.random.nextInt()) % this.board.recruitTypeCount;
    }
}
