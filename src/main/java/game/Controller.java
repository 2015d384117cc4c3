/*
 * Runs per-level scripted events and end-of-game checks against the shared GameCanvas engine and
 * its board. takeTurn, triggerEvent and handleTimer pick a script by engine.level. Each step
 * copies template cards from board layer 2 into pieces, points the cursor and camera at a tile, or
 * switches the engine to state 40 with a tip index. board.marks is the shared state: a slot of -1
 * lets its step fire, and firing stores the current turn, which blocks the step until some code
 * puts -1 back. computeMode reads the board, may stamp marks[0], and writes -1, 0 or 1 to
 * engine.outcome, which takeTurn checks before acting.
 */
package game;

public final class Controller {

    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static Controller instance;
    private GameScreen engine;
    private GameData board;
    /**
     * Scratch result for tryPickCell during spawnPiece; -1 in both means no cell has been chosen
     * yet.
     */
    private int targetRow =  -1;
    private int targetCol =  -1;

    /**
     * The board is read once here, so board keeps whatever engine.board was at the first
     * getInstance call.
     */
    private Controller() {
        // GameCanvas.getInstance() must be usable by the time the first Controller is built, since
        // both fields are set from it here.
        engine = GameCanvas.getInstance();
        board = engine.board;
    }

    public static Controller getInstance() {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    /**
     * Scripts stop once computeMode has stored a nonzero result in outcome, and also for player
     * 1 or while the board is loaded.
     */
    public void takeTurn() {
        if (engine.gameMode == 1 || engine.outcome != 0 || board.loaded) {
            return;
        }
        int[] marks = board.marks;
        switch (engine.level) {
            case 0:
                // On the first call only tryStart fires and the call ends, so the turn 3 and turn
                // 4 spawns can only happen on a later call.
                if (tryStart(0, 6)) {
                    return;
                }
                // Example: when board.turn is 3 and slot 4 is still -1, cards of id -2 are copied
                // out and tipIndex becomes 3; the turn 4 step uses slot 5 and card id -3.
                actIfTurn(3, -2, 3, 4);
                actIfTurn(4, -3, 4, 5);
                break;
            case 3:
                // marks[0] stays -1 until computeMode finds building 1 or 2 dead or missing; until
                // then only the one-time tip in slot 5 can fire.
                if (marks[0] == -1) {
                    tryStart(0, 5);
                    return;
                }
                // Example: with marks[0] at 5, turns 8, 11 and 14 try to spawn cards of id -1980
                // into slot 4, while turns 6, 7, 9 and so on reset slot 4 so the next multiple can
                // fire again. diff > 0 keeps turn 5 itself out.
                int diff = (board.turn - marks[0]);
                if (diff > 0 && diff % 3 == 0) {
                    tryAct(-1980, -2, 4);
                } else {
                    marks[4] =  -1;
                }
                return;
            case 6:
                if (tryPlacePiece(2, 0, 2)) {
                    return;
                }
                // computeMode stamps marks[0] once no piece of id 1 remains. From then on the
                // camera visits building 12 once, and later calls repeat the every-third-turn
                // cycle used by level 3.
                if (marks[0] > -1) {
                    if (tryMoveUnit(12, 1, 3)) {
                        return;
                    }
                    if ((board.turn - marks[0]) % 3 == 0 && (board.turn - marks[0]) > 0) {
                        tryAct(-1980, -2, 4);
                    } else {
                        marks[4] =  -1;
                    }
                }
                return;
            case 9:
                // Slot 2 is stamped only when a card of id -1 is actually placed, so this keeps
                // trying on each call while building 1 stands under owner 0.
                if (hasReadyUnit(1)) {
                    tryAct(-1, -1, 2);
                }
                // The bomber flies to fort 11, so the run waits for a fort that still stands.
                if (hasReadyUnit(14) && marks[3] == -1 && hasLivingUnit(11)) {
                    // findUnit cannot return null for id 14 here, since hasReadyUnit just found
                    // one; the same holds for id 11 through hasLivingUnit.
                    Unit source = findUnit(14);
                    board.spawnUnit(source.posX, source.posY, 0);
                    engine.beginPieceMove(source.posX, source.posY, findUnit(11).posX, findUnit(11).posY);
                    // Slot 3 is stamped only if a card of id -2 is placed; otherwise the spawnUnit
                    // call and the move above run again on the next call.
                    tryAct(-2, 0, 3);
                }
                return;
            case 11:
                // There is no return after tryStart, so the area check still runs on the same
                // call.
                tryStart(0, 1);
                if (inArea(3, 9, 5, 9)) {
                    tryAct(-1, -2, 0);
                }
                return;
            case 5:
                // Example: with marks[0] at 3, slot 7 fires on the first call after that, then
                // slots 8, 9 and 10 fire at turns 5, 7 and 9. Each check is an exact match, so a
                // missed turn is not retried.
                if (marks[0] != -1) {
                    tryAct(-1, 0, 7);
                    if ((board.turn - marks[0]) == 2) {
                        tryAct(-2, -2, 8);
                    }
                    if ((board.turn - marks[0]) == 4) {
                        tryAct(-3, -2, 9);
                    }
                    if ((board.turn - marks[0]) == 6) {
                        tryAct(-4, -2, 10);
                    }
                }
                return;
            case 2:
                // Short-circuit evaluation allows at most one camera move per call, taken in the
                // order building 10, 1, 2, 3 with slots 2 to 5; the turn checks below run
                // regardless.
                if (!tryMoveUnit(10, 0, 2) && !tryMoveUnit(1, 1, 3) && !tryMoveUnit(2, 2, 4)) {
                    tryMoveUnit(3, 3, 5);
                }
                // Turns 4 to 12 each spawn a different card id into slots 6 to 10; computeMode
                // ends level 2 as a win once the turn passes 12.
                actIfTurn(4, -1, -2, 6);
                actIfTurn(6, -2, -1, 7);
                actIfTurn(8, -3, -2, 8);
                actIfTurn(10, -4, -2, 9);
                actIfTurn(12, -5, -2, 10);
                break;
            case 15:
                actIfTurn(6, -2, -2, 0);
                actIfTurn(12, -1, -2, 1);
                actIfTurn(15, -3, -2, 2);
                break;
            case 7:
                actIfTurn(5, -1, -2, 0);
                actIfTurn(10, -2, -2, 1);
                break;
            case 14:
                // Example: turn 2 spawns into slot 0, turn 3 clears it and turn 4 spawns again;
                // turns 0 and 1 only clear it.
                if (board.turn >= 2 && board.turn % 2 == 0) {
                    tryAct(-1980, -2, 0);
                } else {
                    marks[0] =  -1;
                }
                return;
            case 10:
                // Slot 0 is stamped by the first placement of card -1, and marks[0] then anchors
                // the every-third-turn check. This class never writes -1 to slot 1, so card -2
                // fires at most once.
                if (!hasPieceOf(1)) {
                    tryAct(-1, -2, 0);
                } else if (((board.turn - marks[0]) % 3 == 0) && (board.turn - marks[0]) > 0) {
                    tryAct(-2, -1, 1);
                }
                // Looks for owner 0 pieces with tileX 6 to 9 and tileY 3 to 6.
                if (inArea(5, 10, 2, 7)) {
                    tryAct(-1980, -2, 2);
                }
                return;
            case 8:
                // Focuses on the first piece of id 1 once, using slot 0 and tip 0.
                tryPlacePiece(1, 0, 0);
                return;
            case 1:
                // Three one-time steps run in this order, at most one per call; each return leaves
                // the later steps for later calls.
                if (tryMoveUnit(1, 0, 3)) {
                    return;
                }
                if (tryPlacePiece(1, 1, 4)) {
                    return;
                }
                if (tryPlacePiece(2, 2, 5)) {
                    return;
                }
                return;
        }
    }

    /**
     * Only level 0 reacts: tip 2 shows once, recorded in slot 8.
     */
    public void triggerEvent() {
        if (engine.gameMode == 1) {
            return;
        }
        switch (engine.level) {
            case 0:
                tryStart(2, 8);
                break;
        }
    }

    /**
     * Only level 0 reacts, and only while currentPlayer is 0: tip 1 shows once, recorded in slot
     * 7.
     */
    public void handleTimer() {
        if (engine.gameMode == 1) {
            return;
        }
        switch (engine.level) {
            case 0:
                if (board.currentPlayer == 0) {
                    tryStart(1, 7);
                }
                break;
        }
    }

    /**
     * Starts from 0 and lets later checks in a case overwrite earlier ones, so the order of the
     * tests decides conflicts. It can also stamp marks[0] through markTurnUsed, which the takeTurn
     * scripts of levels 3, 5 and 6 depend on.
     */
    public void computeMode() {
        int mode = 0;
        int[] marks = board.marks;
        // Owner 0 is checked first, so when both owners have no pieces the result is -1.
        if (engine.gameMode == 1) {
            if (noPieceOfKind(0)) {
                mode = -1;
            } else if (noPieceOfKind(1)) {
                mode = 1;
            }
        } else {
            switch (engine.level) {
                case 0:
                    // A win needs owner 1 to have no pieces and building 14 to be alive under
                    // owner 0; otherwise, losing piece 11 or building 14 gives -1.
                    if (noPieceOfKind(1) && hasReadyUnit(14)) {
                        mode = 1;
                    } else if (!hasPieceOf(11) || !hasLivingUnit(14)) {
                        mode = -1;
                    }
                    break;
                case 1:
                    // A win comes when building 1 has no living copy or owner 1 has no pieces;
                    // only otherwise can an empty owner 0 lose.
                    if (hasLivingUnit(1) && !noPieceOfKind(1)) {
                        if (noPieceOfKind(0)) {
                            mode = -1;
                        }
                    } else {
                        mode = 1;
                    }
                    break;
                case 2:
                    // isAfter is strict, so turn 13 is the first winning turn.
                    if (isAfter(12)) {
                        mode = 1;
                    } else if (noneWithMode(10, 0) || noPieceOfKind(0)) {
                        mode = -1;
                    }
                    break;
                case 3:
                    if (noPieceOfKind(0)) {
                        mode = -1;
                    }
                    // marks[0] records the turn building 1 or 2 was first seen dead or missing.
                    // From then on, an owner 0 piece of any id on the first layer-0 tile with
                    // marker 12 wins and overrides the loss set just above.
                    if (marks[0] == -1) {
                        if (!hasLivingUnit(1) || !hasLivingUnit(2)) {
                            markTurnUsed(0);
                        }
                    } else if (tryGridAction(12, -1, 0)) {
                        mode = 1;
                    }
                    break;
                case 4:
                    // The win test runs first, so if both sides qualify on the same call the
                    // result is 1.
                    if (noneWithMode(11, 1) || noPieceOfKind(1)) {
                        mode = 1;
                    } else if (noneWithMode(10, 0) || noPieceOfKind(0)) {
                        mode = -1;
                    }
                    break;
                case 5:
                    if (noneWithMode(10, 0) || noPieceOfKind(0)) {
                        mode = -1;
                    }
                    if (marks[0] == -1) {
                        if (!hasPieceOf(99)) {
                            markTurnUsed(0);
                        }
                    } else if ((board.turn - marks[0]) >= 8) {
                        if (hasReadyUnit(10)) {
                            mode = 1;
                        }
                    }
                    // Runs last, so on any turn past 15 an unstamped slot 0 forces -1.
                    if (board.turn > 15 && marks[0] == -1) {
                        mode = -1;
                    }
                    break;
                case 6:
                    // A loss set here can still be replaced by the win below on the same call.
                    if (noPieceOfKind(0) || !hasLivingUnit(12)) {
                        mode = -1;
                    }
                    if (marks[0] == -1) {
                        if (!hasPieceOf(1)) {
                            markTurnUsed(0);
                        }
                    } else if (tryUnitAction(12, -1, 0)) {
                        mode = 1;
                    }
                    break;
                case 7:
                    if (noPieceOfKind(1) || noneWithMode(11, 1)) {
                        mode = 1;
                    } else if (noPieceOfKind(0) || noneWithMode(10, 0)) {
                        mode = -1;
                    }
                    break;
                case 8:
                    if (noPieceOfKind(0) || tryGridAction(12, -1, 1)) {
                        mode = -1;
                    } else if (noPieceOfKind(1)) {
                        mode = 1;
                    }
                    break;
                case 9:
                    // A win from this block is overwritten by the two loss checks after it.
                    if (marks[0] == -1) {
                        if (hasReadyUnit(14)) {
                            markTurnUsed(0);
                        }
                    } else if (noPieceOfKind(1) || !hasLivingUnit(15)) {
                        mode = 1;
                    }
                    if (noPieceOfKind(0) || !hasLivingUnit(14)) {
                        mode = -1;
                    }
                    // Same late cutoff as level 5, here for any turn past 10.
                    if (board.turn > 10 && marks[0] == -1) {
                        mode = -1;
                    }
                    break;
                case 10:
                    // A win comes once no living building 14 belongs to owner 1.
                    if (noneWithMode(14, 1)) {
                        mode = 1;
                    } else if (noPieceOfKind(0)) {
                        mode = -1;
                    }
                    break;
                case 11:
                    // A win comes when a piece of id 1 owned by owner 0 stands on the tile of the
                    // first id 12 building; it is checked before any loss.
                    if (tryUnitAction(12, 1, 0)) {
                        mode = 1;
                    } else if (!hasPieceOf(1) || noPieceOfKind(0) || !hasLivingUnit(2) || !hasLivingUnit(3) || !hasLivingUnit(4) || !hasLivingUnit(12)) {
                        mode = -1;
                    }
                    break;
                case 12:
                    if (noPieceOfKind(1) || noneWithMode(11, 1)) {
                        mode = 1;
                    } else if (noneWithMode(10, 0) || noPieceOfKind(0)) {
                        mode = -1;
                    }
                    break;
                case 13:
                    if (noPieceOfKind(1)) {
                        mode = 1;
                    } else if (noneWithMode(10, 0) || noPieceOfKind(0)) {
                        mode = -1;
                    }
                    break;
                case 14:
                    // A win from turn 10 on.
                    if (isAfter(9)) {
                        mode = 1;
                    } else if (noPieceOfKind(0)) {
                        mode = -1;
                    }
                    break;
                case 15:
                    if (noPieceOfKind(1)) {
                        mode = 1;
                    } else if (noPieceOfKind(0)) {
                        mode = -1;
                    }
                    break;
            }
        }
        // Written on every call, so outcome drops back to 0 when no condition holds; takeTurn acts
        // only while it is 0.
        engine.outcome = mode;
    }

    /**
     * Also sets board.missionIndex.
     */
    private void markTurnUsed(int index) {
        // Same stamp as startAction, but without a tip or a state change.
        board.marks[index] = board.turn;
        board.missionIndex = 1;
    }

    /**
     * Buildings are matched by id. Returns the first match, or null.
     */
    private Unit findUnit(int kind) {
        for (int i = 0; i < board.buildings.size(); i++) {
            Unit building = (Unit) board.buildings.elementAt(i);
            if (building.id == kind) {
                return building;
            }
        }
        return null;
    }

    /**
     * Pieces are matched by id in board.units order; returns the first match, or null.
     */
    private Piece findPiece(int kind) {
        for (int i = 0; i < board.units.size(); i++) {
            Piece u = (Piece) board.units.elementAt(i);
            if (u.id == kind) {
                return u;
            }
        }
        return null;
    }

    /**
     * The slot is stamped and the action starts even when no building has this id; only the camera
     * move is skipped. Returns true only when the slot was free.
     */
    private boolean tryMoveUnit(int kind, int scroll, int index) {
        if (board.marks[index] == -1) {
            Unit building = findUnit(kind);
            if (building != null) {
                applyMove(building.posX, building.posY);
            }
            startAction(scroll, index);
            return true;
        }
        return false;
    }

    /**
     * Same as tryMoveUnit, but it targets the first piece of this id at its tileX and tileY.
     */
    private boolean tryPlacePiece(int kind, int scroll, int index) {
        if (board.marks[index] == -1) {
            Piece u = findPiece(kind);
            if (u != null) {
                applyMove(u.tileX, u.tileY);
            }
            startAction(scroll, index);
            return true;
        }
        return false;
    }

    /**
     * returnState must be read before setState(40) replaces engine.state. The slot stamp comes
     * last and uses the current turn, which blocks every try method that checks this slot.
     */
    private void startAction(int scroll, int index) {
        engine.tipIndex = scroll;
        engine.returnState = engine.state;
        engine.setState(40);
        board.marks[index] = board.turn;
    }

    /**
     * Shows a tip without moving the camera; true only if the slot was free.
     */
    private boolean tryStart(int scroll, int index) {
        if (board.marks[index] == -1) {
            startAction(scroll, index);
            return true;
        }
        return false;
    }

    /**
     * centerOn reads engine.pixelX and pixelY after setCursorTile, so the camera follows whatever
     * setCursorTile leaves there.
     */
    private void applyMove(int row, int col) {
        engine.setCursorTile(row, col);
        TileRenderer.centerOn(board.cameraBounds, engine.pixelX, engine.pixelY);
    }

    private boolean isAfter(int value) {
        return board.turn > value;
    }

    /**
     * Only the first building with this id is used, alive or not, and the result is false when
     * there is none. pieceKind and index become the id and owner tested by hasPiece.
     */
    private boolean tryUnitAction(int buildingKind, int pieceKind, int index) {
        Unit building;
        for (int i = 0; i < board.buildings.size(); i++) {
            building =  (Unit) board.buildings.elementAt(i);
            if (building.id == buildingKind) {
                return hasPiece(building.posX, building.posY, pieceKind, index);
            }
        }
        return false;
    }

    /**
     * Columns run up to mapWidth() and rows up to mapHeight(). Only the first tile in layer 0
     * whose marker equals tileKind is tested.
     */
    private boolean tryGridAction(int tileKind, int pieceKind, int index) {
        // layers is indexed [x][y], so x is passed to hasPiece as the row matched against tileX.
        for (int x = 0; x < engine.mapWidth(); x++) {
            for (int y = 0; y < engine.mapHeight(); y++) {
                int id = ((TileData) board.layers[0][x][y]).marker;
                if (id == tileKind) {
                    return hasPiece(x, y, pieceKind, index);
                }
            }
        }
        return false;
    }

    /**
     * A kind of -1 matches any id. The piece's owner must equal index.
     */
    private boolean hasPiece(int row, int col, int kind, int index) {
        // row is compared with tileX and col with tileY.
        for (int i = 0; i < board.units.size(); i++) {
            Piece u = (Piece) board.units.elementAt(i);
            if (((u.id == kind) || kind ==  -1) && u.tileX == row && u.tileY == col && u.owner == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts only owner 0 pieces, strictly inside both bounds. For example, inArea(3, 9, 5, 9)
     * accepts tileX 4 to 8 and tileY 6 to 8.
     */
    private boolean inArea(int minX, int maxX, int minY, int maxY) {
        for (int i = 0; i < board.units.size(); i++) {
            Piece u = (Piece) board.units.elementAt(i);
            if (u.owner == 0 && (u.tileX > minX && u.tileX < maxX) && (u.tileY > minY && u.tileY < maxY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pieces of any owner count.
     */
    private boolean hasPieceOf(int kind) {
        for (int i = 0; i < board.units.size(); i++) {
            Piece u = (Piece) board.units.elementAt(i);
            if (u.id == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Buildings of any owner count, but health must be above 0.
     */
    private boolean hasLivingUnit(int kind) {
        for (int i = 0; i < board.buildings.size(); i++) {
            Unit building =  (Unit) board.buildings.elementAt(i);
            if (building.id == kind && building.health > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like hasLivingUnit, but the building must also belong to owner 0.
     */
    private boolean hasReadyUnit(int kind) {
        for (int i = 0; i < board.buildings.size(); i++) {
            Unit building = (Unit) board.buildings.elementAt(i);
            if (building.id == kind && building.health > 0 && building.owner == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also true when the list is empty, or when every match is dead or held by another owner.
     */
    private boolean noneWithMode(int kind, int mode) {
        for (int i = 0; i < board.buildings.size(); i++) {
            Unit building = (Unit) board.buildings.elementAt(i);
            if (building.id == kind && building.health > 0 && building.owner == mode) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no piece has this owner.
     */
    private boolean noPieceOfKind(int index) {
        // An empty units list gives true.
        for (int i = 0; i < board.units.size(); i++) {
            Piece u = (Piece) board.units.elementAt(i);
            if (u.owner == index) {
                return false;
            }
        }
        return true;
    }

    /**
     * inBounds runs first, so the grid lookups only see valid cells; a rejected cell leaves
     * targetRow and targetCol as they were.
     */
    private void tryPickCell(int row, int col) {
        if (engine.rules.pathfinder.inBounds(row,col) && board.unitGrid[row][col] == null && canBuildAt(row, col)) {
            targetRow = row;
            targetCol = col;
        }
    }

    /**
     * Fires only on the exact turn; if the slot is busy or nothing is placed then, the step is not
     * retried on later turns.
     */
    private void actIfTurn(int turn, int cardKind, int scroll, int index) {
        if (board.turn == turn) {
            tryAct(cardKind, scroll, index);
        }
    }

    /**
     * The slot is tested before spawnPiece, so no cards are copied once it is stamped; the slot is
     * stamped only when at least one piece was placed.
     */
    private void tryAct(int cardKind, int scroll, int index) {
        if (board.marks[index] == -1 && spawnPiece(cardKind)) {
            startAction(scroll, index);
        }
    }

    /**
     * Copies every card of this id in layer 2 onto the card's own cell if it is empty. Otherwise
     * it tries the neighbours at x+1, x-1, y+1 and y-1 in that order.
     */
    private boolean spawnPiece(int kind) {
        boolean placed = false;
        // Cards are visited with x outer and y inner, so the camera ends on the last piece placed
        // in that order.
        for (int x = 0; x < engine.mapWidth(); x++) {
            for (int y = 0; y < engine.mapHeight(); y++) {
                Object card = board.layers[2][x][y];
                if (card != null && ((Piece) card).id == kind) {
                    Piece unit = (Piece) card;
                    // Each owner is capped at 19 pieces. Hitting the cap returns false at once,
                    // even if earlier cards were already placed in this call.
                    if ((unit.owner == 0 && (board.unitCount0 + 1) >= 20) ||
                            (unit.owner == 1 && (board.unitCount1 + 1) >= 20)) {
                        return false;
                    }
                    // Reset for each card so a cell chosen for an earlier card is not reused.
                    targetRow =  -1;
                    targetCol =  -1;
                    // The card's own cell only needs to be free of pieces; the neighbours must
                    // also pass the bounds, building and terrain tests in tryPickCell.
                    if (board.unitGrid[x][y] == null) {
                        targetRow = x;
                        targetCol = y;
                    } else {
                        // Example: a card at 4,4 whose cell is taken tries 5,4, then 3,4, 4,5 and
                        // 4,3, and keeps the first that passes.
                        tryPickCell(x + 1, y);
                        if (targetRow == -1) {
                            tryPickCell(x - 1, y);
                        }
                        if (targetRow == -1) {
                            tryPickCell(x, y + 1);
                        }
                        if (targetRow == -1) {
                            tryPickCell(x, y - 1);
                        }
                    }
                    // If no cell passed, this card places nothing and the loop moves on.
                    if (targetRow != -1) {
                        Piece nu = new Piece();
                        nu.tileX = (short) targetRow;
                        nu.tileY = (short) targetCol;
                        nu.life = 100;
                        nu.bonus = 0;
                        nu.typeId = unit.typeId;
                        nu.owner = unit.owner;
                        nu.stage = unit.stage;
                        nu.facing = unit.facing;
                        nu.id = unit.id;
                        board.units.addElement(nu);
                        // Writing unitGrid at once marks the cell as taken, so later cards in the
                        // same call skip it.
                        board.unitGrid[nu.tileX][nu.tileY] = nu;
                        applyMove(targetRow, targetCol);
                        // Any owner other than 0 counts toward unitCount1.
                        if (nu.owner == 0) {
                            board.unitCount0++;
                        } else {
                            board.unitCount1++;
                        }
                        placed = true;
                    }
                }
            }
        }
        return placed;
    }

    /**
     * A cell qualifies only if it has no building and its layer 0 kind is 0 or 1.
     */
    private boolean canBuildAt(int row, int col) {
        // terrain comes from layer 0, the same layer tryGridAction reads markers from.
        int terrain = ((TileData) board.layers[0][row][col]).kind;
        return (board.buildingGrid[row][col] == null) &&
                (terrain == 0 || terrain == 1);
    }
}
