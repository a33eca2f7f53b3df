/*
 * Runs a turn-based battle on a 32 by 24 grid of 100 by 85 pixel tiles and keeps every unit in the
 * shared unitData table: one row per unit, 60 integer columns, with levels, hit points, magic
 * points and stats stored shifted by valueOffset. Touch handlers such as moveToTile,
 * onTileClicked, handleAction, castSpell2, castSpell and applyItemAction turn taps into waypoints,
 * targets and turn states in column 14. updateUnits then walks units toward their waypoints
 * animSpeed pixels per call, plays attack frames, resolves the hits marked in targetGrid and lets
 * runTurn drive one opponent at a time. Party units use the rows below GameData.baseOffset, the
 * next ten rows hold placed slots, and rows from baseOffset + 10 act as opponents, which begin
 * once nextUnitTurn finds no party unit left to act. occupancy cells hold a unit's row plus one,
 * and the range markers rebuild reachMap and the highlight lists before each choice.
 */
package soft.game.battle;

import android.graphics.Rect;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;

public final class BattleEngine {
	// Random offset applied to stored values so they do not appear in plain form.
	private static int valueOffset = (int) (Math.random() * 8999D) + 1000;
	/**
	 * scanAutoSaves fills these five names as the auto-save list; the literal "0" marks a slot
	 * that is still empty, and displayText ends up holding the newest file name seen.
	 */
	public static String displayText = "0";
	public static String secondFile = "0";
	public static String thirdFile = "0";
	public static String detailText = "0";
	public static String statusText = "0";
	public static boolean enabled = true;
	public static int selectedSlot = 0;
	/**
	 * Multipliers from the 800 by 480 design coordinates to screen pixels; every hit test
	 * multiplies its design rectangle by them before it compares the touch point.
	 */
	public static float scaleX = 1f;
	public static float scaleY = 1f;
	public static float inverseScaleX = 800.0F;
	public static float inverseScaleY = 480.0F;
	/**
	 * Set by computeCenterOffsets: baseX and baseY stay at the design-area centre, and
	 * centerOffsetX and centerOffsetY hold half of the extra scaled width and height.
	 */
	public static int baseX = 0;
	public static int baseY = 0;
	public static int centerOffsetX = 0;
	public static int centerOffsetY = 0;
	public static int playerCount = 1;
	/**
	 * Map scroll in pixels, zero or negative: the map pixel under a screen point is
	 * Math.abs(scroll) plus the screen coordinate. clampCamera keeps scrollX between 0 and -2400
	 * and scrollY between 0 and -1568.
	 */
	public static int scrollX = 0;
	public static int scrollY = 0;
	/**
	 * One row per unit. Columns used here: 0 active flag (1 means present), 3 and 4 pixel
	 * position, 5 and 6 tile column and row, 7 type code, 8 animation frame, 9 level, 10 move
	 * range, 11 attack range, 12 hit points, 13 magic points, 14 turn state, 15 chosen target as
	 * row plus one, 17 and 18 waypoint pixel, 20 large-unit flag, 21 and 22 maxima, 23 to 26
	 * stats, 27 and 31 a per-turn damage counter and its amount, 28 a skip-turn counter, 34 to 41
	 * skill slots and 42 to 49 item slots.
	 */
	public static int[][] unitData = new int[GameData.defaultSpeed][60];
	/**
	 * computeReach fills these three in step with the tags, rows and columns of candidate targets;
	 * markMoveRange only writes index 0, so it keeps the last opponent it passed.
	 */
	public static int[] targetTags = new int[GameData.defaultSpeed];
	public static int[] targetCols = new int[GameData.defaultSpeed];
	public static int[] targetRows = new int[GameData.defaultSpeed];
	/**
	 * Id of the effect currently shown. queueAction writes it only while it is 0; the item, heal
	 * and opponent-hit paths overwrite it directly.
	 */
	public static int castSpellId = 0;
	public static int cursorRow = 0;
	public static int cursorRow2 = 0;
	public static int cursorCol = 0;
	public static int attackX = 0;
	public static int attackY = 0;
	public static int reservedA = 0;
	public static int reservedB = 0;
	/**
	 * Highlight list shared by the range markers. Each entry is a kind with the tile's top-left
	 * pixel: 1 a step or range cell, 2 the unit's own tile, 3 a tile held by another unit, 4 an
	 * attackable opponent; startMove writes 1 for every cell. clearPathBuffer zeroes only the
	 * kinds, so X and Y keep old values behind a kind of 0.
	 */
	public static int[] actionType = new int[30];
	public static int[] actionX = new int[actionType.length];
	public static int[] actionY = new int[actionType.length];
	/**
	 * markSpellTargets lists here the cells a skill will hit: kind 1, with the cell's top-left
	 * pixel in bonusValue and bonusTimer. clearReachable zeroes only the kinds.
	 */
	public static int[] bonusType = new int[20];
	public static int[] bonusValue = new int[bonusType.length];
	public static int[] bonusTimer = new int[bonusType.length];
	/**
	 * All four grids are indexed [row][column], 24 rows by 32 columns. In terrain, 2 blocks ranges
	 * and path targets, 1 is required for spawning and for adjacent attack tiles, and 3 or 4 under
	 * a party unit makes updateUnitEffects call tryLeaveMap.
	 */
	public static int[][] terrain = new int[24][32];
	/**
	 * Rebuilt from scratch by several methods. A cell holds the unit's row plus one, so 0 means
	 * empty and a tag above baseOffset + 10 belongs to an opponent row; a large unit ([20] == 1)
	 * tags all nine cells around its tile.
	 */
	public static int[][] occupancy = new int[24][32];
	/**
	 * 1 marks a cell the current step or target choice may use; markMoveRange, computeReach and
	 * startMove each replace the whole grid before filling it.
	 */
	public static int[][] reachMap = new int[24][32];
	/**
	 * Nonzero cells are struck by the next hit resolution in updateUnits; each holds a 1-based
	 * skillTable row, or 9999 for an empty skill slot.
	 */
	public static int[][] targetGrid = new int[24][32];
	/**
	 * Chooses between the two modes of updateUnits: true runs the turn-based battle with one
	 * current unit and opponents through runTurn; false walks the party in a line through
	 * stepPartyUnit. selectUnit sets it.
	 */
	public static boolean awaitingTarget = true;
	/**
	 * True while a unit walks a path; moveToTile ignores taps until the walking code sets it false
	 * when the unit stops.
	 */
	public static boolean busy = false;
	/**
	 * The acting unit as row plus one; 0 means none, and most handlers return early then.
	 */
	public static int currentUnit = 0;
	private static int pendingCount = 0;
	/**
	 * Pixels moved per call on each axis. A 100-pixel horizontal step takes 5 calls; an 85-pixel
	 * vertical step also takes 5, with the last one clamped from 100 down to 85.
	 */
	private static int animSpeed = 20;
	/**
	 * Pixels per call for both the intro pan and clampCamera.
	 */
	private static int scrollSpeed = 25;
	public static boolean ready = true;
	/**
	 * Set true on the paths that leave the current party unit standing with [14] == 1, such as
	 * tapping its own tile or backing out of a menu; handleAction, runTurn and the skill and item
	 * handlers clear it.
	 */
	public static boolean actionDone = false;
	/**
	 * Hand-over flag for the opponent side. runTurn acts only while it is set and clears it on
	 * entry; the unit it handled sets it again when it finishes without starting a move or attack.
	 */
	public static boolean actorPending = false;
	public static int cursorX = 0;
	public static int cursorY = 0;
	/**
	 * Tile a party unit stood on before its latest move; undoMove restores it only when both
	 * values are above 0.
	 */
	public static int[] lastX = new int[GameData.defaultSpeed];
	public static int[] lastY = new int[GameData.defaultSpeed];
	/**
	 * Row that runTurn handles next. Values from baseOffset + 10 up to GameData.defaultSpeed cover
	 * the opponents, and reaching defaultSpeed ends the opponent round.
	 */
	private static int currentIndex = 0;
	/**
	 * Pixel window around an opponent: a party unit counts as a candidate only when both distances
	 * are strictly below 1000 and 600.
	 */
	private static int targetRangeX = 1000;
	private static int targetRangeY = 600;
	/**
	 * Calls between the end of an attack animation and the hit: animFrame is loaded with this
	 * value, and the hit resolves on the call where it reaches 0, here the tenth.
	 */
	private static int resetDelay = 10;
	/**
	 * Next opponent row that spawnUnit fills. It advances by one per spawn and wraps back to
	 * baseOffset + 10 at GameData.defaultSpeed.
	 */
	public static int endIndex = GameData.baseOffset + 10;
	/**
	 * Countdown to the pending hit; see resetDelay.
	 */
	private static int animFrame = 0;
	/**
	 * Call counter for party attack frames, which advance once every 2 calls.
	 */
	private static int actionTimer = 0;
	/**
	 * Call counter for opponent attack frames, which advance once every 5 calls.
	 */
	private static int animCount = 0;
	/**
	 * gainExperience awards only while this is 0 and then sets it to 1. The party hit resolution
	 * sets it back to 0 first, so one hit across many cells gives experience once.
	 */
	public static int attackCount = 0;
	public static int alertX = 0;
	public static int alertY = 0;
	public static int defeatFlag = 0;
	public static int defeatedUnit = 0;
	public static boolean itemMenuOpen = false;
	public static int attackX2 = 0;
	public static int attackY2 = 0;
	public static boolean awaitingSkill = false;
	public static int skillMenuCol = 0;
	public static int skillMenuRow = 0;
	public static boolean cancelled = false;
	public static boolean hasPendingAction = false;
	public static int floatIndex = 0;
	/**
	 * Ring of ten floating numbers written by addFloatText; floatIndex points at the slot written
	 * next, so the eleventh text overwrites the first.
	 */
	public static String[] floatTexts = { "", "", "", "", "", "", "", "", "", "" };
	public static int[] floatX = new int[10];
	public static int[] floatY = new int[10];
	public static int[] floatTypes = new int[10];
	public static boolean actionPending = false;
	public static boolean recipientMenuOpen = false;
	public static int lastTouchX = 0;
	public static int lastTouchY = 0;
	public static int selectionMode = 0;
	public static int nextMode = 0;
	public static int levelUpUnit = -1;
	public static int levelUpFlag = 0;
	public static boolean restoringSave = false;
	public static boolean newMapEntered = false;
	public static boolean isTransitioning = false;
	/**
	 * Saved-game values from setSavedState, read back by restoreSavedState: 1 and 2 the scroll
	 * distance, 3 the current unit, 4 to 6 the script state, 7 a moved flag, 8 and 9 the cursor,
	 * 10 endIndex.
	 */
	private static int[] pendingArgs = new int[20];
	/**
	 * Recipient chosen from the list, as row plus one; 0 means no recipient yet.
	 */
	private static int itemRecipient = 0;
	/**
	 * The unit whose item menu is open, as row plus one; inventoryColumn is the item's column, 42
	 * to 49.
	 */
	public static int activeUnit = 0;
	public static int inventoryColumn = 0;
	/**
	 * Per-unit skill slot number, 1 to 8, last picked through castSpell2, so a later
	 * castSpell2(dirtyFlags[i]) reopens the same slot. Support skills 10, 28, 29 and 30 are not
	 * recorded.
	 */
	private static int[] dirtyFlags = new int[GameData.baseOffset];
	/**
	 * Nonzero blocks onTileClicked. Once set to 1 it climbs by 1 each updateUnits call and drops
	 * to 0 after passing 20, so a fresh 1 blocks taps for 20 calls.
	 */
	private static int actionCooldown = 0;
	/**
	 * Intro pan position and phase, driven by updateIntroScroll.
	 */
	private static int panX = 0;
	private static int panY = 0;
	private static int panPhase = 0;
	/**
	 * Effect or sound value carried between steps. showSkillInfo loads field 7 of the chosen skill
	 * and other paths load their own values; the party attack frames copy it into
	 * GameData.soundRequest.
	 */
	private static int frameTimer = 0;
	/**
	 * The unit (row plus one) and column (34 to 41) of the skill picked last; the party attack
	 * frames and castSpell read the skill id back from unitData through these two.
	 */
	public static int pendingUnit = 0;
	public static int pendingKind = 0;
	private static int tickCounter = 0;
	/**
	 * Recipient list for the item and support-skill menus. inventory[0] is the acting unit and
	 * later entries are neighbouring party members as row plus one; the three text arrays hold
	 * each entry's hit point text, magic point text and status text.
	 */
	public static int[] inventory = new int[5];
	public static String[] rewardNames = new String[5];
	public static String[] rewardIcons = new String[5];
	public static String[] rewardDescs = new String[5];

	/**
	 * Adds valueOffset, the same shift the encoded unitData columns carry. With valueOffset 2500,
	 * encodeIndex(30) gives 2530 and decodeIndex(2530) gives 30.
	 */
	public static int encodeIndex(int value) {
		return valueOffset + value;
	}

	public static int decodeIndex(int encoded) {
		return encoded - valueOffset;
	}

	// Finds the most recently modified file in the auto-save folder and keeps the last five names.
	public static void scanAutoSaves() {
		String dirPath;
		// GameData.selectedIndex 1 selects a fixed folder; any other value uses the Auto subfolder
		// of GameData.statusText.
		if (GameData.selectedIndex == 1) {
			dirPath = "/sdcard/zz-soft/game/xlcs/Auto";
		} else {
			dirPath = String.valueOf(GameData.statusText) + "/Auto";
		}
		if (new File(dirPath).exists()) {
			File[] files = new File(dirPath).listFiles();
			// The five names are not reset first, so names left from an earlier scan stay and take
			// part in the shifting below.
			long newest = 0L;
			for (int idx = 0; idx < files.length; idx++) {
				if (files[idx].isFile()) {
					String name = files[idx].getName();
					long modified = files[idx].lastModified();
					// A file newer than every one seen so far pushes the five names down one
					// place; an older file only fills the first slot that is still "0". Listing A
					// (time 5), B (9), C (3) gives displayText B, secondFile A and thirdFile C, so
					// only displayText is sure to be the newest.
					if (modified > newest) {
						statusText = detailText;
						detailText = thirdFile;
						thirdFile = secondFile;
						secondFile = displayText;
						displayText = name;
						newest = modified;
					} else if (secondFile == "0") {
						secondFile = name;
					} else if (thirdFile == "0") {
						thirdFile = name;
					} else if (detailText == "0") {
						detailText = name;
					} else if (statusText == "0") {
						statusText = name;
					}
				}
			}
			// The newest file name is parsed as a decimal integer, so it must be all digits: a
			// file named 17 sets lastAutoSave to 17, and a non-numeric name throws
			// NumberFormatException out of this method.
			if (displayText != "") {
				GameData.lastAutoSave = Integer.parseInt(displayText);
				return;
			}
		}
		// Reached when the folder does not exist.
		GameData.lastAutoSave = 0;
	}

	/**
	 * Puts a unit on tile (col, row) with its pixel position at the tile centre, so col 3, row 2
	 * gives pixels 350 and 213. [14] takes mode; moveToTile later treats that as a dialogue script
	 * index when the unit is tapped while [50] is 0.
	 */
	public static void placeUnit(int unit, int col, int row, int mode) {
		unitData[unit][3] = tileCenterX(col);
		unitData[unit][4] = tileCenterY(row);
		unitData[unit][5] = col;
		unitData[unit][6] = row;
		unitData[unit][14] = mode;
		unitData[unit][50] = 0;
		// Column 51 set to 1 marks the slot as placed. For the ten slots starting at
		// GameData.baseOffset, this makes tryLeaveMap refuse to leave.
		unitData[unit][51] = 1;
	}

	/**
	 * Writes only indexes 0 to 10 of pendingArgs; the rest keep earlier values. It also overwrites
	 * GameData.mapNumber with map and sets pendingStage to 11, the same stage tryLeaveMap
	 * sets.
	 */
	public static void setSavedState(int map, int absScrollX, int arg2, int arg3, int arg4, int arg5,
                                        int arg6, int arg7, int arg8, int arg9, int arg10) {
		// The slots match what restoreSavedState reads back: absScrollX and arg2 become the
		// negated scroll, arg3 the current unit, arg4 to arg6 the script state, arg7 a moved flag,
		// arg8 and arg9 the cursor, and arg10 endIndex.
		pendingArgs[0] = map;
		pendingArgs[1] = absScrollX;
		pendingArgs[2] = arg2;
		pendingArgs[3] = arg3;
		pendingArgs[4] = arg4;
		pendingArgs[5] = arg5;
		pendingArgs[6] = arg6;
		pendingArgs[7] = arg7;
		pendingArgs[8] = arg8;
		pendingArgs[9] = arg9;
		pendingArgs[10] = arg10;
		GameData.mapNumber = map;
		ready = false;
		newMapEntered = false;
		// restoreSavedState takes its save branch only while restoringSave is set and
		// newMapEntered is clear, which these lines arrange.
		restoringSave = true;
		isTransitioning = false;
		GameData.pendingStage = 11;
	}

	/**
	 * Checks the conditions for leaving the map in a fixed order and returns with a message at the
	 * first failure: placed slots, GameData.needsReload against type, the spread of the party and,
	 * when force is set, remaining opponents and pending reinforcements. On success it advances
	 * the map number for types 0 and 1 and flags a new-map entry for restoreSavedState.
	 */
	private static void tryLeaveMap(int unitId, int type, boolean force) {
		boolean ok = true;
		int idx = GameData.baseOffset + 10;
		// The ten placed-slot rows start at GameData.baseOffset; any of them with [51] above 0
		// blocks leaving until moveToTile clears it.
		for (int i = GameData.baseOffset; i < idx; i++) {
			if (unitData[i][51] > 0) {
				ok = false;
			}
		}
		// The message is posted here, but the return waits until after the needsReload test below;
		// that test can only keep ok false, so a placed slot still blocks.
		if (!ok) {
			GameMessage.messageType = 5;
			GameMessage.messageText = TextTables.downloadMessages[25];
		}
		// Type 0 needs GameData.needsReload to be nonzero; every other type needs it to differ
		// from 1.
		if (type == 0) {
			if (GameData.needsReload == 0) {
				ok = false;
			}
		} else if (GameData.needsReload == 1) {
			ok = false;
		}
		if (!ok) {
			return;
		}
		int px = unitData[unitId][3];
		int py = unitData[unitId][4];
		boolean nearby = true;
		// Every other active party member must be within 800 pixels horizontally and 480
		// vertically of the leaving unit. A unit at x 550 with a companion at x 1450 is 900 apart
		// and blocks.
		for (int i = 0; i < GameData.baseOffset; i++) {
			if (i == unitId) {
				continue;
			}
			if (unitData[i][0] == 1) {
				int ox = unitData[i][3];
				int oy = unitData[i][4];
				int dx = Math.abs(px - ox);
				int dy = Math.abs(py - oy);
				if (dx > 800 || dy > 480) {
					nearby = false;
				}
			}
		}
		if (!nearby) {
			GameMessage.messageType = 5;
			GameMessage.messageText = "请等待你的同伴到达才能离开.";
			return;
		}
		// This reset and the flag clears below run before the force check, so they stay in effect
		// even when that check then refuses to leave. The rest of the walked path goes too, or
		// the leader would walk it on across the next map.
		for (int i = 0; i < GameData.baseOffset; i++) {
			unitData[i][17] = 0;
			unitData[i][18] = 0;
			unitData[i][14] = 0;
		}
		pathLength = 0;
		actionDone = false;
		awaitingSkill = false;
		actionPending = false;
		itemMenuOpen = false;
		boolean allClear = true;
		// With force, every row from baseOffset + 10 up must be inactive.
		if (force) {
			idx = GameData.baseOffset + 10;
			boolean noUnits = true;
			for (int i = idx; i < GameData.defaultSpeed; i++) {
				if (unitData[i][0] == 1) {
					noUnits = false;
				}
			}
			// slotStates[n][3] is the reinforcement counter that spawnReinforcements counts down,
			// so a wave still to spawn also blocks leaving.
			if (GameData.slotStates[0][3] != 0 || GameData.slotStates[1][3] != 0
					|| GameData.slotStates[2][3] != 0 || GameData.slotStates[3][3] != 0
					|| GameData.slotStates[4][3] != 0) {
				noUnits = false;
			}
			if (GameData.slotStates[5][3] != 0 || GameData.slotStates[6][3] != 0
					|| GameData.slotStates[7][3] != 0 || GameData.slotStates[8][3] != 0
					|| GameData.slotStates[9][3] != 0) {
				noUnits = false;
			}
			allClear = noUnits;
		}
		if (!allClear) {
			GameMessage.messageType = 5;
			GameMessage.messageText = "清除全部怪物才能离开.";
			return;
		}
		GameData.clearSlotStates();
		// Only types 0 and 1 advance mapNumber, which is capped at 32.
		if (type == 0) {
			GameData.mapNumber++;
			if (GameData.mapNumber > 32) {
				GameData.mapNumber = 32;
			}
		} else if (type == 1) {
			GameData.mapNumber++;
			if (GameData.mapNumber > 32) {
				GameData.mapNumber = 32;
			}
		}
		// Rows 0 to 9 are cleared by fixed index here, whatever GameData.baseOffset is.
		unitData[0][27] = 0;
		unitData[0][28] = 0;
		unitData[1][27] = 0;
		unitData[1][28] = 0;
		unitData[2][27] = 0;
		unitData[2][28] = 0;
		unitData[3][27] = 0;
		unitData[3][28] = 0;
		unitData[4][27] = 0;
		unitData[4][28] = 0;
		unitData[5][27] = 0;
		unitData[5][28] = 0;
		unitData[6][27] = 0;
		unitData[6][28] = 0;
		unitData[7][27] = 0;
		unitData[7][28] = 0;
		unitData[8][27] = 0;
		unitData[8][28] = 0;
		unitData[9][27] = 0;
		unitData[9][28] = 0;
		// Resets the turn to the first unit and the spawn cursor to the first opponent row, then
		// flags a new-map entry so restoreSavedState re-centres on the party.
		currentUnit = 1;
		currentIndex = 0;
		endIndex = GameData.baseOffset + 10;
		newMapEntered = true;
		ready = true;
		isTransitioning = true;
		GameData.netConnected = true;
		GameData.pendingStage = 11;
	}

	/**
	 * centerOffsetX/Y are half the extra width and height beyond the 800 by 480 design size.
	 * Example: scaleX 1.5 gives a width of 1200, so the offset is 200. Scales below 1 make both values
	 * negative.
	 */
	public static void computeCenterOffsets() {
		int scaledWidth = (int) (800 * scaleX);
		int scaledHeight = (int) (480 * scaleY);
		// baseX and baseY are the centre of the 800 by 480 design area and do not depend on the
		// scale.
		baseX = 400;
		baseY = 240;
		centerOffsetX = (int) Math.floor((scaledWidth - 800) * 0.5);
		centerOffsetY = (int) Math.floor((scaledHeight - 480) * 0.5);
	}

	/**
	 * android.graphics.Rect takes left, top, right and bottom, so entries 2 and 3 of a hotspot act
	 * as right and bottom edges, not width and height. contains includes the left and top edges
	 * but not the right and bottom ones: entry {100, 50, 300, 120} at scaleX 1.5 and scaleY 1
	 * accepts x 150 to 449 and y 50 to 119.
	 */
	public static boolean isInsideButton(int hotspotIndex, int touchX, int touchY) {
		int x = (int) Math.floor(GameData.hotspotRects[hotspotIndex][0] * scaleX);
		int y = (int) Math.floor(GameData.hotspotRects[hotspotIndex][1] * scaleY);
		int w = (int) Math.floor(GameData.hotspotRects[hotspotIndex][2] * scaleX);
		int h = (int) Math.floor(GameData.hotspotRects[hotspotIndex][3] * scaleY);
		Rect rect = new Rect(x, y, w, h);
		return rect.contains(touchX, touchY);
	}

	/**
	 * Three bands share design columns 289 to 514 and stack at design rows 68, 140, 212 and 288.
	 * The result is the band number 1 to 3, or 4 for any point outside all three, including points
	 * beside them. At scale 1 point (300, 150) gives 2, and a point on row 140 falls in band 2
	 * because contains excludes the bottom edge.
	 */
	public static int hitTestMenu(int x, int y) {
		Rect r1 = new Rect((int) Math.floor(scaleX * 289.0f), (int) Math.floor(68.0f * scaleY),
				(int) Math.floor(scaleX * 514.0f),
				(int) Math.floor(scaleY * 140.0f));
		if (r1.contains(x, y)) {
			return 1;
		}
		Rect r2 = new Rect((int) Math.floor(scaleX * 289.0f),
				(int) Math.floor(scaleY * 140.0f),
				(int) Math.floor(scaleX * 514.0f),
				(int) Math.floor(scaleY * 212.0f));
		if (r2.contains(x, y)) {
			return 2;
		}
		Rect r3 = new Rect((int) Math.floor(scaleX * 289.0f),
				(int) Math.floor(scaleY * 212.0f),
				(int) Math.floor(scaleX * 514.0f),
				(int) Math.floor(288.0f * scaleY));
		if (r3.contains(x, y)) {
			return 3;
		}
		return 4;
	}

	public static byte[] stringToBytes(String str) {
		return DataCodec.decodeBase64(str);
	}

	/**
	 * Tests a touch against four neighbour rectangles and an enlarged rectangle on the tile
	 * itself, all in map pixels shifted by the scroll parameters (which hide the fields of the
	 * same name) and then scaled. The first match wins: 1 above, 2 left, 3 right, 4 below, 5 the
	 * tile, 0 none.
	 */
	public static int hitTestBoardCell(int x, int y, int col, int row, int scrollX, int scrollY) {
		// Column and row are clamped to 2..29 and 2..21 so the neighbour rectangles stay on the 32
		// by 24 map.
		if (col < 2) {
			col = 2;
		} else if (col > 29) {
			col = 29;
		}
		if (row < 2) {
			row = 2;
		} else if (row > 21) {
			row = 21;
		}
		// For col 5, row 5 the rectangles are: above x 500..600, y 290..375; left x 350..450 and
		// right x 650..750, both y 425..510; below x 500..600, y 560..645; tile x 486..614, y
		// 408..527. Each neighbour rectangle sits 50 pixels beyond the adjacent tile.
		int left = col * 100;
		int top = row * 85;
		int cellX = (col - 1) * 100;
		int cellY = (row - 1) * 85;
		int nextCellX = (col + 1) * 100;
		int nextCellY = (row + 1) * 85;
		int leftLimit = cellX - 50;
		int topLimit = cellY - 50;
		int rightLimit = nextCellX + 50;
		int bottomLimit = nextCellY + 50;
		Rect cell1 = new Rect((int) Math.floor((left + scrollX) * scaleX), (int) Math.floor((topLimit + scrollY) * scaleY),
				(int) Math.floor((left + 100 + scrollX) * scaleX), (int) Math.floor((topLimit + 85 + scrollY) * scaleY));
		if (cell1.contains(x, y)) {
			return 1;
		}
		Rect cell2 = new Rect((int) Math.floor((leftLimit + scrollX) * scaleX), (int) Math.floor((top + scrollY) * scaleY),
				(int) Math.floor((leftLimit + 100 + scrollX) * scaleX), (int) Math.floor((top + 85 + scrollY) * scaleY));
		if (cell2.contains(x, y)) {
			return 2;
		}
		Rect cell3 = new Rect((int) Math.floor((rightLimit + scrollX) * scaleX), (int) Math.floor((top + scrollY) * scaleY),
				(int) Math.floor((rightLimit + 100 + scrollX) * scaleX), (int) Math.floor((top + 85 + scrollY) * scaleY));
		if (cell3.contains(x, y)) {
			return 3;
		}
		Rect cell4 = new Rect((int) Math.floor((left + scrollX) * scaleX), (int) Math.floor((bottomLimit + scrollY) * scaleY),
				(int) Math.floor((left + 100 + scrollX) * scaleX),
				(int) Math.floor((bottomLimit + 85 + scrollY) * scaleY));
		if (cell4.contains(x, y)) {
			return 4;
		}
		// The tile rectangle reaches 14 pixels past each side and 17 above and below.
		Rect defaultCell = new Rect((int) Math.floor((left - 14 + scrollX) * scaleX),
				(int) Math.floor((top - 17 + scrollY) * scaleY),
				(int) Math.floor((left + 114 + scrollX) * scaleX),
				(int) Math.floor((top + 102 + scrollY) * scaleY));
		if (defaultCell.contains(x, y)) {
			return 5;
		}
		return 0;
	}

	// Like hitTestBoardCell, but also tests the four diagonal neighbours.
	public static int hitTestWideBoardCell(int x, int y, int col, int row, int scrollX, int scrollY) {
		// Same clamping and offsets as hitTestBoardCell, but numbers the eight neighbours in
		// reading order: 1 up-left, 2 up, 3 up-right, 4 left, 5 right, 6 down-left, 7 down, 8
		// down-right, then 9 for the tile and 0 for none. Right and below therefore return 5 and 7
		// here instead of 3 and 4.
		if (col < 2) {
			col = 2;
		} else if (col > 29) {
			col = 29;
		}
		if (row < 2) {
			row = 2;
		} else if (row > 21) {
			row = 21;
		}
		int left = col * 100;
		int top = row * 85;
		int cellX = (col - 1) * 100;
		int cellY = (row - 1) * 85;
		int nextCellX = (col + 1) * 100;
		int nextCellY = (row + 1) * 85;
		int leftLimit = cellX - 50;
		int topLimit = cellY - 50;
		int rightLimit = nextCellX + 50;
		int bottomLimit = nextCellY + 50;
		Rect cell1 = new Rect((int) Math.floor((leftLimit + scrollX) * scaleX),
				(int) Math.floor((topLimit + scrollY) * scaleY),
				(int) Math.floor((leftLimit + 100 + scrollX) * scaleX),
				(int) Math.floor((topLimit + 85 + scrollY) * scaleY));
		if (cell1.contains(x, y)) {
			return 1;
		}
		Rect cell2 = new Rect((int) Math.floor((left + scrollX) * scaleX), (int) Math.floor((topLimit + scrollY) * scaleY),
				(int) Math.floor((left + 100 + scrollX) * scaleX), (int) Math.floor((topLimit + 85 + scrollY) * scaleY));
		if (cell2.contains(x, y)) {
			return 2;
		}
		Rect cell3 = new Rect((int) Math.floor((rightLimit + scrollX) * scaleX), (int) Math.floor((topLimit + scrollY) * scaleY),
				(int) Math.floor((rightLimit + 100 + scrollX) * scaleX),
				(int) Math.floor((topLimit + 85 + scrollY) * scaleY));
		if (cell3.contains(x, y)) {
			return 3;
		}
		Rect cell4 = new Rect((int) Math.floor((leftLimit + scrollX) * scaleX), (int) Math.floor((top + scrollY) * scaleY),
				(int) Math.floor((leftLimit + 100 + scrollX) * scaleX), (int) Math.floor((top + 85 + scrollY) * scaleY));
		if (cell4.contains(x, y)) {
			return 4;
		}
		Rect cell5 = new Rect((int) Math.floor((rightLimit + scrollX) * scaleX), (int) Math.floor((top + scrollY) * scaleY),
				(int) Math.floor((rightLimit + 100 + scrollX) * scaleX),
				(int) Math.floor((top + 85 + scrollY) * scaleY));
		if (cell5.contains(x, y)) {
			return 5;
		}
		Rect cell6 = new Rect((int) Math.floor((leftLimit + scrollX) * scaleX),
				(int) Math.floor((bottomLimit + scrollY) * scaleY),
				(int) Math.floor((leftLimit + 100 + scrollX) * scaleX),
				(int) Math.floor((bottomLimit + 85 + scrollY) * scaleY));
		if (cell6.contains(x, y)) {
			return 6;
		}
		Rect cell7 = new Rect((int) Math.floor((left + scrollX) * scaleX), (int) Math.floor((bottomLimit + scrollY) * scaleY),
				(int) Math.floor((left + 100 + scrollX) * scaleX),
				(int) Math.floor((bottomLimit + 85 + scrollY) * scaleY));
		if (cell7.contains(x, y)) {
			return 7;
		}
		Rect cell8 = new Rect((int) Math.floor((rightLimit + scrollX) * scaleX),
				(int) Math.floor((bottomLimit + scrollY) * scaleY),
				(int) Math.floor((rightLimit + 100 + scrollX) * scaleX),
				(int) Math.floor((bottomLimit + 85 + scrollY) * scaleY));
		if (cell8.contains(x, y)) {
			return 8;
		}
		Rect defaultCell = new Rect((int) Math.floor((left - 14 + scrollX) * scaleX),
				(int) Math.floor((top - 17 + scrollY) * scaleY),
				(int) Math.floor((left + 114 + scrollX) * scaleX),
				(int) Math.floor((top + 102 + scrollY) * scaleY));
		if (defaultCell.contains(x, y)) {
			return 9;
		}
		return 0;
	}

	/**
	 * Reads two hex digits per byte, so "414243" becomes bytes 0x41, 0x42 and 0x43 and the text
	 * "ABC". A trailing odd digit is dropped by the halving, a pair that fails to parse leaves its
	 * byte 0, and invalid UTF-8 turns into replacement characters rather than an error. Each call
	 * also increments GameData.hitCount.
	 */
	public static String hexToUtf8(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		GameData.hitCount++;
		for (int i = 0; i < bytes.length; i++) {
			try {
				bytes[i] = (byte) (Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16) & 255);
			} catch (Exception ignored) {
			}
		}
		String str;
		try {
			str = new String(bytes, "utf-8");
		} catch (Exception e) {
			// Returns the input unchanged; UTF-8 is a charset every Java platform provides, so the
			// name lookup is not expected to fail.
			str = hex;
		}
		return str;
	}

    /**
     * Gates placePartyMember; while it is false that method does nothing.
     */
    public static boolean placementEnabled;

    /**
     * Copies a comma-separated unitTable row into a unit. Fields 5 and 6 give the tile, 14 plus 47
     * the hit points, 15 the magic points, 16 to 19 the four stats and 21 the level; the row needs
     * at least 48 fields, and a null row leaves the unit untouched. Unlike spawnUnit, nothing is
     * multiplied by the level field, and columns 57 and 58 are not set.
     */
    public static void loadCell(int unit, int itemIndex) {
        if (GameData.unitTable[itemIndex] != null) {
            String[] parts = GameData.unitTable[itemIndex].split(",");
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
            // Current and maximum hit points both start at field 14 plus field 47, and magic
            // points at field 15, so the unit starts full.
            unitData[unit][12] = Integer.parseInt(parts[14]) + value47 + valueOffset;
            unitData[unit][21] = value47 + Integer.parseInt(parts[14]) + valueOffset;
            unitData[unit][13] = Integer.parseInt(parts[15]) + valueOffset;
            unitData[unit][22] = Integer.parseInt(parts[15]) + valueOffset;
            unitData[unit][23] = Integer.parseInt(parts[16]) + valueOffset;
            unitData[unit][24] = Integer.parseInt(parts[17]) + valueOffset;
            unitData[unit][25] = Integer.parseInt(parts[18]) + valueOffset;
            unitData[unit][26] = Integer.parseInt(parts[19]) + valueOffset;
            unitData[unit][20] = Integer.parseInt(parts[20]);
            // Field 21 goes into column 9, the level column that gainExperience and recalcStats
            // read.
            unitData[unit][9] = hp + valueOffset;
            unitData[unit][17] = 0;
            unitData[unit][18] = 0;
            unitData[unit][19] = 0;
            unitData[unit][27] = 0;
            unitData[unit][28] = 0;
            // Rows below 50 start with 0 in column 29; later rows take field 38, which
            // gainExperience reads as the reward when a party unit hits such a unit.
            if (itemIndex < 50) {
                unitData[unit][29] = 0 + valueOffset;
            } else {
                unitData[unit][29] = Integer.parseInt(parts[38]) + valueOffset;
            }
            unitData[unit][30] = 0;
            unitData[unit][31] = 0;
            unitData[unit][32] = Integer.parseInt(parts[1]);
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
            // For party rows, recalcStats then recomputes columns 21 to 26 from the level,
            // replacing the table's maxima and stats but leaving the loaded current hit and magic
            // points.
            recalcStats(unit);
        }
    }

    /**
     * Each call places the highest active row at or below selectionMode and sets selectionMode
     * just below it, so calls fill rows in falling order. With selectionMode 3 and rows 3 and 2
     * active, the first call places row 3 and the next row 2; once selectionMode is below 0, calls
     * do nothing.
     */
    public static void placePartyMember(int x, int y, int facing) {
        if (placementEnabled) {
            for (int i = selectionMode; i >= 0; i--) {
                if (unitData[i][0] == 1) {
                    selectionMode = i - 1;
                    unitData[i][3] = tileCenterX(x);
                    unitData[i][4] = tileCenterY(y);
                    unitData[i][5] = x;
                    unitData[i][6] = y;
                    // facing becomes the animation frame in column 8.
                    unitData[i][8] = facing;
                    return;
                }
            }
        }
    }

    /**
     * Tests a touch against five slots 150 pixels apart, on a row 150 pixels below tile row camY,
     * then against an enlarged rectangle on tile (camX, camY). Returns 1 to 5 from left to right,
     * 9 for the tile, else 0. The last rectangle uses the tile's own column even when the five
     * slots use a fixed layout.
     */
    public static int hitTest(int touchX, int touchY, int camX, int camY, int offsetX, int offsetY) {
        int hitArea = 0;
        int col = camX * 100;
        int leftX = col - 300;
        int midX = col - 150;
        int midX2 = col + 150;
        int rightX = col + 300;
        int centerX;
        // Near the left edge (camX below 3) and the right edge (camX 28 and up) the five slots
        // switch to fixed positions. In the middle, camX 10 puts them at 700, 850, 1000, 1150 and
        // 1300.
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
        // rowY is capped at 1750, so tile rows 21 and up all share the same slot row, and spriteY
        // is then at most 1900.
        int rowY = camY * 85;
        if (rowY > 1750) {
            rowY = 1750;
        }
        int spriteY = rowY + 150;
        if (spriteY > 2200) {
            spriteY = 2200;
        }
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
        Rect hitRect6 = new Rect((int) Math.floor((col - 14 + offsetX) * scaleX), (int) Math
                .floor((rowY - 17 + offsetY) * scaleY), (int) Math.floor((col + 114 + offsetX) * scaleX), (int) Math
                .floor((rowY + 102 + offsetY) * scaleY));
        // hitArea is still 0 here, so a miss on every rectangle returns 0.
        return hitRect6.contains(touchX, touchY) ? 9 : hitArea;
    }

    /**
     * Waypoints left in PathFinder.pathXs and pathYs. Entries are taken from the end, index
     * pathLength - 1 first, and the callers that start a path skip the last entry by starting at
     * pathLength - 2.
     */
    private static int pathLength;

    /**
     * Advances the battle by one animation step per call. In turn mode it walks the current unit
     * toward its waypoint, takes the next waypoint on arrival, plays attack frames, resolves the
     * pending hit when animFrame runs out and then lets runTurn handle the opponent at
     * currentIndex. In line mode it steps each active party unit instead. The tap cooldown ticks
     * at the end in both modes.
     */
    public static void updateUnits() {
        // awaitingTarget selects turn mode; the final else is line mode.
        if (BattleEngine.awaitingTarget) {
            if (BattleEngine.currentUnit > 0) {
                clampCamera();
                boolean arrived = false;
                int idx = BattleEngine.currentUnit - 1;
                // [17] and [18] hold the waypoint in pixels. Reaching it exactly snaps the tile
                // columns from the pixel position and requests sound 2: tileCenterY(5) is 468, and
                // 468 / 85 is 5, so the snap returns the tile the waypoint came from.
                if (unitData[idx][3] == unitData[idx][17] &&
                        unitData[idx][4] == unitData[idx][18]) {
                    unitData[idx][5] = unitData[idx][3] / 100;
                    unitData[idx][6] = unitData[idx][4] / 85;
                    arrived = true;
                    GameData.soundRequest = 2;
                }
                // The next waypoint is the path entry at pathLength - 1. With none left the
                // waypoint is cleared, and the stop handling below runs on this same call.
                if (arrived) {
                    if (pathLength > 0) {
                        int targetX = PathFinder.pathXs[pathLength - 1];
                        int targetY = PathFinder.pathYs[pathLength - 1];
                        // Party units (currentUnit at most baseOffset) take the next entry without
                        // further checks.
                        if (BattleEngine.currentUnit <= GameData.baseOffset) {
                            unitData[idx][17] = tileCenterX(targetX);
                            unitData[idx][18] = tileCenterY(targetY);
                            pathLength--;
                        } else if (unitData[idx][20] == 1 && occupancy != null) {
                            int centerX = unitData[idx][5];
                            int centerY = unitData[idx][6];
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
                                    if (occupancy[y][x] > 0 && occupancy[y][x] != BattleEngine.currentUnit) {
                                        clear = false;
                                    }
                                }
                                py++;
                            }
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
                        unitData[idx][17] = 0;
                        unitData[idx][18] = 0;
                    }
                }
                boolean movedX = false;
                boolean movedY = false;
                // Rows below baseOffset are party units and rows from baseOffset + 10 are
                // opponents; the ten rows in between take the final else.
                if (idx < GameData.baseOffset) {
                    // Horizontal moves come first. Frames 9 to 12 cycle while x grows and 17 to 20
                    // while x shrinks; a step that overshoots is clamped to the waypoint and keeps
                    // its frame.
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
                            movedX = true;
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
                            movedX = true;
                        }
                    }
                    // Vertical frames, 13 to 16 while y grows and 5 to 8 while y shrinks, only
                    // advance on calls with no horizontal move, so diagonal walking shows the
                    // horizontal frames.
                    if (unitData[idx][18] > 0) {
                        if (unitData[idx][4] < unitData[idx][18]) {
                            unitData[idx][4] += animSpeed;
                            if (unitData[idx][4] > unitData[idx][18]) {
                                unitData[idx][4] = unitData[idx][18];
                            } else if (!movedX) {
                                if (unitData[idx][8] >= 13 && unitData[idx][8] <= 16) {
                                    int state = unitData[idx][8] + 1;
                                    setUnitFlag(idx, state > 16 ? 13 : state);
                                } else {
                                    setUnitFlag(idx, 13);
                                }
                            }
                            movedY = true;
                        } else if (unitData[idx][4] > unitData[idx][18]) {
                            unitData[idx][4] -= animSpeed;
                            if (unitData[idx][4] < unitData[idx][18]) {
                                unitData[idx][4] = unitData[idx][18];
                            } else if (!movedX) {
                                if (unitData[idx][8] >= 5 && unitData[idx][8] <= 8) {
                                    int state = unitData[idx][8] + 1;
                                    setUnitFlag(idx, state > 8 ? 5 : state);
                                } else {
                                    setUnitFlag(idx, 5);
                                }
                            }
                            movedY = true;
                        }
                    }
                    // Runs once per stop: walking frames lie in 5..20, and this branch sets a
                    // standing frame of 1 to 4, so the condition fails on later calls. Standing
                    // frame 1 follows shrinking y, 2 growing x, 3 growing y and 4 shrinking x.
                    if (!movedX && !movedY && unitData[idx][8] > 4 && unitData[idx][8] < 21) {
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
                        // [14] 1 means the unit has moved but not acted: with
                        // GameData.optionEnabled the action choice is flagged, otherwise
                        // castSpell2 reopens the skill slot recorded in dirtyFlags. [14] 2 means
                        // the turn is spent and the next party unit is chosen.
                        if (unitData[idx][14] == 1) {
                            if (GameData.optionEnabled) {
                                BattleEngine.actionDone = true;
                            } else {
                                castSpell2(dirtyFlags[idx]);
                            }
                        } else if (unitData[idx][14] == 2) {
                            nextUnitTurn();
                        }
                    }
                    // Party attack animations run 21 to 23, 24 to 26, 27 to 29 and 30 to 32, one
                    // frame every 2 calls, and drop back to standing frames 1, 2, 3 and 4 in that
                    // order. onTileClicked picks the range from the target's direction.
                    if (BattleEngine.actionTimer >= 2) {
                        BattleEngine.actionTimer = 0;
                        int state = unitData[idx][8];
                        if (state >= 21 && state <= 23) {
                            BattleEngine.actionCooldown = 1;
                            state++;
                            // The effect fires on the last frame of the animation (23 in this
                            // range), using the skill id held in the pending unit's pendingKind
                            // column.
                            if (BattleEngine.pendingUnit > 0 && state == 23) {
                                int targetKind = unitData[BattleEngine.pendingUnit - 1][BattleEngine.pendingKind];
                                if (targetKind > 0) {
                                    // Values 20..25 queue nothing. They set cursorRow2, set
                                    // cursorCol to the group index 0..3, and take reservedA/B from
                                    // pendingUnit's own cell. Other positive values are queued at
                                    // the cell of the 1-based owner row in column [15]. 10, 28, 29
                                    // and 30 only set soundRequest.
                                    if (targetKind <= 19 || targetKind >= 26) {
                                        if (targetKind != 10 && targetKind != 28 && targetKind != 29 && targetKind != 30) {
                                            int ownerIdx = unitData[BattleEngine.pendingUnit - 1][15] - 1;
                                            BattleEngine.attackX = unitData[ownerIdx][5] * 100;
                                            BattleEngine.attackY = unitData[ownerIdx][6] * 85;
                                            GameData.soundRequest = BattleEngine.frameTimer;
                                            queueAction(targetKind);
                                        } else {
                                            GameData.soundRequest = BattleEngine.frameTimer;
                                        }
                                    } else {
                                        BattleEngine.cursorRow2 = targetKind;
                                        BattleEngine.cursorCol = 0;
                                        int ownerIdx = BattleEngine.pendingUnit - 1;
                                        BattleEngine.reservedA = unitData[ownerIdx][5] * 100;
                                        BattleEngine.reservedB = unitData[ownerIdx][6] * 85;
                                        GameData.soundRequest = BattleEngine.frameTimer;
                                    }
                                }
                            }
                            // Leaving the range loads animFrame with resetDelay, which starts the
                            // countdown to the hit below.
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
                                            GameData.soundRequest = BattleEngine.frameTimer;
                                            queueAction(targetKind);
                                        } else {
                                            GameData.soundRequest = BattleEngine.frameTimer;
                                        }
                                    } else {
                                        BattleEngine.cursorRow2 = targetKind;
                                        BattleEngine.cursorCol = 1;
                                        int ownerIdx = BattleEngine.pendingUnit - 1;
                                        BattleEngine.reservedA = unitData[ownerIdx][5] * 100;
                                        BattleEngine.reservedB = unitData[ownerIdx][6] * 85;
                                        GameData.soundRequest = BattleEngine.frameTimer;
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
                                    if (targetKind <= 19 || targetKind >= 26) {
                                        // In this range and the next only 10, 28 and 29 skip
                                        // queueAction, so skill 30 is queued like the other kinds.
                                        if (targetKind != 10 && targetKind != 28 && targetKind != 29) {
                                            int ownerIdx = unitData[BattleEngine.pendingUnit - 1][15] - 1;
                                            BattleEngine.attackX = unitData[ownerIdx][5] * 100;
                                            BattleEngine.attackY = unitData[ownerIdx][6] * 85;
                                            GameData.soundRequest = BattleEngine.frameTimer;
                                            queueAction(targetKind);
                                        } else {
                                            GameData.soundRequest = BattleEngine.frameTimer;
                                        }
                                    } else {
                                        BattleEngine.cursorRow2 = targetKind;
                                        BattleEngine.cursorCol = 2;
                                        int ownerIdx = BattleEngine.pendingUnit - 1;
                                        BattleEngine.reservedA = unitData[ownerIdx][5] * 100;
                                        BattleEngine.reservedB = unitData[ownerIdx][6] * 85;
                                        GameData.soundRequest = BattleEngine.frameTimer;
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
                                            GameData.soundRequest = BattleEngine.frameTimer;
                                            queueAction(targetKind);
                                        } else {
                                            GameData.soundRequest = BattleEngine.frameTimer;
                                        }
                                    } else {
                                        BattleEngine.cursorRow2 = targetKind;
                                        BattleEngine.cursorCol = 3;
                                        int ownerIdx = BattleEngine.pendingUnit - 1;
                                        BattleEngine.reservedA = unitData[ownerIdx][5] * 100;
                                        BattleEngine.reservedB = unitData[ownerIdx][6] * 85;
                                        GameData.soundRequest = BattleEngine.frameTimer;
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
                    // Counts calls for the 2-call frame pace above.
                    BattleEngine.actionTimer++;
                    // On the tick animFrame reaches 0 with [14] == 2 and a targetGrid present,
                    // every positive cell of the 24x32 targetGrid is resolved as a hit.
                    if (BattleEngine.animFrame > 0) {
                        BattleEngine.animFrame--;
                        if (BattleEngine.animFrame <= 0 && unitData[idx][14] == 2 && targetGrid != null) {
                            BattleEngine.attackCount = 0;
                            boolean marked = false;
                            for (int row = 0; row < 24; row++) {
                                for (int col = 0; col < 32; col++) {
                                    if (targetGrid[row][col] > 0) {
                                        int spawnId = targetGrid[row][col];
                                        if (idx >= 0) {
                                            int ownerStat = unitData[idx][9] - valueOffset;
                                            int foe = 0;
                                            // Searches every row from baseOffset up, placed slots
                                            // included, and keeps the last active one standing on
                                            // this cell. Only a unit's own tile ([5], [6])
                                            // matches, so the outer cells of a large unit are not
                                            // struck.
                                            for (int j = GameData.baseOffset; j < GameData.defaultSpeed; ++j) {
                                                if (unitData[j][0] == 1 && unitData[j][5] == col &&
                                                        unitData[j][6] == row) {
                                                    foe = j;
                                                }
                                            }
                                            if (foe > 0 && spawnId > 0) {
                                                // A standing foe (frame 1 to 4) gets the matching
                                                // hurt frame 29 to 32, which updateUnitEffects turns
                                                // back into its standing frame; a walking or
                                                // attacking foe keeps its frame.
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
                                                // Column 9 is the level for both units: ownerStat
                                                // above is the attacker's and initiative the foe's.
                                                int hp = unitData[foe][12] - valueOffset;
                                                int initiative = unitData[foe][9] - valueOffset;
                                                int kind = 0;
                                                int baseMp = 0;
                                                int levelBonus = 0;
                                                // A targetGrid value is a 1-based skillTable row.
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
                                                    if (Integer.parseInt(parts[3]) > 1 && kind != 0 && kind != 11 &&
                                                            levelBonus > 4) {
                                                        levelBonus = 4;
                                                    }
                                                }
                                                // Magic points are read and charged once per foe
                                                // found, so an area skill pays for each target. With
                                                // cost 10, 25 points and three foes, the first two
                                                // hits leave 15 and 5; the third finds -5, so that
                                                // foe is skipped and the points stay at 5.
                                                int mp = unitData[idx][13] - valueOffset;
                                                int mpLeft = 0;
                                                if (baseMp > 0) {
                                                    mpLeft = mp - baseMp;
                                                    if (mpLeft >= 0) {
                                                        unitData[idx][13] = valueOffset + mpLeft;
                                                    }
                                                }
                                                // For a skill with no cost mpLeft stays 0, so the
                                                // hit goes ahead.
                                                if (mpLeft >= 0) {
                                                    if (kind == 0 || kind == 11 || kind == 12 || kind == 13) {
                                                        int base = unitData[idx][23] - valueOffset;
                                                        // Field 6 adds 10% of the base per point: base 40
                                                        // with a bonus of 3 gives 40 + 12 = 52. Kinds 11 and
                                                        // 12 then add 20% against foes whose [32] is 2 or 4,
                                                        // or 1 or 3, in that order.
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
                                                            // Kind 0 adds 10% for each band of attacker level
                                                            // from 20 up, reaching 60% at 75. Raw 52 at level 35
                                                            // becomes (int) 62.4 = 62.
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
                                                        // The floor is a tenth of the raw value and at least
                                                        // 1. Raw 62 against a column-25 value of 50 deals
                                                        // 12; against 70 it deals the floor of 6.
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
                                                        gainExperience(idx, foe);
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
                                                        gainExperience(idx, foe);
                                                    } else if (kind == 8) {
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
                                                        gainExperience(idx, foe);
                                                    } else {
                                                        int base = unitData[idx][24] - valueOffset;
                                                        int raw = (int) (base * (levelBonus * 0.1) + base);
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
                                                        gainExperience(idx, foe);
                                                    }
                                                    // hp is stored as 0 rather than negative, and
                                                    // defeatEnemy runs for the defeated foe.
                                                    if (hp <= 0) {
                                                        unitData[foe][12] = valueOffset + 0;
                                                        defeatEnemy(foe);
                                                    } else {
                                                        unitData[foe][12] = hp + valueOffset;
                                                    }
                                                    // Records the attacker's tile as its undo point and
                                                    // lifts the tap cooldown.
                                                    BattleEngine.lastX[idx] = unitData[idx][5];
                                                    BattleEngine.lastY[idx] = unitData[idx][6];
                                                    BattleEngine.actionCooldown = 0;
                                                }
                                            }
                                        }
                                        marked = true;
                                    }
                                }
                            }
                            // Runs once after the hit when any targetGrid cell was positive, whether
                            // or not a unit stood there or the cost was met.
                            if (marked) {
                                nextUnitTurn();
                            }
                        }
                    }
                } else if (idx >= GameData.baseOffset + 10) {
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
                            movedX = true;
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
                            movedX = true;
                        }
                    }
                    if (unitData[idx][18] > 0) {
                        if (unitData[idx][4] < unitData[idx][18]) {
                            unitData[idx][4] += animSpeed;
                            if (unitData[idx][4] > unitData[idx][18]) {
                                unitData[idx][4] = unitData[idx][18];
                            } else if (!movedX) {
                                if (unitData[idx][8] >= 13 && unitData[idx][8] <= 16) {
                                    int state = unitData[idx][8] + 1;
                                    setUnitFlag(idx, state > 16 ? 13 : state);
                                } else {
                                    setUnitFlag(idx, 13);
                                }
                            }
                            movedY = true;
                        } else if (unitData[idx][4] > unitData[idx][18]) {
                            unitData[idx][4] -= animSpeed;
                            if (unitData[idx][4] < unitData[idx][18]) {
                                unitData[idx][4] = unitData[idx][18];
                            } else if (!movedX) {
                                if (unitData[idx][8] >= 5 && unitData[idx][8] <= 8) {
                                    int state = unitData[idx][8] + 1;
                                    setUnitFlag(idx, state > 8 ? 5 : state);
                                } else {
                                    setUnitFlag(idx, 5);
                                }
                            }
                            movedY = true;
                        }
                    }
                    if (!movedX && !movedY && unitData[idx][8] > 4 && unitData[idx][8] < 21) {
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
                        // A walk with [14] 1 ends in startMove, which attacks if the target is now
                        // in range; [14] 2 hands control back to the driver.
                        if (unitData[idx][14] == 1) {
                            startMove(idx);
                        } else if (unitData[idx][14] == 2) {
                            BattleEngine.actorPending = true;
                        }
                    }
                    // Opponent attack animations run 21 to 22, 23 to 24, 25 to 26 and 27 to 28,
                    // one frame every 5 calls, and return to standing frames 1 to 4; startMove
                    // picks the range from the target's direction.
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
                        // Opponent hits award no experience and leave attackCount as it is.
                        if (BattleEngine.animFrame <= 0 && unitData[idx][14] == 2 && targetGrid != null) {
                            for (int row = 0; row < 24; row++) {
                                for (int col = 0; col < 32; col++) {
                                    if (targetGrid[row][col] > 0) {
                                        int spawnId = targetGrid[row][col];
                                        if (idx > 0) {
                                            int targetIdx = -1;
                                            // Keeps the last active party row standing on this
                                            // cell.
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
                                                // Party hurt frames are 33 to 36, which
                                                // updateUnitEffects turns back into standing frames.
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
                                                // into frameTimer and soundRequest. frameTimer keeps
                                                // that value, and the party attack frames copy it
                                                // into soundRequest.
                                                if (spawnId > 0 && spawnId < 9999) {
                                                    String[] parts = GameData.skillTable[spawnId - 1].split(",");
                                                    kind = Integer.parseInt(parts[4]);
                                                    levelBonus = Integer.parseInt(parts[6]);
                                                    BattleEngine.attackX = unitData[targetIdx][5] * 100;
                                                    BattleEngine.attackY = unitData[targetIdx][6] * 85;
                                                    BattleEngine.castSpellId = spawnId;
                                                    castTime = Integer.parseInt(parts[7]);
                                                    BattleEngine.frameTimer = castTime;
                                                    GameData.soundRequest = castTime;
                                                }
                                                // Kinds 0, 11, 12 and 13 and the 9999 plain attack,
                                                // whose kind stays 0, take the else branch below.
                                                if (kind != 0 && kind != 11 && kind != 12 && kind != 13) {
                                                    if (kind == 6) {
                                                        int base = unitData[idx][24] - valueOffset;
                                                        int raw = (int) (levelBonus * 0.1 * base + base);
                                                        // The floor here comes from column 58, which only
                                                        // spawnUnit sets, from field 48; kind 6 uses half of
                                                        // it. As with party hits, kinds 6 and 8 only set the
                                                        // counters in [27], [31] and [28].
                                                        int minDmg = (int) (unitData[idx][58] * 0.5);
                                                        if (minDmg <= 0) {
                                                            minDmg = 1;
                                                        }
                                                        int dmg = raw - (unitData[targetIdx][26] - valueOffset);
                                                        if (dmg < minDmg) {
                                                            dmg = minDmg;
                                                        }
                                                        // Unlike party hits there is no separate tier for a
                                                        // target more than 3 levels above: any target at or
                                                        // above the attacker's level has a 1 in 3 chance.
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
                                                // On defeat, soundRequest 11 overrides the field 7
                                                // value set above. On survival, row 1 gets
                                                // soundRequest 5 and rows 0 and 2 get 3, but only
                                                // when castTime is 0, so a nonzero field 7 value is
                                                // kept.
                                                if (hp <= 0) {
                                                    unitData[targetIdx][12] = valueOffset + 0;
                                                    defeatPartyMember(targetIdx);
                                                    GameData.soundRequest = 11;
                                                } else {
                                                    unitData[targetIdx][12] = hp + valueOffset;
                                                    if (targetIdx == 1) {
                                                        if (castTime == 0) {
                                                            GameData.soundRequest = 5;
                                                        }
                                                    } else if (targetIdx == 0 || targetIdx == 2) {
                                                        if (castTime == 0) {
                                                            GameData.soundRequest = 3;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Set for every positive cell, hit or not, so the driver
                                        // moves on after the resolution.
                                        BattleEngine.actorPending = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Rows in the placed-slot band do not act and hand over at once.
                    BattleEngine.actorPending = true;
                }
            }

            // Opponent driver: while currentIndex points into the opponent rows it calls runTurn
            // for the current row, skipping inactive rows; runTurn itself does nothing until
            // actorPending is set.
            int threshold = GameData.baseOffset + 10;
            if (BattleEngine.currentIndex >= threshold) {
                if (BattleEngine.currentIndex < GameData.defaultSpeed) {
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
                        // When no active opponent remains after currentIndex and the last one has
                        // handed over, every party unit's [14] is reset and a new party round
                        // starts.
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
            // Line mode: each active party row steps along, and only row 0 consumes the path.
            for (int unit = 0; unit < GameData.baseOffset; unit++) {
                if (unitData[unit][0] == 1) {
                    stepPartyUnit(unit);
                }
            }
        }

        // Once set, the counter climbs each call and resets after passing 20.
        if (BattleEngine.actionCooldown > 0) {
            BattleEngine.actionCooldown++;
            if (BattleEngine.actionCooldown > 20) {
                BattleEngine.actionCooldown = 0;
            }
        }
    }
    public static boolean pathBlocked;

    /**
     * Keys 1 to 5 pick a recipient from the list built by showItemInfo; the owner's [14] becomes 2
     * at once, and applyItemAction then uses the choice. Key 9 closes the menu and returns the
     * owner to [14] 1 on its own tile.
     */
    public static void selectItemSlot(int key) {
        if (key - 1 >= 0 && key - 1 < 5) {
            if (inventory[key - 1] > 0 && activeUnit > 0) {
                unitData[activeUnit - 1][14] = 2;
                // itemRecipient keeps the 1-based number, so 0 still means "nothing pending".
                // applyItemAction subtracts 1 before indexing unitData.
                itemRecipient = inventory[key - 1];
                hasPendingAction = true;
            }
        } else if (key == 9) {
            if (activeUnit > 0) {
                unitData[activeUnit - 1][14] = 1;
                cursorX = unitData[activeUnit - 1][5];
                cursorY = unitData[activeUnit - 1][6];
            }
            GameMessage.messageText = "";
            GameMessage.detailText = "";
            recipientMenuOpen = false;
            actionDone = true;
        }
    }

    /**
     * Line-mode tap handler. It turns the tap into a tile; if a type-100 unit stands there it may
     * start that unit's script, otherwise it finds a path for row 0 and starts its first step,
     * with the other party rows following. Taps are ignored while busy.
     */
    public static void moveToTile(int screenX, int screenY) {
        int middle;
        int left;
        int centerX;
        int right;
        int top;
        if (!busy) {
            // The tap is added to the scroll distance without dividing by scaleX or scaleY, so it
            // must already be in design pixels. With scrollX -850 and a tap at x 230 the column is
            // 1080 / 100 = 10.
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
            // A tap that resolves to tile (0, 0) is ignored.
            if (tileX > 0 || tileY > 0) {
                occupancy = null;
                occupancy = (int[][]) Array.newInstance(Integer.TYPE, 24, 32);
                int i5 = 0;
                for (int i6 = 0; i6 < GameData.defaultSpeed; i6++) {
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
                            if (right > 31) {
                                right = 31;
                            }
                            if (top < 0) {
                                top = 0;
                            }
                            if (bottom > 23) {
                                bottom = 23;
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
                // In GameData.battleMode taps on units count as taps on the ground.
                if (GameData.battleMode) {
                    i5 = 0;
                }
                if (i5 != 0) {
                    // Only a unit with type code 100 in [7] reacts; a tap on any other unit does
                    // nothing.
                    if (unitData[i5 - 1][7] != 100) {
                        return;
                    }
                    // Clearing [51] releases the slot, so tryLeaveMap stops refusing to leave
                    // because of it.
                    unitData[i5 - 1][51] = 0;
                    // Starting a script sets GameData.targetIndex to the script number in [14];
                    // runTurn does nothing while targetIndex is not negative, so opponents wait
                    // until it is reset.
                    if (unitData[i5 - 1][50] == 0 && unitData[i5 - 1][14] > 0) {
                        GameData.lastSelection = i5 - 1;
                        GameData.textLength = TextTables.dialogueScripts[unitData[i5 - 1][14]].length;
                        GameData.targetIndex = unitData[i5 - 1][14];
                        GameData.queueHead = 0;
                        return;
                    }
                    return;
                }
                // Line mode always moves row 0; the others follow it.
                currentUnit = 1;
                unitData[currentUnit - 1][14] = 0;
                // Needs PathFinder.found and a target tile that is not terrain 2; otherwise the
                // tap is dropped without a message.
                if (PathFinder.found && terrain[tileY][tileX] != 2) {
                    int i8 = currentUnit - 1;
                    int startX = unitData[i8][3] / 100;
                    int startY = unitData[i8][4] / 85;
                    busy = true;
                    PathFinder.findPath(startX, startY, tileX, tileY);
                    PathFinder.buildPath(tileX, tileY);
                    pathLength = PathFinder.pathLength;
                    if (pathLength > 0) {
                        // A path of exactly one entry is treated as already standing on the
                        // target, so the move is undone without stepping.
                        if (pathLength <= 1) {
                            busy = false;
                            if (i8 < GameData.baseOffset) {
                                undoMove(i8);
                                return;
                            }
                            return;
                        } else if (!awaitingTarget) {
                            for (int i9 = GameData.baseOffset - 1; i9 > 0; i9--) {
                                unitData[i9][17] = tileCenterX(unitData[i9 - 1][5]);
                                unitData[i9][18] = tileCenterY(unitData[i9 - 1][6]);
                            }
                        }
                        // The first step is the entry just before the start tile; pathLength then
                        // drops by 2, so updateUnits continues from the entry after it.
                        int i10 = pathLength - 2;
                        if (i10 < 0) {
                            i10 = 0;
                        }
                        int i11 = PathFinder.pathXs[i10];
                        int i12 = PathFinder.pathYs[i10];
                        if (i8 < GameData.baseOffset) {
                            // actionType[0] kind 2 marks the destination tile in pixels.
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
                    // An empty path puts the leader back through undoMove and posts a type-3
                    // message.
                    busy = false;
                    if (i8 < GameData.baseOffset) {
                        undoMove(i8);
                        GameMessage.messageType = 3;
                        GameMessage.messageText = "无法到达目标!请尝试绕行.";
                    }
                }
            }
        }
    }

    /**
     * Plans a path for the unit (row plus one) from its pixel tile to the target, leaves the
     * length in pathLength and reports whether any entry exists.
     */
    private static boolean planPath(int unitNumber, int targetX, int targetY) {
        int i4 = unitNumber - 1;
        PathFinder.findPath(unitData[i4][3] / 100, unitData[i4][4] / 85, targetX, targetY);
        PathFinder.buildPath(targetX, targetY);
        pathLength = PathFinder.pathLength;
        return pathLength > 0;
    }

    public static void updateUnitEffects() {
        for (int i = 0; i < GameData.defaultSpeed; i++) {
            // Party units react to terrain types 3 and 4 unless mapNumber is 14. Their column 8
            // codes 33 to 36 map to flags 1 to 4. Other units use codes 29 to 32 for the same
            // flags.
            if (i < GameData.baseOffset) {
                // Every party row is checked, active or not, since [0] is not tested here.
                int i2 = unitData[i][5];
                int i3 = unitData[i][6];
                if (terrain[i3][i2] == 3) {
                    if (GameData.mapNumber != 14) {
                        tryLeaveMap(i, 1, GameData.exitNeedsClear);
                    }
                } else if (terrain[i3][i2] == 4 && GameData.mapNumber != 14) {
                    tryLeaveMap(i, 0, GameData.exitNeedsClear);
                }
                // Codes 33 to 36 are the hurt frames set when an opponent hits a party unit, and
                // 29 to 32 those set on foes the party hits, so a hurt frame lasts until the next
                // call here.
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
     * Completes the item menu: action 1 uses the item on itemRecipient, 2 gives it to
     * itemRecipient, 3 discards it, and any other value drops the pending choice. The item is the
     * herbTable row named in the owner's column inventoryColumn; using or discarding needs its
     * field 1 above 0.
     */
    public static void applyItemAction(int action) {
        if (action == 1) {
            if (itemRecipient > 0 && activeUnit > 0) {
                int i2 = itemRecipient - 1;
                int i3 = activeUnit - 1;
                int i5 = unitData[i3][inventoryColumn];
                // herbTable rows are comma-separated and named 1-based: field 2 is hit points
                // restored, 3 magic points, and fields 4 and 5 above 0 clear [27] and [28].
                String[] split = GameData.herbTable[i5 - 1].split(",");
                if (Integer.parseInt(split[1]) > 0) {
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
                    // Both results are capped at the recipient's maxima in [21] and [22]: 30 of 80
                    // hit points plus 60 becomes 80, and the float text shows the 50 actually
                    // gained.
                    int i11 = i7 + parseInt;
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
                    recipientMenuOpen = false;
                    GameMessage.targetId = 0;
                    attackX = unitData[i2][5] * 100;
                    attackY = unitData[i2][6] * 85;
                    // Sets effect id 10 at the recipient's tile, with frameTimer 15.
                    castSpellId = 10;
                    frameTimer = 15;
                    GameMessage.messageText = "";
                    GameMessage.detailText = "";
                    int i13 = i11 - i7;
                    if (i13 > 0) {
                        addFloatText(i2, 1, i13);
                    }
                    int i14 = activeUnit - 1;
                    // Using an item spends the owner's turn.
                    unitData[i14][14] = 2;
                    nextUnitTurn();
                    return;
                }
                GameMessage.messageType = 5;
                GameMessage.messageText = "此物品不能使用.";
                return;
            }
            return;
        } else if (action == 2) {
            int i15 = itemRecipient - 1;
            int i16 = activeUnit - 1;
            // Giving to oneself is refused, with a message in GameData.titleText.
            if (i16 == i15) {
                GameData.titleText = "不能把自己的物品交给自己.";
                GameMessage.messageText = "";
                GameMessage.detailText = "";
                hasPendingAction = false;
                return;
            }
            int i17 = unitData[i16][inventoryColumn];
            boolean z2 = true;
            // The item goes into the first free slot among the recipient's columns 42 to 49; with
            // all eight filled it stays with the owner and a type-3 message is shown.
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
                GameMessage.messageText = "";
                GameMessage.detailText = "";
                hasPendingAction = false;
                actionDone = false;
                recipientMenuOpen = false;
                GameMessage.targetId = 0;
                int i18 = activeUnit - 1;
                unitData[i18][14] = 2;
                nextUnitTurn();
                return;
            }
            hasPendingAction = false;
            GameMessage.messageType = 3;
            GameMessage.messageText = "对方背包已满.";
            return;
        } else if (action == 3) {
            int i19 = activeUnit - 1;
            int i20 = unitData[i19][inventoryColumn];
            // Discarding clears the slot and returns the owner to [14] 1, so the turn goes on; an
            // item whose field 1 is not above 0 is refused.
            if (Integer.parseInt(GameData.herbTable[i20 - 1].split(",")[1]) > 0) {
                unitData[i19][inventoryColumn] = 0;
                unitData[activeUnit - 1][14] = 1;
                GameMessage.messageText = "";
                GameMessage.detailText = "";
                hasPendingAction = false;
                recipientMenuOpen = false;
                actionDone = true;
                return;
            }
            GameMessage.messageType = 3;
            GameMessage.messageText = "特殊物品不能丢弃.";
            return;
        } else {
            hasPendingAction = false;
            return;
        }
    }

    /**
     * Battle-mode tap handler. It rebuilds occupancy and then acts on the current party unit's
     * [14]: with 0 it walks to an empty reachable tile or opens skills against a tapped opponent;
     * with 1 it opens skills or ends the move on the unit's own tile; with 2 it picks the tapped
     * opponent as target or, on a second tap of that target, starts the attack animation.
     */
    public static void onTileClicked(int screenX, int screenY) {
        // Taps are dropped while an attack animation or its cooldown runs.
        if (actionCooldown > 0) {
            return;
        }
        // Same tile conversion as moveToTile; tile (0, 0) is ignored below.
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
        int i8 = GameData.baseOffset + 10;
        if (tileX > 0 || tileY > 0) {
            int i9 = currentUnit - 1;
            occupancy = null;
            occupancy = (int[][]) Array.newInstance(Integer.TYPE, 24, 32);
            int i10 = 0;
            for (int i11 = 0; i11 < GameData.defaultSpeed; i11++) {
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
                        if (i14 > 31) {
                            i14 = 31;
                        }
                        if (i3 < 0) {
                            i3 = 0;
                        }
                        if (i6 > 23) {
                            i6 = 23;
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
                    // i10 only serves as a flag that the tap touched a unit or the chosen target;
                    // the tapped unit is read back from occupancy further down.
                    if (tileX == unitData[i11][5] && tileY == unitData[i11][6]) {
                        i10 = i11 + 1;
                    } else if (GameMessage.targetId > 0 && tileX == GameMessage.targetCol && tileY == GameMessage.targetRow) {
                        i10 = i11 + 1;
                    } else if (occupancy[tileY][tileX] > i8 && !GameData.optionEnabled) {
                        i10 = i11 + 1;
                    }
                }
            }
            if (i10 == 0) {
                // A tap on empty ground moves only a party unit that has not moved yet ([14] 0),
                // and only onto a tile markMoveRange marked reachable.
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
                        if (dx > 6 || dy > 6) {
                            z = false;
                        }
                    }
                }
                if (z) {
                    pathLength = 0;
                    cursorX = tileX;
                    cursorY = tileY;
                    lastX[i9] = unitData[i9][5];
                    lastY[i9] = unitData[i9][6];
                    // [14] 1 marks the unit as moved; lastX and lastY above keep the tile undoMove
                    // returns to.
                    if (unitData[i9][14] == 0) {
                        unitData[i9][14] = 1;
                    }
                    // Old highlights are cleared before followPath starts the walk.
                    clearPathBuffer();
                    followPath(currentUnit, tileX, tileY);
                    return;
                }
                GameMessage.messageType = 5;
                GameMessage.messageText = TextTables.downloadMessages[28];
                return;
            }
            if (currentUnit - 1 >= GameData.baseOffset) {
                return;
            }
            if (unitData[i9][14] == 0) {
                // Tapping the unit's own tile skips moving and goes straight to the action choice.
                if (tileY == unitData[i9][6] && tileX == unitData[i9][5]) {
                    unitData[i9][14] = 1;
                    pathLength = 0;
                    lastX[i9] = unitData[i9][5];
                    lastY[i9] = unitData[i9][6];
                    actionDone = true;
                    return;
                } else if (i10 > 0 && !GameData.optionEnabled && occupancy[tileY][tileX] > GameData.baseOffset + 10) {
                    unitData[i9][15] = occupancy[tileY][tileX];
                    castSpell2(dirtyFlags[i9]);
                    return;
                } else {
                    return;
                }
            }
            if (unitData[i9][14] == 1) {
                if (!GameData.optionEnabled) {
                    // After moving, an opponent tap opens skills the same way, and a tap on the
                    // unit's own tile ends the move and clears the highlights.
                    if (occupancy[tileY][tileX] > GameData.baseOffset + 10) {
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
                // With a skill picked ([14] 2), tapping the unit's own tile cancels back to [14]
                // 1.
                if (tileY == unitData[i9][6] && tileX == unitData[i9][5]) {
                    clearReachable();
                    pathLength = 0;
                    unitData[i9][14] = 1;
                    actionDone = true;
                    return;
                }
                if (occupancy[tileY][tileX] > i22 && reachMap[tileY][tileX] == 1) {
                    // A second tap on the chosen target starts the attack animation facing it.
                    // Different rows and columns, or the same row, give a horizontal attack (30
                    // toward smaller x, 24 toward larger); the same column gives a vertical one
                    // (21 toward smaller y, 27 toward larger). A unit at (5, 5) attacking a target
                    // at (7, 3) uses 24.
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
                    // A first tap on another reachable opponent makes it the target and marks the
                    // cells the skill will hit.
                    unitData[i9][15] = i21;
                    GameMessage.targetId = i21;
                    GameMessage.targetCol = unitData[i21 - 1][5];
                    GameMessage.targetRow = unitData[i21 - 1][6];
                    markSpellTargets(pendingUnit - 1, pendingKind, GameMessage.targetId);
                    return;
                }
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Starts a walk for the unit (row plus one) to (targetX, targetY). Party units take their
     * first step at once; other units step only when that step is reachable and, for large units,
     * the swept block is clear, and otherwise try to attack from where they stand through
     * startMove.
     */
    private static void followPath(int unitNumber, int targetX, int targetY) {
        int i4 = unitNumber - 1;
        int startX = unitData[i4][3] / 100;
        int startY = unitData[i4][4] / 85;
        // Already on the target: no walk, [14] becomes 1, and control falls through to startMove
        // at the end.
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
            // Needs at least two entries, the start tile and one step.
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
                // For party units only the first step and the destination marker are set here;
                // updateUnits takes care of the rest.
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
                    // Small units, and any unit when occupancy is null, skip the swept-block test.
                    if (unitData[i4][20] != 1 || occupancy == null) {
                        z = true;
                    } else {
                        // Area a large unit would cover after its next step.
                        int i9 = unitData[i4][5] - 1;
                        int i10 = unitData[i4][5] + 1;
                        int i11 = unitData[i4][6] - 1;
                        int i12 = unitData[i4][6] + 1;
                        // The block is the unit's 3 by 3 area extended one tile toward the step,
                        // judged by comparing the first step with the start tile. A step toward
                        // larger x and y covers columns col - 1 to col + 2 and rows row - 1 to row
                        // + 2.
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
                                int col = Math.min(Math.max(i13, 0), 31);
                                int row = Math.min(Math.max(i11, 0), 23);
                                if (occupancy[row][col] > 0 && occupancy[row][col] != unitNumber) {
                                    z = false;
                                }
                            }
                        }
                    }
                    if (z) {
                        // A reachable first step starts the walk with [14] 1, so the stop handling
                        // in updateUnits calls startMove on arrival.
                        if (reachMap[i8][i7] == 1) {
                            unitData[i4][14] = 1;
                            unitData[i4][17] = tileCenterX(i7);
                            unitData[i4][18] = tileCenterY(i8);
                            pathLength -= 2;
                            return;
                        } else {
                            // Blocked: the unit does not move and tries to attack from its tile.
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
                // No path: party units are put back through undoMove with a message; other units
                // fall through to startMove.
                unitData[i4][17] = 0;
                unitData[i4][18] = 0;
                unitData[i4][14] = 1;
                busy = false;
                if (i4 < GameData.baseOffset) {
                    undoMove(i4);
                    GameMessage.messageType = 3;
                    GameMessage.messageText = "无法到达目标!请尝试绕行.";
                    return;
                }
            }
        }
        startMove(i4);
    }

    /**
     * Resets the pan to the top-left and starts it; updateIntroScroll then runs the phases while
     * GameData.introScrolling stays true.
     */
    public static void startIntroPan() {
        panX = 0;
        panY = 0;
        panPhase = 0;
        GameData.introScrolling = true;
    }

	public static String zeroText = "0";

	/**
	 * Fills targetGrid for the skill in the attacker's column slot, aimed at unit spellSource (row
	 * plus one). Skill field 3 equal to 2 covers the 3 by 3 block around the target minus
	 * terrain-2 cells; any other value covers only the target's tile. An empty slot (0) uses the
	 * sentinel 9999, which the hit code treats as a plain attack.
	 */
	private static void markSpellTargets(int attacker, int slot, int spellSource) {
		clearReachable();
		int spellId = unitData[attacker][slot];
		// A negative slot value leaves the previous targetGrid in place.
		if (spellId < 0) {
			return;
		}
		int target = 0;
		if (spellId > 0) {
			target = Integer.parseInt(GameData.skillTable[spellId - 1].split(",")[3]);
		}
		int tx = unitData[spellSource - 1][5];
		int ty = unitData[spellSource - 1][6];
		// The grid is replaced, so cells from an earlier skill never carry over.
		targetGrid = null;
		targetGrid = new int[24][32];
		if (target == 2) {
			// Near the edge the block is clipped: a target at column 0, row 5 covers columns 0 and
			// 1 and rows 4 to 6, six cells.
			int left = tx - 1;
			int right = tx + 1;
			int top = ty - 1;
			int bottom = ty + 1;
			if (left < 0) {
				left = 0;
			}
			if (right > 31) {
				right = 31;
			}
			if (top < 0) {
				top = 0;
			}
			if (bottom > 23) {
				bottom = 23;
			}
			int queueIndex = 0;
			for (int yy = top; yy <= bottom; yy++) {
				for (int xx = left; xx <= right; xx++) {
					if ((terrain[yy][xx] == 2) == false) {
						if (spellId > 0) {
							targetGrid[yy][xx] = spellId;
						} else {
							targetGrid[yy][xx] = 9999;
						}
						// Each covered cell is also listed in the bonus arrays, from index 0, for
						// drawing.
						bonusType[queueIndex] = 1;
						bonusValue[queueIndex] = (xx * 100);
						bonusTimer[queueIndex] = (yy * 85);
						queueIndex++;
					}
				}
			}
		} else {
			if (spellId > 0) {
				targetGrid[ty][tx] = spellId;
			} else {
				targetGrid[ty][tx] = 9999;
			}
			bonusType[0] = 1;
			bonusValue[0] = (tx * 100);
			bonusTimer[0] = (ty * 85);
		}
	}

	/**
	 * Pixel x of a tile's centre: tile 0 gives 50 and tile 31 gives 3150; dividing by 100 recovers
	 * the tile.
	 */
	public static int tileCenterX(int tile) {
		return ((tile + 1) * 100) - 50;
	}

	// pans the view around the map, then starts the stage's script
	public static void updateIntroScroll() {
		// panPhase runs as a sequence of phases: 0 pans left to -2400, 1 pans up to -1568, 2 and
		// 3 pan back to 0, and 4 is finished. Each bound is clamped so that overshoot never
		// carries into the next phase.
		if (panPhase == 0) {
			if ((panX -= scrollSpeed) < -2400) {
				panX = -2400;
				panPhase = 1;
			}
		} else if (panPhase == 1) {
			if ((panY -= scrollSpeed) < -1568) {
				panY = -1568;
				panPhase = 2;
			}
		} else if (panPhase == 2) {
			if ((panX += scrollSpeed) > 0) {
				panX = 0;
				panPhase = 3;
			}
		} else if (panPhase == 3 && (panY += scrollSpeed) > 0) {
			panY = 0;
			GameData.introScrolling = false;
			panPhase = 4;
			// The last phase starts the opening script for maps 27, 10 and 16, scripts 34, 36 and
			// 37.
			if (GameData.mapNumber == 27) {
				GameData.textLength = TextTables.dialogueScripts[34].length;
				GameData.targetIndex = 34;
				GameData.queueHead = 0;
			} else if (GameData.mapNumber == 10) {
				GameData.textLength = TextTables.dialogueScripts[36].length;
				GameData.targetIndex = 36;
				GameData.queueHead = 0;
			} else if (GameData.mapNumber == 16) {
				GameData.textLength = TextTables.dialogueScripts[37].length;
				GameData.targetIndex = 37;
				GameData.queueHead = 0;
			}
		}
		// With scrollSpeed 25 the four phases take 97, 63, 97 and 63 calls, since each bound is
		// only crossed one step after it is reached.
		scrollX = panX;
		scrollY = panY;
	}

	/**
	 * Pixel y of a tile's centre: tile 0 gives 43 and tile 23 gives 1998; dividing by 85 recovers
	 * the tile.
	 */
	public static int tileCenterY(int tile) {
		return ((tile + 1) * 85) - 42;
	}

	// looks for a free tile next to the unit; returns "unit,row,col,0", or "" if none fits
	private static String findAdjacentTile(int unit, int other) {
		// Here unit is the target and other the unit that will attack. col starts as the tile left
		// of the target, and each candidate is clamped onto the map; at the edge that can make a
		// candidate the target's own tile, which its occupancy tag then rules out.
		int found = -1;
		int x = unitData[unit][5];
		int row = unitData[unit][6];
		int col = x - 1;
		int right1 = x + 1;
		int left2 = x - 2;
		int right2 = x + 2;
		int left3 = x - 3;
		int right3 = x + 3;
		int up1 = row - 1;
		int down1 = row + 1;
		int up2 = row - 2;
		int down2 = row + 2;
		int up3 = row - 3;
		int down3 = row + 3;
		if (col < 0) {
			col = 0;
		}
		if (right1 > 31) {
			right1 = 31;
		}
		if (up1 < 0) {
			up1 = 0;
		}
		if (down1 > 23) {
			down1 = 23;
		}
		if (left2 < 0) {
			left2 = 0;
		}
		if (right2 > 31) {
			right2 = 31;
		}
		if (up2 < 0) {
			up2 = 0;
		}
		if (down2 > 23) {
			down2 = 23;
		}
		if (left3 < 0) {
			left3 = 0;
		}
		if (right3 > 31) {
			right3 = 31;
		}
		if (up3 < 0) {
			up3 = 0;
		}
		if (down3 > 23) {
			down3 = 23;
		}
		// If the attacker already stands beside the target, left, right, above or below, its own
		// tile is returned and it attacks without walking.
		if (unitData[other][6] == row && unitData[other][5] == col) {
			found = unit;
		} else if (unitData[other][6] == row && unitData[other][5] == right1) {
			found = unit;
			col = right1;
		} else if (unitData[other][6] == up1 && unitData[other][5] == x) {
			row = up1;
			found = unit;
			col = x;
		} else if (unitData[other][6] == down1 && unitData[other][5] == x) {
			row = down1;
			found = unit;
			col = x;
		} else if (terrain[row][col] == 1 && occupancy[row][col] == 0) {
			found = unit;
		} else if (terrain[row][right1] == 1 && occupancy[row][right1] == 0) {
			found = unit;
			col = right1;
		} else if (terrain[up1][x] == 1 && occupancy[up1][x] == 0) {
			row = up1;
			found = unit;
			col = x;
		} else if (terrain[down1][x] == 1 && occupancy[down1][x] == 0) {
			row = down1;
			found = unit;
			col = x;
		} else if (unitData[other][11] > 1) {
			if (terrain[up1][col] == 1 && occupancy[up1][col] == 0) {
				row = up1;
				found = unit;
			} else if (terrain[up1][right1] == 1 && occupancy[up1][right1] == 0) {
				row = up1;
				found = unit;
				col = right1;
			} else if (terrain[down1][col] == 1 && occupancy[down1][col] == 0) {
				row = down1;
				found = unit;
			} else if (terrain[down1][right1] == 1 && occupancy[down1][right1] == 0) {
				row = down1;
				found = unit;
				col = right1;
			} else if (terrain[row][left2] == 1 && occupancy[row][left2] == 0) {
				found = unit;
				col = left2;
			} else if (terrain[row][right2] == 1 && occupancy[row][right2] == 0) {
				found = unit;
				col = right2;
			} else if (terrain[up2][x] == 1 && occupancy[up2][x] == 0) {
				row = up2;
				found = unit;
				col = x;
			} else if (terrain[down2][x] == 1 && occupancy[down2][x] == 0) {
				row = down2;
				found = unit;
				col = x;
			} else if (terrain[up2][left2] == 1 && occupancy[up2][left2] == 0) {
				row = up2;
				found = unit;
				col = left2;
			} else if (terrain[up2][right2] == 1 && occupancy[up2][right2] == 0) {
				row = up2;
				found = unit;
				col = right2;
			} else if (terrain[down2][left2] == 1 && occupancy[down2][left2] == 0) {
				row = down2;
				found = unit;
				col = left2;
			} else if (terrain[down2][right2] == 1 && occupancy[down2][right2] == 0) {
				row = down2;
				found = unit;
				col = right2;
			} else if (unitData[other][11] > 2) {
				if (terrain[row][left3] == 1 && occupancy[row][left3] == 0) {
					found = unit;
					col = left3;
				} else if (terrain[row][right3] == 1 && occupancy[row][right3] == 0) {
					found = unit;
					col = right3;
				} else if (terrain[up3][x] == 1 && occupancy[up3][x] == 0) {
					row = up3;
					found = unit;
					col = x;
				} else if (terrain[down3][x] == 1 && occupancy[down3][x] == 0) {
					row = down3;
					found = unit;
					col = x;
				} else {
					col = 0;
					row = 0;
				}
			} else {
				col = 0;
				row = 0;
			}
		} else {
			col = 0;
			row = 0;
		}
		// On success the string is the target row, the tile row and the tile column, then 0:
		// target row 4 reached from column 6, row 9 gives "4,9,6,0".
		return found >= 0
				? new StringBuilder(String.valueOf(found)).append(",").append(row).append(",").append(col).append(",0")
				.toString() : "";
	}

	/**
	 * Re-centres and reselects after a map change. After a new map it picks the first active party
	 * unit that has not acted; after a save restore it rebuilds the turn from pendingArgs. It
	 * always records the current unit's tile for undo, so currentUnit must be at least 1 on exit.
	 */
	public static void restoreSavedState() {
		PathFinder.found = true;
		if (newMapEntered) {
			newMapEntered = false;
			isTransitioning = false;
			refreshOccupancy();
			int active = 0;
			// Only party rows with [14] 0 qualify; with none, the current unit stays as it was.
			for (int i = 0; i < GameData.baseOffset; i++) {
				if ((unitData[i][0] == 1) && (unitData[i][14] == 0)) {
					active = i + 1;
					break;
				}
			}
			if (active > 0) {
				currentUnit = active;
				cursorX = unitData[currentUnit - 1][5];
				cursorY = unitData[currentUnit - 1][6];
				unitData[currentUnit - 1][14] = 0;
				// The second rebuild runs with the cursor on the chosen unit, so refreshOccupancy
				// selects it and marks its move range.
				refreshOccupancy();
			}
			// The view centres on the unit without clamping: a unit at pixel (1250, 513) gives
			// scroll (-850, -273).
			if (awaitingTarget) {
				scrollX = (0 - (unitData[currentUnit - 1][3] - 400));
				scrollY = (0 - (unitData[currentUnit - 1][4] - 240));
			} else {
				scrollX = (0 - (unitData[0][3] - 400));
				scrollY = (0 - (unitData[0][4] - 240));
			}
		} else if (restoringSave) {
			restoringSave = false;
			scrollX = (0 - pendingArgs[1]);
			scrollY = (0 - pendingArgs[2]);
			// A saved current unit above baseOffset resumes the opponent round at that row.
			if (pendingArgs[3] <= GameData.baseOffset) {
				currentIndex = 0;
			} else {
				actorPending = true;
				currentIndex = pendingArgs[3] - 1;
			}
			currentUnit = pendingArgs[3];
			GameData.textLength = pendingArgs[4];
			GameData.targetIndex = pendingArgs[5];
			GameData.queueHead = pendingArgs[6];
			newMapEntered = false;
			endIndex = pendingArgs[10];
			cursorX = pendingArgs[8];
			cursorY = pendingArgs[9];
			// For party units a saved moved flag of 1 brings back the state after moving, with
			// [14] 1.
			if (pendingArgs[3] <= GameData.baseOffset) {
				if (pendingArgs[7] == 1) {
					unitData[currentUnit - 1][14] = 1;
					actionDone = true;
				} else {
					unitData[currentUnit - 1][14] = 0;
					actionDone = false;
				}
			} else {
				unitData[currentUnit - 1][14] = 0;
				actionDone = false;
			}
			refreshOccupancy();
		}
		lastX[currentUnit - 1] = unitData[currentUnit - 1][5];
		lastY[currentUnit - 1] = unitData[currentUnit - 1][6];
	}

	/**
	 * Empties a row: plain columns become 0 and encoded columns become valueOffset, the encoded 0.
	 * Columns 57 to 59 keep their values.
	 */
	public static void clearUnit(int unit) {
		unitData[unit][0] = 0;
		unitData[unit][7] = 0;
		unitData[unit][8] = 0;
		unitData[unit][3] = 0;
		unitData[unit][4] = 0;
		unitData[unit][5] = 0;
		unitData[unit][6] = 0;
		unitData[unit][14] = 0;
		unitData[unit][10] = 0;
		unitData[unit][11] = 0;
		unitData[unit][15] = 0;
		unitData[unit][16] = 0;
		unitData[unit][1] = 0;
		unitData[unit][2] = 0;
		unitData[unit][12] = valueOffset;
		unitData[unit][21] = valueOffset;
		unitData[unit][13] = valueOffset;
		unitData[unit][22] = valueOffset;
		unitData[unit][23] = valueOffset;
		unitData[unit][24] = valueOffset;
		unitData[unit][25] = valueOffset;
		unitData[unit][26] = valueOffset;
		unitData[unit][20] = 0;
		unitData[unit][9] = valueOffset;
		unitData[unit][17] = 0;
		unitData[unit][18] = 0;
		unitData[unit][19] = 0;
		unitData[unit][27] = 0;
		unitData[unit][28] = 0;
		unitData[unit][29] = valueOffset;
		unitData[unit][30] = 0;
		unitData[unit][31] = 0;
		unitData[unit][32] = 0;
		unitData[unit][33] = 0;
		unitData[unit][34] = 0;
		unitData[unit][35] = 0;
		unitData[unit][36] = 0;
		unitData[unit][37] = 0;
		unitData[unit][38] = 0;
		unitData[unit][39] = 0;
		unitData[unit][40] = 0;
		unitData[unit][41] = 0;
		unitData[unit][42] = 0;
		unitData[unit][43] = 0;
		unitData[unit][44] = 0;
		unitData[unit][45] = 0;
		unitData[unit][46] = 0;
		unitData[unit][47] = 0;
		unitData[unit][48] = 0;
		unitData[unit][49] = 0;
		unitData[unit][50] = 0;
		unitData[unit][51] = 0;
		unitData[unit][52] = 0;
		unitData[unit][53] = 0;
		unitData[unit][54] = 0;
		unitData[unit][55] = 0;
		unitData[unit][56] = 0;
	}

	// awards experience once; full reward up to 10 levels above the enemy, half up to 15
	private static void gainExperience(int unit, int enemy) {
		// attackCount makes this a one-shot per resolution; the party hit code resets it.
		if (attackCount == 0) {
			attackCount = 1;
			// Only party attackers gain, and only from rows at or above baseOffset.
			if (unit >= 0 && unit < GameData.baseOffset && enemy >= GameData.baseOffset) {
				int level = unitData[unit][9] - valueOffset;
				int enemyLevel = unitData[enemy][9] - valueOffset;
				int exp = unitData[unit][29] - valueOffset;
				int reward = unitData[enemy][29] - valueOffset;
				// From map 9 on the reward is 1.5 times column 29: a reward of 40 becomes 60.
				if (GameData.mapNumber >= 9) {
					reward = (int) (reward + reward * 0.5);
				}
				if (exp < 0) {
					exp = 0;
				}
				if (reward < 0) {
					reward = 0;
				}
				int fullLimit = enemyLevel + 10;
				int halfLimit = enemyLevel + 15;
				// Against a level-5 enemy the full reward applies up to attacker level 15, half up
				// to 20, and none above. At level 10 with 100 experience and a reward of 60 the
				// total is 160; if GameData.expTable[10] is 160 or less the unit reaches level 11,
				// and experience restarts at 0 with the surplus dropped.
				if (level <= fullLimit) {
					if (level > 0 && level < 99) {
						addFloatText(unit, 2, reward);
						int total = reward + exp;
						if (total >= GameData.expTable[level]) {
							int next = level + 1;
							int capped = next > 99 ? 99 : next;
							unitData[unit][9] = capped + valueOffset;
							unitData[unit][29] = valueOffset;
							levelUp(unit);
						} else {
							unitData[unit][29] = total + valueOffset;
						}
					} else {
						addFloatText(unit, 2, 0);
					}
				} else if (level <= halfLimit) {
					if (level > 0 && level < 99) {
						int halfReward = (int) (reward * 0.5);
						addFloatText(unit, 2, halfReward);
						int total = halfReward + exp;
						if (total >= GameData.expTable[level]) {
							int next = level + 1;
							int capped = next > 99 ? 99 : next;
							unitData[unit][9] = capped + valueOffset;
							unitData[unit][29] = valueOffset;
							levelUp(unit);
						} else {
							unitData[unit][29] = total + valueOffset;
						}
					} else {
						addFloatText(unit, 2, 0);
					}
				} else {
					addFloatText(unit, 2, 0);
				}
			}
		}
	}

	/**
	 * Marks where the current unit may move: a diamond of radius [10] around (tileX, tileY) and
	 * then, with GameData.optionEnabled off, opponents in a diamond of radius [11]. Radius 3
	 * around (10, 10) spans rows 7 to 13, but rows 7 and 13 hold one cell each and are left out.
	 */
	private static void markMoveRange(int tileX, int tileY) {
		// The occupancy rebuild must not mark the range again itself, or the two call each other
		// without end.
		markingRange = true;
		refreshOccupancy();
		markingRange = false;
		reachMap = null;
		reachMap = new int[24][32];
		int index = currentUnit - 1;
		int baseZero = GameData.baseOffset + 10;
		if (index < 0) {
			return;
		}
		int count = 0;
		// bottom is the move radius from column 10.
		int bottom = unitData[index][10];
		int right = tileY + bottom;
		int left = tileX;
		int right2 = tileX;
		for (int top2 = tileY - bottom; top2 <= right; top2++) {
			boolean ok = true;
			if (top2 < 0) {
				ok = false;
			} else if (top2 > 23) {
				ok = false;
			}
			if (ok) {
				for (int left2 = left; left2 <= right2; left2++) {
					// A row whose span is a single cell is kept only when the radius is 2 or less.
					if ((bottom <= 2) || (left != right2)) {
						boolean ok2 = true;
						if (left2 < 0) {
							ok2 = false;
						} else if (left2 > 31) {
							ok2 = false;
						}
						if (ok2) {
							if ((terrain[top2][left2] == 2) == false) {
								// The unit's own tile is kind 2 and reachable; cells with the
								// unit's own tag, the outer cells of a large unit, are kind 1 and
								// reachable; cells of other units are kind 3 and not.
								if ((top2 == unitData[index][6]) && (left2 == unitData[index][5])) {
									reachMap[top2][left2] = 1;
									actionType[count] = 2;
									actionX[count] = (left2 * 100);
									actionY[count] = (top2 * 85);
									count++;
								} else if (occupancy[top2][left2] == currentUnit) {
									reachMap[top2][left2] = 1;
									actionType[count] = 1;
									actionX[count] = (left2 * 100);
									actionY[count] = (top2 * 85);
									count++;
								} else if (occupancy[top2][left2] > 0) {
									reachMap[top2][left2] = 0;
									actionType[count] = 3;
									actionX[count] = (left2 * 100);
									actionY[count] = (top2 * 85);
									count++;
								} else if (occupancy[top2][left2] == 0) {
									reachMap[top2][left2] = 1;
									actionType[count] = 1;
									actionX[count] = (left2 * 100);
									actionY[count] = (top2 * 85);
									count++;
								}
							}
						}
					}
				}
			}
			// The span widens by one cell on each side above the centre row and narrows below it.
			if (top2 < tileY) {
				left--;
				right2++;
			} else {
				left++;
				right2--;
			}
		}
		// Opponent cells within attack range are marked reachable as kind 4, so onTileClicked's
		// reachMap test accepts taps on them.
		if (!GameData.optionEnabled) {
			int bottom2 = unitData[index][11];
			int right3 = tileY + bottom2;
			int left3 = tileX;
			int right4 = tileX;
			for (int top4 = tileY - bottom2; top4 <= right3; top4++) {
				boolean ok3 = true;
				if (top4 < 0) {
					ok3 = false;
				} else if (top4 > 23) {
					ok3 = false;
				}
				if (ok3) {
					for (int left4 = left3; left4 <= right4; left4++) {
						if ((bottom2 <= 2) || (left3 != right4)) {
							boolean ok4 = true;
							if (left4 < 0) {
								ok4 = false;
							} else if (left4 > 31) {
								ok4 = false;
							}
							if (ok4 && ((terrain[top4][left4] == 2) == false) && (occupancy[top4][left4] > baseZero)) {
								reachMap[top4][left4] = 1;
								actionType[count] = 4;
								actionX[count] = (left4 * 100);
								actionY[count] = (top4 * 85);
								count++;
								// Only index 0 is written, so the last opponent found in scan
								// order is the one recorded.
								targetTags[0] = occupancy[top4][left4];
								targetRows[0] = top4;
								targetCols[0] = left4;
							}
						}
					}
				}
				if (top4 < tileY) {
					left3--;
					right4++;
				} else {
					left3++;
					right4--;
				}
			}
		}
	}

	/**
	 * Queues a floating number at the unit's tile: type 0 shows "-", 2 shows "e", 3 shows "p" and
	 * any other value "+" before the amount. floatTypes always gets 3 here.
	 */
	private static void addFloatText(int unit, int type, int amount) {
		floatTypes[floatIndex] = 3;
		if (type == 0) {
			floatTexts[floatIndex] = "-" + Integer.toString(amount);
		} else if (type == 3) {
			floatTexts[floatIndex] = "p" + Integer.toString(amount);
		} else if (type == 2) {
			floatTexts[floatIndex] = "e" + Integer.toString(amount);
		} else {
			floatTexts[floatIndex] = "+" + Integer.toString(amount);
		}
		// The position is the tile's top-left pixel.
		floatX[floatIndex] = unitData[unit][5] * 100;
		floatY[floatIndex] = unitData[unit][6] * 85;
		// The index wraps from 9 back to 0.
		if (++floatIndex > 9) {
			floatIndex = 0;
		}
	}

	/**
	 * Finishes a support skill from the recipient list built by showSkillInfo: slots 1 to 5 pick
	 * the recipient and 9 closes the list. Skill 30 removes the recipient's [27] counter; any
	 * other skill restores field 6 hit points up to the maximum. On success the caster's turn
	 * ends.
	 */
	public static void castSpell(int slot) {
		int value = slot - 1;
		if ((value < 0) || (value >= 5)) {
			if (slot == 9) {
				if (currentUnit > 0) {
					unitData[currentUnit - 1][14] = 1;
					cursorX = unitData[currentUnit - 1][5];
					cursorY = unitData[currentUnit - 1][6];
					actionDone = true;
				}
				GameMessage.messageText = "";
				GameMessage.detailText = "";
				actionPending = false;
			}
			return;
		}
		// Needs a recipient in that slot and a pending skill.
		if ((inventory[value] <= 0) || (pendingUnit <= 0)) {
			return;
		}
		int target = inventory[value] - 1;
		int attacker = pendingUnit - 1;
		unitData[attacker][14] = 2;
		int spellId = unitData[attacker][pendingKind];
		String[] fields = GameData.skillTable[spellId - 1].split(",");
		int spellType = Integer.parseInt(fields[7]);
		int cost = Integer.parseInt(fields[5]);
		int mana = unitData[attacker][13] - valueOffset;
		int healEffect = 0;
		// A cost of 0 or less sets mana to 0 so the check below passes; otherwise the points are
		// charged only if enough remain. With 12 points and a cost of 15 nothing is charged and a
		// type-5 message is shown.
		if (cost > 0) {
			mana -= cost;
			if (mana >= 0) {
				unitData[attacker][13] = mana + valueOffset;
			}
		} else {
			mana = 0;
		}
		if (mana >= 0) {
			// Skill 30 calls tickSpecialUnit only when there was a counter to clear.
			if (spellId == 30) {
				if (unitData[target][27] > 0) {
					unitData[target][27] = 0;
					tickSpecialUnit();
				}
			} else {
				int healing = Integer.parseInt(fields[6]);
				int maxHp = unitData[target][21] - valueOffset;
				int oldHp = unitData[target][12] - valueOffset;
				int newHp = oldHp + healing;
				if (newHp > maxHp) {
					newHp = maxHp;
				}
				unitData[target][12] = newHp + valueOffset;
				healEffect = newHp - oldHp;
				// tickSpecialUnit runs only when hit points actually rose; the float text still
				// shows the gain, 0 included.
				if (healEffect > 0) {
					tickSpecialUnit();
				} else {
					healEffect = 0;
				}
				addFloatText(target, 1, healEffect);
			}
			actionDone = false;
			actionPending = false;
			GameMessage.targetId = 0;
			attackX = (unitData[target][5] * 100);
			attackY = (unitData[target][6] * 85);
			// The skill's field 7 goes to frameTimer and GameData.spellEffect.
			castSpellId = spellId;
			frameTimer = spellType;
			GameData.spellEffect = spellType;
			GameMessage.messageText = "";
			GameMessage.detailText = "";
			nextUnitTurn();
		} else {
			GameMessage.messageType = 5;
			GameMessage.messageText = "法术值不足.";
		}
	}

	/**
	 * Column 8 is the animation frame: 1 to 4 standing, 5 to 20 walking, 21 and above attack or
	 * hurt frames.
	 */
	private static void setUnitFlag(int unit, int value) {
		unitData[unit][8] = value;
	}

	/**
	 * Writes every row into GameData.mapNames[row + 1] as 60 values joined by '&', with the
	 * encoded columns (9, 12, 13, 21 to 26 and 29) written as plain values. A row beginning 1, 0,
	 * 0, 350 gives "1&0&0&350&...". Always returns true; mapNames needs GameData.defaultSpeed + 1
	 * entries.
	 */
	public static boolean buildStateStrings() {
		// Slot 0 always gets this fixed string.
		GameData.mapNames[0] = "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&";
		for (int unit = 0; unit < GameData.defaultSpeed; unit++) {
			StringBuffer buffer = new StringBuffer();
			for (int field = 0; field < 60; field++) {
				int value;
				if ((field == 12) || (field == 13) || (field == 9) || (field == 29)) {
					value = unitData[unit][field] - valueOffset;
				} else if ((field > 20) && (field < 27)) {
					value = unitData[unit][field] - valueOffset;
				} else {
					value = unitData[unit][field];
				}
				// No separator follows the last field.
				if (field < 59) {
					buffer.append(new StringBuilder(String.valueOf(value)).append("&").toString());
				} else {
					buffer.append(value);
				}
			}
			GameData.mapNames[unit + 1] = buffer.toString();
		}
		return true;
	}

    public static boolean moveReady;

    /**
     * Handles at most one unit per call: the first of units 0..9 whose counter in
     * slotStates[n][3] is positive. The counter drops only when spawnUnit succeeds, so a failed
     * spawn is retried on the next call and blocks later units.
     */
    public static void spawnReinforcements() {
        if (GameData.slotStates[0][3] > 0) {
            if (spawnUnit(0))
                GameData.slotStates[0][3]--;
        } else if (GameData.slotStates[1][3] > 0) {
            if (spawnUnit(1))
                GameData.slotStates[1][3]--;
        } else if (GameData.slotStates[2][3] > 0) {
            if (spawnUnit(2))
                GameData.slotStates[2][3]--;
        } else if (GameData.slotStates[3][3] > 0) {
            if (spawnUnit(3))
                GameData.slotStates[3][3]--;
        } else if (GameData.slotStates[4][3] > 0) {
            if (spawnUnit(4))
                GameData.slotStates[4][3]--;
        } else if (GameData.slotStates[5][3] > 0) {
            if (spawnUnit(5))
                GameData.slotStates[5][3]--;
        } else if (GameData.slotStates[6][3] > 0) {
            if (spawnUnit(6))
                GameData.slotStates[6][3]--;
        } else if (GameData.slotStates[7][3] > 0) {
            if (spawnUnit(7))
                GameData.slotStates[7][3]--;
        } else if (GameData.slotStates[8][3] > 0) {
            if (spawnUnit(8))
                GameData.slotStates[8][3]--;
        } else if (GameData.slotStates[9][3] > 0) {
            if (spawnUnit(9))
                GameData.slotStates[9][3]--;
        }
    }

    /**
     * eid 0 switches to line mode with row 0 current; any other value switches to turn mode with
     * row 0 current and marks its move range. Both paths clear the highlights first.
     */
    public static void selectUnit(int eid) {
        if (eid == 0) {
            clearPathBuffer();
            clearReachable();
            currentUnit = 1;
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
        lastX[currentUnit - 1] = curX;
        lastY[currentUnit - 1] = curY;
        // The range is marked before awaitingTarget becomes true; markMoveRange suppresses
        // refreshOccupancy's own marking, so the order does not change the result.
        markMoveRange(curX, curY);
        awaitingTarget = true;
    }

    private static void computeReach(int unit, int template) {
        int cx = unitData[unit][3] / 100;
        int cy = unitData[unit][4] / 85;
        clearPathBuffer();
        occupancy = null;
        occupancy = new int[24][32];
        for (int n = 0; n < GameData.defaultSpeed; n++) {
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
        int enemyBase = GameData.baseOffset + 10;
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
                    if (terrain[yy][xx] == 2)
                        continue;
                    if (yy == unitData[unit][6] && xx == unitData[unit][5]) {
                        reachMap[yy][xx] = 0;
                        actionType[cellCount] = 2;
                        actionX[cellCount] = xx * 100;
                        actionY[cellCount] = yy * 85;
                        cellCount++;
                        continue;
                    }
                    // Tags above baseOffset + 10 count as targets. They are marked
                    // reachable, added as type 1 and recorded in the target list.
                    if (occupancy[yy][xx] > enemyBase) {
                        reachMap[yy][xx] = 1;
                        actionType[cellCount] = 1;
                        actionX[cellCount] = xx * 100;
                        actionY[cellCount] = yy * 85;
                        cellCount++;
                        targetTags[targetCount] = occupancy[yy][xx];
                        targetRows[targetCount] = yy;
                        targetCols[targetCount] = xx;
                        targetCount++;
                        continue;
                    }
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
                    if (targetTags[f] != unitData[unit][15])
                        continue;
                    GameMessage.targetId = targetTags[f];
                    GameMessage.targetCol = targetCols[f];
                    GameMessage.targetRow = targetRows[f];
                    markSpellTargets(unit, template, targetTags[f]);
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                unitData[unit][15] = targetTags[0];
                GameMessage.targetId = targetTags[0];
                GameMessage.targetCol = targetCols[0];
                GameMessage.targetRow = targetRows[0];
                markSpellTargets(unit, template, targetTags[0]);
            }
        } else if (!GameData.optionEnabled) {
            unitData[unit][14] = 1;
            clearReachable();
            pathLength = 0;
            cursorX = unitData[unit][5];
            cursorY = unitData[unit][6];
            actionDone = true;
        }
    }

    /**
     * Reallocates 60 zeroed columns per unit, so GameData.defaultSpeed must already be set.
     * valueOffset is not changed, and stored stats must keep using it.
     */
    public static void reset() {
        unitData = null;
        unitData = new int[GameData.defaultSpeed][60];
        GameData.clearSlotStates();
        currentUnit = 1;
        clearPathBuffer();
        clearReachable();
        itemMenuOpen = false;
        actionPending = false;
        awaitingSkill = false;
        cancelled = false;
        actionDone = false;
        GameMessage.infoText = "";
        GameMessage.detailText = "";
        GameMessage.targetId = 0;
    }

    private static void showItemInfo(int unit, int slot) {
        if (unitData[unit - 1][slot] > 0) {
            GameMessage.infoText = "";
            itemMenuOpen = false;
            actionDone = false;
            activeUnit = unit;
            inventoryColumn = slot;
            inventory = null;
            rewardNames = null;
            rewardIcons = null;
            rewardDescs = null;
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
            int maxHp = unitData[unit - 1][21] - valueOffset;
            int hp = unitData[unit - 1][12] - valueOffset;
            int maxMp = unitData[unit - 1][22] - valueOffset;
            int nowMp = unitData[unit - 1][13] - valueOffset;
            rewardNames[0] = Integer.toString(hp) + "/" + maxHp;
            rewardIcons[0] = Integer.toString(nowMp) + "/" + maxMp;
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
            for (int q = 0; q < GameData.baseOffset; q++) {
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
            recipientMenuOpen = true;
            String[] meta = GameData.herbTable[unitData[unit - 1][slot] - 1].split(",");
            int itemType = Integer.parseInt(meta[1]);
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

    public static boolean clearSlotItem(int itemId) {
        for (int r = 0; r < GameData.baseOffset; r++)
            for (int c = 42; c < 50; c++)
                if (unitData[r][c] == itemId) {
                    unitData[r][c] = 0;
                    break;
                }
        return true;
    }

    /**
     * Hard mode only ever sets flags here. A mapNumber below 12 leaves column 33 as it was.
     * Otherwise rows 3, 4 and 5 are always cleared.
     */
    public static void updateCompanionFlags() {
        if (GameData.hardMode == "Yes") {
            if (GameData.mapNumber >= 25) {
                unitData[3][33] = 1;
                unitData[4][33] = 1;
                unitData[5][33] = 1;
            } else if (GameData.mapNumber >= 23) {
                unitData[3][33] = 1;
                unitData[4][33] = 1;
            } else if (GameData.mapNumber >= 12) {
                unitData[3][33] = 1;
            }
        } else {
            unitData[3][33] = 0;
            unitData[4][33] = 0;
            unitData[5][33] = 0;
        }
    }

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
                for (int q = 0; q < GameData.baseOffset; q++) {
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
            unitData[unit - 1][14] = 2;
            awaitingSkill = false;
            actionDone = false;
            pendingUnit = unit;
            pendingKind = slot;
            frameTimer = Integer.parseInt(skillMeta[7]);
            computeReach(unit - 1, slot);
            int skillType = Integer.parseInt(skillMeta[4]);
            int cha = Integer.parseInt(skillMeta[6]);
            int base = 0;
            if (skillType == 0 || skillType == 10 || skillType == 11)
                base = unitData[unit - 1][23] - valueOffset;
            else
                base = unitData[unit - 1][24] - valueOffset;
            int shown = (int) (cha * 0.1 * base + base);
            if (shown <= 0)
                shown = 1;
            GameMessage.infoTimer = 30;
            GameMessage.infoText = String.valueOf(skillMeta[0]) + "[" + skillMeta[1] + "] "
                    + TextTables.attributeNames[18] + ":" + skillMeta[5] + " "
                    + TextTables.attributeNames[9] + ":" + shown;
        }
    }
    public static String stateText = "0";
    public static float screenHeight = 480.0F;

    /**
     * Puts the item into the first empty slot (columns 42..49) of the first unit with [33] == 1
     * that still has room. Returns false when no such unit exists or every such unit has all eight
     * slots filled.
     */
    public static boolean addBagItem(int item) {
        boolean acquired = false;
        for (int i = 0; i < GameData.baseOffset; i++) {
            if (unitData[i][33] == 1) {
                for (int k = 42; k < 50; k++) {
                    if (unitData[i][k] == 0) {
                        unitData[i][k] = item;
                        i = GameData.baseOffset;
                        acquired = true;
                        break;
                    }
                }
            }
        }
        return acquired;
    }

    public static int computeKey() {
        GameData.selectedItem = valueOffset;
        int key = (valueOffset + 888) * 3;
        return key;
    }

    /**
     * Clears [0], which is the flag refreshOccupancy and nextUnitTurn test with == 1, so the unit
     * drops out of the grid and turn order. [12] is set to an encoded 0.
     */
    public static void defeatPartyMember(int unit) {
        defeatFlag = 1;
        defeatedUnit = unit;
        unitData[unit][12] = valueOffset;
        unitData[unit][0] = 0;
        if (unit < 3) {
            GameData.gameOver = true;
            GameData.currentScene = 18;
            GameData.musicRequest = 18;
        }
    }

    private static void clampCamera() {
        if (GameData.introScrolling) {
            return;
        }
        if (currentUnit <= 0 || currentUnit > GameData.baseOffset) {
            return;
        }
        int targetX = 0;
        int targetY = 0;
        if (awaitingTarget) {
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

    public static void undoMove(int unit) {
        if (unitData[unit][14] == 1) {
            unitData[unit][14] = 0;
            if (lastX[unit] > 0 && lastY[unit] > 0) {
                cursorX = lastX[unit];
                cursorY = lastY[unit];
                unitData[unit][17] = tileCenterX(lastX[unit]);
                unitData[unit][18] = tileCenterY(lastY[unit]);
                unitData[unit][3] = unitData[unit][17];
                unitData[unit][4] = unitData[unit][18];
                unitData[unit][5] = lastX[unit];
                unitData[unit][6] = lastY[unit];
            }
            clearPathBuffer();
            refreshOccupancy();
        }
    }

    private static void clearPathBuffer() {
        for (int i = actionType.length, j = 0; j < i; j++) {
            actionType[j] = 0;
        }

    }

    public static void enterMap(int map) {
        GameData.netConnected = true;
        GameData.mapNumber = map;
        for (int i = 0; i < GameData.baseOffset; i++) {
            unitData[i][17] = 0;
            unitData[i][18] = 0;
            unitData[i][14] = 0;
        }

        actionDone = false;
        awaitingSkill = false;
        actionPending = false;
        itemMenuOpen = false;
        currentUnit = 1;
        newMapEntered = true;
        ready = true;
        endIndex = GameData.baseOffset + 10;
        isTransitioning = true;
        GameData.pendingStage = 11;
    }

    private static void clearReachable() {
        for (int i = bonusType.length, j = 0; j < i; j++) {
            bonusType[j] = 0;
        }

    }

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
            GameMessage.messageText = "";
            GameMessage.detailText = "";
            cursorX = unitData[currentUnit - 1][5];
            cursorY = unitData[currentUnit - 1][6];
            itemMenuOpen = false;
            actionDone = true;
        }
    }

    private static boolean markingRange = false;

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
                        if (GameData.optionEnabled) {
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
            if (awaitingTarget && !markingRange) {
                if (!canMove) {
                    markMoveRange(selX, selY);
                }
            }
        }

    }

    public static void castSpell2(int index) {
        if (currentUnit <= 0) {
            return;
        }
        int unitIndex = currentUnit - 1;
        int mp = unitData[unitIndex][13] - valueOffset;
        if (index <= 0) {
            index = 1;
        }
        if (index == 1) {
            if (unitData[unitIndex][34] > 0) {
                if (unitData[unitIndex][34] != 10 && unitData[unitIndex][34] != 28 && unitData[unitIndex][34] != 29 && unitData[unitIndex][34] != 30) {
                    dirtyFlags[unitIndex] = index;
                }
                // Here isOccupied is true when MP covers the cost, and a cost equal to MP is
                // allowed. The cost is the sixth comma field of the skillTable entry for skill
                // id - 1. A non-numeric field throws NumberFormatException.
                boolean isOccupied = mp - Integer.parseInt(GameData.skillTable[unitData[unitIndex][34] - 1].split(",")[5]) >= 0;
                if (isOccupied) {
                    showSkillInfo(currentUnit, 34);
                } else {
                    cursorX = unitData[unitIndex][5];
                    cursorY = unitData[unitIndex][6];
                    actionDone = true;
                    GameMessage.messageType = 5;
                    GameMessage.messageText = "法术值不足.";
                }
            }
        } else if (index == 2) {
            if (unitData[unitIndex][35] > 0) {
                if (unitData[unitIndex][35] != 10 && unitData[unitIndex][35] != 28 && unitData[unitIndex][35] != 29 && unitData[unitIndex][35] != 30) {
                    dirtyFlags[unitIndex] = index;
                }
                boolean isOccupied = mp - Integer.parseInt(GameData.skillTable[unitData[unitIndex][35] - 1].split(",")[5]) >= 0;
                if (isOccupied) {
                    showSkillInfo(currentUnit, 35);
                } else {
                    cursorX = unitData[unitIndex][5];
                    cursorY = unitData[unitIndex][6];
                    actionDone = true;
                    GameMessage.messageType = 5;
                    GameMessage.messageText = "法术值不足.";
                }
            }
        } else if (index == 3) {
            if (unitData[unitIndex][36] > 0) {
                if (unitData[unitIndex][36] != 10 && unitData[unitIndex][36] != 28 && unitData[unitIndex][36] != 29 && unitData[unitIndex][36] != 30) {
                    dirtyFlags[unitIndex] = index;
                }
                boolean isOccupied = mp - Integer.parseInt(GameData.skillTable[unitData[unitIndex][36] - 1].split(",")[5]) >= 0;
                if (isOccupied) {
                    showSkillInfo(currentUnit, 36);
                } else {
                    cursorX = unitData[unitIndex][5];
                    cursorY = unitData[unitIndex][6];
                    actionDone = true;
                    GameMessage.messageType = 5;
                    GameMessage.messageText = "法术值不足.";
                }
            }
        } else if (index == 4) {
            if (unitData[unitIndex][37] > 0) {
                if (unitData[unitIndex][37] != 10 && unitData[unitIndex][37] != 28 && unitData[unitIndex][37] != 29 && unitData[unitIndex][37] != 30) {
                    dirtyFlags[unitIndex] = index;
                }
                boolean isOccupied = mp - Integer.parseInt(GameData.skillTable[unitData[unitIndex][37] - 1].split(",")[5]) >= 0;
                if (isOccupied) {
                    showSkillInfo(currentUnit, 37);
                } else {
                    cursorX = unitData[unitIndex][5];
                    cursorY = unitData[unitIndex][6];
                    actionDone = true;
                    GameMessage.messageType = 5;
                    GameMessage.messageText = "法术值不足.";
                }
            }
        } else if (index == 5) {
            if (unitData[unitIndex][38] > 0) {
                if (unitData[unitIndex][38] != 10 && unitData[unitIndex][38] != 28 && unitData[unitIndex][38] != 29 && unitData[unitIndex][38] != 30) {
                    dirtyFlags[unitIndex] = index;
                }
                boolean isOccupied = mp - Integer.parseInt(GameData.skillTable[unitData[unitIndex][38] - 1].split(",")[5]) >= 0;
                if (isOccupied) {
                    showSkillInfo(currentUnit, 38);
                } else {
                    cursorX = unitData[unitIndex][5];
                    cursorY = unitData[unitIndex][6];
                    actionDone = true;
                    GameMessage.messageType = 5;
                    GameMessage.messageText = "法术值不足.";
                }
            }
        } else if (index == 6) {
            if (unitData[unitIndex][39] > 0) {
                if (unitData[unitIndex][39] != 10 && unitData[unitIndex][39] != 28 && unitData[unitIndex][39] != 29 && unitData[unitIndex][39] != 30) {
                    dirtyFlags[unitIndex] = index;
                }
                boolean isOccupied = mp - Integer.parseInt(GameData.skillTable[unitData[unitIndex][39] - 1].split(",")[5]) >= 0;
                if (isOccupied) {
                    showSkillInfo(currentUnit, 39);
                } else {
                    cursorX = unitData[unitIndex][5];
                    cursorY = unitData[unitIndex][6];
                    actionDone = true;
                    GameMessage.messageType = 5;
                    GameMessage.messageText = "法术值不足.";
                }
            }
        } else if (index == 7) {
            if (unitData[unitIndex][40] > 0) {
                if (unitData[unitIndex][40] != 10 && unitData[unitIndex][40] != 28 && unitData[unitIndex][40] != 29 && unitData[unitIndex][40] != 30) {
                    dirtyFlags[unitIndex] = index;
                }
                boolean isOccupied = mp - Integer.parseInt(GameData.skillTable[unitData[unitIndex][40] - 1].split(",")[5]) >= 0;
                if (isOccupied) {
                    showSkillInfo(currentUnit, 40);
                } else {
                    cursorX = unitData[unitIndex][5];
                    cursorY = unitData[unitIndex][6];
                    actionDone = true;
                    GameMessage.messageType = 5;
                    GameMessage.messageText = "法术值不足.";
                }
            }
        } else if (index == 8) {
            if (unitData[unitIndex][41] > 0) {
                if (unitData[unitIndex][41] != 10 && unitData[unitIndex][41] != 28 && unitData[unitIndex][41] != 29 && unitData[unitIndex][41] != 30) {
                    dirtyFlags[unitIndex] = index;
                }
                boolean isOccupied = mp - Integer.parseInt(GameData.skillTable[unitData[unitIndex][41] - 1].split(",")[5]) >= 0;
                if (isOccupied) {
                    showSkillInfo(currentUnit, 41);
                } else {
                    cursorX = unitData[unitIndex][5];
                    cursorY = unitData[unitIndex][6];
                    actionDone = true;
                    GameMessage.messageType = 5;
                    GameMessage.messageText = "法术值不足.";
                }
            }
        } else if (index == 9) {
            GameMessage.messageText = "";
            GameMessage.detailText = "";
            cursorX = unitData[unitIndex][5];
            cursorY = unitData[unitIndex][6];
            awaitingSkill = false;
            actionDone = true;
        }
    }

    private static void nextUnitTurn() {
        boolean skipped;
        do {
            GameMessage.messageText = "";
            clearReachable();
            int nextUnit = 0;
            for (int j = 0; j < GameData.baseOffset; j++) {
                if (unitData[j][0] == 1 && unitData[j][14] == 0) {
                    nextUnit = j + 1;
                    break;
                }
            }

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
            GameMessage.infoTimer = 0;
            currentIndex = 0;
            currentUnit = nextUnit;
            int unitIndex = nextUnit - 1;
            cursorX = unitData[unitIndex][5];
            cursorY = unitData[unitIndex][6];
            unitData[unitIndex][14] = 0;
            actionCooldown = 0;
            skipped = false;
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
                if (hp <= 0) {
                    unitData[unitIndex][12] = valueOffset + 0;
                    defeatPartyMember(unitIndex);
                    skipped = true;
                    unitData[unitIndex][14] = 2;
                } else {
                    unitData[unitIndex][12] = hp + valueOffset;
                }
            }
            if (!skipped && unitData[unitIndex][28] > 0) {
                unitData[unitIndex][28]--;
                unitData[unitIndex][14] = 2;
                skipped = true;
            }
        } while (skipped);
        refreshOccupancy();

    }

    /**
     * Action 1 opens the skill list, 2 ends the turn, 3 opens the item list, 4 undoes the
     * move and 5 cancels. Actions 1–3 only take effect when [14] == 1.
     */
    public static void handleAction(int index) {
        if (currentUnit <= 0) {
            return;
        }
        int i = currentUnit - 1;
        if (index == 1) {
            skillMenuCol = unitData[i][5];
            skillMenuRow = unitData[i][6];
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
                itemMenuOpen = true;
            }
        } else if (index == 4) {
            actionDone = false;
            GameMessage.visible = 0;
            undoMove(i);
        } else if (index == 5) {
            actionDone = false;
            cancelled = true;
        }
    }
    private static final int THREE = 3;
    private static final int ZERO = 0;
    private static final int ONE = 1;
    private static final int TWO = 2;
    private static final int FIVE = 5;
    private static final String STR_CHARACTER_SPACE = ":";

    /**
     * Advances the battle by at most one unit per call. It acts only when actorPending is set and
     * no target is pending. Units are visited by currentIndex from 0 up to
     * GameData.defaultSpeed, after which the round wraps and nextUnitTurn is called. Branches
     * that start a move leave actorPending false, so later calls do nothing until it is set again.
     */
    private static void runTurn() {
        GameMessage.messageType = ZERO;

        awaitingSkill = false;
        actionPending = false;
        cancelled = false;
        itemMenuOpen = false;
        actionDone = false;
        if (actorPending && GameData.targetIndex < 0) {
            GameMessage.messageText = "";
            actorPending = false;
            if (currentIndex >= GameData.defaultSpeed) {
                currentIndex = 0;
                for (int i = 0; i < GameData.baseOffset; i++) {
                    unitData[i][14] = 0;
                }
                nextUnitTurn();
            } else {
                unitData[currentIndex][15] = 0;
                int actionTaken = ZERO;
                // 中毒：每回合扣血，血量归零时单位倒下
                if (unitData[currentIndex][27] > 0) {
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
                    if (newHp <= 0) {
                        unitData[currentIndex][12] = valueOffset + 0;
                        defeatEnemy(currentIndex);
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
                            String[] herbRecord = GameData.herbTable[healCell - 1].split(",");
                            int healVal = Integer.parseInt(herbRecord[2]);
                            int maxHp = unitData[currentIndex][21] - valueOffset;
                            int curHp = unitData[currentIndex][12] - valueOffset;
                            int newHp = curHp + healVal;
                            // The result is clamped to 0..max hp. Dropping to 0 also calls
                            // removeDefeatedUnit on this unit.
                            if (newHp > maxHp) {
                                newHp = maxHp;
                            } else if (newHp <= 0) {
                                newHp = 0;
                                removeDefeatedUnit(currentIndex);
                            }
                            unitData[currentIndex][12] = valueOffset + newHp;
                            if (healVal >= 0) {
                                addFloatText(currentIndex, 1, Math.abs(newHp - curHp));
                            } else {
                                addFloatText(currentIndex, 0, Math.abs(curHp - newHp));
                            }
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
                        if (unitData[currentIndex][28] > 0) {
                            unitData[currentIndex][28]--;
                            unitData[currentIndex][14] = 0;
                            currentIndex += 1;
                            actorPending = true;
                        } else {
                            if (unitData[currentIndex][0] == ONE) {
                                int bestScore = -1;
                                int myRangeX = -1;
                                int myRangeY = -1;
                                if (unitData[currentIndex][14] == ZERO) {
                                    occupancy = null;
                                    occupancy = (int[][]) Array.newInstance(Integer.TYPE, new int[]{24, 32});
                                    // 登记其他单位的占位，并收集范围内的我方单位
                                    for (int j = 0; j < GameData.defaultSpeed; j++) {
                                        if (unitData[j][0] == ONE) {
                                            int cellTag = j + ONE;
                                            if (j != currentIndex) {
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
                                                    occupancy[py3][px1] = cellTag;
                                                    occupancy[py3][px2] = cellTag;
                                                    occupancy[py3][px3] = cellTag;
                                                } else {
                                                    occupancy[unitData[j][6]][unitData[j][5]] = cellTag;
                                                }
                                            }
                                            // Only indices below baseOffset can be targets. Both
                                            // distances, measured on columns 3 and 4, must be
                                            // strictly below targetRangeX and targetRangeY.
                                            if (j < GameData.baseOffset) {
                                                int dx = Math.abs(unitData[j][3] - unitData[currentIndex][3]);
                                                int dy = Math.abs(unitData[j][4] - unitData[currentIndex][4]);
                                                if (dx < targetRangeX && dy < targetRangeY) {
                                                    allies.add(Integer.valueOf(j));
                                                }
                                            }
                                        }
                                    }
                                    int allyCount = allies.size();
                                    if (allyCount > 0) {
                                        // 最近的目标
                                        int bestDx = targetRangeX;
                                        int bestDy = targetRangeY;
                                        for (int k = 0; k < allyCount; k++) {
                                            int ai = ((Integer) allies.get(k)).intValue();
                                            int dx = Math.abs(unitData[currentIndex][3] - unitData[ai][3]);
                                            int dy = Math.abs(unitData[currentIndex][4] - unitData[ai][4]);
                                            boolean better = false;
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
                                            if (unitData[ai][12] - valueOffset < lowestHp) {
                                                lowestHp = unitData[ai][12] - valueOffset;
                                                bestByHp = ai;
                                            }
                                        }

                                        // Target preference: the lowest-hp pick first, then the
                                        // nearest. Failing both, it takes the first candidate in
                                        // index order for which findAdjacentTile returns a tile.
                                        if (bestByHp >= 0) {
                                            String atk = findAdjacentTile(bestByHp, currentIndex);
                                            if (atk != "") {
                                                String[] parts = atk.split(",");
                                                moveDist = Integer.parseInt(parts[0]);
                                                myRangeY = Integer.parseInt(parts[1]);
                                                myRangeX = Integer.parseInt(parts[2]);
                                            }
                                        }

                                        if (moveDist < 0 && bestScore >= 0) {
                                            String atk = findAdjacentTile(bestScore, currentIndex);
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
                                                String atk = findAdjacentTile(ai, currentIndex);
                                                if (atk != "") {
                                                    String[] parts = atk.split(",");
                                                    moveDist = Integer.parseInt(parts[0]);
                                                    myRangeY = Integer.parseInt(parts[1]);
                                                    myRangeX = Integer.parseInt(parts[2]);
                                                    break;
                                                }
                                            }
                                        }

                                        unitData[currentIndex][15] = moveDist + ONE;
                                    } else {
                                        pathLength = ZERO;
                                        actorPending = true;
                                    }
                                }

                                if (moveDist >= 0) {
                                    boolean canMove = false;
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
                                        if (tXL < ZERO) tXL = ZERO;
                                        if (tXR > 31) tXR = 31;
                                        if (tYU < ZERO) tYU = ZERO;
                                        if (tYD > 23) tYD = 23;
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

                                    if (canMove) {
                                        currentUnit = currentIndex + ONE;
                                        cursorX = unitData[currentIndex][5];
                                        cursorY = unitData[currentIndex][6];
                                        unitData[currentIndex][14] = 0;
                                        unitData[currentIndex][15] = moveDist + ONE;
                                        markMoveRange(cursorX, cursorY);
                                        followPath(currentUnit, myRangeX, myRangeY);
                                    } else {
                                        currentUnit = currentIndex + ONE;
                                        unitData[currentIndex][14] = 0;
                                        unitData[currentIndex][15] = moveDist + ONE;
                                        startMove(currentIndex);
                                    }
                                } else if (bestScore >= 0) {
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
        int ret = value / THREE - GameData.selectedItem;
        if (ret == 888) {
            GameData.hardMode = "Yes";
        } else {
            GameData.hardMode = "";
        }
        System.out.println(ret + STR_CHARACTER_SPACE + GameData.hardMode);
    }

    /**
     * 2 号单位：等级不高于前两名单位时按自身等级累积经验，满足经验表即升级（上限 99）
     */
    private static void tickSpecialUnit() {
        if (unitData[TWO][ZERO] == ONE) {
            int curExp = unitData[TWO][29] - valueOffset;
            int myLevel = unitData[TWO][9] - valueOffset;
            int hero0Level = unitData[ZERO][9] - valueOffset;
            int hero1Level = unitData[ONE][9] - valueOffset + FIVE;
            // The level must lie between 1 and 98, which keeps the expTable index in that
            // range.
            if ((myLevel <= hero0Level + FIVE || myLevel <= hero1Level) && myLevel > ZERO && myLevel < 99) {
                addFloatText(TWO, TWO, myLevel);
                int totalExp = curExp + myLevel;
                if (totalExp >= GameData.expTable[myLevel]) {
                    int newLevel = myLevel + ONE;
                    if (newLevel > 99) {
                        newLevel = 99;
                    }
                    unitData[TWO][9] = newLevel + valueOffset;
                    unitData[TWO][29] = valueOffset + ZERO;
                    levelUp(TWO);
                } else {
                    unitData[TWO][29] = totalExp + valueOffset;
                }
            }
        }
    }
    public static int alertFlag;
    private static void startMove(int unit) {
        int colEnd = unitData[unit][3] / 100;
        int centerRow = unitData[unit][4] / 85;
        clearPathBuffer();
        reachMap = null;
        reachMap = new int[24][32];
        int target = unitData[unit][15] - 1;
        if (target >= 0) {
            int count = 0;
            int colStart = colEnd;
            // Scan a diamond of the unit's range around its own tile
            for (int row = centerRow - unitData[unit][11]; row <= unitData[unit][11] + centerRow; row++) {
                if (row >= 0 && row <= 23) {
                    for (int col = colStart; col <= colEnd; col++) {
                        if (col >= 0 && col <= 31 && terrain[row][col] != 2) {
                            if (row == unitData[unit][6] && col == unitData[unit][5]) {
                                reachMap[row][col] = 0;
                                actionType[count] = 1;
                                actionX[count] = col * 100;
                                actionY[count] = row * 85;
                                count++;
                            } else if (occupancy != null) {
                                // Occupancy above baseOffset (an NPC or enemy tag) marks the tile 0; any other
                                // non-negative value, including 0, marks it 1 as reachable.
                                if (occupancy[row][col] > GameData.baseOffset) {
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
                if (row < centerRow) {
                    colStart--;
                    colEnd++;
                } else {
                    colStart++;
                    colEnd--;
                }
            }
            if (reachMap[unitData[target][6]][unitData[target][5]] == 1) {
                int targetId = unitData[unit][15];
                if (targetId <= 0) {
                    unitData[unit][14] = 0;
                    GameMessage.targetId = 0;
                    actorPending = true;
                    return;
                } else {
                    GameMessage.targetId = targetId;
                    GameMessage.targetCol = unitData[targetId - 1][5];
                    GameMessage.targetRow = unitData[targetId - 1][6];
                    markSpellTargets(unit, ((int) (Math.random() * 8.0D)) + 34, unitData[unit][15]);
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
                                setUnitFlag(unit, 27);
                            } else if (unitCol < targetCol) {
                                actionTimer = 0;
                                setUnitFlag(unit, 23);
                            }
                        } else if (unitCol == targetCol) {
                            if (unitRow > targetRow) {
                                actionTimer = 0;
                                setUnitFlag(unit, 21);
                            } else if (unitRow < targetRow) {
                                actionTimer = 0;
                                setUnitFlag(unit, 25);
                            }
                        } else if (unitCol > targetCol) {
                            actionTimer = 0;
                            setUnitFlag(unit, 27);
                        } else if (unitCol < targetCol) {
                            actionTimer = 0;
                            setUnitFlag(unit, 23);
                        }
                    } else {
                        unitData[unit][14] = 0;
                        GameMessage.targetId = 0;
                        actorPending = true;
                    }
                }
            } else {
                unitData[unit][14] = 0;
                GameMessage.targetId = 0;
                actorPending = true;
            }
        } else {
            unitData[unit][14] = 0;
            GameMessage.targetId = 0;
            actorPending = true;
        }
    }
    public static boolean hasTarget;
    private static void queueAction(int spellId) {
        if (spellId > 0 && castSpellId == 0) {
            cursorRow = 0;
            castSpellId = spellId;
        }
    }
    private static boolean spawnUnit(int slot) {
        int type = GameData.slotStates[slot][0];
        if (occupancy == null || reachMap == null) {
            return false;
        }
        int row;
        int col;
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
                    if (PathFinder.pathXs[k] == col && PathFinder.pathYs[k] == row) {
                        free = false;
                    }
                }
            }
        }
        if (free) {
            if (terrain[row][col] == 1) {
                if (occupancy[row][col] == 0) {
                    if (unitData[endIndex][0] == 0) {
                        occupancy[row][col] = endIndex + 1;
                        int unit = endIndex;
                        if (GameData.unitTable[type] != null) {
                            // Comma-separated unit definition
                            String[] fields = GameData.unitTable[type].split(",");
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
                        unitData[endIndex][3] = tileCenterX(col);
                        unitData[endIndex][4] = tileCenterY(row);
                        unitData[endIndex][5] = col;
                        unitData[endIndex][6] = row;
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
                            alertFlag = 1;
                            alertX = unitData[endIndex][3];
                            alertY = unitData[endIndex][4];
                        }
                        endIndex++;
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
    public static int[] slots;
    public static int[] counts;
    public static int selection;

    private static void stepPartyUnit(int unit) {
        clampCamera();
        boolean arrived = false;
        // Waypoint reached: snap the tile position
        if (unitData[unit][3] == unitData[unit][17] && unitData[unit][4] == unitData[unit][18]) {
            unitData[unit][5] = unitData[unit][3] / 100;
            unitData[unit][6] = unitData[unit][4] / 85;
            arrived = true;
        }

        if (arrived && unit == 0) {
            if (pathLength > 0) {
                // Followers take over the waypoint of the unit ahead of them
                for (int i = GameData.baseOffset - 1; i > 0; i--) {
                    unitData[i][17] = unitData[i - 1][17];
                    unitData[i][18] = unitData[i - 1][18];
                }

                int tileX = PathFinder.pathXs[pathLength - 1];
                int tileY = PathFinder.pathYs[pathLength - 1];
                unitData[unit][17] = tileCenterX(tileX);
                unitData[unit][18] = tileCenterY(tileY);
                pathLength--;
            } else {
                unitData[unit][17] = 0;
                unitData[unit][18] = 0;
            }
        }

        boolean movedX = false;
        boolean movedY = false;
        if (unitData[unit][17] > 0) {
            if (unitData[unit][3] < unitData[unit][17]) {
                unitData[unit][3] += animSpeed;
                if (unitData[unit][3] > unitData[unit][17]) {
                    unitData[unit][3] = unitData[unit][17];
                } else if (unitData[unit][8] >= 9 && unitData[unit][8] <= 12) {
                    ++unitData[unit][8];
                    if (unitData[unit][8] > 12) {
                        unitData[unit][8] = 9;
                    }
                } else {
                    unitData[unit][8] = 9;
                }

                movedX = true;
            } else if (unitData[unit][3] > unitData[unit][17]) {
                unitData[unit][3] -= animSpeed;
                if (unitData[unit][3] < unitData[unit][17]) {
                    unitData[unit][3] = unitData[unit][17];
                } else if (unitData[unit][8] >= 17 && unitData[unit][8] <= 20) {
                    ++unitData[unit][8];
                    if (unitData[unit][8] > 20) {
                        unitData[unit][8] = 17;
                    }
                } else {
                    unitData[unit][8] = 17;
                }

                movedX = true;
            }
        }

        if (unitData[unit][18] > 0) {
            if (unitData[unit][4] < unitData[unit][18]) {
                unitData[unit][4] += animSpeed;
                if (unitData[unit][4] > unitData[unit][18]) {
                    unitData[unit][4] = unitData[unit][18];
                } else if (!movedX) {
                    if (unitData[unit][8] >= 13 && unitData[unit][8] <= 16) {
                        ++unitData[unit][8];
                        if (unitData[unit][8] > 16) {
                            unitData[unit][8] = 13;
                        }
                    } else {
                        unitData[unit][8] = 13;
                    }
                }

                movedY = true;
            } else if (unitData[unit][4] > unitData[unit][18]) {
                unitData[unit][4] -= animSpeed;
                if (unitData[unit][4] < unitData[unit][18]) {
                    unitData[unit][4] = unitData[unit][18];
                } else if (!movedX) {
                    if (unitData[unit][8] >= 5 && unitData[unit][8] <= 8) {
                        ++unitData[unit][8];
                        if (unitData[unit][8] > 8) {
                            unitData[unit][8] = 5;
                        }
                    } else {
                        unitData[unit][8] = 5;
                    }
                }

                movedY = true;
            }
        }

        if (movedX || movedY || unitData[unit][8] <= 4) {
            return;
        }

        // Stopped: fall back to the standing frame of the walking direction
        if (unitData[unit][8] > 4 && unitData[unit][8] < 9) {
            unitData[unit][8] = 1;
        } else if (unitData[unit][8] > 8 && unitData[unit][8] < 13) {
            unitData[unit][8] = 2;
        } else if (unitData[unit][8] > 12 && unitData[unit][8] < 17) {
            unitData[unit][8] = 3;
        } else if (unitData[unit][8] > 16 && unitData[unit][8] < 21) {
            unitData[unit][8] = 4;
        }

        unitData[unit][5] = unitData[unit][3] / 100;
        unitData[unit][6] = unitData[unit][4] / 85;
        busy = false;
    }

    private static void defeatEnemy(int unit) {
        int drop1 = unitData[unit][50];
        int drop2 = unitData[unit][51];
        int drop3 = unitData[unit][52];
        int chance1 = unitData[unit][53];
        int chance2 = unitData[unit][54];
        int chance3 = unitData[unit][55];
        int roll1 = (int) (Math.random() * 97.0) + 1;
        int roll2 = (int) (Math.random() * 97.0) + 1;
        int roll3 = (int) (Math.random() * 97.0) + 1;
        // The reward slot is only set when addBagItem reports success, so a drop it rejects shows no
        // reward.
        if (drop1 > 0 && roll1 < chance1 && addBagItem(drop1)) {
            GameMessage.rewardIds[0] = drop1;
        }

        if (drop2 > 0 && roll2 < chance2 && addBagItem(drop2)) {
            GameMessage.rewardIds[1] = drop2;
        }

        if (drop3 > 0 && roll3 < chance3 && addBagItem(drop3)) {
            GameMessage.rewardIds[2] = drop3;
        }

        if (GameMessage.rewardIds[0] > 0 || GameMessage.rewardIds[1] > 0 || GameMessage.rewardIds[2] > 0) {
            GameMessage.messageText = TextTables.downloadMessages[22];
            GameMessage.messageType = 4;
        }

        int hasScript = unitData[unit][56];
        int script = unitData[unit][57];
        if (hasScript == 1) {
            GameData.textLength = TextTables.dialogueScripts[script].length;
            GameData.targetIndex = script;
            GameData.queueHead = 0;
            GameData.pendingStage = 17;
        }

        removeDefeatedUnit(unit);
        GameData.soundRequest = 11;
    }

    private static void removeDefeatedUnit(int unit) {
        defeatFlag = 1;
        defeatedUnit = unit;
        unitData[unit][12] = valueOffset + 0;
        unitData[unit][0] = 0;
        unitData[unit][33] = 0;
    }

    private static void recalcStats(int unit) {
        // Out-of-range units are ignored silently. GameData.baseOffset is also the unit count used
        // by the follower loop in stepPartyUnit.
        if (unit < 0 || unit >= GameData.baseOffset) {
            return;
        }

        int level = unitData[unit][9] - valueOffset;
        int newSkill = 0;
        int hp;
        int mp;
        int attack;
        int defense;
        int magic;
        int speed;
        if (unitData[unit][7] < 10) {
            hp = level * 10 + 20;
            attack = level * 3 + 10;
            defense = level * 1 + 1;
            speed = level * 2 + 1;
            if (level == 30) {
                newSkill = 2;
            } else if (level == 40) {
                newSkill = 24;
            } else if (level == 45) {
                newSkill = 21;
            } else if (level == 65) {
                newSkill = 25;
            } else if (level == 70) {
                newSkill = 22;
            } else if (level == 80) {
                newSkill = 16;
            }

            // Put the learned skill into the first free slot
            if (newSkill > 0) {
                if (unitData[unit][34] == 0) {
                    unitData[unit][34] = newSkill;
                } else if (unitData[unit][35] == 0) {
                    unitData[unit][35] = newSkill;
                } else if (unitData[unit][36] == 0) {
                    unitData[unit][36] = newSkill;
                } else if (unitData[unit][37] == 0) {
                    unitData[unit][37] = newSkill;
                } else if (unitData[unit][38] == 0) {
                    unitData[unit][38] = newSkill;
                } else if (unitData[unit][39] == 0) {
                    unitData[unit][39] = newSkill;
                } else if (unitData[unit][40] == 0) {
                    unitData[unit][40] = newSkill;
                } else if (unitData[unit][41] == 0) {
                    unitData[unit][41] = newSkill;
                }
            }

            if (level >= 80) {
                unitData[unit][7] = 3;
            } else if (level >= 50) {
                unitData[unit][7] = 2;
            } else {
                unitData[unit][7] = 1;
            }

            magic = attack;
            mp = attack;
        } else if (unitData[unit][7] >= 10 && unitData[unit][7] < 20) {
            hp = level * 5 + 10;
            mp = level * 10 + 20;
            attack = level * 1 + 1;
            speed = level * 3 + 10;
            magic = level * 2 + 1;
            // Upgrade an existing skill in place
            if (level == 30) {
                if (unitData[unit][34] == 17) {
                    unitData[unit][34] = 11;
                } else if (unitData[unit][35] == 17) {
                    unitData[unit][35] = 11;
                } else if (unitData[unit][36] == 17) {
                    unitData[unit][36] = 11;
                } else if (unitData[unit][37] == 17) {
                    unitData[unit][37] = 11;
                } else if (unitData[unit][38] == 17) {
                    unitData[unit][38] = 11;
                } else if (unitData[unit][39] == 17) {
                    unitData[unit][39] = 11;
                } else if (unitData[unit][40] == 17) {
                    unitData[unit][40] = 11;
                } else if (unitData[unit][41] == 17) {
                    unitData[unit][41] = 11;
                }
            } else if (level == 35) {
                if (unitData[unit][34] == 13) {
                    unitData[unit][34] = 3;
                } else if (unitData[unit][35] == 13) {
                    unitData[unit][35] = 3;
                } else if (unitData[unit][36] == 13) {
                    unitData[unit][36] = 3;
                } else if (unitData[unit][37] == 13) {
                    unitData[unit][37] = 3;
                } else if (unitData[unit][38] == 13) {
                    unitData[unit][38] = 3;
                } else if (unitData[unit][39] == 13) {
                    unitData[unit][39] = 3;
                } else if (unitData[unit][40] == 13) {
                    unitData[unit][40] = 3;
                } else if (unitData[unit][41] == 13) {
                    unitData[unit][41] = 3;
                }
            } else if (level == 40) {
                if (unitData[unit][34] == 14) {
                    unitData[unit][34] = 26;
                } else if (unitData[unit][35] == 14) {
                    unitData[unit][35] = 26;
                } else if (unitData[unit][36] == 14) {
                    unitData[unit][36] = 26;
                } else if (unitData[unit][37] == 14) {
                    unitData[unit][37] = 26;
                } else if (unitData[unit][38] == 14) {
                    unitData[unit][38] = 26;
                } else if (unitData[unit][39] == 14) {
                    unitData[unit][39] = 26;
                } else if (unitData[unit][40] == 14) {
                    unitData[unit][40] = 26;
                } else if (unitData[unit][41] == 14) {
                    unitData[unit][41] = 26;
                }
            } else if (level == 50) {
                if (unitData[unit][34] == 15) {
                    unitData[unit][34] = 8;
                } else if (unitData[unit][35] == 15) {
                    unitData[unit][35] = 8;
                } else if (unitData[unit][36] == 15) {
                    unitData[unit][36] = 8;
                } else if (unitData[unit][37] == 15) {
                    unitData[unit][37] = 8;
                } else if (unitData[unit][38] == 15) {
                    unitData[unit][38] = 8;
                } else if (unitData[unit][39] == 15) {
                    unitData[unit][39] = 8;
                } else if (unitData[unit][40] == 15) {
                    unitData[unit][40] = 8;
                } else if (unitData[unit][41] == 15) {
                    unitData[unit][41] = 8;
                }
            } else if (level == 60) {
                if (unitData[unit][34] == 11) {
                    unitData[unit][34] = 18;
                } else if (unitData[unit][35] == 11) {
                    unitData[unit][35] = 18;
                } else if (unitData[unit][36] == 11) {
                    unitData[unit][36] = 18;
                } else if (unitData[unit][37] == 11) {
                    unitData[unit][37] = 18;
                } else if (unitData[unit][38] == 11) {
                    unitData[unit][38] = 18;
                } else if (unitData[unit][39] == 11) {
                    unitData[unit][39] = 18;
                } else if (unitData[unit][40] == 11) {
                    unitData[unit][40] = 18;
                } else if (unitData[unit][41] == 11) {
                    unitData[unit][41] = 18;
                }
            } else if (level == 65) {
                if (unitData[unit][34] == 3) {
                    unitData[unit][34] = 5;
                } else if (unitData[unit][35] == 3) {
                    unitData[unit][35] = 5;
                } else if (unitData[unit][36] == 3) {
                    unitData[unit][36] = 5;
                } else if (unitData[unit][37] == 3) {
                    unitData[unit][37] = 5;
                } else if (unitData[unit][38] == 3) {
                    unitData[unit][38] = 5;
                } else if (unitData[unit][39] == 3) {
                    unitData[unit][39] = 5;
                } else if (unitData[unit][40] == 3) {
                    unitData[unit][40] = 5;
                } else if (unitData[unit][41] == 3) {
                    unitData[unit][41] = 5;
                }
            } else if (level == 70) {
                if (unitData[unit][34] == 8) {
                    unitData[unit][34] = 6;
                } else if (unitData[unit][35] == 8) {
                    unitData[unit][35] = 6;
                } else if (unitData[unit][36] == 8) {
                    unitData[unit][36] = 6;
                } else if (unitData[unit][37] == 8) {
                    unitData[unit][37] = 6;
                } else if (unitData[unit][38] == 8) {
                    unitData[unit][38] = 6;
                } else if (unitData[unit][39] == 8) {
                    unitData[unit][39] = 6;
                } else if (unitData[unit][40] == 8) {
                    unitData[unit][40] = 6;
                } else if (unitData[unit][41] == 8) {
                    unitData[unit][41] = 6;
                }
            } else if (level == 75) {
                if (unitData[unit][34] == 26) {
                    unitData[unit][34] = 7;
                } else if (unitData[unit][35] == 26) {
                    unitData[unit][35] = 7;
                } else if (unitData[unit][36] == 26) {
                    unitData[unit][36] = 7;
                } else if (unitData[unit][37] == 26) {
                    unitData[unit][37] = 7;
                } else if (unitData[unit][38] == 26) {
                    unitData[unit][38] = 7;
                } else if (unitData[unit][39] == 26) {
                    unitData[unit][39] = 7;
                } else if (unitData[unit][40] == 26) {
                    unitData[unit][40] = 7;
                } else if (unitData[unit][41] == 26) {
                    unitData[unit][41] = 7;
                }
            } else if (level == 80) {
                if (unitData[unit][34] == 0) {
                    unitData[unit][34] = 19;
                } else if (unitData[unit][35] == 0) {
                    unitData[unit][35] = 19;
                } else if (unitData[unit][36] == 0) {
                    unitData[unit][36] = 19;
                } else if (unitData[unit][37] == 0) {
                    unitData[unit][37] = 19;
                } else if (unitData[unit][38] == 0) {
                    unitData[unit][38] = 19;
                } else if (unitData[unit][39] == 0) {
                    unitData[unit][39] = 19;
                } else if (unitData[unit][40] == 0) {
                    unitData[unit][40] = 19;
                } else if (unitData[unit][41] == 0) {
                    unitData[unit][41] = 19;
                }
            }

            if (level >= 80) {
                unitData[unit][7] = 13;
            } else if (level >= 50) {
                unitData[unit][7] = 12;
            } else {
                unitData[unit][7] = 11;
            }

            defense = speed;
        } else if (unitData[unit][7] >= 20 && unitData[unit][7] < 30) {
            hp = level * 7 + 15;
            attack = level * 3 + 5;
            speed = level * 2 + 5;
            if (level == 30) {
                newSkill = 30;
            } else if (level == 35) {
                if (unitData[unit][34] == 1) {
                    unitData[unit][34] = 4;
                } else if (unitData[unit][35] == 1) {
                    unitData[unit][35] = 4;
                } else if (unitData[unit][36] == 1) {
                    unitData[unit][36] = 4;
                } else if (unitData[unit][37] == 1) {
                    unitData[unit][37] = 4;
                } else if (unitData[unit][38] == 1) {
                    unitData[unit][38] = 4;
                } else if (unitData[unit][39] == 1) {
                    unitData[unit][39] = 4;
                } else if (unitData[unit][40] == 1) {
                    unitData[unit][40] = 4;
                } else if (unitData[unit][41] == 1) {
                    unitData[unit][41] = 4;
                }
            } else if (level == 38) {
                newSkill = 28;
            } else if (level == 40) {
                if (unitData[unit][34] == 31) {
                    unitData[unit][34] = 32;
                } else if (unitData[unit][35] == 31) {
                    unitData[unit][35] = 32;
                } else if (unitData[unit][36] == 31) {
                    unitData[unit][36] = 32;
                } else if (unitData[unit][37] == 31) {
                    unitData[unit][37] = 32;
                } else if (unitData[unit][38] == 31) {
                    unitData[unit][38] = 32;
                } else if (unitData[unit][39] == 31) {
                    unitData[unit][39] = 32;
                } else if (unitData[unit][40] == 31) {
                    unitData[unit][40] = 32;
                } else if (unitData[unit][41] == 31) {
                    unitData[unit][41] = 32;
                }
            } else if (level == 50) {
                newSkill = 12;
            } else if (level == 65) {
                if (unitData[unit][34] == 4) {
                    unitData[unit][34] = 9;
                } else if (unitData[unit][35] == 4) {
                    unitData[unit][35] = 9;
                } else if (unitData[unit][36] == 4) {
                    unitData[unit][36] = 9;
                } else if (unitData[unit][37] == 4) {
                    unitData[unit][37] = 9;
                } else if (unitData[unit][38] == 4) {
                    unitData[unit][38] = 9;
                } else if (unitData[unit][39] == 4) {
                    unitData[unit][39] = 9;
                } else if (unitData[unit][40] == 4) {
                    unitData[unit][40] = 9;
                } else if (unitData[unit][41] == 4) {
                    unitData[unit][41] = 9;
                }
            } else if (level == 75) {
                newSkill = 29;
            } else if (level == 80) {
                if (unitData[unit][34] == 32) {
                    unitData[unit][34] = 33;
                } else if (unitData[unit][35] == 32) {
                    unitData[unit][35] = 33;
                } else if (unitData[unit][36] == 32) {
                    unitData[unit][36] = 33;
                } else if (unitData[unit][37] == 32) {
                    unitData[unit][37] = 33;
                } else if (unitData[unit][38] == 32) {
                    unitData[unit][38] = 33;
                } else if (unitData[unit][39] == 32) {
                    unitData[unit][39] = 33;
                } else if (unitData[unit][40] == 32) {
                    unitData[unit][40] = 33;
                } else if (unitData[unit][41] == 32) {
                    unitData[unit][41] = 33;
                }
            }

            if (newSkill > 0) {
                if (unitData[unit][34] == 0) {
                    unitData[unit][34] = newSkill;
                } else if (unitData[unit][35] == 0) {
                    unitData[unit][35] = newSkill;
                } else if (unitData[unit][36] == 0) {
                    unitData[unit][36] = newSkill;
                } else if (unitData[unit][37] == 0) {
                    unitData[unit][37] = newSkill;
                } else if (unitData[unit][38] == 0) {
                    unitData[unit][38] = newSkill;
                } else if (unitData[unit][39] == 0) {
                    unitData[unit][39] = newSkill;
                } else if (unitData[unit][40] == 0) {
                    unitData[unit][40] = newSkill;
                } else if (unitData[unit][41] == 0) {
                    unitData[unit][41] = newSkill;
                }
            }

            if (level >= 80) {
                unitData[unit][7] = 23;
            } else if (level >= 50) {
                unitData[unit][7] = 22;
            } else {
                unitData[unit][7] = 21;
            }

            magic = speed;
            mp = hp;
            defense = attack;
        } else if (unitData[unit][7] == 73) {
            mp = level * 10;
            attack = level * 3;
            magic = level * 2;
            hp = mp;
            defense = magic;
            speed = attack;
        } else if (unitData[unit][7] == 61) {
            mp = level * 10;
            speed = level * 3;
            attack = level * 2;
            hp = mp;
            defense = speed;
            magic = speed;
        } else if (unitData[unit][7] == 77) {
            mp = level * 10;
            defense = level * 3;
            speed = level * 2;
            attack = defense;
            hp = mp;
            magic = defense;
        } else {
            mp = level * 10;
            speed = level * 3;
            defense = speed;
            attack = speed;
            hp = mp;
            magic = speed;
        }

        if (hp > 999) {
            hp = 999;
        }

        if (mp > 999) {
            mp = 999;
        }

        if (attack > 300) {
            attack = 300;
        }

        if (defense > 300) {
            defense = 300;
        }

        if (magic > 300) {
            magic = 300;
        }

        if (speed > 300) {
            speed = 300;
        }

        unitData[unit][21] = hp + valueOffset;
        unitData[unit][22] = mp + valueOffset;
        unitData[unit][23] = attack + valueOffset;
        unitData[unit][24] = defense + valueOffset;
        unitData[unit][25] = magic + valueOffset;
        unitData[unit][26] = speed + valueOffset;
    }

    private static void levelUp(int unit) {
        recalcStats(unit);
        nextMode = 10;
        levelUpUnit = unit;
        levelUpFlag = 1;
    }
}
