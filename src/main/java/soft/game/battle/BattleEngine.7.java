package soft.game.battle;

public final class BattleEngine {
    // Stored HP and MP values are kept shifted by this random offset.
    private static int valueOffset = (int) (Math.random() * 8999) + 1000;
    public static String stateText = "0";
    public static boolean enabled = true;
    public static float screenWidth = 800.0F;
    public static float screenHeight = 480.0F;
    public static int[][] unitData;
    public static int[] actionType;
    public static int[] bonusType;
    private static int[] dirtyFlags;
    private static int scrollSpeed;
    private static int actionCooldown;
    public static int cursorX;
    public static int cursorY;
    public static int count = 0;
    public static boolean awaitingTarget;
    public static boolean actionPending;
    public static boolean waveStarted;
    public static boolean autoPlay;
    public static boolean awaitingSkill;
    public static int currentUnit;
    public static boolean actorPending;
    public static int selectX;
    public static int hoverTower;
    public static int lastTouchX;
    public static int lastTouchY;
    public static boolean actionDone;
    public static boolean cancelled;
    public static int eventCount = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    private static int currentIndex;
    public static int endIndex;
    public static int lives;
    public static int activeUnit2;
    public static int attackX2;
    public static int attackY2;
    public static int[] lastX;
    public static int[] lastY;
    public static int baseX = 0;
    public static int baseY = 0;
    public static boolean autoSaveRequested;
    public static boolean isTransitioning;
    public static int[][] occupancy;
    public static int[][] terrain;

    /**
     * Puts the skill into the first empty slot (columns 42..49) of the first unit with [33] == 1
     * that still has room. Returns false when no such unit exists or every such unit has all eight
     * slots filled.
     */
    public static boolean addSkill(int skill) {
        boolean acquired = false;
        for (int i = 0; i < GameData.baseOffset; i++) {
            if (unitData[i][33] == 1) {
                for (int k = 42; k < 50; k++) {
                    if (unitData[i][k] == 0) {
                        unitData[i][k] = skill;
                        // Pushes i past the bound so the outer loop ends along with the inner
                        // break, and only one slot is filled.
                        i = GameData.baseOffset;
                        acquired = true;
                        break;
                    }
                }
            }
        }
        return acquired;
    }

    /**
     * Copies the offset into GameData.selectedItem and derives a key from it. With offset 1000 the
     * key is (1000 + 888) * 3 = 5664, and the largest, 32658, stays well inside int.
     */
    public static int computeKey() {
        GameData.selectedItem = valueOffset;
        int key = (valueOffset + 888) * 3;
        return key;
    }

    /**
     * Clears [0], which is the flag refreshOccupancy and nextUnitTurn test with == 1, so the unit
     * drops out of the grid and turn order. Note that [12] is set to raw 0 here, not to
     * valueOffset.
     */
    public static void activateUnit(int unit) {
        lives = 1;
        activeUnit2 = unit;
        unitData[unit][12] = 0;
        unitData[unit][0] = 0;
        if (unit < 3) {
            GameData.dialogOpen = true;
            GameData.currentScene = 18;
            GameData.savedTimeLimit = 18;
        }
    }

    /**
     * Moves the camera one step of at most scrollSpeed per axis toward centring a unit on the
     * 800x480 screen. It overshoots never: a step that would pass the target snaps to it. Scroll
     * values are the negated view origin.
     */
    private static void clampCamera() {
        if (GameData.rainActive) {
            return;
        }
        // currentUnit is 1-based, so 0 means no unit and the valid range is 1..baseOffset.
        if (currentUnit <= 0 || currentUnit > GameData.baseOffset) {
            return;
        }
        int targetX = 0;
        int targetY = 0;
        if (awaitingTarget) {
            // Half the screen, 400 and 240, is subtracted so the unit ends up mid-screen. For a
            // unit at x 1000 the target view x is 600, and scrollX moves toward -600.
            targetX = unitData[currentUnit - 1][3] - 400;
            targetY = unitData[currentUnit - 1][4] - 240;
        } else {
            targetX = unitData[0][3] - 400;
            targetY = unitData[0][4] - 240;
        }
        int newScrollX = scrollX;
        int newScrollY = scrollY;
        int viewX = 0 - newScrollX;
        int viewY = 0 - newScrollY;
        if (viewX < targetX) {
            newScrollX -= scrollSpeed;
            if (0 - newScrollX > targetX) {
                newScrollX = 0 - targetX;
            }
        } else if (viewX > targetX) {
            newScrollX += scrollSpeed;
            if (0 - newScrollX < targetX) {
                newScrollX = 0 - targetX;
            }
        }
        if (viewY < targetY) {
            newScrollY -= scrollSpeed;
            if (0 - newScrollY > targetY) {
                newScrollY = 0 - targetY;
            }
        } else if (viewY > targetY) {
            newScrollY += scrollSpeed;
            if (0 - newScrollY < targetY) {
                newScrollY = 0 - targetY;
            }
        }
        scrollX = newScrollX;
        scrollY = newScrollY;
        // Final bounds are -2400..0 horizontally and -1568..0 vertically, applied after the step.
        if (scrollX > 0) {
            scrollX = 0;
        } else if (scrollX < -2400) {
            scrollX = -2400;
        }
        if (scrollY > 0) {
            scrollY = 0;
        } else if (scrollY < -1568) {
            scrollY = -1568;
        }
    }

    /**
     * Acts only while [14] == 1, and resets it to 0. A stored last position is restored only when
     * both coordinates are above 0, so a unit on row or column 0 is never restored.
     */
    public static void commitMove(int unit) {
        if (unitData[unit][14] == 1) {
            unitData[unit][14] = 0;
            if (lastX[unit] > 0 && lastY[unit] > 0) {
                cursorX = lastX[unit];
                cursorY = lastY[unit];
                unitData[unit][17] = tileCenterX(lastX[unit]);
                unitData[unit][18] = tileCenterY(lastY[unit]);
                // Pixel position [3]/[4] is taken from the tile centre, while [5]/[6] hold the
                // tile coordinates.
                unitData[unit][3] = unitData[unit][17];
                unitData[unit][4] = unitData[unit][18];
                unitData[unit][5] = lastX[unit];
                unitData[unit][6] = lastY[unit];
            }
            clearPathBuffer();
            // Rebuilding occupancy also reselects the unit under the cursor, so cursorX/cursorY
            // must be set first.
            refreshOccupancy();
        }
    }

    private static void clearPathBuffer() {
        for (int i = actionType.length, j = 0; j < i; j++) {
            actionType[j] = 0;
        }

    }

    public static void startBattle(int mode) {
        GameData.netConnected = true;
        GameData.moveSpeed = mode;
        for (int i = 0; i < GameData.baseOffset; i++) {
            unitData[i][17] = 0;
            unitData[i][18] = 0;
            unitData[i][14] = 0;
        }

        actionDone = false;
        awaitingSkill = false;
        actionPending = false;
        autoPlay = false;
        currentUnit = 1;
        autoSaveRequested = true;
        waveStarted = true;
        // Same sentinel value nextUnitTurn puts into currentIndex when no unit in the first
        // baseOffset can act.
        endIndex = GameData.baseOffset + 10;
        isTransitioning = true;
        GameData.pendingStage = 11;
    }

    private static void clearReachable() {
        for (int i = bonusType.length, j = 0; j < i; j++) {
            bonusType[j] = 0;
        }

    }

    /**
     * Entries 1..8 map to slot columns 42..49 (index + 41). Entry 9 closes the menu and puts the
     * cursor back on the unit. Other values do nothing.
     */
    public static void selectMenuItem(int index) {
        if (currentUnit <= 0) {
            return;
        }
        if (index == 1) {
            showItemInfo(currentUnit, 42);
        } else if (index == 2) {
            showItemInfo(currentUnit, 43);
        } else if (index == 3) {
            showItemInfo(currentUnit, 44);
        } else if (index == 4) {
            showItemInfo(currentUnit, 45);
        } else if (index == 5) {
            showItemInfo(currentUnit, 46);
        } else if (index == 6) {
            showItemInfo(currentUnit, 47);
        } else if (index == 7) {
            showItemInfo(currentUnit, 48);
        } else if (index == 8) {
            showItemInfo(currentUnit, 49);
        } else if (index == 9) {
            GameMessage.text = "";
            GameMessage.detail = "";
            cursorX = unitData[currentUnit - 1][5];
            cursorY = unitData[currentUnit - 1][6];
            autoPlay = false;
            actionDone = true;
        }
    }

    /**
     * Rebuilds a fresh 24-row by 32-column grid. Each cell holds the 1-based id of the unit on it,
     * or 0. On overlap the later unit overwrites the earlier one. The selected unit is the last
     * live unit whose tile equals the cursor.
     */
    private static void refreshOccupancy() {
        int selX = cursorX;
        int selY = cursorY;
        int selUnit = 0;
        occupancy = null;
        occupancy = new int[24][32];
        int id = 0;
        for (int i = 0; i < GameData.defaultSpeed; i++) {
            if (unitData[i][0] == 1) {
                id = i + 1;
                // [20] == 1 marks a unit that fills the 3x3 block around its tile.
                if (unitData[i][20] == 1) {
                    int left = unitData[i][5] - 1;
                    int midX = unitData[i][5];
                    int right = unitData[i][5] + 1;
                    int top = unitData[i][6] - 1;
                    int midY = unitData[i][6];
                    int bottom = unitData[i][6] + 1;
                    if (left < 0) {
                        left = 0;
                    } else if (right > 31) {
                        right = 31;
                    }
                    if (top < 0) {
                        top = 0;
                    } else if (bottom > 23) {
                        bottom = 23;
                    }
                    occupancy[top][left] = id;
                    occupancy[top][midX] = id;
                    occupancy[top][right] = id;
                    occupancy[midY][left] = id;
                    occupancy[midY][midX] = id;
                    occupancy[midY][right] = id;
                    occupancy[bottom][left] = id;
                    occupancy[bottom][midX] = id;
                    occupancy[bottom][right] = id;
                } else {
                    occupancy[unitData[i][6]][unitData[i][5]] = id;
                }
                if (selX == unitData[i][5] && selY == unitData[i][6]) {
                    selUnit = id;
                }
            }
        }

        boolean canMove = false;
        if (selUnit != 0) {
            currentUnit = selUnit;
            int index = currentUnit - 1;
            if (index < GameData.baseOffset) {
                int unitX = unitData[index][5];
                int unitY = unitData[index][6];
                // Units on row or column 0 skip the boxed-in check.
                if (unitX > 0 && unitY > 0) {
                    int left = unitX - 1;
                    int right = unitX + 1;
                    int top = unitY - 1;
                    int bottom = unitY + 1;
                    if (left < 0) {
                        left = 0;
                    } else if (right > 31) {
                        right = 31;
                    }
                    if (top < 0) {
                        top = 0;
                    } else if (bottom > 23) {
                        bottom = 23;
                    }
                    // All four neighbours are taken by units or blocked terrain.
                    boolean isOccupied = (occupancy[unitY][left] > 0 || terrain[unitY][left] == 2) && (occupancy[unitY][right] > 0 || terrain[unitY][right] == 2) && (occupancy[top][unitX] > 0 || terrain[top][unitX] == 2) && (occupancy[bottom][unitX] > 0 || terrain[bottom][unitX] == 2);
                    if (isOccupied) {
                        // When boxed in: while paused the unit is marked [14] = 1 and its turn
                        // ends. Otherwise it immediately casts the slot remembered in dirtyFlags.
                        if (GameData.paused) {
                            unitData[index][14] = 1;
                            lastX[index] = unitData[index][5];
                            lastY[index] = unitData[index][6];
                            actionDone = true;
                        } else {
                            canMove = true;
                            castSpell2(dirtyFlags[index]);
                        }
                    }
                }
            }
            if (awaitingTarget) {
                if (!canMove) {
                    markMoveRange(selX, selY);
                }
            }
        }

    }

    /**
     * Slot indexes 1..8 read skill columns 34..41 (index + 33). Values of 0 or below are treated
     * as 1, and 9 cancels. An empty slot (0) does nothing.
     */
    public static void castSpell2(int index) {
        if (currentUnit <= 0) {
            return;
        }
        int unitIndex = currentUnit - 1;
        // MP is stored shifted by valueOffset.
        int mp = unitData[unitIndex][13] - valueOffset;
        if (index <= 0) {
            index = 1;
        }
        if (index == 1) {
            if (unitData[unitIndex][34] > 0) {
                // Skills 10, 28, 29 and 30 are not remembered in dirtyFlags, so refreshOccupancy
                // never auto-casts them.
                if (unitData[unitIndex][34] != 10 && unitData[unitIndex][34] != 28 && unitData[unitIndex][34] != 29 && unitData[unitIndex][34] != 30) {
                    dirtyFlags[unitIndex] = index;
                }
                // Here isOccupied is true when MP covers the cost, and a cost equal to MP is
                // allowed. The cost is the sixth comma field of the monsterNames entry for skill
                // id - 1. A non-numeric field throws NumberFormatException.
                boolean isOccupied = mp - Integer.parseInt(GameData.monsterNames[unitData[unitIndex][34] - 1].split(",")[5]) >= 0;
                if (isOccupied) {
                    showSkillInfo(currentUnit, 34);
                } else {
                    cursorX = unitData[unitIndex][5];
                    cursorY = unitData[unitIndex][6];
                    actionDone = true;
                    GameMessage.type = 5;
                    GameMessage.text = "法术值不足.";
                }
            }
        } else if (index == 2) {
            if (unitData[unitIndex][35] > 0) {
                if (unitData[unitIndex][35] != 10 && unitData[unitIndex][35] != 28 && unitData[unitIndex][35] != 29 && unitData[unitIndex][35] != 30) {
                    dirtyFlags[unitIndex] = index;
                }
                boolean isOccupied = mp - Integer.parseInt(GameData.monsterNames[unitData[unitIndex][35] - 1].split(",")[5]) >= 0;
                if (isOccupied) {
                    showSkillInfo(currentUnit, 35);
                } else {
                    cursorX = unitData[unitIndex][5];
                    cursorY = unitData[unitIndex][6];
                    actionDone = true;
                    GameMessage.type = 5;
                    GameMessage.text = "法术值不足.";
                }
            }
        } else if (index == 3) {
            if (unitData[unitIndex][36] > 0) {
                if (unitData[unitIndex][36] != 10 && unitData[unitIndex][36] != 28 && unitData[unitIndex][36] != 29 && unitData[unitIndex][36] != 30) {
                    dirtyFlags[unitIndex] = index;
                }
                boolean isOccupied = mp - Integer.parseInt(GameData.monsterNames[unitData[unitIndex][36] - 1].split(",")[5]) >= 0;
                if (isOccupied) {
                    showSkillInfo(currentUnit, 36);
                } else {
                    cursorX = unitData[unitIndex][5];
                    cursorY = unitData[unitIndex][6];
                    actionDone = true;
                    GameMessage.type = 5;
                    GameMessage.text = "法术值不足.";
                }
            }
        } else if (index == 4) {
            if (unitData[unitIndex][37] > 0) {
                if (unitData[unitIndex][37] != 10 && unitData[unitIndex][37] != 28 && unitData[unitIndex][37] != 29 && unitData[unitIndex][37] != 30) {
                    dirtyFlags[unitIndex] = index;
                }
                boolean isOccupied = mp - Integer.parseInt(GameData.monsterNames[unitData[unitIndex][37] - 1].split(",")[5]) >= 0;
                if (isOccupied) {
                    showSkillInfo(currentUnit, 37);
                } else {
                    cursorX = unitData[unitIndex][5];
                    cursorY = unitData[unitIndex][6];
                    actionDone = true;
                    GameMessage.type = 5;
                    GameMessage.text = "法术值不足.";
                }
            }
        } else if (index == 5) {
            if (unitData[unitIndex][38] > 0) {
                if (unitData[unitIndex][38] != 10 && unitData[unitIndex][38] != 28 && unitData[unitIndex][38] != 29 && unitData[unitIndex][38] != 30) {
                    dirtyFlags[unitIndex] = index;
                }
                boolean isOccupied = mp - Integer.parseInt(GameData.monsterNames[unitData[unitIndex][38] - 1].split(",")[5]) >= 0;
                if (isOccupied) {
                    showSkillInfo(currentUnit, 38);
                } else {
                    cursorX = unitData[unitIndex][5];
                    cursorY = unitData[unitIndex][6];
                    actionDone = true;
                    GameMessage.type = 5;
                    GameMessage.text = "法术值不足.";
                }
            }
        } else if (index == 6) {
            if (unitData[unitIndex][39] > 0) {
                if (unitData[unitIndex][39] != 10 && unitData[unitIndex][39] != 28 && unitData[unitIndex][39] != 29 && unitData[unitIndex][39] != 30) {
                    dirtyFlags[unitIndex] = index;
                }
                boolean isOccupied = mp - Integer.parseInt(GameData.monsterNames[unitData[unitIndex][39] - 1].split(",")[5]) >= 0;
                if (isOccupied) {
                    showSkillInfo(currentUnit, 39);
                } else {
                    cursorX = unitData[unitIndex][5];
                    cursorY = unitData[unitIndex][6];
                    actionDone = true;
                    GameMessage.type = 5;
                    GameMessage.text = "法术值不足.";
                }
            }
        } else if (index == 7) {
            if (unitData[unitIndex][40] > 0) {
                if (unitData[unitIndex][40] != 10 && unitData[unitIndex][40] != 28 && unitData[unitIndex][40] != 29 && unitData[unitIndex][40] != 30) {
                    dirtyFlags[unitIndex] = index;
                }
                boolean isOccupied = mp - Integer.parseInt(GameData.monsterNames[unitData[unitIndex][40] - 1].split(",")[5]) >= 0;
                if (isOccupied) {
                    showSkillInfo(currentUnit, 40);
                } else {
                    cursorX = unitData[unitIndex][5];
                    cursorY = unitData[unitIndex][6];
                    actionDone = true;
                    GameMessage.type = 5;
                    GameMessage.text = "法术值不足.";
                }
            }
        } else if (index == 8) {
            if (unitData[unitIndex][41] > 0) {
                if (unitData[unitIndex][41] != 10 && unitData[unitIndex][41] != 28 && unitData[unitIndex][41] != 29 && unitData[unitIndex][41] != 30) {
                    dirtyFlags[unitIndex] = index;
                }
                boolean isOccupied = mp - Integer.parseInt(GameData.monsterNames[unitData[unitIndex][41] - 1].split(",")[5]) >= 0;
                if (isOccupied) {
                    showSkillInfo(currentUnit, 41);
                } else {
                    cursorX = unitData[unitIndex][5];
                    cursorY = unitData[unitIndex][6];
                    actionDone = true;
                    GameMessage.type = 5;
                    GameMessage.text = "法术值不足.";
                }
            }
        } else if (index == 9) {
            GameMessage.text = "";
            GameMessage.detail = "";
            cursorX = unitData[unitIndex][5];
            cursorY = unitData[unitIndex][6];
            awaitingSkill = false;
            actionDone = true;
        }
    }

    /**
     * Repeats until it reaches a unit that is not skipped. Each skipped unit gets [14] = 2, so it
     * is not picked again and the loop ends.
     */
    private static void nextUnitTurn() {
        boolean timerActive;
        do {
            GameMessage.text = "";
            clearReachable();
            int nextUnit = 0;
            for (int j = 0; j < GameData.baseOffset; j++) {
                if (unitData[j][0] == 1 && unitData[j][14] == 0) {
                    nextUnit = j + 1;
                    break;
                }
            }

            // None of the first baseOffset units can act. The rest get [14] reset and control
            // passes on through actorPending and the currentIndex sentinel.
            if (nextUnit == 0) {
                for (int i = GameData.baseOffset; i < GameData.defaultSpeed; i++) {
                    if (unitData[i][0] == 1) {
                        unitData[i][14] = 0;
                    }
                }

                currentIndex = GameData.baseOffset + 10;
                actorPending = true;
                return;
            }
            GameMessage.timer = 0;
            currentIndex = 0;
            currentUnit = nextUnit;
            int unitIndex = nextUnit - 1;
            cursorX = unitData[unitIndex][5];
            cursorY = unitData[unitIndex][6];
            unitData[unitIndex][14] = 0;
            actionCooldown = 0;
            timerActive = false;
            // While [27] counts down, the unit loses [31] HP per turn, or 1 when [31] is not
            // positive. For example, stored HP 5 with [31] = 3 leaves 2, written back as 2 +
            // valueOffset.
            if (unitData[unitIndex][27] > 0) {
                unitData[unitIndex][27]--;
                int damage = unitData[unitIndex][31];
                int hp = unitData[unitIndex][12] - valueOffset;
                if (damage > 0) {
                    addFloatText(unitIndex, 3, damage);
                    hp -= damage;
                } else {
                    hp--;
                    addFloatText(unitIndex, 3, 1);
                }
                // A unit reduced to 0 or less is removed and its turn skipped.
                if (hp <= 0) {
                    unitData[unitIndex][12] = valueOffset + 0;
                    activateUnit(unitIndex);
                    timerActive = true;
                    unitData[unitIndex][14] = 2;
                } else {
                    unitData[unitIndex][12] = hp + valueOffset;
                }
            }
            // [28] skips one turn per count, but only for a unit that survived the step above.
            if (!timerActive && unitData[unitIndex][28] > 0) {
                unitData[unitIndex][28]--;
                unitData[unitIndex][14] = 2;
                timerActive = true;
            }
        } while (timerActive);
        // Runs only once a unit has been chosen, so the cursor already sits on it and it becomes
        // currentUnit.
        refreshOccupancy();

    }

    /**
     * Action 1 starts skill targeting, 2 ends the turn, 3 starts auto play, 4 commits a pending
     * move and 5 cancels. Actions 1–3 only take effect when [14] == 1.
     */
    public static void handleAction(int index) {
        if (currentUnit <= 0) {
            return;
        }
        int i = currentUnit - 1;
        if (index == 1) {
            selectX = unitData[i][5];
            hoverTower = unitData[i][6];
            lastTouchX = unitData[i][5];
            lastTouchY = unitData[i][6];
            actionDone = false;
            if (unitData[i][14] == 1) {
                awaitingSkill = true;
            }
        } else if (index == 2) {
            actionDone = false;
            GameMessage.visible = 0;
            if (unitData[i][14] == 1) {
                // Marks the unit done and records where it stopped before choosing the next unit.
                unitData[i][14] = 2;
                lastX[i] = unitData[i][5];
                lastY[i] = unitData[i][6];
                nextUnitTurn();
            }
        } else if (index == 3) {
            attackX2 = unitData[i][5];
            attackY2 = unitData[i][6];
            lastTouchX = unitData[i][5];
            lastTouchY = unitData[i][6];
            actionDone = false;
            GameMessage.visible = 0;
            if (unitData[i][14] == 1) {
                autoPlay = true;
            }
        } else if (index == 4) {
            actionDone = false;
            GameMessage.visible = 0;
            commitMove(i);
        } else if (index == 5) {
            actionDone = false;
            cancelled = true;
        }
    }
}
