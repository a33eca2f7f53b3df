package soft.game.battle;
import java.lang.reflect.Array;

public final class BattleEngine {
    // Offset added to the stat values stored in unitData.
    private static int valueOffset = (int) (Math.random() * 8999.0d) + 1000;
    public static String displayText = "0";
    public static String detailText = "0";
    public static String statusText = "0";
    public static boolean enabled = true;
    public static int baseY = 0;
    public static int count = 0;
    public static int eventCount = 0;
    public static int playerCount = 1;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int[][] unitData;
    public static int castSpellId;
    public static int cursorRow;
    public static int attackX;
    public static int attackY;
    public static int[] actionType;
    public static int[] actionX;
    public static int[] actionY;
    public static int[][] terrain;
    public static int[][] occupancy;
    public static int[][] reachMap;
    public static boolean awaitingTarget;
    public static boolean busy;
    public static int currentUnit;
    private static int pathLength;
    public static boolean pathBlocked;
    public static boolean actionDone;
    public static int cursorX;
    public static int cursorY;
    public static int[] lastX;
    public static int[] lastY;
    public static int alertX;
    public static boolean hasPendingAction;
    public static boolean hasMoveInfo;
    public static int flag;
    private static int pendingArgCount;
    public static int activeUnit;
    public static int inventoryColumn;
    private static int[] dirtyFlags;
    private static int actionCooldown;
    private static int delayTicks;
    private static int hintIndex;
    private static int hintTimer;
    public static int pendingUnit;
    public static int pendingKind;
    private static int frameTimer;
    public static int[] inventory;

    /**
     * Keys 1 to 5 pick inventory[0..4], whose non-zero entries are 1-based unit numbers used as
     * the item's recipient. Key 9 cancels, puts the active unit back in state 1 and returns the
     * cursor to its tile.
     */
    public static void selectItemSlot(int key) {
        if (key - 1 >= 0 && key - 1 < 5) {
            if (inventory[key - 1] > 0 && activeUnit > 0) {
                unitData[activeUnit - 1][14] = 2;
                // pendingArgCount keeps the 1-based number, so 0 still means "nothing pending".
                // applyItemAction subtracts 1 before indexing unitData.
                pendingArgCount = inventory[key - 1];
                hasPendingAction = true;
            }
        } else if (key == 9) {
            if (activeUnit > 0) {
                unitData[activeUnit - 1][14] = 1;
                cursorX = unitData[activeUnit - 1][5];
                cursorY = unitData[activeUnit - 1][6];
            }
            GameMessage.message = "";
            GameMessage.detail = "";
            hasMoveInfo = false;
            actionDone = true;
        }
    }

    public static void moveToTile(int screenX, int screenY) {
        int middle;
        int left;
        int centerX;
        int right;
        int top;
        if (!busy) {
            // Tiles are 100 pixels wide and 85 high on a 32 by 24 grid. For example, scrollX =
            // -250 with screenX = 60 gives (250 + 60) / 100 = tile 3.
            int tileX = (Math.abs(scrollX) + screenX) / 100;
            int tileY = (Math.abs(scrollY) + screenY) / 85;
            if (tileX < 0) {
                tileX = 0;
            } else if (tileX > 31) {
                tileX = 31;
            }
            if (tileY < 0) {
                tileY = 0;
            } else if (tileY > 23) {
                tileY = 23;
            }
            // Either coordinate must be positive, so a click on tile (0,0) is ignored.
            if (tileX > 0 || tileY > 0) {
                occupancy = null;
                // Occupancy is rebuilt from scratch on every click. Each cell holds unit index +
                // 1, so 0 means empty, and a later unit overwrites an earlier one on shared cells.
                occupancy = (int[][]) Array.newInstance((Class<?>) Integer.TYPE, 24, 32);
                int i5 = 0;
                for (int i6 = 0; i6 < GameData.unitCount; i6++) {
                    if (unitData[i6][0] == 1) {
                        // Large units occupy a 3x3 block around their tile.
                        if (unitData[i6][20] == 1) {
                            left = unitData[i6][5] - 1;
                            centerX = unitData[i6][5];
                            right = unitData[i6][5] + 1;
                            top = unitData[i6][6] - 1;
                            middle = unitData[i6][6];
                            int bottom = unitData[i6][6] + 1;
                            if (left < 0) {
                                left = 0;
                            }
                            if (right > 32) {
                                right = 32;
                            }
                            if (top < 0) {
                                top = 0;
                            }
                            if (bottom > 24) {
                                bottom = 24;
                            }
                            occupancy[top][left] = i6 + 1;
                            occupancy[top][centerX] = i6 + 1;
                            occupancy[top][right] = i6 + 1;
                            occupancy[middle][left] = i6 + 1;
                            occupancy[middle][centerX] = i6 + 1;
                            occupancy[middle][right] = i6 + 1;
                            occupancy[bottom][left] = i6 + 1;
                            occupancy[bottom][centerX] = i6 + 1;
                            occupancy[bottom][right] = i6 + 1;
                        } else {
                            occupancy[unitData[i6][6]][unitData[i6][5]] = i6 + 1;
                        }
                        if (tileX == unitData[i6][5] && tileY == unitData[i6][6]) {
                            i5 = i6 + 1;
                        }
                    }
                }
                // In battle mode a click never selects a unit, so it falls through to movement.
                if (GameData.battleMode) {
                    i5 = 0;
                }
                if (i5 != 0) {
                    // Only units whose column 7 is exactly 100 react to being clicked.
                    if (unitData[i5 - 1][7] != 100) {
                        return;
                    }
                    unitData[i5 - 1][51] = 0;
                    // Column 14 of the clicked unit selects the script in
                    // TextTables.dialogueScripts. A value of 0 starts nothing.
                    if (unitData[i5 - 1][50] == 0 && unitData[i5 - 1][14] > 0) {
                        GameData.lastSelection = i5 - 1;
                        GameData.textLength = TextTables.dialogueScripts[unitData[i5 - 1][14]].length;
                        GameData.targetIndex = unitData[i5 - 1][14];
                        GameData.queueHead = 0;
                        return;
                    }
                    return;
                }
                // This path always moves the first unit, whichever unit was active before.
                currentUnit = 1;
                unitData[currentUnit - 1][14] = 0;
                if (PathFinder.found && terrain[tileY][tileX] != 2) {
                    int i8 = currentUnit - 1;
                    // Columns 3 and 4 are pixel positions, while columns 5 and 6 are tile
                    // positions. Dividing by the tile size turns the former into the latter.
                    int startX = unitData[i8][3] / 100;
                    int startY = unitData[i8][4] / 85;
                    busy = true;
                    PathFinder.findPath(startX, startY, tileX, tileY);
                    PathFinder.buildPath(tileX, tileY);
                    pathLength = PathFinder.pathLength;
                    if (pathLength > 0) {
                        // A path of exactly one entry is treated as already standing on the
                        // target, so the move is committed without stepping.
                        if (pathLength <= 1) {
                            busy = false;
                            if (i8 < GameData.baseOffset) {
                                commitMove(i8);
                                return;
                            }
                            return;
                        } else if (!awaitingTarget) {
                            // Each party member from the last down to the second heads for the
                            // current tile of the member ahead of it. This makes the party trail
                            // the leader. It is skipped while a target is awaited.
                            for (int i9 = GameData.baseOffset - 1; i9 > 0; i9--) {
                                unitData[i9][17] = tileCenterX(unitData[i9 - 1][5]);
                                unitData[i9][18] = tileCenterY(unitData[i9 - 1][6]);
                            }
                        }
                        // Entry pathLength - 2 is read as the next tile to step to. Decreasing
                        // pathLength by 2 afterwards marks that step as consumed.
                        int i10 = pathLength - 2;
                        if (i10 < 0) {
                            i10 = 0;
                        }
                        int i11 = PathFinder.pathXs[i10];
                        int i12 = PathFinder.pathYs[i10];
                        if (i8 < GameData.baseOffset) {
                            // Action 2 with the target in pixels is queued only for party units
                            // (index below baseOffset).
                            actionType[0] = 2;
                            actionX[0] = tileX * 100;
                            actionY[0] = tileY * 85;
                            unitData[i8][17] = tileCenterX(i11);
                            unitData[i8][18] = tileCenterY(i12);
                            pathLength -= 2;
                            return;
                        } else if (reachMap[i12][i11] == 1) {
                            unitData[i8][17] = tileCenterX(i11);
                            unitData[i8][18] = tileCenterY(i12);
                            pathLength -= 2;
                            return;
                        } else {
                            busy = false;
                            return;
                        }
                    }
                    // Reached only when the path is empty: the target is unreachable, and a party
                    // unit stays put with a message.
                    busy = false;
                    if (i8 < GameData.baseOffset) {
                        commitMove(i8);
                        GameMessage.messageType = 3;
                        GameMessage.message = "无法到达目标!请尝试绕行.";
                    }
                }
            }
        }
    }

    /**
     * Returns true when PathFinder produced a path of any length, and leaves that length in
     * pathLength.
     */
    private static boolean planPath(int unitNumber, int targetX, int targetY) {
        int i4 = unitNumber - 1;
        PathFinder.findPath(unitData[i4][3] / 100, unitData[i4][4] / 85, targetX, targetY);
        PathFinder.buildPath(targetX, targetY);
        pathLength = PathFinder.pathLength;
        return pathLength > 0;
    }

    public static void updateUnitEffects() {
        for (int i = 0; i < GameData.unitCount; i++) {
            // Party units react to terrain types 3 and 4 unless moveSpeed is 14. Their column 8
            // codes 33 to 36 map to flags 1 to 4. Other units use codes 29 to 32 for the same
            // flags.
            if (i < GameData.baseOffset) {
                int i2 = unitData[i][5];
                int i3 = unitData[i][6];
                if (terrain[i3][i2] == 3) {
                    if (GameData.moveSpeed != 14) {
                        tryStartWave(i, 1, GameData.needRedraw);
                    }
                } else if (terrain[i3][i2] == 4 && GameData.moveSpeed != 14) {
                    tryStartWave(i, 0, GameData.needRedraw);
                }
                if (unitData[i][8] == 33) {
                    setUnitFlag(i, 1);
                } else if (unitData[i][8] == 34) {
                    setUnitFlag(i, 2);
                } else if (unitData[i][8] == 35) {
                    setUnitFlag(i, 3);
                } else if (unitData[i][8] == 36) {
                    setUnitFlag(i, 4);
                }
            } else if (unitData[i][8] == 29) {
                setUnitFlag(i, 1);
            } else if (unitData[i][8] == 30) {
                setUnitFlag(i, 2);
            } else if (unitData[i][8] == 31) {
                setUnitFlag(i, 3);
            } else if (unitData[i][8] == 32) {
                setUnitFlag(i, 4);
            }
        }
    }

    /**
     * Action 1 uses the selected item, 2 gives it to another unit, 3 discards it, and anything
     * else just clears the pending action.
     */
    public static void applyItemAction(int action) {
        if (action == 1) {
            if (pendingArgCount > 0 && activeUnit > 0) {
                int i2 = pendingArgCount - 1;
                int i3 = activeUnit - 1;
                // The slot at inventoryColumn must hold a non-zero item id, because ids index
                // herbTable from 1. An id of 0 would read index -1 and throw.
                int i5 = unitData[i3][inventoryColumn];
                String[] split = GameData.herbTable[i5 - 1].split(",");
                // In an herbTable entry, comma field 1 above 0 marks the item usable or
                // discardable. Fields 2 and 3 add to columns 12 and 13. Fields 4 and 5, when
                // positive, clear columns 27 and 28.
                if (Integer.parseInt(split[1]) > 0) {
                    // The item is removed before the stats change, so the same slot cannot be
                    // spent twice.
                    unitData[i3][inventoryColumn] = 0;
                    int parseInt = Integer.parseInt(split[2]);
                    int parseInt2 = Integer.parseInt(split[3]);
                    int parseInt3 = Integer.parseInt(split[4]);
                    int parseInt4 = Integer.parseInt(split[5]);
                    int i6 = unitData[i2][21] - valueOffset;
                    int i7 = unitData[i2][12] - valueOffset;
                    int i8 = unitData[i2][22] - valueOffset;
                    int i9 = unitData[i2][13] - valueOffset;
                    if (parseInt3 > 0) {
                        unitData[i2][27] = 0;
                    }
                    if (parseInt4 > 0) {
                        unitData[i2][28] = 0;
                    }
                    int i10 = i9;
                    int i11 = i7 + parseInt;
                    // Gains are capped by columns 21 and 22. For example, current 40, cap 50 and a
                    // heal of 30 give 50.
                    if (i11 > i6) {
                        i11 = i6;
                    }
                    int i12 = i10 + parseInt2;
                    if (i12 > i8) {
                        i12 = i8;
                    }
                    unitData[i2][12] = i11 + valueOffset;
                    unitData[i2][13] = i12 + valueOffset;
                    actionDone = false;
                    hasPendingAction = false;
                    hasMoveInfo = false;
                    GameMessage.pendingId = 0;
                    attackX = unitData[i2][5] * 100;
                    attackY = unitData[i2][6] * 85;
                    castSpellId = 10;
                    frameTimer = 15;
                    GameMessage.message = "";
                    GameMessage.detail = "";
                    // The floating text shows the gain after capping, so the example above shows
                    // 10, not 30, and a unit already at its cap shows nothing.
                    int i13 = i11 - i7;
                    if (i13 > 0) {
                        addFloatText(i2, 1, i13);
                    }
                    int i14 = activeUnit - 1;
                    // Using or giving an item ends the unit's turn through state 2 and
                    // nextUnitTurn. Discarding does not.
                    unitData[i14][14] = 2;
                    nextUnitTurn();
                    return;
                }
                GameMessage.messageType = 5;
                GameMessage.message = "此物品不能使用.";
                return;
            }
            return;
        } else if (action == 2) {
            int i15 = pendingArgCount - 1;
            int i16 = activeUnit - 1;
            if (i16 == i15) {
                GameData.titleText = "不能把自己的物品交给自己.";
                GameMessage.message = "";
                GameMessage.detail = "";
                hasPendingAction = false;
                return;
            }
            int i17 = unitData[i16][inventoryColumn];
            boolean z2 = true;
            // Columns 42 to 49 are the recipient's eight bag slots, filled in that order. z2 stays
            // true only when all eight are taken.
            if (unitData[i15][42] == 0) {
                unitData[i15][42] = i17;
                unitData[i16][inventoryColumn] = 0;
                z2 = false;
            } else if (unitData[i15][43] == 0) {
                unitData[i15][43] = i17;
                unitData[i16][inventoryColumn] = 0;
                z2 = false;
            } else if (unitData[i15][44] == 0) {
                unitData[i15][44] = i17;
                unitData[i16][inventoryColumn] = 0;
                z2 = false;
            } else if (unitData[i15][45] == 0) {
                unitData[i15][45] = i17;
                unitData[i16][inventoryColumn] = 0;
                z2 = false;
            } else if (unitData[i15][46] == 0) {
                unitData[i15][46] = i17;
                unitData[i16][inventoryColumn] = 0;
                z2 = false;
            } else if (unitData[i15][47] == 0) {
                unitData[i15][47] = i17;
                unitData[i16][inventoryColumn] = 0;
                z2 = false;
            } else if (unitData[i15][48] == 0) {
                unitData[i15][48] = i17;
                unitData[i16][inventoryColumn] = 0;
                z2 = false;
            } else if (unitData[i15][49] == 0) {
                unitData[i15][49] = i17;
                unitData[i16][inventoryColumn] = 0;
                z2 = false;
            }
            if (!z2) {
                GameMessage.message = "";
                GameMessage.detail = "";
                hasPendingAction = false;
                actionDone = false;
                hasMoveInfo = false;
                GameMessage.pendingId = 0;
                int i18 = activeUnit - 1;
                unitData[i18][14] = 2;
                nextUnitTurn();
                return;
            }
            hasPendingAction = false;
            GameMessage.messageType = 3;
            GameMessage.message = "对方背包已满.";
            return;
        } else if (action == 3) {
            int i19 = activeUnit - 1;
            int i20 = unitData[i19][inventoryColumn];
            if (Integer.parseInt(GameData.herbTable[i20 - 1].split(",")[1]) > 0) {
                unitData[i19][inventoryColumn] = 0;
                // A discard puts the unit back in state 1 with actionDone set, so the unit can
                // still act this turn.
                unitData[activeUnit - 1][14] = 1;
                GameMessage.message = "";
                GameMessage.detail = "";
                hasPendingAction = false;
                hasMoveInfo = false;
                actionDone = true;
                return;
            }
            GameMessage.messageType = 3;
            GameMessage.message = "特殊物品不能丢弃.";
            return;
        } else {
            hasPendingAction = false;
            return;
        }
    }

    public static void onTileClicked(int screenX, int screenY) {
        // While actionCooldown is positive, all clicks are dropped before any state changes.
        if (actionCooldown > 0) {
            return;
        }
        int tileX = (Math.abs(scrollX) + screenX) / 100;
        int tileY = (Math.abs(scrollY) + screenY) / 85;
        if (tileX < 0) {
            tileX = 0;
        } else if (tileX > 31) {
            tileX = 31;
        }
        if (tileY < 0) {
            tileY = 0;
        } else if (tileY > 23) {
            tileY = 23;
        }
        // Unit numbers at or above about baseOffset + 10 are treated as targets rather than as
        // party members or bystanders.
        int i8 = GameData.baseOffset + 10;
        if (tileX > 0 || tileY > 0) {
            int i9 = currentUnit - 1;
            occupancy = null;
            occupancy = (int[][]) Array.newInstance((Class<?>) Integer.TYPE, 24, 32);
            int i10 = 0;
            for (int i11 = 0; i11 < GameData.unitCount; i11++) {
                if (unitData[i11][0] == 1) {
                    if (unitData[i11][20] == 1) {
                        int i12 = unitData[i11][5] - 1;
                        int i13 = unitData[i11][5];
                        int i14 = unitData[i11][5] + 1;
                        int i3 = unitData[i11][6] - 1;
                        int i7 = unitData[i11][6];
                        int i6 = unitData[i11][6] + 1;
                        if (i12 < 0) {
                            i12 = 0;
                        }
                        if (i14 > 32) {
                            i14 = 32;
                        }
                        if (i3 < 0) {
                            i3 = 0;
                        }
                        if (i6 > 24) {
                            i6 = 24;
                        }
                        occupancy[i3][i12] = i11 + 1;
                        occupancy[i3][i13] = i11 + 1;
                        occupancy[i3][i14] = i11 + 1;
                        occupancy[i7][i12] = i11 + 1;
                        occupancy[i7][i13] = i11 + 1;
                        occupancy[i7][i14] = i11 + 1;
                        occupancy[i6][i12] = i11 + 1;
                        occupancy[i6][i13] = i11 + 1;
                        occupancy[i6][i14] = i11 + 1;
                    } else {
                        occupancy[unitData[i11][6]][unitData[i11][5]] = i11 + 1;
                    }
                    if (tileX == unitData[i11][5] && tileY == unitData[i11][6]) {
                        i10 = i11 + 1;
                    } else if (GameMessage.pendingId > 0 && tileX == GameMessage.targetX && tileY == GameMessage.targetY) {
                        i10 = i11 + 1;
                    } else if (occupancy[tileY][tileX] > i8 && !GameData.paused) {
                        i10 = i11 + 1;
                    }
                }
            }
            if (i10 == 0) {
                // Moving to an empty tile needs a party unit in state 0 and a tile marked
                // reachable.
                if (currentUnit - 1 >= GameData.baseOffset || unitData[i9][14] != 0 || reachMap[tileY][tileX] != 1) {
                    return;
                }
                int i15 = currentUnit - 1;
                boolean z = true;
                // Party members may not move more than 6 tiles away from each other.
                for (int i18 = 0; i18 < GameData.baseOffset; i18++) {
                    if (i18 != i15 && unitData[i18][0] == 1) {
                        int i19 = unitData[i18][5];
                        int i20 = unitData[i18][6];
                        int dx = Math.abs(tileX - i19);
                        int dy = Math.abs(tileY - i20);
                        // The limit is checked per axis, so a 6-by-6 diagonal offset is still
                        // allowed while 7 on either axis is not.
                        if (dx > 6 || dy > 6) {
                            z = false;
                        }
                    }
                }
                if (z) {
                    pathLength = 0;
                    cursorX = tileX;
                    cursorY = tileY;
                    // Records the tile the unit stood on before this move starts.
                    lastX[i9] = unitData[i9][5];
                    lastY[i9] = unitData[i9][6];
                    if (unitData[i9][14] == 0) {
                        unitData[i9][14] = 1;
                    }
                    clearPathBuffer();
                    followPath(currentUnit, tileX, tileY);
                    return;
                }
                GameMessage.messageType = 5;
                GameMessage.message = TextTables.downloadMessages[28];
                return;
            }
            if (currentUnit - 1 >= GameData.baseOffset) {
                return;
            }
            if (unitData[i9][14] == 0) {
                // Clicking the unit's own tile skips the move and goes straight to state 1.
                if (tileY == unitData[i9][6] && tileX == unitData[i9][5]) {
                    unitData[i9][14] = 1;
                    pathLength = 0;
                    lastX[i9] = unitData[i9][5];
                    lastY[i9] = unitData[i9][6];
                    actionDone = true;
                    return;
                } else if (i10 > 0 && !GameData.paused && occupancy[tileY][tileX] >= GameData.baseOffset + 10) {
                    unitData[i9][15] = occupancy[tileY][tileX];
                    castSpell2(dirtyFlags[i9]);
                    return;
                } else {
                    return;
                }
            }
            if (unitData[i9][14] == 1) {
                if (!GameData.paused) {
                    if (occupancy[tileY][tileX] >= GameData.baseOffset + 10) {
                        unitData[i9][15] = occupancy[tileY][tileX];
                        castSpell2(dirtyFlags[i9]);
                        return;
                    }
                    if (tileY == unitData[i9][6] && tileX == unitData[i9][5]) {
                        clearReachable();
                        pathLength = 0;
                        actionDone = true;
                        return;
                    }
                }
                return;
            } else if (unitData[i9][14] != 2) {
                return;
            } else {
                int i21 = occupancy[tileY][tileX];
                int i22 = GameData.baseOffset + 10;
                if (tileY == unitData[i9][6] && tileX == unitData[i9][5]) {
                    clearReachable();
                    pathLength = 0;
                    unitData[i9][14] = 1;
                    actionDone = true;
                    return;
                }
                if (occupancy[tileY][tileX] >= i22 && reachMap[tileY][tileX] == 1) {
                    // A second click on the already chosen target only turns the unit to face it.
                    // 30 and 24 face along x, and 21 and 27 face along y. The x direction wins
                    // unless the unit shares neither row nor column with the target and the
                    // clicked tile.
                    if (unitData[i9][15] == i21) {
                        int i23 = unitData[i9][5];
                        int i24 = unitData[i9][6];
                        int i25 = unitData[i21 - 1][5];
                        int i26 = unitData[i21 - 1][6];
                        if (i24 != i26 && i24 != tileY) {
                            if (i23 != i25 && i23 != tileX) {
                                if (i23 > i25) {
                                    setUnitFlag(i9, 30);
                                    return;
                                } else if (i23 < i25) {
                                    setUnitFlag(i9, 24);
                                    return;
                                } else {
                                    return;
                                }
                            } else if (i24 > i26) {
                                setUnitFlag(i9, 21);
                                return;
                            } else if (i24 < i26) {
                                setUnitFlag(i9, 27);
                                return;
                            } else {
                                return;
                            }
                        } else if (i23 > i25) {
                            setUnitFlag(i9, 30);
                            return;
                        } else if (i23 < i25) {
                            setUnitFlag(i9, 24);
                            return;
                        } else {
                            return;
                        }
                    }
                    // A first click on a target stores it as pending and marks spell targets. Only
                    // the next click on the same unit acts on it.
                    unitData[i9][15] = i21;
                    GameMessage.pendingId = i21;
                    GameMessage.targetX = unitData[i21 - 1][5];
                    GameMessage.targetY = unitData[i21 - 1][6];
                    markSpellTargets(pendingUnit - 1, pendingKind, GameMessage.pendingId);
                    return;
                }
                return;
            }
        } else {
            return;
        }
    }

    private static void followPath(int unitNumber, int targetX, int targetY) {
        int i4 = unitNumber - 1;
        int startX = unitData[i4][3] / 100;
        int startY = unitData[i4][4] / 85;
        // Start and target are the same tile, so no step is taken and the unit goes to state 1.
        if (startX == targetX && startY == targetY) {
            unitData[i4][17] = 0;
            unitData[i4][18] = 0;
            busy = false;
            unitData[i4][14] = 1;
        } else {
            busy = true;
            PathFinder.findPath(startX, startY, targetX, targetY);
            PathFinder.buildPath(targetX, targetY);
            pathLength = PathFinder.pathLength;
            if (pathLength > 1) {
                if (!awaitingTarget) {
                    for (int i5 = GameData.baseOffset - 1; i5 > 0; i5--) {
                        unitData[i5][17] = tileCenterX(unitData[i5 - 1][5]);
                        unitData[i5][18] = tileCenterY(unitData[i5 - 1][6]);
                    }
                }
                int i6 = pathLength - 2;
                int i7 = PathFinder.pathXs[i6];
                int i8 = PathFinder.pathYs[i6];
                if (i4 < GameData.baseOffset) {
                    actionType[0] = 2;
                    actionX[0] = targetX * 100;
                    actionY[0] = targetY * 85;
                    unitData[i4][17] = tileCenterX(i7);
                    unitData[i4][18] = tileCenterY(i8);
                    pathLength -= 2;
                    return;
                } else {
                    boolean z = false;
                    // Only large units check their footprint. If occupancy has not been built yet,
                    // the step is allowed.
                    if (unitData[i4][20] != 1 || occupancy == null) {
                        z = true;
                    } else {
                        // Area a large unit would cover after its next step.
                        int i9 = unitData[i4][5] - 1;
                        int i10 = unitData[i4][5] + 1;
                        int i11 = unitData[i4][6] - 1;
                        int i12 = unitData[i4][6] + 1;
                        if (i7 > startX && i8 > startY) {
                            i9 = unitData[i4][5] - 1;
                            i10 = unitData[i4][5] + 2;
                            i11 = unitData[i4][6] - 1;
                            i12 = unitData[i4][6] + 2;
                        } else if (i7 < startX && i8 < startY) {
                            i9 = unitData[i4][5] - 2;
                            i10 = unitData[i4][5] + 1;
                            i11 = unitData[i4][6] - 2;
                            i12 = unitData[i4][6] + 1;
                        } else if (i7 > startX && i8 < startY) {
                            i9 = unitData[i4][5] - 1;
                            i10 = unitData[i4][5] + 2;
                            i11 = unitData[i4][6] - 2;
                            i12 = unitData[i4][6] + 1;
                        } else if (i7 < startX && i8 > startY) {
                            i9 = unitData[i4][5] - 2;
                            i10 = unitData[i4][5] + 1;
                            i11 = unitData[i4][6] - 1;
                            i12 = unitData[i4][6] + 2;
                        } else if (i7 > startX) {
                            i9 = unitData[i4][5] - 1;
                            i10 = unitData[i4][5] + 2;
                        } else if (i7 < startX) {
                            i9 = unitData[i4][5] - 2;
                            i10 = unitData[i4][5] + 1;
                        } else if (i8 > startY) {
                            i11 = unitData[i4][6] - 1;
                            i12 = unitData[i4][6] + 2;
                        } else if (i8 < startY) {
                            i11 = unitData[i4][6] - 2;
                            i12 = unitData[i4][6] + 1;
                        }
                        z = true;
                        for (; i11 <= i12; i11++) {
                            for (int i13 = i9; i13 <= i10; i13++) {
                                if (i13 < 0) {
                                    i13 = 0;
                                } else if (i13 > 31) {
                                    i13 = 31;
                                }
                                if (i11 < 0) {
                                    i11 = 0;
                                } else if (i11 > 23) {
                                    i11 = 23;
                                }
                                // Occupancy stores index + 1, which equals unitNumber, so the
                                // moving unit does not block itself.
                                if (occupancy[i11][i13] > 0 && occupancy[i11][i13] != unitNumber) {
                                    z = false;
                                }
                            }
                        }
                    }
                    if (z) {
                        if (reachMap[i8][i7] == 1) {
                            unitData[i4][14] = 1;
                            unitData[i4][17] = tileCenterX(i7);
                            unitData[i4][18] = tileCenterY(i8);
                            pathLength -= 2;
                            return;
                        } else {
                            // A blocked or unreachable step clears the move target, returns the
                            // unit to state 1 and starts its move from where it stands.
                            unitData[i4][17] = 0;
                            unitData[i4][18] = 0;
                            unitData[i4][14] = 1;
                            startMove(i4);
                            busy = false;
                            return;
                        }
                    } else {
                        unitData[i4][17] = 0;
                        unitData[i4][18] = 0;
                        unitData[i4][14] = 1;
                        startMove(i4);
                        busy = false;
                        return;
                    }
                }
            } else {
                unitData[i4][17] = 0;
                unitData[i4][18] = 0;
                unitData[i4][14] = 1;
                busy = false;
                // Only party units report an unreachable target. Other units fall through to
                // startMove.
                if (i4 < GameData.baseOffset) {
                    commitMove(i4);
                    GameMessage.messageType = 3;
                    GameMessage.message = "无法到达目标!请尝试绕行.";
                    return;
                }
            }
        }
        startMove(i4);
    }

    public static void resetPending() {
        delayTicks = 0;
        hintIndex = 0;
        hintTimer = 0;
        GameData.rainActive = true;
    }

}
