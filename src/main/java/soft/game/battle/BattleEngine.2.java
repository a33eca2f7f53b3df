package soft.game.battle;

import android.graphics.Rect;

public final class BattleEngine {
    // Random offset added to the stored stat values
    private static int valueOffset = (int) (Math.random() * 8999.0) + 1000;

    public static boolean placementEnabled;

    public static boolean enabled = true;

    public static int[][] unitData;

    public static int[] indices;

    public static float scaleX = 1.0F;

    public static float scaleY = 1.0F;

    public static String statusText = "0";

    public static int selectionMode;

    public static void loadCell(int unit, int itemIndex) {
        // A null entry leaves the unit's row unchanged.
        if (BattleContext.itemNames[itemIndex] != null) {
            String[] parts = BattleContext.itemNames[itemIndex].split(",");
            // Fields 21 and 47 are parsed before any cell is written, so a record with fewer than
            // 48 fields throws before touching the row. A later non-numeric field leaves the row
            // half written.
            int hp = Integer.parseInt(parts[21]);
            int value47 = Integer.parseInt(parts[47]);
            unitData[unit][0] = Integer.parseInt(parts[2]);
            unitData[unit][7] = Integer.parseInt(parts[3]);
            unitData[unit][8] = Integer.parseInt(parts[4]);
            unitData[unit][3] = tileCenterX(Integer.parseInt(parts[5]));
            unitData[unit][4] = tileCenterY(Integer.parseInt(parts[6]));
            unitData[unit][5] = Integer.parseInt(parts[5]);
            unitData[unit][6] = Integer.parseInt(parts[6]);
            unitData[unit][14] = Integer.parseInt(parts[7]);
            unitData[unit][10] = Integer.parseInt(parts[8]);
            unitData[unit][11] = Integer.parseInt(parts[9]);
            unitData[unit][15] = Integer.parseInt(parts[10]);
            unitData[unit][16] = Integer.parseInt(parts[11]);
            unitData[unit][1] = Integer.parseInt(parts[12]);
            unitData[unit][2] = Integer.parseInt(parts[13]);
            // Cells 12 and 21 get the same sum. For example, field 14 = 20, field 47 = 5 and
            // offset 3000 give 3025.
            unitData[unit][12] = Integer.parseInt(parts[14]) + value47 + valueOffset;
            unitData[unit][21] = value47 + Integer.parseInt(parts[14]) + valueOffset;
            unitData[unit][13] = Integer.parseInt(parts[15]) + valueOffset;
            unitData[unit][22] = Integer.parseInt(parts[15]) + valueOffset;
            unitData[unit][23] = Integer.parseInt(parts[16]) + valueOffset;
            unitData[unit][24] = Integer.parseInt(parts[17]) + valueOffset;
            unitData[unit][25] = Integer.parseInt(parts[18]) + valueOffset;
            unitData[unit][26] = Integer.parseInt(parts[19]) + valueOffset;
            unitData[unit][20] = Integer.parseInt(parts[20]);
            unitData[unit][9] = hp + valueOffset;
            unitData[unit][17] = 0;
            unitData[unit][18] = 0;
            unitData[unit][19] = 0;
            unitData[unit][27] = 0;
            unitData[unit][28] = 0;
            // Items below index 50 start cell 29 at a zero base and never read field 38.
            if (itemIndex < 50) {
                unitData[unit][29] = 0 + valueOffset;
            } else {
                unitData[unit][29] = Integer.parseInt(parts[38]) + valueOffset;
            }
            unitData[unit][30] = 0;
            unitData[unit][31] = 0;
            unitData[unit][32] = Integer.parseInt(parts[1]);
            // Cells 0 and 33 both come from field 2.
            unitData[unit][33] = Integer.parseInt(parts[2]);
            unitData[unit][34] = Integer.parseInt(parts[22]);
            unitData[unit][35] = Integer.parseInt(parts[23]);
            unitData[unit][36] = Integer.parseInt(parts[24]);
            unitData[unit][37] = Integer.parseInt(parts[25]);
            unitData[unit][38] = Integer.parseInt(parts[26]);
            unitData[unit][39] = Integer.parseInt(parts[27]);
            unitData[unit][40] = Integer.parseInt(parts[28]);
            unitData[unit][41] = Integer.parseInt(parts[29]);
            unitData[unit][42] = Integer.parseInt(parts[30]);
            unitData[unit][43] = Integer.parseInt(parts[31]);
            unitData[unit][44] = Integer.parseInt(parts[32]);
            unitData[unit][45] = Integer.parseInt(parts[33]);
            unitData[unit][46] = Integer.parseInt(parts[34]);
            unitData[unit][47] = Integer.parseInt(parts[35]);
            unitData[unit][48] = Integer.parseInt(parts[36]);
            unitData[unit][49] = Integer.parseInt(parts[37]);
            unitData[unit][50] = Integer.parseInt(parts[39]);
            unitData[unit][51] = Integer.parseInt(parts[40]);
            unitData[unit][52] = Integer.parseInt(parts[41]);
            unitData[unit][53] = Integer.parseInt(parts[42]);
            unitData[unit][54] = Integer.parseInt(parts[43]);
            unitData[unit][55] = Integer.parseInt(parts[44]);
            unitData[unit][56] = Integer.parseInt(parts[45]);
            // Runs only after every cell is set, because it reads the row just loaded.
            recalcStats(unit);
        }
    }

    /**
     * Scans down from selectionMode and places the first unit whose cell 0 is 1. The cursor then
     * moves below it, so the next call continues lower. A negative cursor, or no match, changes
     * nothing.
     */
    public static void assignPending(int x, int y, int facing) {
        if (placementEnabled) {
            for (int i = selectionMode; i >= 0; i--) {
                if (unitData[i][0] == 1) {
                    selectionMode = i - 1;
                    unitData[i][3] = tileCenterX(x);
                    unitData[i][4] = tileCenterY(y);
                    unitData[i][5] = x;
                    unitData[i][6] = y;
                    unitData[i][8] = facing;
                    return;
                }
            }
        }
    }

    /**
     * Returns 1 to 5 for the five slots, 9 for the box around the camera tile, or 0. Earlier
     * checks win where areas overlap.
     */
    public static int hitTest(int touchX, int touchY, int camX, int camY, int offsetX, int offsetY) {
        int hitArea = 0;
        // With camX = 10, col is 1000 and the slots sit at 700, 850, 1000, 1150 and 1300.
        int col = camX * 100;
        int leftX = col - 300;
        int midX = col - 150;
        int midX2 = col + 150;
        int rightX = col + 300;
        int centerX;
        // Near either edge, the slots snap to fixed positions so all five stay on the map.
        if (leftX < 0) {
            centerX = 350;
            leftX = 50;
            rightX = 650;
            midX2 = 500;
            midX = 200;
        } else if (rightX > 3000) {
            centerX = 2750;
            leftX = 2450;
            rightX = 3050;
            midX2 = 2900;
            midX = 2600;
        } else {
            centerX = col;
        }
        int rowY = camY * 85;
        if (rowY > 1750) {
            rowY = 1750;
        }
        int spriteY = rowY + 150;
        if (spriteY > 2200) {
            spriteY = 2200;
        }
        // Each slot is 100 by 85 design units, shifted, scaled and floored. Rect.contains excludes
        // the right and bottom edges.
        Rect hitRect = new Rect((int) Math.floor((leftX + offsetX) * scaleX), (int) Math.floor((spriteY + offsetY) * scaleY), (int) Math.floor((leftX + 100 + offsetX)
                * scaleX), (int) Math.floor((spriteY + 85 + offsetY) * scaleY));
        if (hitRect.contains(touchX, touchY)) {
            return 1;
        }
        Rect hitRect2 = new Rect((int) Math.floor((midX + offsetX) * scaleX), (int) Math.floor((spriteY + offsetY) * scaleY), (int) Math.floor((midX + 100 + offsetX)
                * scaleX), (int) Math.floor((spriteY + 85 + offsetY) * scaleY));
        if (hitRect2.contains(touchX, touchY)) {
            return 2;
        }
        Rect hitRect3 = new Rect((int) Math.floor((centerX + offsetX) * scaleX), (int) Math.floor((spriteY + offsetY) * scaleY), (int) Math.floor((centerX + 100 + offsetX)
                * scaleX), (int) Math.floor((spriteY + 85 + offsetY) * scaleY));
        if (hitRect3.contains(touchX, touchY)) {
            return 3;
        }
        Rect hitRect4 = new Rect((int) Math.floor((midX2 + offsetX) * scaleX), (int) Math.floor((spriteY + offsetY) * scaleY), (int) Math.floor((midX2 + 100 + offsetX)
                * scaleX), (int) Math.floor((spriteY + 85 + offsetY) * scaleY));
        if (hitRect4.contains(touchX, touchY)) {
            return 4;
        }
        Rect hitRect5 = new Rect((int) Math.floor((rightX + offsetX) * scaleX), (int) Math.floor((spriteY + offsetY) * scaleY), (int) Math.floor((rightX + 100 + offsetX)
                * scaleX), (int) Math.floor((spriteY + 85 + offsetY) * scaleY));
        if (hitRect5.contains(touchX, touchY)) {
            return 5;
        }
        // Uses the unclamped col with the clamped rowY, giving a 128 by 119 box.
        Rect hitRect6 = new Rect((int) Math.floor((col - 14 + offsetX) * scaleX), (int) Math
                .floor((rowY - 17 + offsetY) * scaleY), (int) Math.floor((col + 114 + offsetX) * scaleX), (int) Math
                .floor((rowY + 102 + offsetY) * scaleY));
        return hitRect6.contains(touchX, touchY) ? 9 : hitArea;
    }
}
