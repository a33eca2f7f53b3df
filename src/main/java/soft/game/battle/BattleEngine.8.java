package soft.game.battle;
import java.lang.reflect.Array;
import java.util.ArrayList;

public final class BattleEngine {
    private static final int THREE = 3;
    private static final int ZERO = 0;
    private static final int ONE = 1;
    private static final int TWO = 2;
    private static final int FIVE = 5;
    private static final String STR_CHARACTER_SPACE = ":";

    /**
     * Every stat kept in unitData (hp in column 12, max hp in 21, level in 9, experience in 29) is
     * stored with this random offset added. The offset lies between 1000 and 9998. Subtract it
     * when reading and add it back when writing: with an offset of 1234, 40 hp is stored as 1274.
     */
    private static int valueOffset = ((int) (Math.random() * 8999)) + 1000;

    public static String detailText = "0";

    public static String statusText = "0";

    public static boolean enabled = true;

    public static int scrollX = 0;
    public static int scrollY = 0;

    public static int[][] unitData;
    public static int[] actionQueue;
    public static int[] skillLevels;
    public static int castSpellId;
    public static int cursorRow;
    /** 地形：1=可走 */
    public static int[][] terrain;
    /**
     * Indexed [y][x] over a board of 24 rows by 32 columns. A 0 means the cell is free; otherwise
     * it holds the index plus one of the unit on it. It is rebuilt from scratch each time a unit
     * plans its move.
     */
    public static int[][] occupancy;
    public static int currentUnit;
    private static int pathLength;
    public static boolean actionDone;
    public static boolean actorPending;
    public static int cursorX;
    public static int cursorY;
    private static int currentIndex;
    private static int maxTimer;
    private static int boardLimitY;
    public static boolean autoPlay;
    public static boolean awaitingSkill;
    public static boolean cancelled;
    public static boolean actionPending;

    /**
     * Advances the battle by at most one unit per call. It acts only when actorPending is set and
     * no target is pending. Units are visited by currentIndex from 0 up to
     * BattleContext.defaultSpeed, after which the round wraps and nextUnitTurn is called. Branches
     * that start a move leave actorPending false, so later calls do nothing until it is set again.
     */
    private static void runTurn() {
        // These resets run on every call, even when no unit acts.
        GameMessage.state = ZERO;

        awaitingSkill = false;
        actionPending = false;
        cancelled = false;
        autoPlay = false;
        actionDone = false;
        if (actorPending && BattleContext.targetIndex < 0) {
            GameMessage.text = "";
            // Cleared first so that, unless a branch below sets it again, the next call does
            // nothing.
            actorPending = false;
            // Every unit has had its turn, so the round restarts. Column 14 is cleared only for
            // the first baseOffset units before handing over.
            if (currentIndex >= BattleContext.defaultSpeed) {
                currentIndex = 0;
                for (int i = 0; i < BattleContext.baseOffset; i++) {
                    unitData[i][14] = 0;
                }
                nextUnitTurn();
            } else {
                // Column 15 holds the chosen target index plus one, where 0 means no target. It is
                // cleared before this turn's planning.
                unitData[currentIndex][15] = 0;
                int actionTaken = ZERO;
                // 中毒：每回合扣血，血量归零时单位倒下
                if (unitData[currentIndex][27] > 0) {
                    // Column 27 counts the remaining poisoned turns and column 31 the damage per
                    // turn. With no damage set, the loss is 1 and it is shown as float text type
                    // 3.
                    unitData[currentIndex][27] -= 1;
                    int wmUse = unitData[currentIndex][31];
                    int curHp = unitData[currentIndex][12] - valueOffset;
                    int newHp;
                    if (wmUse > 0) {
                        addFloatText(currentIndex, THREE, wmUse);
                        newHp = curHp - wmUse;
                    } else {
                        newHp = curHp - 1;
                        addFloatText(currentIndex, THREE, 1);
                    }
                    // A poison kill ends the turn at once: hp is stored as exactly 0 and the unit
                    // neither heals nor moves.
                    if (newHp <= 0) {
                        unitData[currentIndex][12] = valueOffset + 0;
                        performAttack(currentIndex);
                        actionTaken = 1;
                    } else {
                        unitData[currentIndex][12] = newHp + valueOffset;
                    }
                }
                if (actionTaken != ZERO) {
                    unitData[currentIndex][14] = 0;
                    currentIndex += 1;
                    actorPending = true;
                } else {
                    // 血量低于三成时使用携带的第一件药品
                    if (unitData[currentIndex][12] - valueOffset < (int) ((unitData[currentIndex][21] - valueOffset) * 0.3) + 2) {
                        // An item is used when hp is below 30% of max hp (rounded down) plus 2;
                        // with max hp 100 that means 31 hp or less. Carried items sit in columns
                        // 42 to 49 and are tried in that order. The first non-zero one is used up
                        // and its slot cleared, so at most one item is used per turn.
                        int healCell = ZERO;
                        if (unitData[currentIndex][42] > 0) {
                            healCell = unitData[currentIndex][42];
                            unitData[currentIndex][42] = 0;
                        } else if (unitData[currentIndex][43] > 0) {
                            healCell = unitData[currentIndex][43];
                            unitData[currentIndex][43] = 0;
                        } else if (unitData[currentIndex][44] > 0) {
                            healCell = unitData[currentIndex][44];
                            unitData[currentIndex][44] = 0;
                        } else if (unitData[currentIndex][45] > 0) {
                            healCell = unitData[currentIndex][45];
                            unitData[currentIndex][45] = 0;
                        } else if (unitData[currentIndex][46] > 0) {
                            healCell = unitData[currentIndex][46];
                            unitData[currentIndex][46] = 0;
                        } else if (unitData[currentIndex][47] > 0) {
                            healCell = unitData[currentIndex][47];
                            unitData[currentIndex][47] = 0;
                        } else if (unitData[currentIndex][48] > 0) {
                            healCell = unitData[currentIndex][48];
                            unitData[currentIndex][48] = 0;
                        } else if (unitData[currentIndex][49] > 0) {
                            healCell = unitData[currentIndex][49];
                            unitData[currentIndex][49] = 0;
                        }
                        if (healCell > 0) {
                            // Item ids are 1-based into herbTable. The third comma-separated field
                            // is the hp change and may be negative.
                            String[] herbRecord = BattleContext.herbTable[healCell - 1].split(",");
                            int healVal = Integer.parseInt(herbRecord[2]);
                            int maxHp = unitData[currentIndex][21] - valueOffset;
                            int curHp = unitData[currentIndex][12] - valueOffset;
                            int newHp = curHp + healVal;
                            // The result is clamped to 0..max hp. Dropping to 0 also calls
                            // selectUnit2 on this unit.
                            if (newHp > maxHp) {
                                newHp = maxHp;
                            } else if (newHp <= 0) {
                                newHp = 0;
                                selectUnit2(currentIndex);
                            }
                            unitData[currentIndex][12] = valueOffset + newHp;
                            // The float text shows the change actually applied after clamping: max
                            // hp 100, hp 90 and an item worth 30 gives 100 hp and shows 10. Type 1
                            // marks a gain and type 0 a loss.
                            if (healVal >= 0) {
                                addFloatText(currentIndex, 1, Math.abs(newHp - curHp));
                            } else {
                                addFloatText(currentIndex, 0, Math.abs(curHp - newHp));
                            }
                            // Using an item takes the whole turn.
                            actionTaken = 1;
                            unitData[currentIndex][14] = 0;
                            currentIndex += 1;
                            actorPending = true;
                        }
                    }

                    if (actionTaken == ZERO) {
                        int bestByHp = -1;
                        int moveDist = -1;
                        ArrayList allies = new ArrayList();
                        // Column 28 counts the turns this unit must skip; it is decremented and
                        // the unit passes. This branch advances currentIndex itself and so skips
                        // the increment at the end.
                        if (unitData[currentIndex][28] > 0) {
                            unitData[currentIndex][28]--;
                            unitData[currentIndex][14] = 0;
                            currentIndex += 1;
                            actorPending = true;
                        } else {
                            // Only units whose column 0 is 1 plan and move; all others pass with
                            // pathLength reset.
                            if (unitData[currentIndex][0] == ONE) {
                                int bestScore = -1;
                                int myRangeX = -1;
                                int myRangeY = -1;
                                // Targets are searched only when column 14 is 0. Otherwise every
                                // choice stays -1 and the unit falls through to passing.
                                if (unitData[currentIndex][14] == ZERO) {
                                    occupancy = null;
                                    occupancy = (int[][]) Array.newInstance(Integer.TYPE, new int[]{24, 32});
                                    // 登记其他单位的占位，并收集范围内的我方单位
                                    for (int j = 0; j < BattleContext.defaultSpeed; j++) {
                                        // Only units with column 0 equal to 1 are registered or
                                        // considered as targets. The cell tag is the index plus
                                        // one so that 0 can mean empty.
                                        if (unitData[j][0] == ONE) {
                                            int cellTag = j + ONE;
                                            if (j != currentIndex) {
                                                // A unit whose column 20 is 1 blocks cells around
                                                // its position (columns 5 and 6), clamped to the 32
                                                // by 24 board. Any other unit blocks only its own
                                                // cell.
                                                if (unitData[j][20] == 1) {
                                                    int px1 = unitData[j][5] - ONE;
                                                    int px2 = unitData[j][5];
                                                    int px3 = unitData[j][5] + ONE;
                                                    int py1 = unitData[j][6] - ONE;
                                                    int py2 = unitData[j][6];
                                                    int py3 = unitData[j][6] + ONE;
                                                    if (px1 < ZERO) px1 = ZERO;
                                                    if (px3 > 31) px3 = 31;
                                                    if (py1 < ZERO) py1 = ZERO;
                                                    if (py3 > 23) py3 = 23;
                                                    occupancy[py1][px1] = cellTag;
                                                    occupancy[py1][px2] = cellTag;
                                                    occupancy[py1][px3] = cellTag;
                                                    occupancy[py2][px1] = cellTag;
                                                    occupancy[py2][px2] = cellTag;
                                                    occupancy[py2][px3] = cellTag;
                                                    occupancy[py3][px2] = cellTag;
                                                    occupancy[py3][px3] = cellTag;
                                                } else {
                                                    occupancy[unitData[j][6]][unitData[j][5]] = cellTag;
                                                }
                                            }
                                            // Only indices below baseOffset can be targets. Both
                                            // distances, measured on columns 3 and 4, must be
                                            // strictly below maxTimer and boardLimitY.
                                            if (j < BattleContext.baseOffset) {
                                                int dx = Math.abs(unitData[j][3] - unitData[currentIndex][3]);
                                                int dy = Math.abs(unitData[j][4] - unitData[currentIndex][4]);
                                                if (dx < maxTimer && dy < boardLimitY) {
                                                    allies.add(Integer.valueOf(j));
                                                }
                                            }
                                        }
                                    }
                                    int allyCount = allies.size();
                                    if (allyCount > 0) {
                                        // 最近的目标
                                        int bestDx = maxTimer;
                                        // Because every collected unit lies strictly inside these
                                        // limits, the first candidate always wins.
                                        int bestDy = boardLimitY;
                                        for (int k = 0; k < allyCount; k++) {
                                            int ai = ((Integer) allies.get(k)).intValue();
                                            int dx = Math.abs(unitData[currentIndex][3] - unitData[ai][3]);
                                            int dy = Math.abs(unitData[currentIndex][4] - unitData[ai][4]);
                                            boolean better = false;
                                            // A candidate wins if it is closer on both axes, or
                                            // closer on one and equal on the other. It also wins
                                            // if it is closer on at least one axis while its
                                            // change in x is at least its change in y. With a best
                                            // of (3,5), (1,6) wins because x changes by 2 and y by
                                            // 1. (4,2) loses, although it is 3 closer on y,
                                            // because x changes by only 1.
                                            if (dx < bestDx && dy < bestDy) {
                                                better = true;
                                            } else if (dx == bestDx && dy < bestDy) {
                                                better = true;
                                            } else if (dx < bestDx && dy == bestDy) {
                                                better = true;
                                            } else if ((dx < bestDx || dy < bestDy) &&
                                                    Math.abs(dx - bestDx) >= Math.abs(dy - bestDy)) {
                                                better = true;
                                            }
                                            if (better) {
                                                bestScore = ai;
                                                bestDx = dx;
                                                bestDy = dy;
                                            }
                                        }

                                        // 血量最低的目标
                                        int lowestHp = 30;
                                        for (int k = 0; k < allyCount; k++) {
                                            int ai = ((Integer) allies.get(k)).intValue();
                                            if (unitData[ai][12] < lowestHp) {
                                                lowestHp = unitData[ai][12];
                                                bestByHp = ai;
                                            }
                                        }

                                        // Target preference: the lowest-hp pick first, then the
                                        // nearest. Failing both, it takes the first candidate in
                                        // index order for which findAttackTile returns a tile.
                                        if (bestByHp >= 0) {
                                            String atk = findAttackTile(bestByHp, currentIndex);
                                            if (atk != "") {
                                                String[] parts = atk.split(",");
                                                // The first field is used as the target's unit index
                                                // (it indexes unitData below). The second is the
                                                // tile's y and the third its x.
                                                moveDist = Integer.parseInt(parts[0]);
                                                myRangeY = Integer.parseInt(parts[1]);
                                                myRangeX = Integer.parseInt(parts[2]);
                                            }
                                        }

                                        if (moveDist < 0 && bestScore >= 0) {
                                            String atk = findAttackTile(bestScore, currentIndex);
                                            if (atk != "") {
                                                String[] parts = atk.split(",");
                                                moveDist = Integer.parseInt(parts[0]);
                                                myRangeY = Integer.parseInt(parts[1]);
                                                myRangeX = Integer.parseInt(parts[2]);
                                            }
                                        }

                                        if (moveDist < 0) {
                                            for (int k = 0; k < allyCount; k++) {
                                                int ai = ((Integer) allies.get(k)).intValue();
                                                String atk = findAttackTile(ai, currentIndex);
                                                if (atk != "") {
                                                    String[] parts = atk.split(",");
                                                    moveDist = Integer.parseInt(parts[0]);
                                                    myRangeY = Integer.parseInt(parts[1]);
                                                    myRangeX = Integer.parseInt(parts[2]);
                                                    break;
                                                }
                                            }
                                        }

                                        // Stores the target index plus one. When no tile was
                                        // found, moveDist is -1 and this stores 0.
                                        unitData[currentIndex][15] = moveDist + ONE;
                                    } else {
                                        // No candidate is in range, so the unit passes.
                                        pathLength = ZERO;
                                        actorPending = true;
                                    }
                                }

                                if (moveDist >= 0) {
                                    boolean canMove = false;
                                    // planPath takes the 1-based unit tag, matching the tags in
                                    // occupancy.
                                    if (planPath(currentIndex + ONE, myRangeX, myRangeY)) {
                                        canMove = true;
                                    } else {
                                        // 按与目标的相对方位，依次尝试目标四周的空格
                                        int myX = unitData[currentIndex][5];
                                        int myY = unitData[currentIndex][6];
                                        int tX = unitData[moveDist][5];
                                        int tXL = unitData[moveDist][5] - ONE;
                                        int tXR = unitData[moveDist][5] + ONE;
                                        int tY = unitData[moveDist][6];
                                        int tYU = unitData[moveDist][6] - ONE;
                                        int tYD = unitData[moveDist][6] + ONE;
                                        if (myX < tX && myY < tY) {
                                            if (terrain[tYU][tX] == ONE && occupancy[tYU][tX] == ZERO &&
                                                    planPath(currentIndex + ONE, tX, tYU)) {
                                                canMove = true;
                                                myRangeX = tX;
                                                myRangeY = tYU;
                                            }
                                            if (!canMove && terrain[tY][tXL] == ONE && occupancy[tY][tXL] == ZERO &&
                                                    planPath(currentIndex + ONE, tXL, tY)) {
                                                canMove = true;
                                                myRangeX = tXL;
                                                myRangeY = tY;
                                            }
                                            if (!canMove && terrain[tY][tXR] == ONE && occupancy[tY][tXR] == ZERO &&
                                                    !canMove && planPath(currentIndex + ONE, tXR, tY)) {
                                                canMove = true;
                                                myRangeX = tXR;
                                                myRangeY = tY;
                                            }
                                            if (!canMove && terrain[tYD][tX] == ONE && occupancy[tYD][tX] == ZERO &&
                                                    planPath(currentIndex + ONE, tX, tYD)) {
                                                canMove = true;
                                                myRangeX = tX;
                                                myRangeY = tYD;
                                            }
                                        } else if (myX > tX && myY > tY) {
                                            if (terrain[tYD][tX] == ONE && occupancy[tYD][tX] == ZERO &&
                                                    planPath(currentIndex + ONE, tX, tYD)) {
                                                canMove = true;
                                                myRangeX = tX;
                                                myRangeY = tYD;
                                            }
                                            if (!canMove && terrain[tY][tXR] == ONE && occupancy[tY][tXR] == ZERO &&
                                                    !canMove && planPath(currentIndex + ONE, tXR, tY)) {
                                                canMove = true;
                                                myRangeX = tXR;
                                                myRangeY = tY;
                                            }
                                            if (!canMove && terrain[tY][tXL] == ONE && occupancy[tY][tXL] == ZERO &&
                                                    planPath(currentIndex + ONE, tXL, tY)) {
                                                canMove = true;
                                                myRangeX = tXL;
                                                myRangeY = tY;
                                            }
                                            if (!canMove && terrain[tYU][tX] == ONE && occupancy[tYU][tX] == ZERO &&
                                                    !canMove && planPath(currentIndex + ONE, tX, tYU)) {
                                                canMove = true;
                                                myRangeX = tX;
                                                myRangeY = tYU;
                                            }
                                        } else if (myX < tX && myY > tY) {
                                            if (terrain[tYD][tX] == ONE && occupancy[tYD][tX] == ZERO &&
                                                    planPath(currentIndex + ONE, tX, tYD)) {
                                                canMove = true;
                                                myRangeX = tX;
                                                myRangeY = tYD;
                                            }
                                            if (!canMove && terrain[tY][tXL] == ONE && occupancy[tY][tXL] == ZERO &&
                                                    planPath(currentIndex + ONE, tXL, tY)) {
                                                canMove = true;
                                                myRangeX = tXL;
                                                myRangeY = tY;
                                            }
                                            if (!canMove && terrain[tY][tXR] == ONE && occupancy[tY][tXR] == ZERO &&
                                                    !canMove && planPath(currentIndex + ONE, tXR, tY)) {
                                                canMove = true;
                                                myRangeX = tXR;
                                                myRangeY = tY;
                                            }
                                            if (!canMove && terrain[tYU][tX] == ONE && occupancy[tYU][tX] == ZERO &&
                                                    !canMove && planPath(currentIndex + ONE, tX, tYU)) {
                                                canMove = true;
                                                myRangeX = tX;
                                                myRangeY = tYU;
                                            }
                                        } else if (myX > tX && myY < tY) {
                                            if (terrain[tYU][tX] == ONE && occupancy[tYU][tX] == ZERO &&
                                                    planPath(currentIndex + ONE, tX, tYU)) {
                                                canMove = true;
                                                myRangeX = tX;
                                                myRangeY = tYU;
                                            }
                                            if (!canMove && terrain[tY][tXR] == ONE && occupancy[tY][tXR] == ZERO &&
                                                    !canMove && planPath(currentIndex + ONE, tXR, tY)) {
                                                canMove = true;
                                                myRangeX = tXR;
                                                myRangeY = tY;
                                            }
                                            if (!canMove && terrain[tY][tXL] == ONE && occupancy[tY][tXL] == ZERO &&
                                                    planPath(currentIndex + ONE, tXL, tY)) {
                                                canMove = true;
                                                myRangeX = tXL;
                                                myRangeY = tY;
                                            }
                                            if (!canMove && terrain[tYD][tX] == ONE && occupancy[tYD][tX] == ZERO &&
                                                    planPath(currentIndex + ONE, tX, tYD)) {
                                                canMove = true;
                                                myRangeX = tX;
                                                myRangeY = tYD;
                                            }
                                        } else if (myX < tX && myY == tY) {
                                            if (terrain[tY][tXL] == ONE && occupancy[tY][tXL] == ZERO &&
                                                    planPath(currentIndex + ONE, tXL, tY)) {
                                                canMove = true;
                                                myRangeX = tXL;
                                                myRangeY = tY;
                                            }
                                            if (!canMove && terrain[tYU][tX] == ONE && occupancy[tYU][tX] == ZERO &&
                                                    !canMove && planPath(currentIndex + ONE, tX, tYU)) {
                                                canMove = true;
                                                myRangeX = tX;
                                                myRangeY = tYU;
                                            }
                                            if (!canMove && terrain[tYD][tX] == ONE && occupancy[tYD][tX] == ZERO &&
                                                    planPath(currentIndex + ONE, tX, tYD)) {
                                                canMove = true;
                                                myRangeX = tX;
                                                myRangeY = tYD;
                                            }
                                            if (!canMove && terrain[tY][tXR] == ONE && occupancy[tY][tXR] == ZERO &&
                                                    !canMove && planPath(currentIndex + ONE, tXR, tY)) {
                                                canMove = true;
                                                myRangeX = tXR;
                                                myRangeY = tY;
                                            }
                                        } else if (myX > tX && myY == tY) {
                                            if (terrain[tY][tXR] == ONE && occupancy[tY][tXR] == ZERO &&
                                                    planPath(currentIndex + ONE, tXR, tY)) {
                                                canMove = true;
                                                myRangeX = tXR;
                                                myRangeY = tY;
                                            }
                                            if (!canMove && terrain[tYU][tX] == ONE && occupancy[tYU][tX] == ZERO &&
                                                    !canMove && planPath(currentIndex + ONE, tX, tYU)) {
                                                canMove = true;
                                                myRangeX = tX;
                                                myRangeY = tYU;
                                            }
                                            if (!canMove && terrain[tYD][tX] == ONE && occupancy[tYD][tX] == ZERO &&
                                                    planPath(currentIndex + ONE, tX, tYD)) {
                                                canMove = true;
                                                myRangeX = tX;
                                                myRangeY = tYD;
                                            }
                                            if (!canMove && terrain[tY][tXL] == ONE && occupancy[tY][tXL] == ZERO &&
                                                    planPath(currentIndex + ONE, tXL, tY)) {
                                                canMove = true;
                                                myRangeX = tXL;
                                                myRangeY = tY;
                                            }
                                        } else if (myX == tX && myY < tY) {
                                            if (terrain[tYU][tX] == ONE && occupancy[tYU][tX] == ZERO &&
                                                    planPath(currentIndex + ONE, tX, tYU)) {
                                                canMove = true;
                                                myRangeX = tX;
                                                myRangeY = tYU;
                                            }
                                            if (!canMove && terrain[tY][tXL] == ONE && occupancy[tY][tXL] == ZERO &&
                                                    planPath(currentIndex + ONE, tXL, tY)) {
                                                canMove = true;
                                                myRangeX = tXL;
                                                myRangeY = tY;
                                            }
                                            if (!canMove && terrain[tY][tXR] == ONE && occupancy[tY][tXR] == ZERO &&
                                                    !canMove && planPath(currentIndex + ONE, tXR, tY)) {
                                                canMove = true;
                                                myRangeX = tXR;
                                                myRangeY = tY;
                                            }
                                            if (!canMove && terrain[tYD][tX] == ONE && occupancy[tYD][tX] == ZERO &&
                                                    planPath(currentIndex + ONE, tX, tYD)) {
                                                canMove = true;
                                                myRangeX = tX;
                                                myRangeY = tYD;
                                            }
                                        } else if (myX == tX && myY > tY) {
                                            if (terrain[tYD][tX] == ONE && occupancy[tYD][tX] == ZERO &&
                                                    planPath(currentIndex + ONE, tX, tYD)) {
                                                canMove = true;
                                                myRangeX = tX;
                                                myRangeY = tYD;
                                            }
                                            if (!canMove && terrain[tY][tXL] == ONE && occupancy[tY][tXL] == ZERO &&
                                                    planPath(currentIndex + ONE, tXL, tY)) {
                                                canMove = true;
                                                myRangeX = tXL;
                                                myRangeY = tY;
                                            }
                                            if (!canMove && terrain[tY][tXR] == ONE && occupancy[tY][tXR] == ZERO &&
                                                    !canMove && planPath(currentIndex + ONE, tXR, tY)) {
                                                canMove = true;
                                                myRangeX = tXR;
                                                myRangeY = tY;
                                            }
                                            if (!canMove && terrain[tYU][tX] == ONE && occupancy[tYU][tX] == ZERO &&
                                                    !canMove && planPath(currentIndex + ONE, tX, tYU)) {
                                                canMove = true;
                                                myRangeX = tX;
                                                myRangeY = tYU;
                                            }
                                        }
                                    }

                                    // currentUnit is the 1-based tag. The cursor starts on the
                                    // unit, so markMoveRange is drawn from its position before
                                    // followPath walks to the chosen tile.
                                    if (canMove) {
                                        currentUnit = currentIndex + ONE;
                                        cursorX = unitData[currentIndex][5];
                                        cursorY = unitData[currentIndex][6];
                                        unitData[currentIndex][14] = 0;
                                        unitData[currentIndex][15] = moveDist + ONE;
                                        markMoveRange(cursorX, cursorY);
                                        followPath(currentUnit, myRangeX, myRangeY);
                                    } else {
                                        // No path was found, but the target is still recorded and
                                        // startMove is called without a destination.
                                        currentUnit = currentIndex + ONE;
                                        unitData[currentIndex][14] = 0;
                                        unitData[currentIndex][15] = moveDist + ONE;
                                        startMove(currentIndex);
                                    }
                                } else if (bestScore >= 0) {
                                    // Reached when no candidate yielded a tile but a nearest
                                    // target exists; that target is recorded instead.
                                    currentUnit = currentIndex + ONE;
                                    unitData[currentIndex][14] = 0;
                                    unitData[currentIndex][15] = bestScore + ONE;
                                    startMove(currentIndex);
                                } else if (bestByHp >= 0) {
                                    currentUnit = currentIndex + ONE;
                                    unitData[currentIndex][14] = 0;
                                    unitData[currentIndex][15] = bestByHp + ONE;
                                    startMove(currentIndex);
                                } else {
                                    unitData[currentIndex][14] = 0;
                                    actorPending = true;
                                }
                            } else {
                                pathLength = ZERO;
                                actorPending = true;
                            }

                            // Every branch except the skip-turn one advances to the next unit
                            // here, including the ones that started a move.
                            currentIndex += 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验码：value / 3 减去 selectedItem 等于 888 时 hardMode 置为 "Yes"，否则置空，并打印结果
     */
    public static void showResult(int value) {
        // Integer division drops the remainder. Value 2667 gives 889, so with selectedItem 1 the
        // result is 888 and hardMode becomes "Yes"; 2668 and 2669 give the same result.
        int ret = value / THREE - BattleContext.selectedItem;
        if (ret == 888) {
            BattleContext.hardMode = "Yes";
        } else {
            BattleContext.hardMode = "";
        }
        System.out.println(ret + STR_CHARACTER_SPACE + BattleContext.hardMode);
    }

    /**
     * 2 号单位：等级不高于前两名单位时按自身等级累积经验，满足经验表即升级（上限 99）
     */
    private static void tickSpecialUnit() {
        // Acts only when unit 2's column 0 is 1. Level and experience are read with the offset
        // removed.
        if (unitData[TWO][ZERO] == ONE) {
            int curExp = unitData[TWO][29] - valueOffset;
            int myLevel = unitData[TWO][9] - valueOffset;
            int hero0Level = unitData[ZERO][9] - valueOffset;
            // hero1Level already includes FIVE, so unit 2 may be up to five levels above either
            // unit 0 or unit 1. With unit 0 at level 10 it still gains at level 15, but not at 16
            // unless unit 1 is at level 11 or more.
            int hero1Level = unitData[ONE][9] - valueOffset + FIVE;
            // The level must lie between 1 and 98, which keeps the levelExpTable index in that
            // range.
            if ((myLevel <= hero0Level + FIVE || myLevel <= hero1Level) && myLevel > ZERO && myLevel < 99) {
                // Experience gained per call equals the current level and is shown as float text
                // type 2.
                addFloatText(TWO, TWO, myLevel);
                int totalExp = curExp + myLevel;
                // Reaching the table value raises the level by one and resets experience to 0,
                // dropping any surplus. At level 10 with 95 exp and a table value of 100, the unit
                // gains 10 and reaches 105, then becomes level 11 with 0 exp.
                if (totalExp >= BattleContext.levelExpTable[myLevel]) {
                    int newLevel = myLevel + ONE;
                    if (newLevel > 99) {
                        newLevel = 99;
                    }
                    unitData[TWO][9] = newLevel + valueOffset;
                    unitData[TWO][29] = valueOffset + ZERO;
                    activateUnit2(TWO);
                } else {
                    unitData[TWO][29] = totalExp + valueOffset;
                }
            }
        }
    }
}
