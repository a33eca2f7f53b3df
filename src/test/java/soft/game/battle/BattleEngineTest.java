/*
 * Drives BattleEngine and GameData directly, without the game view, on the static state they
 * share. loadPart reads a raw data resource into GameData.dialogLines and lets loadStage build the
 * map from it, and enter wraps that in enterMap and restoreSavedState. tap, walk and ticks stand
 * in for touches and frames. Because all of this state is static, newGame resets it before every
 * test. The tests cover stage loading, the party records kept across maps, movement range, combat
 * and experience, the enemy turn and its path goals, spawns, the exit rule and walking-map
 * dialogue.
 */
package soft.game.battle;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BattleEngineTest {

    /** Reads R.raw.data(part) into dialogLines as game.loadDataResource does, then loads it. */
    static void loadPart(int part) throws Exception {
        // The id is found by reflection, so a part with no raw resource named data plus its number
        // fails with NoSuchFieldException.
        int id = R.raw.class.getField("data" + part).getInt(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getResources().openRawResource(id)));
        GameData.dialogLines = new String[BitmapCache.mapHeight][BitmapCache.mapWidth];
        String line;
        for (int k = 0; k < 80 && (line = reader.readLine()) != null; k++) {
            GameData.dialogLines[k / 10][k % 10] = line;
        }
        reader.close();
        GameData.loadStage(part);
    }

    /** Goes to a map the way the game does: enterMap, the map's data, restoreSavedState. */
    static void enter(int map) throws Exception {
        BattleEngine.enterMap(map);
        // Maps 1 to 18 use parts 1 to 18 and higher maps wrap round: map 20 gives (20 - 1) % 18 +
        // 1 = 2.
        loadPart((map - 1) % 18 + 1);
        BattleEngine.restoreSavedState();
    }

    static int hp(int unit) {
        // Column 12 holds hit points in encoded form. The tests read any encoded value by
        // subtracting encodeIndex(0), as the record test does when it gets 7 back from
        // encodeIndex(7).
        return BattleEngine.unitData[unit][12] - BattleEngine.encodeIndex(0);
    }

    static void place(int unit, int col, int row) {
        // Columns 3 and 4 hold the pixel centre and columns 5 and 6 the tile, so both pairs are
        // set together. occupancy is not touched here.
        BattleEngine.unitData[unit][3] = BattleEngine.tileCenterX(col);
        BattleEngine.unitData[unit][4] = BattleEngine.tileCenterY(row);
        BattleEngine.unitData[unit][5] = col;
        BattleEngine.unitData[unit][6] = row;
    }

    static void tap(int col, int row) {
        // Turns a tile into a screen point. Tiles are 100 by 85 pixels, the point is 50 in and 40
        // down, and the scroll is taken off, so tile (2,1) with no scroll gives (250,125).
        BattleEngine.onTileClicked(col * 100 + 50 - Math.abs(BattleEngine.scrollX),
                row * 85 + 40 - Math.abs(BattleEngine.scrollY));
    }

    static void walk(int col, int row) {
        // The same point as tap, but sent to moveToTile, the input used on walking maps.
        BattleEngine.moveToTile(col * 100 + 50 - Math.abs(BattleEngine.scrollX),
                row * 85 + 40 - Math.abs(BattleEngine.scrollY));
    }

    /** Each hero opens its command menu on its own tile and waits, so the enemy phase starts. */
    static void endPartyTurn() {
        for (int i = 0; i < 3; i++) {
            // currentUnit counts from 1, so the hero's row in unitData is one less.
            int unit = BattleEngine.currentUnit - 1;
            tap(BattleEngine.unitData[unit][5], BattleEngine.unitData[unit][6]);
            BattleEngine.handleAction(2);
        }
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            // One tick is these three calls in this order. The tick counts in the tests give a
            // move or a turn enough frames to finish.
            BattleEngine.updateUnits();
            BattleEngine.updateUnitEffects();
            BattleEngine.spawnReinforcements();
        }
    }

    @Before
    public void newGame() {
        BattleEngine.reset();
        BattleEngine.scrollX = 0;
        BattleEngine.scrollY = 0;
        BattleEngine.busy = false;
        BattleEngine.actorPending = false;
        // targetIndex -1 means no script is running; readScript-style loops wait only while it is
        // 0 or more.
        GameData.mapNumber = 2;
        GameData.targetIndex = -1;
        GameData.optionEnabled = false;
    }

    @Test
    public void everyPartLoadsAMapOnWhichTheLeaderCanMove() throws Exception {
        for (int part = 1; part <= 18; part++) {
            // Reset before each part so that units from the previous part don't remain.
            BattleEngine.reset();
            loadPart(part);
            assertEquals(1, BattleEngine.unitData[0][0]);
            // Every part must put terrain 2 in its top-left cell and at least one 3 or 4 somewhere
            // in row 11, across all 32 columns.
            assertEquals(2, BattleEngine.terrain[0][0]);
            boolean exit = false;
            for (int col = 0; col < 32; col++) {
                exit |= BattleEngine.terrain[11][col] == 3 || BattleEngine.terrain[11][col] == 4;
            }
            assertTrue(exit);
            // selectUnit fills reachMap for the leader, with 1 marking a reachable tile. The tile
            // to the leader's right must be reachable in every part.
            BattleEngine.selectUnit(1);
            int col = BattleEngine.unitData[0][5];
            int row = BattleEngine.unitData[0][6];
            assertEquals("part " + part, 1, BattleEngine.reachMap[row][col + 1]);
        }
    }

    @Test
    public void thePartyKeepsItsRecordsFromMapToMapAndPetsStayAwayUnpaid() throws Exception {
        loadPart(1);
        assertEquals(0, BattleEngine.unitData[3][0]);
        // Column 9 is the column the attack test reads as the level after experience crosses
        // expTable[1].
        BattleEngine.unitData[0][9] = BattleEngine.encodeIndex(7);
        loadPart(4);
        assertEquals(7, BattleEngine.unitData[0][9] - BattleEngine.encodeIndex(0));
        assertEquals(0, BattleEngine.unitData[3][0]);
        assertEquals(1, BattleEngine.unitData[29][0]);
        assertEquals(50, GameData.slotStates[0][0]);
    }

    @Test
    public void aPartWithoutItsTerrainIsRefused() {
        GameData.dialogLines = new String[][] { { "M,1,0,1,0,1", "P,3,11,2" } };
        try {
            GameData.loadStage(19);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aUnitMovesWithinItsRangeAlongThePath() throws Exception {
        enter(4);
        int col = BattleEngine.unitData[0][5];
        int row = BattleEngine.unitData[0][6];
        // On map 4 the leader reaches two tiles to the right but not three.
        assertEquals(1, BattleEngine.reachMap[row][col + 2]);
        assertEquals(0, BattleEngine.reachMap[row][col + 3]);
        tap(col + 2, row);
        // 40 ticks lets the walk finish. The unit then ends on the tile's centre pixel and its
        // action is marked done.
        ticks(40);
        assertEquals(col + 2, BattleEngine.unitData[0][5]);
        assertEquals(BattleEngine.tileCenterX(col + 2), BattleEngine.unitData[0][3]);
        assertTrue(BattleEngine.actionDone);
    }

    @Test
    public void anAttackHurtsAndKillsAnEnemyAndTheExperienceLevelsUp() throws Exception {
        enter(2);
        int col = BattleEngine.unitData[0][5];
        int row = BattleEngine.unitData[0][6];
        place(29, col + 1, row);
        // Experience one short of expTable[1], so the first hit's experience takes column 9 to 2.
        BattleEngine.unitData[0][29] = BattleEngine.encodeIndex(GameData.expTable[1] - 1);
        int before = hp(29);
        // Each hero next to the monster in turn: the first tap aims, the second strikes.
        for (int hero = 1; hero <= 3 && BattleEngine.unitData[29][0] == 1; hero++) {
            assertEquals(hero, BattleEngine.currentUnit);
            tap(col + 1, row);
            tap(col + 1, row);
            ticks(30);
            if (hero == 1) {
                assertTrue(hp(29) < before);
                assertEquals(2, BattleEngine.unitData[0][9] - BattleEngine.encodeIndex(0));
            }
        }
        assertEquals(0, BattleEngine.unitData[29][0]);
    }

    @Test
    public void theEnemyTurnRunsAndHandsTheTurnBack() throws Exception {
        enter(4);
        endPartyTurn();
        // Columns of the last three units before the enemy turn; only one of them needs to have
        // moved.
        int[] start = { BattleEngine.unitData[29][5], BattleEngine.unitData[28][5], BattleEngine.unitData[27][5] };
        ticks(400);
        // After 400 ticks the turn must be back with a hero, numbered 1 to baseOffset, whose
        // column 14 is 0.
        assertTrue(BattleEngine.currentUnit >= 1 && BattleEngine.currentUnit <= GameData.baseOffset);
        assertEquals(0, BattleEngine.unitData[BattleEngine.currentUnit - 1][14]);
        assertTrue(start[0] != BattleEngine.unitData[29][5] || start[1] != BattleEngine.unitData[28][5]
                || start[2] != BattleEngine.unitData[27][5]);
    }

    @Test
    public void anEnemyHeadsForNoCellOfALargeUnitsBlock() throws Exception {
        enter(4);
        place(0, 10, 10);
        place(1, 25, 20);
        place(2, 26, 20);
        // Unit 28 is large, centred at (11,8): its block's bottom-left cell (10,9) is the hero's
        // upper neighbour. The hero's left and right neighbours are walls. Units 27 and 28 wait.
        place(28, 11, 8);
        BattleEngine.unitData[28][20] = 1;
        BattleEngine.unitData[28][28] = 1;
        BattleEngine.unitData[27][28] = 1;
        // terrain is indexed [row][col]. These two walls are the hero's left and right neighbours,
        // so its lower neighbour (10,11) is the only free side and must be PathFinder's goal.
        BattleEngine.terrain[10][9] = 2;
        BattleEngine.terrain[10][11] = 2;
        place(29, 9, 12);
        endPartyTurn();
        // At most 100 single ticks until currentUnit is 30, that is unit 29, the monster placed at
        // (9,12).
        for (int i = 0; i < 100 && BattleEngine.currentUnit != 30; i++) {
            ticks(1);
        }
        assertEquals(30, BattleEngine.currentUnit);
        assertEquals(10, PathFinder.goalX);
        assertEquals(11, PathFinder.goalY);
    }

    @Test
    public void aWalledInEnemyStaysPutWhenItsTargetWaitsOnTheExitAtTheMapsEdge() throws Exception {
        enter(4);
        // The leader waits on column 31, the last one the exit scan checks, while four walls close
        // the monster in at (25,11).
        place(0, 31, 11);
        place(1, 3, 20);
        place(2, 4, 20);
        BattleEngine.unitData[27][28] = 1;
        BattleEngine.unitData[28][28] = 1;
        place(29, 25, 11);
        BattleEngine.terrain[11][24] = 2;
        BattleEngine.terrain[11][26] = 2;
        BattleEngine.terrain[10][25] = 2;
        BattleEngine.terrain[12][25] = 2;
        endPartyTurn();
        ticks(60);
        assertEquals(25, BattleEngine.unitData[29][5]);
        assertEquals(1, BattleEngine.unitData[29][15]);
    }

    @Test
    public void aSpawnComesFromTheSpawnTable() throws Exception {
        enter(4);
        BattleEngine.spawnReinforcements();
        // The first spawn goes into row baseOffset + 10 of unitData.
        int unit = GameData.baseOffset + 10;
        assertEquals(0, GameData.slotStates[0][3]);
        assertEquals(1, BattleEngine.unitData[unit][0]);
        assertEquals(22, BattleEngine.unitData[unit][5]);
        assertEquals(8, BattleEngine.unitData[unit][6]);
        // occupancy is indexed [row][col] and holds the unit's index plus 1, so 0 stays free for
        // an empty tile.
        assertEquals(unit + 1, BattleEngine.occupancy[8][22]);
    }

    @Test
    public void theExitOpensOnlyOnceTheMonstersAreGone() throws Exception {
        enter(4);
        for (int i = 0; i < 3; i++) {
            // All three heroes go to column 30 first, then the leader is moved onto (31,11).
            place(i, 30, 11 + i % 2);
        }
        place(0, 31, 11);
        BattleEngine.updateUnitEffects();
        assertEquals(4, GameData.mapNumber);
        assertEquals("清除全部怪物才能离开.", GameMessage.messageText);
        // Clears every row from baseOffset + 10, where spawns go, up to defaultSpeed.
        for (int i = GameData.baseOffset + 10; i < GameData.defaultSpeed; i++) {
            BattleEngine.unitData[i][0] = 0;
        }
        GameData.clearSlotStates();
        // pendingStage is cleared so that the 11 asserted below can only come from this exit.
        GameData.pendingStage = 0;
        BattleEngine.updateUnitEffects();
        assertEquals(5, GameData.mapNumber);
        assertEquals(11, GameData.pendingStage);
    }

    @Test
    public void onAWalkingMapTheLeaderWalksAndATappedNpcTalks() throws Exception {
        enter(1);
        assertFalse(BattleEngine.awaitingTarget);
        int col = BattleEngine.unitData[0][5];
        int row = BattleEngine.unitData[0][6];
        walk(col + 2, row);
        ticks(60);
        assertEquals(col + 2, BattleEngine.unitData[0][5]);
        // Tile (8,12) holds the character whose script is dialogueScripts[1]; talking to it sets
        // targetIndex and textLength from that script.
        walk(8, 12);
        assertEquals(1, GameData.targetIndex);
        assertEquals(TextTables.dialogueScripts[1].length, GameData.textLength);
        assertEquals(0, BattleEngine.unitData[6][51]);
    }
}
