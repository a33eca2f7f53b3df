package soft.game.battle;

// This excerpt of BattleEngine covers unit selection, movement reach, the marking of
// targets, and the item and skill info panels. The members it uses but does not declare are:
//   private static boolean spawnUnit(int unit)
//   private static void clearPathBuffer()
//   private static void clearReachable()
//   private static void markMoveRange(int x, int y)
//   private static void markSpellTargets(int unit, int field, int targetId)
public final class BattleEngine {

    // Random offset added to stored stat values; subtract it before showing a stat.
    private static int valueOffset = (int) (Math.random() * 8999.0) + 1000;

    public static String statusText = "0";
    public static boolean enabled = true;
    public static float scaleY = 1.0f;
    public static float screenWidth = 800.0f;
    public static float designHeight = 480.0f;
    public static int count = 0;
    public static int eventCount = 0;
    public static int playerCount = 1;
    public static int scrollX = 0;
    public static int[][] unitData;
    /**
     * Together with indices and skillLevels, a parallel list of reachable targets built by
     * computeReach: occupancy tag, grid row and grid column at the same index.
     */
    public static int[] actionQueue;
    public static int[] skillLevels;
    public static int[] indices;
    public static int cursorCol; public static int[] actionType;
    public static int[] actionX;
    public static int[] actionY;
    public static int[][] terrain;
    /**
     * Indexed [row][column] on a 24x32 grid. Each cell holds 0 when empty, or the occupying unit's
     * index plus one, so tag 0 never means unit 0.
     */
    public static int[][] occupancy;
    /**
     * Rebuilt by computeReach: 1 marks an empty cell or a target cell, 0 marks the unit's own cell
     * and cells blocked by a friendly unit.
     */
    public static int[][] reachMap;
    public static boolean awaitingTarget; public static boolean busy;
    public static int currentUnit; private static int pathLength; public static boolean moveReady; public static boolean actionDone;
    public static int cursorX;
    public static int cursorY;
    public static int[] lastX;
    public static int[] lastY;
    public static boolean autoPlay; public static boolean awaitingSkill;
    public static boolean cancelled; public static boolean actionPending; public static boolean hasMoveInfo;
    public static int activeUnit;
    public static int inventoryColumn;
    public static int pendingUnit;
    public static int pendingKind; private static int frameTimer;
    public static int[] inventory;
    public static String[] rewardNames;
    public static String[] rewardIcons;
    public static String[] rewardDescs;

    /**
     * Handles at most one unit per call: the first of units 0..9 whose counter in
     * statusTurns[n][3] is positive. The counter drops only when spawnUnit succeeds, so a failed
     * spawn is retried on the next call and blocks later units.
     */
    public static void decayStatus() {
        if (GameData.statusTurns[0][3] > 0) {
            if (spawnUnit(0))
                GameData.statusTurns[0][3]--;
        } else if (GameData.statusTurns[1][3] > 0) {
            if (spawnUnit(1))
                GameData.statusTurns[1][3]--;
        } else if (GameData.statusTurns[2][3] > 0) {
            if (spawnUnit(2))
                GameData.statusTurns[2][3]--;
        } else if (GameData.statusTurns[3][3] > 0) {
            if (spawnUnit(3))
                GameData.statusTurns[3][3]--;
        } else if (GameData.statusTurns[4][3] > 0) {
            if (spawnUnit(4))
                GameData.statusTurns[4][3]--;
        } else if (GameData.statusTurns[5][3] > 0) {
            if (spawnUnit(5))
                GameData.statusTurns[5][3]--;
        } else if (GameData.statusTurns[6][3] > 0) {
            if (spawnUnit(6))
                GameData.statusTurns[6][3]--;
        } else if (GameData.statusTurns[7][3] > 0) {
            if (spawnUnit(7))
                GameData.statusTurns[7][3]--;
        } else if (GameData.statusTurns[8][3] > 0) {
            if (spawnUnit(8))
                GameData.statusTurns[8][3]--;
        } else if (GameData.statusTurns[9][3] > 0) {
            if (spawnUnit(9))
                GameData.statusTurns[9][3]--;
        }
    }

    /**
     * eid 0 only clears the marks and leaves targeting. Any other value always selects unit 1,
     * whatever eid is.
     */
    public static void selectUnit(int eid) {
        if (eid == 0) {
            clearPathBuffer();
            clearReachable();
            currentUnit = 1;
            // Unit numbers are 1-based, so unitData rows are currentUnit - 1.
            unitData[currentUnit - 1][14] = 0;
            awaitingTarget = false;
            return;
        }
        clearPathBuffer();
        clearReachable();
        currentUnit = 1;
        unitData[currentUnit - 1][14] = 0;
        int curX = unitData[currentUnit - 1][5];
        int curY = unitData[currentUnit - 1][6];
        cursorX = curX;
        cursorY = curY;
        // The starting cell is kept in lastX/lastY before markMoveRange runs, so the unit's
        // position can be restored later.
        lastX[currentUnit - 1] = curX;
        lastY[currentUnit - 1] = curY;
        markMoveRange(curX, curY);
        awaitingTarget = true;
    }

    /**
     * Takes a 0-based unit index. It fills the action arrays with every cell inside a diamond of
     * radius unitData[unit][11] around the unit. It then picks a target, or ends the unit's action
     * when no target is in reach. The template is only passed on to markSpellTargets.
     */
    private static void computeReach(int unit, int template) {
        // Columns 3 and 4 are pixel positions and cells are 100 by 85 pixels, the same scale as
        // actionX and actionY. Example: pixel (350, 170) gives column 3, row 2.
        int cx = unitData[unit][3] / 100;
        int cy = unitData[unit][4] / 85;
        clearPathBuffer();
        occupancy = null;
        occupancy = new int[24][32];
        for (int n = 0; n < GameData.unitCount; n++) {
            if (unitData[n][0] == 1) {
                int tag = n + 1;
                // Large units occupy a 3x3 block around their position.
                if (unitData[n][20] == 1) {
                    int qx0 = unitData[n][5] - 1;
                    int qx1 = unitData[n][5];
                    int qx2 = unitData[n][5] + 1;
                    int qy0 = unitData[n][6] - 1;
                    int qy1 = unitData[n][6];
                    int qy2 = unitData[n][6] + 1;
                    if (qx0 < 0)
                        qx0 = 0;
                    if (qx2 > 31)
                        qx2 = 31;
                    if (qy0 < 0)
                        qy0 = 0;
                    if (qy2 > 23)
                        qy2 = 23;
                    occupancy[qy0][qx0] = tag;
                    occupancy[qy0][qx1] = tag;
                    occupancy[qy0][qx2] = tag;
                    occupancy[qy1][qx0] = tag;
                    occupancy[qy1][qx1] = tag;
                    occupancy[qy1][qx2] = tag;
                    occupancy[qy2][qx0] = tag;
                    occupancy[qy2][qx1] = tag;
                    occupancy[qy2][qx2] = tag;
                } else {
                    occupancy[unitData[n][6]][unitData[n][5]] = tag;
                }
            }
        }
        reachMap = null;
        reachMap = new int[24][32];
        int maxStep = unitData[unit][11];
        int yMax = cy + maxStep;
        int enemyBase = GameData.partyCount + 10;
        // The row span starts as one cell at the top. It widens by one on each side per row until
        // row cy, then narrows again. Example: maxStep 2 and cx 5 give columns 5..5, 4..6, 3..7,
        // 4..6, 5..5.
        int xLeft = cx;
        int xRight = cx;
        int targetCount = 0;
        int cellCount = 0;
        // Walk a diamond of radius maxStep around the unit.
        for (int yy = cy - maxStep; yy <= yMax; yy++) {
            boolean rowIn = false;
            if (yy < 0)
                rowIn = false;
            else if (yy > 23)
                rowIn = false;
            else
                rowIn = true;
            if (rowIn)
                for (int xx = xLeft; xx <= xRight; xx++) {
                    boolean colIn;
                    // When maxStep is above 2, the single-cell rows at the top and bottom tips are
                    // skipped. This cuts the points off larger diamonds.
                    if (maxStep <= 2 || xLeft != xRight)
                        colIn = true;
                    else
                        colIn = false;
                    if (!colIn)
                        continue;
                    if (xx < 0)
                        colIn = false;
                    else if (xx > 31)
                        colIn = false;
                    else
                        colIn = true;
                    if (!colIn)
                        continue;
                    // Terrain value 2 cells are left out of the action arrays entirely.
                    if (terrain[yy][xx] == 2)
                        continue;
                    // The own cell is matched by the grid position in columns 5 and 6, not by cx
                    // and cy derived from pixels.
                    if (yy == unitData[unit][6] && xx == unitData[unit][5]) {
                        reachMap[yy][xx] = 0;
                        actionType[cellCount] = 2;
                        actionX[cellCount] = xx * 100;
                        actionY[cellCount] = yy * 85;
                        cellCount++;
                        continue;
                    }
                    // Tags at or above partyCount + 10 count as targets. They are marked
                    // reachable, added as type 1 and recorded in the target list.
                    if (occupancy[yy][xx] >= enemyBase) {
                        reachMap[yy][xx] = 1;
                        actionType[cellCount] = 1;
                        actionX[cellCount] = xx * 100;
                        actionY[cellCount] = yy * 85;
                        cellCount++;
                        actionQueue[targetCount] = occupancy[yy][xx];
                        indices[targetCount] = yy;
                        skillLevels[targetCount] = xx;
                        targetCount++;
                        continue;
                    }
                    // Any lower nonzero tag blocks the cell. It is still listed, as type 3.
                    if (occupancy[yy][xx] > 0) {
                        reachMap[yy][xx] = 0;
                        actionType[cellCount] = 3;
                        actionX[cellCount] = xx * 100;
                        actionY[cellCount] = yy * 85;
                        cellCount++;
                    } else if (occupancy[yy][xx] == 0) {
                        reachMap[yy][xx] = 1;
                        actionType[cellCount] = 1;
                        actionX[cellCount] = xx * 100;
                        actionY[cellCount] = yy * 85;
                        cellCount++;
                    }
                }
            // At row cy the span already starts narrowing for the next row.
            if (yy < cy) {
                xLeft--;
                xRight++;
            } else {
                xLeft++;
                xRight--;
            }
        }
        if (targetCount > 0) {
            boolean ok = false;
            // Prefer the previously chosen target when it is still in reach.
            if (unitData[unit][15] > 0) {
                for (int f = 0; f < targetCount; f++) {
                    if (actionQueue[f] != unitData[unit][15])
                        continue;
                    GameMessage.targetId = actionQueue[f];
                    GameMessage.targetCol = skillLevels[f];
                    GameMessage.targetRow = indices[f];
                    markSpellTargets(unit, template, actionQueue[f]);
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                unitData[unit][15] = actionQueue[0];
                GameMessage.targetId = actionQueue[0];
                GameMessage.targetCol = skillLevels[0];
                GameMessage.targetRow = indices[0];
                markSpellTargets(unit, template, actionQueue[0]);
            }
        } else if (!GameData.paused) {
            unitData[unit][14] = 1;
            clearReachable();
            pathLength = 0;
            cursorX = unitData[unit][5];
            cursorY = unitData[unit][6];
            actionDone = true;
        }
    }

    /**
     * Reallocates 60 zeroed columns per unit, so GameData.unitCount must already be set.
     * valueOffset is not changed, and stored stats must keep using it.
     */
    public static void reset() {
        unitData = null;
        unitData = new int[GameData.unitCount][60];
        GameData.clearSlotStates();
        currentUnit = 1;
        clearPathBuffer();
        clearReachable();
        autoPlay = false;
        actionPending = false;
        awaitingSkill = false;
        cancelled = false;
        actionDone = false;
        GameMessage.infoText = "";
        GameMessage.detailText = "";
        GameMessage.targetId = 0;
    }

    /**
     * unit is 1-based. slot is the unitData column holding an item id, which is 1-based into
     * herbTable. An empty slot (0 or less) leaves everything untouched.
     */
    private static void showItemInfo(int unit, int slot) {
        if (unitData[unit - 1][slot] > 0) {
            GameMessage.infoText = "";
            autoPlay = false;
            actionDone = false;
            activeUnit = unit;
            inventoryColumn = slot;
            inventory = null;
            rewardNames = null;
            rewardIcons = null;
            rewardDescs = null;
            // Five entries: entry 0 is the unit itself, entries 1..4 are living neighbours on the
            // four adjacent cells.
            inventory = new int[5];
            rewardNames = new String[5];
            rewardIcons = new String[5];
            rewardDescs = new String[5];
            int centerX = unitData[unit - 1][5];
            int centerY = unitData[unit - 1][6];
            int leftX = centerX - 1;
            int rightX = centerX + 1;
            int topY = centerY - 1;
            int bottomY = centerY + 1;
            inventory[0] = unit;
            // Stored stats include valueOffset, so it is subtracted before display.
            int maxHp = unitData[unit - 1][21] - valueOffset;
            int hp = unitData[unit - 1][12] - valueOffset;
            int maxMp = unitData[unit - 1][22] - valueOffset;
            int nowMp = unitData[unit - 1][13] - valueOffset;
            rewardNames[0] = Integer.toString(hp) + "/" + maxHp;
            rewardIcons[0] = Integer.toString(nowMp) + "/" + maxMp;
            // Columns 27 and 28 are two status counters. Both, one, or neither pick one of four
            // labels.
            if (unitData[unit - 1][27] > 0 && unitData[unit - 1][28] > 0)
                rewardDescs[0] = "\u4e2d\u6bd2\u3001\u9ebb\u75f9";
            else if (unitData[unit - 1][27] > 0)
                rewardDescs[0] = "\u4e2d\u6bd2";
            else if (unitData[unit - 1][28] > 0)
                rewardDescs[0] = "\u9ebb\u75f9";
            else
                rewardDescs[0] = "\u6b63\u5e38";
            int cnt = 1;
            // Collect living party members on the four neighbouring cells.
            for (int q = 0; q < GameData.partyCount; q++) {
                if (unitData[q][0] != 1)
                    continue;
                if (unitData[q][5] == centerX && unitData[q][6] == topY) {
                    int zhp = unitData[q][12] - valueOffset;
                    if (zhp <= 0)
                        continue;
                    inventory[cnt] = q + 1;
                    int mxhp = unitData[q][21] - valueOffset;
                    int mxmp = unitData[q][22] - valueOffset;
                    int nowm = unitData[q][13] - valueOffset;
                    rewardNames[cnt] = Integer.toString(zhp) + "/" + mxhp;
                    rewardIcons[cnt] = Integer.toString(nowm) + "/" + mxmp;
                    if (unitData[q][27] > 0 && unitData[q][28] > 0)
                        rewardDescs[cnt] = "\u4e2d\u6bd2\u3001\u9ebb\u75f9";
                    else if (unitData[q][27] > 0)
                        rewardDescs[cnt] = "\u4e2d\u6bd2";
                    else if (unitData[q][28] > 0)
                        rewardDescs[cnt] = "\u9ebb\u75f9";
                    else
                        rewardDescs[cnt] = "\u6b63\u5e38";
                    cnt++;
                    continue;
                }
                if (unitData[q][5] == rightX && unitData[q][6] == centerY) {
                    int zhp = unitData[q][12] - valueOffset;
                    if (zhp <= 0)
                        continue;
                    inventory[cnt] = q + 1;
                    int mxhp = unitData[q][21] - valueOffset;
                    int mxmp = unitData[q][22] - valueOffset;
                    int nowm = unitData[q][13] - valueOffset;
                    rewardNames[cnt] = Integer.toString(zhp) + "/" + mxhp;
                    rewardIcons[cnt] = Integer.toString(nowm) + "/" + mxmp;
                    if (unitData[q][27] > 0 && unitData[q][28] > 0)
                        rewardDescs[cnt] = "\u4e2d\u6bd2\u3001\u9ebb\u75f9";
                    else if (unitData[q][27] > 0)
                        rewardDescs[cnt] = "\u4e2d\u6bd2";
                    else if (unitData[q][28] > 0)
                        rewardDescs[cnt] = "\u9ebb\u75f9";
                    else
                        rewardDescs[cnt] = "\u6b63\u5e38";
                    cnt++;
                    continue;
                }
                if (unitData[q][5] == centerX && unitData[q][6] == bottomY) {
                    int zhp = unitData[q][12] - valueOffset;
                    if (zhp <= 0)
                        continue;
                    inventory[cnt] = q + 1;
                    int mxhp = unitData[q][21] - valueOffset;
                    int mxmp = unitData[q][22] - valueOffset;
                    int nowm = unitData[q][13] - valueOffset;
                    rewardNames[cnt] = Integer.toString(zhp) + "/" + mxhp;
                    rewardIcons[cnt] = Integer.toString(nowm) + "/" + mxmp;
                    if (unitData[q][27] > 0 && unitData[q][28] > 0)
                        rewardDescs[cnt] = "\u4e2d\u6bd2\u3001\u9ebb\u75f9";
                    else if (unitData[q][27] > 0)
                        rewardDescs[cnt] = "\u4e2d\u6bd2";
                    else if (unitData[q][28] > 0)
                        rewardDescs[cnt] = "\u9ebb\u75f9";
                    else
                        rewardDescs[cnt] = "\u6b63\u5e38";
                    cnt++;
                    continue;
                }
                if (unitData[q][5] == leftX && unitData[q][6] == centerY) {
                    int zhp = unitData[q][12] - valueOffset;
                    if (zhp <= 0)
                        continue;
                    inventory[cnt] = q + 1;
                    int mxhp = unitData[q][21] - valueOffset;
                    int mxmp = unitData[q][22] - valueOffset;
                    int nowm = unitData[q][13] - valueOffset;
                    rewardNames[cnt] = Integer.toString(zhp) + "/" + mxhp;
                    rewardIcons[cnt] = Integer.toString(nowm) + "/" + mxmp;
                    if (unitData[q][27] > 0 && unitData[q][28] > 0)
                        rewardDescs[cnt] = "\u4e2d\u6bd2\u3001\u9ebb\u75f9";
                    else if (unitData[q][27] > 0)
                        rewardDescs[cnt] = "\u4e2d\u6bd2";
                    else if (unitData[q][28] > 0)
                        rewardDescs[cnt] = "\u9ebb\u75f9";
                    else
                        rewardDescs[cnt] = "\u6b63\u5e38";
                    cnt++;
                }
            }
            hasMoveInfo = true;
            // A herbTable row is comma-separated: name, type, then two amounts that are shown with
            // a "+" prefix.
            String[] meta = GameData.herbTable[unitData[unit - 1][slot] - 1].split(",");
            int itemType = Integer.parseInt(meta[1]);
            // Types 1 and 3 show both amounts, and types 2 and 3 add label 23. Type 4 uses label
            // 24, and any other type uses label 25.
            if (itemType == 1)
                GameMessage.detailText = String.valueOf(meta[0]) + " " + TextTables.attributeNames[21] + " +" + meta[2]
                        + " " + TextTables.attributeNames[22] + " +" + meta[3];
            else if (itemType == 2)
                GameMessage.detailText = String.valueOf(meta[0]) + " " + TextTables.attributeNames[23];
            else if (itemType == 3)
                GameMessage.detailText = String.valueOf(meta[0]) + " " + TextTables.attributeNames[21] + " +" + meta[2]
                        + " " + TextTables.attributeNames[22] + " +" + meta[3] + " " + TextTables.attributeNames[23];
            else if (itemType == 4)
                GameMessage.detailText = String.valueOf(meta[0]) + " " + TextTables.attributeNames[24];
            else
                GameMessage.detailText = String.valueOf(meta[0]) + " " + TextTables.attributeNames[25];
        }
    }

    /**
     * In each party member's columns 42..49, only the first slot matching itemId is cleared,
     * because break leaves only the inner loop. Always returns true.
     */
    public static boolean clearSlotItem(int itemId) {
        for (int r = 0; r < GameData.partyCount; r++)
            for (int c = 42; c < 50; c++)
                if (unitData[r][c] == itemId) {
                    unitData[r][c] = 0;
                    break;
                }
        return true;
    }

    /**
     * Hard mode only ever sets flags here. A moveSpeed below 12 leaves column 33 as it was.
     * Otherwise rows 3, 4 and 5 are always cleared.
     */
    public static void updateCompanionFlags() {
        if (GameData.hardMode == "Yes") {
            // Thresholds are checked from the highest down: 25 or more flags rows 3 to 5, 23 or
            // more flags rows 3 and 4, 12 or more flags row 3.
            if (GameData.moveSpeed >= 25) {
                unitData[3][33] = 1;
                unitData[4][33] = 1;
                unitData[5][33] = 1;
            } else if (GameData.moveSpeed >= 23) {
                unitData[3][33] = 1;
                unitData[4][33] = 1;
            } else if (GameData.moveSpeed >= 12) {
                unitData[3][33] = 1;
            }
        } else {
            unitData[3][33] = 0;
            unitData[4][33] = 0;
            unitData[5][33] = 0;
        }
    }

    /**
     * unit is 1-based and slot is the column holding a 1-based skillTable id. Skill ids 10, 28, 29
     * and 30 open the neighbour panel and set actionPending instead of computing reach.
     */
    private static void showSkillInfo(int unit, int slot) {
        if (unitData[unit - 1][slot] > 0) {
            GameMessage.infoText = "";
            String[] skillMeta = GameData.skillTable[unitData[unit - 1][slot] - 1].split(",");
            if (unitData[unit - 1][slot] == 10
                    || unitData[unit - 1][slot] == 28
                    || unitData[unit - 1][slot] == 29
                    || unitData[unit - 1][slot] == 30) {
                awaitingSkill = false;
                actionDone = false;
                pendingUnit = unit;
                pendingKind = slot;
                inventory = null;
                rewardNames = null;
                inventory = new int[5];
                rewardNames = new String[5];
                int px = unitData[unit - 1][5];
                int py = unitData[unit - 1][6];
                int lx = px - 1;
                int rx = px + 1;
                int ty = py - 1;
                int by = py + 1;
                inventory[0] = unit;
                int maxHp = unitData[unit - 1][21] - valueOffset;
                int hp = unitData[unit - 1][12] - valueOffset;
                int maxMp = unitData[unit - 1][22] - valueOffset;
                int nowMp = unitData[unit - 1][13] - valueOffset;
                rewardNames[0] = Integer.toString(hp) + "/" + maxHp;
                rewardIcons[0] = Integer.toString(nowMp) + "/" + maxMp;
                if (unitData[unit - 1][27] > 0 && unitData[unit - 1][28] > 0)
                    rewardDescs[0] = String.valueOf(TextTables.attributeNames[14]) + "\u3001"
                            + TextTables.attributeNames[15];
                else if (unitData[unit - 1][27] > 0)
                    rewardDescs[0] = TextTables.attributeNames[14];
                else if (unitData[unit - 1][28] > 0)
                    rewardDescs[0] = TextTables.attributeNames[15];
                else
                    rewardDescs[0] = TextTables.attributeNames[16];
                int cnt = 1;
                // Unlike the item panel, members are filtered only by HP, not by column 0.
                for (int q = 0; q < GameData.partyCount; q++) {
                    if (unitData[q][5] == px && unitData[q][6] == ty) {
                        int zhp = unitData[q][12] - valueOffset;
                        if (zhp <= 0)
                            continue;
                        inventory[cnt] = q + 1;
                        int mxhp = unitData[q][21] - valueOffset;
                        int mxmp = unitData[q][22] - valueOffset;
                        int nowm = unitData[q][13] - valueOffset;
                        rewardNames[cnt] = Integer.toString(zhp) + "/" + mxhp;
                        rewardIcons[cnt] = Integer.toString(nowm) + "/" + mxmp;
                        if (unitData[q][27] > 0 && unitData[q][28] > 0)
                            rewardDescs[cnt] = String.valueOf(TextTables.attributeNames[14]) + "\u3001"
                                    + TextTables.attributeNames[15];
                        else if (unitData[q][27] > 0)
                            rewardDescs[cnt] = TextTables.attributeNames[14];
                        else if (unitData[q][28] > 0)
                            rewardDescs[cnt] = TextTables.attributeNames[15];
                        else
                            rewardDescs[cnt] = TextTables.attributeNames[16];
                        cnt++;
                    } else if (unitData[q][5] == rx && unitData[q][6] == py) {
                        int zhp = unitData[q][12] - valueOffset;
                        if (zhp <= 0)
                            continue;
                        inventory[cnt] = q + 1;
                        int mxhp = unitData[q][21] - valueOffset;
                        int mxmp = unitData[q][22] - valueOffset;
                        int nowm = unitData[q][13] - valueOffset;
                        rewardNames[cnt] = Integer.toString(zhp) + "/" + mxhp;
                        rewardIcons[cnt] = Integer.toString(nowm) + "/" + mxmp;
                        if (unitData[q][27] > 0 && unitData[q][28] > 0)
                            rewardDescs[cnt] = String.valueOf(TextTables.attributeNames[14]) + "\u3001"
                                    + TextTables.attributeNames[15];
                        else if (unitData[q][27] > 0)
                            rewardDescs[cnt] = TextTables.attributeNames[14];
                        else if (unitData[q][28] > 0)
                            rewardDescs[cnt] = TextTables.attributeNames[15];
                        else
                            rewardDescs[cnt] = TextTables.attributeNames[16];
                        cnt++;
                    } else if (unitData[q][5] == px && unitData[q][6] == by) {
                        int zhp = unitData[q][12] - valueOffset;
                        if (zhp <= 0)
                            continue;
                        inventory[cnt] = q + 1;
                        int mxhp = unitData[q][21] - valueOffset;
                        int mxmp = unitData[q][22] - valueOffset;
                        int nowm = unitData[q][13] - valueOffset;
                        rewardNames[cnt] = Integer.toString(zhp) + "/" + mxhp;
                        rewardIcons[cnt] = Integer.toString(nowm) + "/" + mxmp;
                        if (unitData[q][27] > 0 && unitData[q][28] > 0)
                            rewardDescs[cnt] = String.valueOf(TextTables.attributeNames[14]) + "\u3001"
                                    + TextTables.attributeNames[15];
                        else if (unitData[q][27] > 0)
                            rewardDescs[cnt] = TextTables.attributeNames[14];
                        else if (unitData[q][28] > 0)
                            rewardDescs[cnt] = TextTables.attributeNames[15];
                        else
                            rewardDescs[cnt] = TextTables.attributeNames[16];
                        cnt++;
                    } else if (unitData[q][5] == lx && unitData[q][6] == py) {
                        int zhp = unitData[q][12] - valueOffset;
                        if (zhp <= 0)
                            continue;
                        inventory[cnt] = q + 1;
                        int mxhp = unitData[q][21] - valueOffset;
                        int mxmp = unitData[q][22] - valueOffset;
                        int nowm = unitData[q][13] - valueOffset;
                        rewardNames[cnt] = Integer.toString(zhp) + "/" + mxhp;
                        rewardIcons[cnt] = Integer.toString(nowm) + "/" + mxmp;
                        if (unitData[q][27] > 0 && unitData[q][28] > 0)
                            rewardDescs[cnt] = String.valueOf(TextTables.attributeNames[14]) + "\u3001"
                                    + TextTables.attributeNames[15];
                        else if (unitData[q][27] > 0)
                            rewardDescs[cnt] = TextTables.attributeNames[14];
                        else if (unitData[q][28] > 0)
                            rewardDescs[cnt] = TextTables.attributeNames[15];
                        else
                            rewardDescs[cnt] = TextTables.attributeNames[16];
                        cnt++;
                    }
                }
                actionPending = true;
                GameMessage.detailText = String.valueOf(skillMeta[0]) + "[" + skillMeta[1] + "] "
                        + TextTables.attributeNames[18] + ":" + skillMeta[5];
                return;
            }
            // State 2 is set before computeReach, which may overwrite it with 1 when no target is
            // in reach.
            unitData[unit - 1][14] = 2;
            awaitingSkill = false;
            actionDone = false;
            pendingUnit = unit;
            pendingKind = slot;
            // Field 7 of the skill row is the frame timer. Field 4 is the skill type and field 6
            // is the scaling factor.
            frameTimer = Integer.parseInt(skillMeta[7]);
            // computeReach takes a 0-based index.
            computeReach(unit - 1, slot);
            int skillType = Integer.parseInt(skillMeta[4]);
            int cha = Integer.parseInt(skillMeta[6]);
            int base = 0;
            // Types 0, 10 and 11 scale from column 23. All other types scale from column 24.
            if (skillType == 0 || skillType == 10 || skillType == 11)
                base = unitData[unit - 1][23] - valueOffset;
            else
                base = unitData[unit - 1][24] - valueOffset;
            // shown = base * (1 + cha / 10), truncated toward zero. Example: base 120 and cha 3
            // give 36 + 120 = 156.
            int shown = (int) ((double) cha * 0.1 * base + base);
            // Results of zero or below, such as cha -10, are shown as 1.
            if (shown <= 0)
                shown = 1;
            GameMessage.infoTimer = 30;
            GameMessage.infoText = String.valueOf(skillMeta[0]) + "[" + skillMeta[1] + "] "
                    + TextTables.attributeNames[18] + ":" + skillMeta[5] + " "
                    + TextTables.attributeNames[9] + ":" + shown;
        }
    }
}
