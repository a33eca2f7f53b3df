package soft.game.battle;

public final class BattleEngine {
    public static int[] actionType;
    public static int[] actionX;
    public static int[] actionY;
    public static boolean actorPending;
    private static int actionTimer;
    public static int alertFlag;
    public static int alertX;
    public static int alertY;
    public static int cursorCol;
    public static int cursorRow;
    public static int cursorRow2;
    public static int currentUnit;
    public static boolean enabled = true;
    public static int endIndex;
    public static int[][] occupancy;
    public static int[][] reachMap;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static String statusText = "0";
    public static int[][] terrain;
    /**
     * Random per-run offset in 1000..9998 added to every stored stat, so code reading unitData
     * stats must subtract it to get the real number.
     */
    private static int valueOffset = (int) (Math.random() * 8999.0) + 1000;
    public static int[][] unitData;
    /**
     * Builds the reach map and action list for a unit's move, then faces it toward its target if
     * the target tile is reachable; otherwise clears the unit's state and sets busy.
     */
    private static void startMove(int unit) {
        // Pixel position to tile: 100 pixels per column and 85 per row, so x 350 and y 180 give
        // column 3, row 2.
        int colEnd = unitData[unit][3] / 100;
        int centerRow = unitData[unit][4] / 85;
        clearPathBuffer();
        reachMap = null;
        reachMap = new int[24][32];
        // Slot 15 holds a 1-based unit number; 0 or below means no target, which takes the outer
        // else.
        int target = unitData[unit][15] - 1;
        if (target >= 0) {
            int count = 0;
            int colStart = colEnd;
            // Scan a diamond of the unit's range around its own tile
            for (int row = centerRow - unitData[unit][11]; row <= unitData[unit][11] + centerRow; row++) {
                // Rows and columns outside the 24 by 32 grid are skipped, so a range reaching past
                // the map edge is clipped rather than failing.
                if (row >= 0 && row <= 23) {
                    for (int col = colStart; col <= colEnd; col++) {
                        // Terrain 2 tiles never enter the reach map or the action list.
                        if (col >= 0 && col <= 31 && terrain[row][col] != 2) {
                            // The unit's own tile is listed as an action but marked 0 in the reach
                            // map.
                            if (row == unitData[unit][6] && col == unitData[unit][5]) {
                                reachMap[row][col] = 0;
                                actionType[count] = 1;
                                actionX[count] = col * 100;
                                actionY[count] = row * 85;
                                count++;
                            } else if (occupancy != null) {
                                // Occupancy at or above baseOffset marks the tile 0; any other
                                // non-negative value, including 0, marks it 1 as reachable.
                                if (occupancy[row][col] >= GameData.baseOffset) {
                                    reachMap[row][col] = 0;
                                    actionType[count] = 1;
                                    actionX[count] = col * 100;
                                    actionY[count] = row * 85;
                                    count++;
                                } else if (occupancy[row][col] >= 0) {
                                    reachMap[row][col] = 1;
                                    actionType[count] = 1;
                                    actionX[count] = col * 100;
                                    actionY[count] = row * 85;
                                    count++;
                                }
                            }
                        }
                    }
                }
                // The row span starts as one column and grows by one on each side per row until
                // the centre row, then shrinks, tracing a diamond. With range 2: widths 1, 3, 5,
                // 3, 1.
                if (row < centerRow) {
                    colStart--;
                    colEnd++;
                } else {
                    colStart++;
                    colEnd--;
                }
            }
            // The target only counts as in reach if its own tile was marked 1 by the scan.
            if (reachMap[unitData[target][6]][unitData[target][5]] == 1) {
                int targetId = unitData[unit][15];
                if (targetId <= 0) {
                    unitData[unit][14] = 0;
                    GameMessage.pendingUnit = 0;
                    busy = true;
                    return;
                } else {
                    GameMessage.pendingUnit = targetId;
                    GameMessage.pendingCol = unitData[targetId - 1][5];
                    GameMessage.pendingRow = unitData[targetId - 1][6];
                    // Flag value is chosen at random from 34 to 41.
                    setUnitFlag(unit, ((int) (Math.random() * 8.0D)) + 34, unitData[unit][15]);
                    int currentTarget = unitData[unit][15];
                    if (currentTarget > 0) {
                        unitData[unit][14] = 2;
                        int unitCol = unitData[unit][5];
                        int unitRow = unitData[unit][6];
                        int targetCol = unitData[currentTarget - 1][5];
                        int targetRow = unitData[currentTarget - 1][6];
                        // Turn the unit toward its target
                        if (unitRow == targetRow) {
                            if (unitCol > targetCol) {
                                actionTimer = 0;
                                setUnitFacing(unit, 27);
                            } else if (unitCol < targetCol) {
                                actionTimer = 0;
                                setUnitFacing(unit, 23);
                            }
                        } else if (unitCol == targetCol) {
                            if (unitRow > targetRow) {
                                actionTimer = 0;
                                setUnitFacing(unit, 21);
                            } else if (unitRow < targetRow) {
                                actionTimer = 0;
                                setUnitFacing(unit, 25);
                            }
                        } else if (unitCol > targetCol) {
                            // For a diagonal target the horizontal side decides facing: a lower
                            // target column gives 27 and a higher one gives 23. Same tile leaves
                            // facing unchanged.
                            actionTimer = 0;
                            setUnitFacing(unit, 27);
                        } else if (unitCol < targetCol) {
                            actionTimer = 0;
                            setUnitFacing(unit, 23);
                        }
                    } else {
                        unitData[unit][14] = 0;
                        GameMessage.pendingUnit = 0;
                        busy = true;
                    }
                }
            } else {
                unitData[unit][14] = 0;
                GameMessage.pendingUnit = 0;
                busy = true;
            }
        } else {
            unitData[unit][14] = 0;
            GameMessage.pendingUnit = 0;
            busy = true;
        }
    }

    public static boolean busy;
    public static boolean hasTarget;
    /**
     * A spell is only queued when none is pending, so a second call before castSpellId is cleared
     * is ignored.
     */
    private static void queueAction(int spellId) {
        if (spellId > 0 && castSpellId == 0) {
            cursorRow = 0;
            castSpellId = spellId;
        }
    }

    public static int castSpellId;
    /**
     * Returns true only when a unit was placed; the grids must already be built or nothing
     * happens.
     */
    private static boolean spawnUnit(int slot) {
        int type = GameData.slotStates[slot][0];
        if (occupancy == null || reachMap == null) {
            return false;
        }
        int row;
        int col;
        // A stored position of column 0 and row 0 means pick a random tile instead.
        if ((GameData.slotStates[slot][1] == 0 && GameData.slotStates[slot][2] == 0)) {
            row = (int) (Math.random() * 24.0);
            col = (int) (Math.random() * 32.0);
        } else {
            row = GameData.slotStates[slot][2];
            col = GameData.slotStates[slot][1];
        }
        int pathCount = PathFinder.pathLength;
        boolean free = true;
        if (PathFinder.pathXs != null) {
            if (PathFinder.pathYs != null) {
                for (int k = 0; k < pathCount; k++) {
                    if (PathFinder.pathXs[k] == row && PathFinder.pathYs[k] == col) {
                        free = false;
                    }
                }
            }
        }
        if (free) {
            if (terrain[row][col] == 1) {
                if (occupancy[row][col] == 0) {
                    // Slot 0 of a unit row being 0 marks the endIndex slot as unused.
                    if (unitData[endIndex][0] == 0) {
                        occupancy[row][col] = endIndex;
                        int unit = endIndex;
                        if (GameData.itemNames[type] != null) {
                            // Comma-separated unit definition
                            String[] fields = GameData.itemNames[type].split(",");
                            // The definition must hold at least 49 numeric fields; fewer, or any
                            // non-number, throws.
                            int scale = Integer.parseInt(fields[21]);
                            int bonus = Integer.parseInt(fields[47]);
                            unitData[unit][0] = Integer.parseInt(fields[2]);
                            unitData[unit][7] = Integer.parseInt(fields[3]);
                            unitData[unit][8] = Integer.parseInt(fields[4]);
                            unitData[unit][3] = tileCenterX(Integer.parseInt(fields[5]));
                            unitData[unit][4] = tileCenterY(Integer.parseInt(fields[6]));
                            unitData[unit][5] = Integer.parseInt(fields[5]);
                            unitData[unit][6] = Integer.parseInt(fields[6]);
                            unitData[unit][14] = Integer.parseInt(fields[7]);
                            unitData[unit][10] = Integer.parseInt(fields[8]);
                            unitData[unit][11] = Integer.parseInt(fields[9]);
                            unitData[unit][15] = Integer.parseInt(fields[10]);
                            unitData[unit][16] = Integer.parseInt(fields[11]);
                            unitData[unit][1] = Integer.parseInt(fields[12]);
                            unitData[unit][2] = Integer.parseInt(fields[13]);
                            // Slots 12 and 21, and 13 and 22, start equal. With offset 4000, field
                            // 10, scale 3 and bonus 5, both get 4035.
                            unitData[unit][12] = ((valueOffset + (Integer.parseInt(fields[14]) * scale)) + bonus);
                            unitData[unit][21] = ((valueOffset + (Integer.parseInt(fields[14]) * scale)) + bonus);
                            unitData[unit][13] = (valueOffset + (Integer.parseInt(fields[15]) * scale));
                            unitData[unit][22] = (valueOffset + (Integer.parseInt(fields[15]) * scale));
                            unitData[unit][23] = (valueOffset + (Integer.parseInt(fields[16]) * scale));
                            unitData[unit][24] = (valueOffset + (Integer.parseInt(fields[17]) * scale));
                            unitData[unit][25] = (valueOffset + (Integer.parseInt(fields[18]) * scale));
                            unitData[unit][26] = (valueOffset + (Integer.parseInt(fields[19]) * scale));
                            unitData[unit][20] = Integer.parseInt(fields[20]);
                            unitData[unit][9] = (valueOffset + scale);
                            unitData[unit][17] = 0;
                            unitData[unit][18] = 0;
                            unitData[unit][19] = 0;
                            unitData[unit][27] = 0;
                            unitData[unit][28] = 0;
                            // Types below 50 get only the offset in slot 29; others add field 38.
                            if (type < 50) {
                                unitData[unit][29] = (valueOffset + 0);
                            } else {
                                unitData[unit][29] = (valueOffset + Integer.parseInt(fields[38]));
                            }
                            unitData[unit][30] = 0;
                            unitData[unit][31] = 0;
                            unitData[unit][32] = Integer.parseInt(fields[1]);
                            unitData[unit][33] = Integer.parseInt(fields[2]);
                            unitData[unit][34] = Integer.parseInt(fields[22]);
                            unitData[unit][35] = Integer.parseInt(fields[23]);
                            unitData[unit][36] = Integer.parseInt(fields[24]);
                            unitData[unit][37] = Integer.parseInt(fields[25]);
                            unitData[unit][38] = Integer.parseInt(fields[26]);
                            unitData[unit][39] = Integer.parseInt(fields[27]);
                            unitData[unit][40] = Integer.parseInt(fields[28]);
                            unitData[unit][41] = Integer.parseInt(fields[29]);
                            unitData[unit][42] = Integer.parseInt(fields[30]);
                            unitData[unit][43] = Integer.parseInt(fields[31]);
                            unitData[unit][44] = Integer.parseInt(fields[32]);
                            unitData[unit][45] = Integer.parseInt(fields[33]);
                            unitData[unit][46] = Integer.parseInt(fields[34]);
                            unitData[unit][47] = Integer.parseInt(fields[35]);
                            unitData[unit][48] = Integer.parseInt(fields[36]);
                            unitData[unit][49] = Integer.parseInt(fields[37]);
                            unitData[unit][50] = Integer.parseInt(fields[39]);
                            unitData[unit][51] = Integer.parseInt(fields[40]);
                            unitData[unit][52] = Integer.parseInt(fields[41]);
                            unitData[unit][53] = Integer.parseInt(fields[42]);
                            unitData[unit][54] = Integer.parseInt(fields[43]);
                            unitData[unit][55] = Integer.parseInt(fields[44]);
                            unitData[unit][56] = Integer.parseInt(fields[45]);
                            unitData[unit][57] = Integer.parseInt(fields[46]);
                            unitData[unit][58] = Integer.parseInt(fields[48]);
                        }
                        // Replaces the position parsed from the definition with the tile actually
                        // chosen.
                        unitData[endIndex][3] = tileCenterX(col);
                        unitData[endIndex][4] = tileCenterY(row);
                        unitData[endIndex][5] = col;
                        unitData[endIndex][6] = row;
                        // currentUnit is 1-based here; 0 would index row -1 and throw.
                        int dx = unitData[currentUnit - 1][3] - unitData[endIndex][3];
                        if (dx < 0) {
                            dx = -dx;
                        }
                        int dy = unitData[currentUnit - 1][4] - unitData[endIndex][4];
                        if (dy < 0) {
                            dy = -dy;
                        }
                        // Spawned close to the current unit
                        if (dx < 800 && dy < 480) {
                            // Within 800 pixels across and 480 down, about 8 columns and 5 to 6
                            // rows, the spawn position is flagged for an alert.
                            alertFlag = 1;
                            alertX = unitData[endIndex][3];
                            alertY = unitData[endIndex][4];
                        }
                        endIndex++;
                        // Once endIndex reaches defaultSpeed it restarts at baseOffset + 10 rather
                        // than 0.
                        if (endIndex >= GameData.defaultSpeed) {
                            endIndex = GameData.baseOffset + 10;
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
