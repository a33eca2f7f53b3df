package soft.game.battle;

/**
 * Runs movement, animation and hit resolution for the shared unitData table, one tick at a time.
 * All state is static, so only one battle can run at once. Rows 0..baseOffset-1 are handled as the
 * party and rows baseOffset+10 up to defaultSpeed as enemies. Rows between those two ranges only
 * raise actorPending.
 */
public final class BattleEngine {
    // Random offset added to every stored stat value
    private static int valueOffset = (int) (Math.random() * 8999.0) + 1000;
    public static String statusText = "0";
    public static boolean enabled = true;
    public static float scaleX = 1.0f;
    public static int baseX = 0;
    public static int baseY = 0;
    public static int playerCount = 1;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int[][] unitData;
    public static int[] actionQueue;
    public static int castSpellId;
    public static int cursorRow;
    public static int cursorRow2;
    public static int cursorCol;
    public static int attackX;
    public static int attackY;
    public static int reservedA;
    public static int reservedB;
    public static int[][] occupancy;
    public static int[][] reachMap;
    public static int[][] spawnGrid;
    public static boolean awaitingTarget;
    public static boolean busy;
    public static int currentUnit;
    private static int pathLength;
    private static int animSpeed;
    public static boolean actionDone;
    public static boolean actorPending;
    public static int[] lastX;
    public static int[] lastY;
    private static int currentIndex;
    private static int resetDelay;
    public static int endIndex;
    private static int animFrame;
    private static int actionTimer;
    private static int animCount;
    public static int selectionMode;
    public static boolean autoSaveRequested;
    private static int[] dirtyFlags;
    private static int actionCooldown;
    private static int attackCount;
    public static int pendingUnit;
    public static int pendingKind;
    private static int frameTimer;

    /**
     * Advances one tick. While awaitingTarget, it moves and animates only the unit numbered
     * currentUnit (1-based, 0 for none), then steps the enemy turn cursor. Otherwise it refreshes
     * stats for the active party rows. In both cases it ends by ticking actionCooldown.
     */
    public static void updateUnits() {
        if (BattleEngine.awaitingTarget) {
            if (BattleEngine.currentUnit > 0) {
                clampCamera();
                boolean arrived = false;
                // currentUnit is 1-based, so unit 1 is row 0.
                int idx = BattleEngine.currentUnit - 1;
                // The unit has arrived when its position [3],[4] equals its target [17],[18]. The
                // grid cell is then recomputed by integer division, so position (350, 170) gives
                // column 3, row 2.
                if (unitData[idx][3] == unitData[idx][17] &&
                        unitData[idx][4] == unitData[idx][18]) {
                    unitData[idx][5] = unitData[idx][3] / 100;
                    unitData[idx][6] = unitData[idx][4] / 85;
                    arrived = true;
                    GameData.scrollIndex = 2;
                }
                if (arrived) {
                    // The path is consumed from its last index downward, so pathXs[0] is the final
                    // waypoint. pathLength counts the waypoints still to take, and each accepted
                    // step decrements it.
                    if (pathLength > 0) {
                        int targetX = PathFinder.pathXs[pathLength - 1];
                        int targetY = PathFinder.pathYs[pathLength - 1];
                        // The same test as idx < baseOffset. Party rows take the next waypoint
                        // without the occupancy or reachMap checks.
                        if (BattleEngine.currentUnit <= GameData.baseOffset) {
                            unitData[idx][17] = tileCenterX(targetX);
                            unitData[idx][18] = tileCenterY(targetY);
                            pathLength--;
                        } else if (unitData[idx][20] == 1 && occupancy != null) {
                            int centerX = unitData[idx][5];
                            int centerY = unitData[idx][6];
                            // The default window is 3x3 around the current cell. The branches
                            // below widen it by one tile toward the next waypoint. Example: cell
                            // (5,5) with waypoint (6,6) checks columns 4..7 and rows 4..7.
                            int minX = unitData[idx][5] - 1;
                            int maxX = unitData[idx][5] + 1;
                            int minY = unitData[idx][6] - 1;
                            int maxY = unitData[idx][6] + 1;
                            if (targetX > centerX && targetY > centerY) {
                                minX = unitData[idx][5] - 1;
                                maxX = unitData[idx][5] + 2;
                                minY = unitData[idx][6] - 1;
                                maxY = unitData[idx][6] + 2;
                            } else if (targetX < centerX && targetY < centerY) {
                                minX = unitData[idx][5] - 2;
                                maxX = unitData[idx][5] + 1;
                                minY = unitData[idx][6] - 2;
                                maxY = unitData[idx][6] + 1;
                            } else if (targetX > centerX && targetY < centerY) {
                                minX = unitData[idx][5] - 1;
                                maxX = unitData[idx][5] + 2;
                                minY = unitData[idx][6] - 2;
                                maxY = unitData[idx][6] + 1;
                            } else if (targetX < centerX && targetY > centerY) {
                                minX = unitData[idx][5] - 2;
                                maxX = unitData[idx][5] + 1;
                                minY = unitData[idx][6] - 1;
                                maxY = unitData[idx][6] + 2;
                            } else if (targetX > centerX) {
                                minX = unitData[idx][5] - 1;
                                maxX = unitData[idx][5] + 2;
                            } else if (targetX < centerX) {
                                minX = unitData[idx][5] - 2;
                                maxX = unitData[idx][5] + 1;
                            } else if (targetY > centerY) {
                                minY = unitData[idx][6] - 1;
                                maxY = unitData[idx][6] + 2;
                            } else if (targetY < centerY) {
                                minY = unitData[idx][6] - 2;
                                maxY = unitData[idx][6] + 1;
                            }
                            boolean clear = true;
                            int py = minY;
                            while (py <= maxY) {
                                for (int px = minX; px <= maxX; px++) {
                                    // Clamp to the 32x24 map
                                    int x = px < 0 ? 0 : (px > 31 ? 31 : px);
                                    int y = py < 0 ? 0 : (py > 23 ? 23 : py);
                                    // occupancy holds 1-based unit numbers, the same scale as
                                    // currentUnit, so the unit's own tiles never block it. Cells
                                    // outside the map are clamped onto the edge, so edge tiles get
                                    // checked again instead of those cells being skipped.
                                    if (occupancy[y][x] > 0 && occupancy[y][x] != BattleEngine.currentUnit) {
                                        clear = false;
                                    }
                                }
                                py++;
                            }
                            // The step is taken only when the window is clear and reachMap marks
                            // the waypoint as 1. Otherwise the target is zeroed. Stepping below
                            // runs only for a target above 0, so the unit stops, and pathLength is
                            // left unchanged.
                            if (clear && reachMap[targetY][targetX] == 1) {
                                unitData[idx][17] = tileCenterX(targetX);
                                unitData[idx][18] = tileCenterY(targetY);
                                pathLength--;
                            } else {
                                unitData[idx][17] = 0;
                                unitData[idx][18] = 0;
                            }
                        } else if (reachMap[targetY][targetX] == 1) {
                            unitData[idx][17] = tileCenterX(targetX);
                            unitData[idx][18] = tileCenterY(targetY);
                            pathLength--;
                        } else {
                            unitData[idx][17] = 0;
                            unitData[idx][18] = 0;
                        }
                    } else {
                        // With no waypoints left, a zero target ends stepping.
                        unitData[idx][17] = 0;
                        unitData[idx][18] = 0;
                    }
                }
                // These flags record whether the X coordinate [3] or the Y coordinate [4] moved on
                // this tick.
                boolean hpChanged = false;
                boolean mpChanged = false;
                if (idx < GameData.baseOffset) {
                    // X moves by animSpeed toward [17] and is clamped on overshoot. At 340 with
                    // target 350 and step 4, it goes 344, 348, then 352 clamped to 350. Moving +X
                    // cycles states 9..12 and moving -X cycles 17..20; each wraps after its fourth
                    // frame. On the clamping tick the frame is not advanced.
                    if (unitData[idx][17] > 0) {
                        if (unitData[idx][3] < unitData[idx][17]) {
                            unitData[idx][3] += animSpeed;
                            if (unitData[idx][3] > unitData[idx][17]) {
                                unitData[idx][3] = unitData[idx][17];
                            } else if (unitData[idx][8] >= 9 && unitData[idx][8] <= 12) {
                                int state = unitData[idx][8] + 1;
                                setUnitFlag(idx, state > 12 ? 9 : state);
                            } else {
                                setUnitFlag(idx, 9);
                            }
                            hpChanged = true;
                        } else if (unitData[idx][3] > unitData[idx][17]) {
                            unitData[idx][3] -= animSpeed;
                            if (unitData[idx][3] < unitData[idx][17]) {
                                unitData[idx][3] = unitData[idx][17];
                            } else if (unitData[idx][8] >= 17 && unitData[idx][8] <= 20) {
                                int state = unitData[idx][8] + 1;
                                setUnitFlag(idx, state > 20 ? 17 : state);
                            } else {
                                setUnitFlag(idx, 17);
                            }
                            hpChanged = true;
                        }
                    }
                    // Y frames are set only when X did not move, so a diagonal move shows the X
                    // walk frames. +Y cycles 13..16 and -Y cycles 5..8.
                    if (unitData[idx][18] > 0) {
                        if (unitData[idx][4] < unitData[idx][18]) {
                            unitData[idx][4] += animSpeed;
                            if (unitData[idx][4] > unitData[idx][18]) {
                                unitData[idx][4] = unitData[idx][18];
                            } else if (!hpChanged) {
                                if (unitData[idx][8] >= 13 && unitData[idx][8] <= 16) {
                                    int state = unitData[idx][8] + 1;
                                    setUnitFlag(idx, state > 16 ? 13 : state);
                                } else {
                                    setUnitFlag(idx, 13);
                                }
                            }
                            mpChanged = true;
                        } else if (unitData[idx][4] > unitData[idx][18]) {
                            unitData[idx][4] -= animSpeed;
                            if (unitData[idx][4] < unitData[idx][18]) {
                                unitData[idx][4] = unitData[idx][18];
                            } else if (!hpChanged) {
                                if (unitData[idx][8] >= 5 && unitData[idx][8] <= 8) {
                                    int state = unitData[idx][8] + 1;
                                    setUnitFlag(idx, state > 8 ? 5 : state);
                                } else {
                                    setUnitFlag(idx, 5);
                                }
                            }
                            mpChanged = true;
                        }
                    }
                    // Once neither axis moved, a walking state 5..20 drops to its idle state: 5-8
                    // to 1, 9-12 to 2, 13-16 to 3, 17-20 to 4. Because the state then leaves
                    // 5..20, this block fires only once per stop. [14] then chooses the follow-up:
                    // 1 casts, or sets actionDone while paused; 2 ends the turn.
                    if (!hpChanged && !mpChanged && unitData[idx][8] > 4 && unitData[idx][8] < 21) {
                        if (unitData[idx][8] > 4 && unitData[idx][8] < 9) {
                            setUnitFlag(idx, 1);
                        } else if (unitData[idx][8] > 8 && unitData[idx][8] < 13) {
                            setUnitFlag(idx, 2);
                        } else if (unitData[idx][8] > 12 && unitData[idx][8] < 17) {
                            setUnitFlag(idx, 3);
                        } else if (unitData[idx][8] > 16 && unitData[idx][8] < 21) {
                            setUnitFlag(idx, 4);
                        }
                        unitData[idx][5] = unitData[idx][3] / 100;
                        unitData[idx][6] = unitData[idx][4] / 85;
                        busy = false;
                        if (unitData[idx][14] == 1) {
                            if (GameData.paused) {
                                BattleEngine.actionDone = true;
                            } else {
                                castSpell2(dirtyFlags[idx]);
                            }
                        } else if (unitData[idx][14] == 2) {
                            nextUnitTurn();
                        }
                    }
                    // Party attack frames advance on every second call. After the reset to 0, the
                    // increment below makes it 1, the next call makes it 2, and the call after
                    // that fires.
                    if (BattleEngine.actionTimer >= 2) {
                        BattleEngine.actionTimer = 0;
                        // Attack states run in groups of three, each returning to one idle state:
                        // 21-23 to 1, 24-26 to 2, 27-29 to 3, 30-32 to 4. Every step sets
                        // actionCooldown back to 1.
                        int state = unitData[idx][8];
                        if (state >= 21 && state <= 23) {
                            BattleEngine.actionCooldown = 1;
                            state++;
                            // The pending effect fires once per group, on the step into the
                            // group's last frame. It reads column pendingKind of the 1-based row
                            // pendingUnit.
                            if (BattleEngine.pendingUnit > 0 && state == 23) {
                                int targetKind = unitData[BattleEngine.pendingUnit - 1][BattleEngine.pendingKind];
                                if (targetKind > 0) {
                                    // Values 20..25 queue nothing. They set cursorRow2, set
                                    // cursorCol to the group index 0..3, and take reservedA/B from
                                    // pendingUnit's own cell. Other positive values are queued at
                                    // the cell of the 1-based owner row in column [15]. 10, 28, 29
                                    // and 30 only set scrollIndex.
                                    if (targetKind <= 19 || targetKind >= 26) {
                                        if (targetKind != 10 && targetKind != 28 && targetKind != 29 && targetKind != 30) {
                                            int ownerIdx = unitData[BattleEngine.pendingUnit - 1][15] - 1;
                                            // Cell to position is the inverse of the division
                                            // above, but it drops any offset within the tile:
                                            // column 3 becomes 300 and row 2 becomes 170.
                                            BattleEngine.attackX = unitData[ownerIdx][5] * 100;
                                            BattleEngine.attackY = unitData[ownerIdx][6] * 85;
                                            GameData.scrollIndex = BattleEngine.frameTimer;
                                            queueAction(targetKind);
                                        } else {
                                            GameData.scrollIndex = BattleEngine.frameTimer;
                                        }
                                    } else {
                                        BattleEngine.cursorRow2 = targetKind;
                                        BattleEngine.cursorCol = 0;
                                        int ownerIdx = BattleEngine.pendingUnit - 1;
                                        BattleEngine.reservedA = unitData[ownerIdx][5] * 100;
                                        BattleEngine.reservedB = unitData[ownerIdx][6] * 85;
                                        GameData.scrollIndex = BattleEngine.frameTimer;
                                    }
                                }
                            }
                            // After the last frame, the unit returns to idle and the animFrame
                            // countdown starts at resetDelay. The hit is resolved when that
                            // countdown reaches 0.
                            if (state > 23) {
                                state = 1;
                                GameMessage.attackFrame = 0;
                                BattleEngine.animFrame = BattleEngine.resetDelay;
                            }
                            setUnitFlag(idx, state);
                        } else if (state >= 24 && state <= 26) {
                            BattleEngine.actionCooldown = 1;
                            state++;
                            if (BattleEngine.pendingUnit > 0 && state == 26) {
                                int targetKind = unitData[BattleEngine.pendingUnit - 1][BattleEngine.pendingKind];
                                if (targetKind > 0) {
                                    if (targetKind <= 19 || targetKind >= 26) {
                                        if (targetKind != 10 && targetKind != 28 && targetKind != 29 && targetKind != 30) {
                                            int ownerIdx = unitData[BattleEngine.pendingUnit - 1][15] - 1;
                                            BattleEngine.attackX = unitData[ownerIdx][5] * 100;
                                            BattleEngine.attackY = unitData[ownerIdx][6] * 85;
                                            GameData.scrollIndex = BattleEngine.frameTimer;
                                            queueAction(targetKind);
                                        } else {
                                            GameData.scrollIndex = BattleEngine.frameTimer;
                                        }
                                    } else {
                                        BattleEngine.cursorRow2 = targetKind;
                                        BattleEngine.cursorCol = 1;
                                        int ownerIdx = BattleEngine.pendingUnit - 1;
                                        BattleEngine.reservedA = unitData[ownerIdx][5] * 100;
                                        BattleEngine.reservedB = unitData[ownerIdx][6] * 85;
                                        GameData.scrollIndex = BattleEngine.frameTimer;
                                    }
                                }
                            }
                            if (state > 26) {
                                state = 2;
                                GameMessage.attackFrame = 0;
                                BattleEngine.animFrame = BattleEngine.resetDelay;
                            }
                            setUnitFlag(idx, state);
                        } else if (state >= 27 && state <= 29) {
                            BattleEngine.actionCooldown = 1;
                            state++;
                            if (BattleEngine.pendingUnit > 0 && state == 29) {
                                int targetKind = unitData[BattleEngine.pendingUnit - 1][BattleEngine.pendingKind];
                                if (targetKind > 0) {
                                    // In this group and the next, only 10, 28 and 29 skip
                                    // queueAction; 30 is queued.
                                    if (targetKind <= 19 || targetKind >= 26) {
                                        if (targetKind != 10 && targetKind != 28 && targetKind != 29) {
                                            int ownerIdx = unitData[BattleEngine.pendingUnit - 1][15] - 1;
                                            BattleEngine.attackX = unitData[ownerIdx][5] * 100;
                                            BattleEngine.attackY = unitData[ownerIdx][6] * 85;
                                            GameData.scrollIndex = BattleEngine.frameTimer;
                                            queueAction(targetKind);
                                        } else {
                                            GameData.scrollIndex = BattleEngine.frameTimer;
                                        }
                                    } else {
                                        BattleEngine.cursorRow2 = targetKind;
                                        BattleEngine.cursorCol = 2;
                                        int ownerIdx = BattleEngine.pendingUnit - 1;
                                        BattleEngine.reservedA = unitData[ownerIdx][5] * 100;
                                        BattleEngine.reservedB = unitData[ownerIdx][6] * 85;
                                        GameData.scrollIndex = BattleEngine.frameTimer;
                                    }
                                }
                            }
                            if (state > 29) {
                                state = 3;
                                GameMessage.attackFrame = 0;
                                BattleEngine.animFrame = BattleEngine.resetDelay;
                            }
                            setUnitFlag(idx, state);
                        } else if (state >= 30 && state <= 32) {
                            BattleEngine.actionCooldown = 1;
                            state++;
                            if (BattleEngine.pendingUnit > 0 && state == 32) {
                                int targetKind = unitData[BattleEngine.pendingUnit - 1][BattleEngine.pendingKind];
                                if (targetKind > 0) {
                                    if (targetKind <= 19 || targetKind >= 26) {
                                        if (targetKind != 10 && targetKind != 28 && targetKind != 29) {
                                            int ownerIdx = unitData[BattleEngine.pendingUnit - 1][15] - 1;
                                            BattleEngine.attackX = unitData[ownerIdx][5] * 100;
                                            BattleEngine.attackY = unitData[ownerIdx][6] * 85;
                                            GameData.scrollIndex = BattleEngine.frameTimer;
                                            queueAction(targetKind);
                                        } else {
                                            GameData.scrollIndex = BattleEngine.frameTimer;
                                        }
                                    } else {
                                        BattleEngine.cursorRow2 = targetKind;
                                        BattleEngine.cursorCol = 3;
                                        int ownerIdx = BattleEngine.pendingUnit - 1;
                                        BattleEngine.reservedA = unitData[ownerIdx][5] * 100;
                                        BattleEngine.reservedB = unitData[ownerIdx][6] * 85;
                                        GameData.scrollIndex = BattleEngine.frameTimer;
                                    }
                                }
                            }
                            if (state > 32) {
                                state = 4;
                                GameMessage.attackFrame = 0;
                                BattleEngine.animFrame = BattleEngine.resetDelay;
                            }
                            setUnitFlag(idx, state);
                        }
                    }
                    BattleEngine.actionTimer++;
                    // On the tick animFrame reaches 0 with [14] == 2 and a spawnGrid present,
                    // every positive cell of the 24x32 spawnGrid is resolved as a hit.
                    if (BattleEngine.animFrame > 0) {
                        BattleEngine.animFrame--;
                        if (BattleEngine.animFrame <= 0 && unitData[idx][14] == 2 && spawnGrid != null) {
                            BattleEngine.attackCount = 0;
                            for (int row = 0; row < 24; row++) {
                                for (int col = 0; col < 32; col++) {
                                    if (spawnGrid[row][col] > 0) {
                                        int spawnId = spawnGrid[row][col];
                                        if (idx >= 0) {
                                            int ownerStat = unitData[idx][9] - valueOffset;
                                            int foe = 0;
                                            // Searches the active enemy rows
                                            // baseOffset..defaultSpeed-1 for one on this cell; if
                                            // several match, the last one wins. foe stays 0 when
                                            // nothing is found, and 0 skips the hit.
                                            for (int j = GameData.baseOffset; j < GameData.defaultSpeed; ++j) {
                                                if (unitData[j][0] == 1 && unitData[j][5] == col &&
                                                        unitData[j][6] == row) {
                                                    foe = j;
                                                }
                                            }
                                            if (foe > 0 && spawnId > 0) {
                                                if (unitData[foe][8] == 1) {
                                                    GameMessage.hurtFrame = 0;
                                                    setUnitFlag(foe, 29);
                                                } else if (unitData[foe][8] == 2) {
                                                    GameMessage.hurtFrame = 0;
                                                    setUnitFlag(foe, 30);
                                                } else if (unitData[foe][8] == 3) {
                                                    GameMessage.hurtFrame = 0;
                                                    setUnitFlag(foe, 31);
                                                } else if (unitData[foe][8] == 4) {
                                                    GameMessage.hurtFrame = 0;
                                                    setUnitFlag(foe, 32);
                                                }
                                                int hp = unitData[foe][12] - valueOffset;
                                                int initiative = unitData[foe][9] - valueOffset;
                                                int kind = 0;
                                                int baseMp = 0;
                                                int levelBonus = 0;
                                                // A spawnGrid value is a 1-based skillTable row.
                                                // Values of 9999 and above skip the lookup and act
                                                // as kind 0 with no cost and no bonus. Fields 4, 5
                                                // and 6 of the comma-separated row are kind, cost
                                                // and bonus. A short or non-numeric row throws out
                                                // of this method.
                                                if (spawnId < 9999) {
                                                    String[] parts = GameData.skillTable[spawnId - 1].split(",");
                                                    kind = Integer.parseInt(parts[4]);
                                                    baseMp = Integer.parseInt(parts[5]);
                                                    levelBonus = Integer.parseInt(parts[6]);
                                                    // The bonus is capped at 4 when field 3 is above 1,
                                                    // except for kinds 0 and 11.
                                                    if (Integer.parseInt(parts[3]) > 1 && kind != 0 && kind != 11 &&
                                                            levelBonus > 4) {
                                                        levelBonus = 4;
                                                    }
                                                }
                                                // The cost comes out of the attacker's [13] only if
                                                // the result is not negative. When the pool is
                                                // short, mpLeft stays negative and the whole effect
                                                // is skipped. A zero cost leaves mpLeft at 0, so the
                                                // effect goes ahead.
                                                int mp = unitData[idx][13] - valueOffset;
                                                int mpLeft = 0;
                                                if (baseMp > 0) {
                                                    mpLeft = mp - baseMp;
                                                    if (mpLeft >= 0) {
                                                        unitData[idx][13] = valueOffset + mpLeft;
                                                    }
                                                }
                                                if (mpLeft >= 0) {
                                                    if (kind == 0 || kind == 11 || kind == 12 || kind == 13) {
                                                        int base = unitData[idx][23] - valueOffset;
                                                        // Each bonus point adds 10%, truncated toward zero:
                                                        // base 50 with bonus 4 gives 50 + 20 = 70.
                                                        int raw = (int) (base + base * (levelBonus * 0.1));
                                                        if (kind == 11) {
                                                            if (unitData[foe][32] == 2 || unitData[foe][32] == 4) {
                                                                raw = (int) (raw + raw * 0.2);
                                                            }
                                                        } else if (kind == 12) {
                                                            if (unitData[foe][32] == 1 || unitData[foe][32] == 3) {
                                                                raw = (int) (raw + raw * 0.2);
                                                            }
                                                        } else if (kind == 0) {
                                                            // Kind 0 adds a tier from the attacker's [9]. For
                                                            // example, raw 70 with a stat of 55 gains 40% and
                                                            // becomes 98. A stat below 20 adds nothing.
                                                            if (ownerStat >= 75) {
                                                                raw = (int) (raw + raw * 0.6);
                                                            } else if (ownerStat >= 60) {
                                                                raw = (int) (raw + raw * 0.5);
                                                            } else if (ownerStat >= 50) {
                                                                raw = (int) (raw + raw * 0.4);
                                                            } else if (ownerStat >= 40) {
                                                                raw = (int) (raw + raw * 0.3);
                                                            } else if (ownerStat >= 30) {
                                                                raw = (int) (raw + raw * 0.2);
                                                            } else if (ownerStat >= 20) {
                                                                raw = (int) (raw + raw * 0.1);
                                                            }
                                                        }
                                                        // Damage has a floor of 10% of raw, and never less
                                                        // than 1, so no defense cancels a hit. Raw 98
                                                        // against defense 95 gives 3, which is raised to 9.
                                                        int minDmg = (int) (raw * 0.1);
                                                        if (minDmg <= 0) {
                                                            minDmg = 1;
                                                        }
                                                        int dmg = raw - (unitData[foe][25] - valueOffset);
                                                        if (dmg < minDmg) {
                                                            dmg = minDmg;
                                                        }
                                                        hp -= dmg;
                                                        addFloatText(foe, 0, dmg);
                                                        advanceUnitTurn(idx, foe);
                                                    } else if (kind == 6) {
                                                        int base = unitData[idx][24] - valueOffset;
                                                        int raw = (int) (base + base * (levelBonus * 0.1));
                                                        int minDmg = (int) (raw * 0.1);
                                                        if (minDmg <= 0) {
                                                            minDmg = 1;
                                                        }
                                                        int dmg = raw - (unitData[foe][26] - valueOffset);
                                                        if (dmg < minDmg) {
                                                            dmg = minDmg;
                                                        }
                                                        // Kind 6 does not lower hp now; it stores dmg in the
                                                        // foe's [31] and sets [27] to 3. The chance compares
                                                        // the foe's [9] with the attacker's. More than 3
                                                        // above: 1 in 5. Equal, or up to 3 above: 1 in 3.
                                                        // More than 3 below: always. 1 to 3 below: 3 in 5.
                                                        if (initiative > ownerStat + 3) {
                                                            if ((int) (Math.random() * 5.0) == 2) {
                                                                unitData[foe][27] = 3;
                                                                unitData[foe][31] = dmg;
                                                            }
                                                        } else if (initiative >= ownerStat) {
                                                            if ((int) (Math.random() * 3.0) == 2) {
                                                                unitData[foe][27] = 3;
                                                                unitData[foe][31] = dmg;
                                                            }
                                                        } else if (initiative < ownerStat - 3) {
                                                            unitData[foe][27] = 3;
                                                            unitData[foe][31] = dmg;
                                                        } else if ((int) (Math.random() * 5.0) < 3) {
                                                            unitData[foe][27] = 3;
                                                            unitData[foe][31] = dmg;
                                                        }
                                                        advanceUnitTurn(idx, foe);
                                                    } else if (kind == 8) {
                                                        // Kind 8 deals no damage and only sets the foe's
                                                        // [28]. A foe above the attacker: 1 in 6 to set 1.
                                                        // Equal: 1 in 3 to set 3. 5 or more below: always
                                                        // set 3. 1 to 4 below: 1 in 3 to set 3.
                                                        if (initiative > ownerStat) {
                                                            if ((int) (Math.random() * 6.0) == 2) {
                                                                unitData[foe][28] = 1;
                                                            }
                                                        } else if (initiative == ownerStat) {
                                                            if ((int) (Math.random() * 3.0) == 2) {
                                                                unitData[foe][28] = 3;
                                                            }
                                                        } else if (initiative <= ownerStat - 5) {
                                                            unitData[foe][28] = 3;
                                                        } else if ((int) (Math.random() * 3.0) == 2) {
                                                            unitData[foe][28] = 3;
                                                        }
                                                        advanceUnitTurn(idx, foe);
                                                    } else {
                                                        int base = unitData[idx][24] - valueOffset;
                                                        int raw = (int) (base * (levelBonus * 0.1) + base);
                                                        // A 20% bonus applies when the foe's [32] equals the
                                                        // kind; defense is taken from [26].
                                                        if (unitData[foe][32] == kind) {
                                                            raw = (int) (raw * 0.2 + raw);
                                                        }
                                                        int minDmg = (int) (raw * 0.1);
                                                        if (minDmg <= 0) {
                                                            minDmg = 1;
                                                        }
                                                        int dmg = raw - (unitData[foe][26] - valueOffset);
                                                        if (dmg < minDmg) {
                                                            dmg = minDmg;
                                                        }
                                                        hp -= dmg;
                                                        addFloatText(foe, 0, dmg);
                                                        advanceUnitTurn(idx, foe);
                                                    }
                                                    // hp is stored as 0 rather than negative, and
                                                    // performAttack runs for the defeated foe.
                                                    if (hp <= 0) {
                                                        unitData[foe][12] = valueOffset + 0;
                                                        performAttack(foe);
                                                    } else {
                                                        unitData[foe][12] = hp + valueOffset;
                                                    }
                                                    BattleEngine.lastX[idx] = unitData[idx][5];
                                                    BattleEngine.lastY[idx] = unitData[idx][6];
                                                    BattleEngine.actionCooldown = 0;
                                                }
                                            }
                                        }
                                        // Runs once for each positive spawnGrid cell, whether or
                                        // not a unit stood there or the cost was met.
                                        nextUnitTurn();
                                    }
                                }
                            }
                        }
                    }
                } else if (idx >= GameData.baseOffset + 10) {
                    // Enemy stepping uses the same walking states and clamping as the party branch
                    // above.
                    if (unitData[idx][17] > 0) {
                        if (unitData[idx][3] < unitData[idx][17]) {
                            unitData[idx][3] += animSpeed;
                            if (unitData[idx][3] > unitData[idx][17]) {
                                unitData[idx][3] = unitData[idx][17];
                            } else if (unitData[idx][8] >= 9 && unitData[idx][8] <= 12) {
                                int state = unitData[idx][8] + 1;
                                setUnitFlag(idx, state > 12 ? 9 : state);
                            } else {
                                setUnitFlag(idx, 9);
                            }
                            hpChanged = true;
                        } else if (unitData[idx][3] > unitData[idx][17]) {
                            unitData[idx][3] -= animSpeed;
                            if (unitData[idx][3] < unitData[idx][17]) {
                                unitData[idx][3] = unitData[idx][17];
                            } else if (unitData[idx][8] >= 17 && unitData[idx][8] <= 20) {
                                int state = unitData[idx][8] + 1;
                                setUnitFlag(idx, state > 20 ? 17 : state);
                            } else {
                                setUnitFlag(idx, 17);
                            }
                            hpChanged = true;
                        }
                    }
                    if (unitData[idx][18] > 0) {
                        if (unitData[idx][4] < unitData[idx][18]) {
                            unitData[idx][4] += animSpeed;
                            if (unitData[idx][4] > unitData[idx][18]) {
                                unitData[idx][4] = unitData[idx][18];
                            } else if (!hpChanged) {
                                if (unitData[idx][8] >= 13 && unitData[idx][8] <= 16) {
                                    int state = unitData[idx][8] + 1;
                                    setUnitFlag(idx, state > 16 ? 13 : state);
                                } else {
                                    setUnitFlag(idx, 13);
                                }
                            }
                            mpChanged = true;
                        } else if (unitData[idx][4] > unitData[idx][18]) {
                            unitData[idx][4] -= animSpeed;
                            if (unitData[idx][4] < unitData[idx][18]) {
                                unitData[idx][4] = unitData[idx][18];
                            } else if (!hpChanged) {
                                if (unitData[idx][8] >= 5 && unitData[idx][8] <= 8) {
                                    int state = unitData[idx][8] + 1;
                                    setUnitFlag(idx, state > 8 ? 5 : state);
                                } else {
                                    setUnitFlag(idx, 5);
                                }
                            }
                            mpChanged = true;
                        }
                    }
                    // On stopping, [14] == 1 chains startMove. [14] == 2 sets actorPending so the
                    // turn cursor below can move on.
                    if (!hpChanged && !mpChanged && unitData[idx][8] > 4 && unitData[idx][8] < 21) {
                        if (unitData[idx][8] > 4 && unitData[idx][8] < 9) {
                            setUnitFlag(idx, 1);
                        } else if (unitData[idx][8] > 8 && unitData[idx][8] < 13) {
                            setUnitFlag(idx, 2);
                        } else if (unitData[idx][8] > 12 && unitData[idx][8] < 17) {
                            setUnitFlag(idx, 3);
                        } else if (unitData[idx][8] > 16 && unitData[idx][8] < 21) {
                            setUnitFlag(idx, 4);
                        }
                        unitData[idx][5] = unitData[idx][3] / 100;
                        unitData[idx][6] = unitData[idx][4] / 85;
                        busy = false;
                        if (unitData[idx][14] == 1) {
                            startMove(idx);
                        } else if (unitData[idx][14] == 2) {
                            BattleEngine.actorPending = true;
                        }
                    }
                    // Enemy attack frames advance on every fifth call: after the reset the counter
                    // counts 1 to 5 before firing again. Groups have two frames each: 21-22 to 1,
                    // 23-24 to 2, 25-26 to 3, 27-28 to 4. No effect fires mid-animation and
                    // actionCooldown is left alone.
                    if (BattleEngine.animCount >= 5) {
                        BattleEngine.animCount = 0;
                        int state = unitData[idx][8];
                        if (state >= 21 && state <= 22) {
                            state++;
                            if (state > 22) {
                                state = 1;
                                GameMessage.attackFrame = 0;
                                BattleEngine.animFrame = BattleEngine.resetDelay;
                            }
                            setUnitFlag(idx, state);
                        } else if (state >= 23 && state <= 24) {
                            state++;
                            if (state > 24) {
                                state = 2;
                                GameMessage.attackFrame = 0;
                                BattleEngine.animFrame = BattleEngine.resetDelay;
                            }
                            setUnitFlag(idx, state);
                        } else if (state >= 25 && state <= 26) {
                            state++;
                            if (state > 26) {
                                state = 3;
                                GameMessage.attackFrame = 0;
                                BattleEngine.animFrame = BattleEngine.resetDelay;
                            }
                            setUnitFlag(idx, state);
                        } else if (state >= 27 && state <= 28) {
                            state++;
                            if (state > 28) {
                                state = 4;
                                GameMessage.attackFrame = 0;
                                BattleEngine.animFrame = BattleEngine.resetDelay;
                            }
                            setUnitFlag(idx, state);
                        }
                    }
                    BattleEngine.animCount++;
                    if (BattleEngine.animFrame > 0) {
                        BattleEngine.animFrame--;
                        if (BattleEngine.animFrame <= 0 && unitData[idx][14] == 2 && spawnGrid != null) {
                            for (int row = 0; row < 24; row++) {
                                for (int col = 0; col < 32; col++) {
                                    if (spawnGrid[row][col] > 0) {
                                        int spawnId = spawnGrid[row][col];
                                        if (idx > 0) {
                                            int targetIdx = -1;
                                            // targetIdx starts at -1, so party row 0 can be hit.
                                            // Only active party rows on this cell count, and the
                                            // last match wins.
                                            for (int k = 0; k < GameData.baseOffset; k++) {
                                                if (unitData[k][0] == 1 && unitData[k][5] == col &&
                                                        unitData[k][6] == row) {
                                                    targetIdx = k;
                                                }
                                            }
                                            if (targetIdx >= 0 && spawnId > 0) {
                                                int ownerStat = unitData[idx][9] - valueOffset;
                                                int kind = 0;
                                                int castTime = 0;
                                                int levelBonus = 0;
                                                if (unitData[targetIdx][8] == 1) {
                                                    GameMessage.hurtFrame = 0;
                                                    setUnitFlag(targetIdx, 33);
                                                } else if (unitData[targetIdx][8] == 2) {
                                                    GameMessage.hurtFrame = 0;
                                                    setUnitFlag(targetIdx, 34);
                                                } else if (unitData[targetIdx][8] == 3) {
                                                    GameMessage.hurtFrame = 0;
                                                    setUnitFlag(targetIdx, 35);
                                                } else if (unitData[targetIdx][8] == 4) {
                                                    GameMessage.hurtFrame = 0;
                                                    setUnitFlag(targetIdx, 36);
                                                }
                                                int hp = unitData[targetIdx][12] - valueOffset;
                                                int initiative = unitData[targetIdx][9] - valueOffset;
                                                // The lookup also points attackX/Y at the target's
                                                // cell and records castSpellId. It copies field 7
                                                // into frameTimer and scrollIndex. frameTimer keeps
                                                // that value, and the party attack frames copy it
                                                // into scrollIndex.
                                                if (spawnId > 0 && spawnId < 9999) {
                                                    String[] parts = GameData.skillTable[spawnId - 1].split(",");
                                                    kind = Integer.parseInt(parts[4]);
                                                    levelBonus = Integer.parseInt(parts[6]);
                                                    BattleEngine.attackX = unitData[targetIdx][5] * 100;
                                                    BattleEngine.attackY = unitData[targetIdx][6] * 85;
                                                    BattleEngine.castSpellId = spawnId;
                                                    castTime = Integer.parseInt(parts[7]);
                                                    BattleEngine.frameTimer = castTime;
                                                    GameData.scrollIndex = castTime;
                                                }
                                                // Kinds 0, 11, 12 and 13 take the last branch, using
                                                // [23] and [25]. All other kinds use [24] and [26].
                                                // Kinds 6 and 8 set conditions without hp loss. Here
                                                // kind 6 has no separate tier for a foe more than 3
                                                // above: any foe at or above gets 1 in 3.
                                                if (kind != 0 && kind != 11 && kind != 12 && kind != 13) {
                                                    if (kind == 6) {
                                                        int base = unitData[idx][24] - valueOffset;
                                                        int raw = (int) (levelBonus * 0.1 * base + base);
                                                        // The floor comes from the attacker's [58], read as
                                                        // stored without removing valueOffset. Kind 6 uses
                                                        // half of it, so 30 gives 15.
                                                        int minDmg = (int) (unitData[idx][58] * 0.5);
                                                        if (minDmg <= 0) {
                                                            minDmg = 1;
                                                        }
                                                        int dmg = raw - (unitData[targetIdx][26] - valueOffset);
                                                        if (dmg < minDmg) {
                                                            dmg = minDmg;
                                                        }
                                                        if (initiative >= ownerStat) {
                                                            if ((int) (Math.random() * 3.0) == 2) {
                                                                unitData[targetIdx][27] = 3;
                                                                unitData[targetIdx][31] = dmg;
                                                            }
                                                        } else if (initiative < ownerStat - 3) {
                                                            unitData[targetIdx][27] = 3;
                                                            unitData[targetIdx][31] = dmg;
                                                        } else if ((int) (Math.random() * 5.0) < 3) {
                                                            unitData[targetIdx][27] = 3;
                                                            unitData[targetIdx][31] = dmg;
                                                        }
                                                    } else if (kind == 8) {
                                                        if (initiative > ownerStat) {
                                                            if ((int) (Math.random() * 6.0) == 2) {
                                                                unitData[targetIdx][28] = 1;
                                                            }
                                                        } else if (initiative == ownerStat) {
                                                            if ((int) (Math.random() * 3.0) == 2) {
                                                                unitData[targetIdx][28] = 3;
                                                            }
                                                        } else if (initiative <= ownerStat - 5) {
                                                            unitData[targetIdx][28] = 3;
                                                        } else if ((int) (Math.random() * 3.0) == 2) {
                                                            unitData[targetIdx][28] = 3;
                                                        }
                                                    } else {
                                                        int base = unitData[idx][24] - valueOffset;
                                                        int raw = (int) (levelBonus * 0.1 * base + base);
                                                        int minDmg = unitData[idx][58];
                                                        if (minDmg <= 0) {
                                                            minDmg = 1;
                                                        }
                                                        int dmg = raw - (unitData[targetIdx][26] - valueOffset);
                                                        if (dmg < minDmg) {
                                                            dmg = minDmg;
                                                        }
                                                        hp -= dmg;
                                                        addFloatText(targetIdx, 0, dmg);
                                                    }
                                                } else {
                                                    int base = unitData[idx][23] - valueOffset;
                                                    int raw = (int) (base + base * (levelBonus * 0.1));
                                                    // These tiers key on the target's own [9] and are
                                                    // smaller than the party's: 75 gives +20%, 60 gives
                                                    // +15%, 50 gives +10%, 40 gives +5%.
                                                    if (initiative >= 75) {
                                                        raw = (int) (raw + raw * 0.2);
                                                    } else if (initiative >= 60) {
                                                        raw = (int) (raw + raw * 0.15);
                                                    } else if (initiative >= 50) {
                                                        raw = (int) (raw + raw * 0.1);
                                                    } else if (initiative >= 40) {
                                                        raw = (int) (raw + raw * 0.05);
                                                    }
                                                    int minDmg = unitData[idx][58];
                                                    if (minDmg <= 0) {
                                                        minDmg = 1;
                                                    }
                                                    int dmg = raw - (unitData[targetIdx][25] - valueOffset);
                                                    if (dmg < minDmg) {
                                                        dmg = minDmg;
                                                    }
                                                    hp -= dmg;
                                                    addFloatText(targetIdx, 0, dmg);
                                                }
                                                // On defeat, scrollIndex 11 overrides the field 7
                                                // value set above. On survival, row 1 gets
                                                // scrollIndex 5 and rows 0 and 2 get 3, but only
                                                // when castTime is 0, so a nonzero field 7 value is
                                                // kept.
                                                if (hp <= 0) {
                                                    unitData[targetIdx][12] = valueOffset + 0;
                                                    defeatPartyMember(targetIdx);
                                                    GameData.scrollIndex = 11;
                                                } else {
                                                    unitData[targetIdx][12] = hp + valueOffset;
                                                    if (targetIdx == 1) {
                                                        if (castTime == 0) {
                                                            GameData.scrollIndex = 5;
                                                        }
                                                    } else if (targetIdx == 0 || targetIdx == 2) {
                                                        if (castTime == 0) {
                                                            GameData.scrollIndex = 3;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Set once per positive cell, even when no party unit
                                        // stood there.
                                        BattleEngine.actorPending = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    BattleEngine.actorPending = true;
                }
            }

            // The enemy turn cursor is stepped on every awaiting tick, even when currentUnit is 0.
            // A currentIndex below baseOffset+10 is left as it is. defaultSpeed is the exclusive
            // end of the unit rows here.
            int threshold = GameData.baseOffset + 10;
            if (BattleEngine.currentIndex >= threshold) {
                if (BattleEngine.currentIndex < GameData.defaultSpeed) {
                    // While the current row is active, runTurn is called again on every tick. An
                    // inactive row starts a forward scan for the next active one.
                    if (unitData[BattleEngine.currentIndex][0] != 1) {
                        boolean stalled;
                        int j = BattleEngine.currentIndex + 1;
                        // Find the next active unit; stalled when none is left
                        while (true) {
                            if (j >= GameData.defaultSpeed) {
                                stalled = true;
                                break;
                            }
                            if (unitData[j][0] == 1) {
                                BattleEngine.currentIndex = j;
                                runTurn();
                                stalled = false;
                                break;
                            }
                            j++;
                        }
                        // With no active enemy left and actorPending set, the cursor wraps to 0,
                        // the party's [14] is cleared, and the next turn starts. Without
                        // actorPending it waits and scans again on the next tick.
                        if (stalled && BattleEngine.actorPending) {
                            BattleEngine.currentIndex = 0;
                            int k = 0;
                            while (true) {
                                if (k >= GameData.baseOffset) {
                                    break;
                                }
                                unitData[k][14] = 0;
                                k++;
                            }
                            nextUnitTurn();
                        }
                    } else {
                        runTurn();
                    }
                } else if (BattleEngine.actorPending) {
                    BattleEngine.currentIndex = 0;
                    int k = 0;
                    while (true) {
                        if (k >= GameData.baseOffset) {
                            break;
                        }
                        unitData[k][14] = 0;
                        k++;
                    }
                    nextUnitTurn();
                }
            }
        } else {
            // Outside target mode, only active party rows are refreshed.
            for (int unit = 0; unit < GameData.baseOffset; unit++) {
                if (unitData[unit][0] == 1) {
                    updateStats(unit);
                }
            }
        }

        // Once set, the cooldown counts up on each call and clears after passing 20. From 1 it
        // clears on the 20th call. Party attack frames keep setting it back to 1.
        if (BattleEngine.actionCooldown > 0) {
            BattleEngine.actionCooldown++;
            if (BattleEngine.actionCooldown > 20) {
                BattleEngine.actionCooldown = 0;
            }
        }
    }
}
