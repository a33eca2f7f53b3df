/*
 * Plays the map screen end to end through taps on the running game, reaching the first map through
 * GameHost.newGame. tapTile waits for the camera to settle before turning a tile into a screen
 * point. panel taps rows of the side panel, and readScript taps through dialogue until targetIndex
 * goes negative. The first test walks, talks, leaves map 1 and fights on map 2. The second weakens
 * the leader beside a monster and checks that a tap on the game-over screen returns to the menu.
 */
package soft.game.battle;

import static org.junit.Assert.*;

import org.junit.Test;

import host.Device;

/** The map screen played by taps, as a player plays it. */
public class GamePlayTest extends GameHost {
    static int[] unit(int row) {
        return BattleEngine.unitData[row];
    }

    static int hp(int row) {
        return unit(row)[12] - BattleEngine.encodeIndex(0);
    }

    /** Taps the middle of a tile, once the camera has stopped. */
    static void tapTile(int col, int row) throws Exception {
        // x starts one away from scrollX so that the loop runs at least once. It ends when a 150
        // ms wait leaves both scroll values unchanged.
        for (int x = BattleEngine.scrollX + 1, y = 0; x != BattleEngine.scrollX || y != BattleEngine.scrollY;) {
            x = BattleEngine.scrollX;
            y = BattleEngine.scrollY;
            Device.run(150);
        }
        // Same rule as BattleEngineTest.tap: tiles of 100 by 85 pixels, a point 50 in and 40 down,
        // less the scroll.
        step("tap", (col * 100 + 50 - Math.abs(BattleEngine.scrollX)) + " " + (row * 85 + 40 - Math.abs(BattleEngine.scrollY)));
    }

    /** Taps row i of the battle's side panel. */
    static void panel(int i) throws Exception {
        // Rows are 42 pixels apart from y 59, all at x 700, so row 2 is at y 143.
        step("tap", "700 " + (59 + 42 * i));
    }

    static void readScript() throws Exception {
        // Taps until the script ends. It does not stop if targetIndex never goes below 0.
        while (GameData.targetIndex >= 0) {
            step("tap", "400 400");
        }
    }

    @Test
    public void aNewGameWalksTalksLeavesByTheExitAndFightsByTaps() throws Exception {
        newGame();
        readScript();
        tapTile(unit(0)[5] + 2, unit(0)[6]);
        await(() -> unit(0)[5] == 4 && !BattleEngine.busy, 4000);
        tapTile(8, 12);
        await(() -> GameData.targetIndex == 1, 2000);
        readScript();
        assertEquals(0, unit(6)[51]);
        // Up to eight walks of six columns along row 11, capped at column 31, with 3.5 s each,
        // until mapNumber changes.
        for (int i = 0; i < 8 && GameData.mapNumber == 1; i++) {
            tapTile(Math.min(31, unit(0)[5] + 6), 11);
            Device.run(3500);
        }
        await(() -> GameData.mapNumber == 2 && GameData.cursorIndex == 6 && BattleEngine.awaitingTarget, 8000);

        // The leader uses an item on itself, the mage waits, the healer heals.
        tapTile(unit(0)[5], unit(0)[6]);
        await(() -> BattleEngine.actionDone, 3000);
        panel(2);
        panel(0);
        panel(0);
        panel(0);
        assertEquals(0, unit(0)[42]);
        tapTile(unit(1)[5], unit(1)[6]);
        panel(1);
        tapTile(unit(2)[5], unit(2)[6]);
        panel(0);
        panel(0);
        // The healer's column 13 is read before the confirming tap and must fall after it.
        int mp = unit(2)[13];
        panel(0);
        assertTrue(unit(2)[13] < mp);
        // The enemies' turn hands the turn back.
        await(() -> BattleEngine.currentUnit == 1 && unit(0)[14] == 0, 8000);
        // The leader moves next to the monster, aims at it and strikes it down.
        int[][] sides = { { -1, 0 }, { 0, -1 }, { 0, 1 }, { 1, 0 } };
        // Tries the monster's four neighbours and walks to the first one that is both reachable
        // and free.
        for (int[] side : sides) {
            int col = unit(29)[5] + side[0];
            int row = unit(29)[6] + side[1];
            if (BattleEngine.reachMap[row][col] == 1 && BattleEngine.occupancy[row][col] == 0) {
                tapTile(col, row);
                await(() -> unit(0)[5] == col && unit(0)[6] == row, 4000);
                break;
            }
        }
        tapTile(unit(29)[5], unit(29)[6]);
        tapTile(unit(29)[5], unit(29)[6]);
        await(() -> unit(29)[0] == 0, 5000);
    }

    @Test
    public void aHerosDeathEndsTheGameAndATapReturnsToTheMenu() throws Exception {
        newGame();
        readScript();
        BattleEngine.enterMap(2);
        await(() -> GameData.mapNumber == 2 && GameData.cursorIndex == 6 && BattleEngine.awaitingTarget, 8000);
        // The test sets the scene: a weak leader with a monster beside it.
        unit(0)[12] = BattleEngine.encodeIndex(1);
        int[] monster = unit(29);
        monster[5] = unit(0)[5] + 1;
        monster[6] = unit(0)[6];
        monster[3] = BattleEngine.tileCenterX(monster[5]);
        monster[4] = BattleEngine.tileCenterY(monster[6]);
        // Each hero waits (a tap can come while the last hit's pause still drops taps).
        for (int tries = 0; tries < 8 && BattleEngine.currentUnit >= 1 && BattleEngine.currentUnit <= 3; tries++) {
            int row = BattleEngine.currentUnit - 1;
            tapTile(unit(row)[5], unit(row)[6]);
            if (BattleEngine.actionDone) {
                panel(1);
            }
        }
        await(() -> GameData.gameOver, 15000);
        step("tap", "400 240");
        await(() -> GameData.cursorIndex == 7 && !GameData.gameOver, 3000);
    }
}
