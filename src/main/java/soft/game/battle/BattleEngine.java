package soft.game.battle;

import android.graphics.Rect;

import java.io.File;

public final class BattleEngine {
	// Random offset applied to stored values so they do not appear in plain form.
	private static int valueOffset = (int) (Math.random() * 8999D) + 1000;
	public static String displayText = "0";
	public static String secondFile = "0";
	public static String thirdFile = "0";
	public static String detailText = "0";
	public static String statusText = "0";
	public static boolean enabled = true;
	public static int selectedSlot = 0;
	public static float scaleX = 1f;
	public static float scaleY = 1f;
	public static float screenWidth = 800.0F;
	public static float designHeight = 480.0F;
	public static int baseX = 0;
	public static int baseY = 0;
	public static int count = 0;
	public static int eventCount = 0;
	public static int playerCount = 1;
	public static int scrollX = 0;
	public static int scrollY = 0;
	/**
	 * Rows are unit slots. Columns 3 and 4 hold the pixel position, and columns 5 and 6 hold the
	 * grid column and row.
	 */
	public static int[][] unitData = new int[GameData.defaultSpeed][60];
	public static int[] actionQueue = new int[GameData.defaultSpeed];
	public static int[] skillLevels = new int[GameData.defaultSpeed];
	public static int[] indices = new int[GameData.defaultSpeed];
	public static int castSpellId = 0;
	public static int cursorRow = 0;
	public static int cursorRow2 = 0;
	public static int cursorCol = 0;
	public static int attackX = 0;
	public static int attackY = 0;
	public static int reservedA = 0;
	public static int reservedB = 0;
	public static int[] actionType = new int[30];
	/**
	 * Sized from actionType, so these three arrays always share one length.
	 */
	public static int[] actionX = new int[actionType.length];
	public static int[] actionY = new int[actionType.length];
	public static int[] bonusType = new int[20];
	/**
	 * Sized from bonusType, so these three arrays always share one length.
	 */
	public static int[] bonusValue = new int[bonusType.length];
	public static int[] bonusTimer = new int[bonusType.length];
	/**
	 * The first index is the row, from 0 to 23, and the second is the column, from 0 to 31.
	 */
	public static int[][] terrain = new int[24][32];
	public static int[][] occupancy = new int[24][32];
	public static int[][] reachMap = new int[24][32];
	public static int[][] spawnGrid = new int[24][32];
	public static boolean awaitingTarget = true;
	public static boolean busy = false;
	public static int currentUnit = 0;
	private static int pendingCount = 0;
	private static int animSpeed = 20;
	private static int scrollSpeed = 25;
	public static boolean ready = true;
	public static boolean actionDone = false;
	public static boolean actorPending = false;
	public static int cursorX = 0;
	public static int cursorY = 0;
	public static int[] lastX = new int[GameData.defaultSpeed];
	public static int[] lastY = new int[GameData.defaultSpeed];
	private static int currentIndex = 0;
	private static int maxTimer = 1000;
	private static int boardLimitY = 600;
	private static int resetDelay = 10;
	public static int endIndex = GameData.baseOffset + 10;
	private static int animFrame = 0;
	private static int actionTimer = 0;
	private static int animCount = 0;
	public static int attackCount = 0;
	public static int alertX = 0;
	public static int alertY = 0;
	public static int lives = 0;
	public static int activeUnit2 = 0;
	public static boolean autoPlay = false;
	public static int attackX2 = 0;
	public static int attackY2 = 0;
	public static boolean awaitingSkill = false;
	public static int selectX = 0;
	public static int hoverTower = 0;
	public static boolean cancelled = false;
	public static boolean hasPendingAction = false;
	public static int floatIndex = 0;
	/**
	 * Must keep the same length as floatX, floatY and floatTypes, which are sized on their own.
	 */
	public static String[] floatTexts = { "", "", "", "", "", "", "", "", "", "" };
	public static int[] floatX = new int[10];
	public static int[] floatY = new int[10];
	public static int[] floatTypes = new int[10];
	public static boolean actionPending = false;
	public static boolean hasMoveInfo = false;
	public static int lastTouchX = 0;
	public static int lastTouchY = 0;
	public static int selectionMode = 0;
	public static int nextMode = 0;
	public static int activeUnit3 = -1;
	public static int flag = 0;
	public static boolean isInitialized = false;
	public static boolean autoSaveRequested = false;
	public static boolean isTransitioning = false;
	private static int[] pendingArgs = new int[20];
	private static int pendingArgCount = 0;
	public static int activeUnit = 0;
	public static int inventoryColumn = 0;
	private static int[] dirtyFlags = new int[GameData.baseOffset];
	private static int actionCooldown = 0;
	private static int delayTicks = 0;
	private static int hintIndex = 0;
	private static int hintTimer = 0;
	private static int frameTimer = 0;
	public static int pendingUnit = 0;
	public static int pendingKind = 0;
	private static int tickCounter = 0;
	public static int[] inventory = new int[5];
	public static String[] rewardNames = new String[5];
	public static String[] rewardIcons = new String[5];
	public static String[] rewardDescs = new String[5];

	/**
	 * Adds the per-process offset, which lies between 1000 and 9998 and is drawn once when the
	 * class loads; decodeIndex removes it exactly. An encoded value only decodes correctly in the
	 * run that encoded it.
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
		if (GameData.storageMode == 1) {
			dirPath = "/sdcard/sample-studio/game/xlcs/Auto";
		} else {
			dirPath = String.valueOf(GameData.storagePath) + "/Auto";
		}
		if (new File(dirPath).exists()) {
			File[] files = new File(dirPath).listFiles();
			long newest = 0L;
			for (int idx = 0; idx < files.length; idx++) {
				if (files[idx].isFile()) {
					String name = files[idx].getName();
					long modified = files[idx].lastModified();
					// A file newer than every file seen so far in this scan pushes the held names
					// down one place and takes the first; the fifth name drops off. Older files
					// only fill places still holding "0", so places two to five are not ordered by
					// age.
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
			if (displayText != "") {
				// The newest file name must be a plain decimal integer, or parseInt throws.
				GameData.lastAutoSave = Integer.parseInt(displayText);
				return;
			}
		}
		GameData.lastAutoSave = 0;
	}

	public static void placeUnit(int unit, int col, int row, int mode) {
		unitData[unit][3] = columnToX(col);
		unitData[unit][4] = rowToY(row);
		unitData[unit][5] = col;
		unitData[unit][6] = row;
		unitData[unit][14] = mode;
		unitData[unit][50] = 0;
		// Column 51 set to 1 marks the slot as placed. For the ten slots starting at
		// GameData.baseOffset, this makes tryStartWave refuse to start.
		unitData[unit][51] = 1;
	}

	/**
	 * Writes only indexes 0 to 10 of pendingArgs; the rest keep earlier values. It also overwrites
	 * GameData.moveSpeed with actionType and sets pendingStage to 11, the same stage tryStartWave
	 * sets.
	 */
	public static void setPendingAction(int actionType, int unitId, int arg2, int arg3, int arg4, int arg5,
                                        int arg6, int arg7, int arg8, int arg9, int arg10) {
		pendingArgs[0] = actionType;
		pendingArgs[1] = unitId;
		pendingArgs[2] = arg2;
		pendingArgs[3] = arg3;
		pendingArgs[4] = arg4;
		pendingArgs[5] = arg5;
		pendingArgs[6] = arg6;
		pendingArgs[7] = arg7;
		pendingArgs[8] = arg8;
		pendingArgs[9] = arg9;
		pendingArgs[10] = arg10;
		GameData.moveSpeed = actionType;
		ready = false;
		autoSaveRequested = false;
		isInitialized = true;
		isTransitioning = false;
		GameData.pendingStage = 11;
	}

	private static void tryStartWave(int unitId, int type, boolean force) {
		boolean ok = true;
		int idx = GameData.baseOffset + 10;
		for (int i = GameData.baseOffset; i < idx; i++) {
			if (unitData[i][51] > 0) {
				ok = false;
			}
		}
		// The message is set here, but the method does not return yet; the reload check below can
		// still fail, and the message stays set.
		if (!ok) {
			GameMessage.messageType = 5;
			GameMessage.messageText = TextTables.downloadMessages[25];
		}
		// Type 0 needs needsReload to be non-zero; every other type fails when needsReload is 1.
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
		for (int i = 0; i < GameData.baseOffset; i++) {
			if (i == unitId) {
				continue;
			}
			if (unitData[i][0] == 1) {
				int ox = unitData[i][3];
				int oy = unitData[i][4];
				int dx = Math.abs(px - ox);
				int dy = Math.abs(py - oy);
				// Each other slot below GameData.baseOffset with column 0 set to 1 must be within
				// 800 units across and 480 units down of unitId, on each axis separately.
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
		// even when that check then refuses to leave.
		for (int i = 0; i < GameData.baseOffset; i++) {
			unitData[i][17] = 0;
			unitData[i][18] = 0;
			unitData[i][14] = 0;
		}
		actionDone = false;
		awaitingSkill = false;
		actionPending = false;
		autoPlay = false;
		boolean allClear = true;
		// With force, leaving also needs two things: no slot from GameData.baseOffset + 10 up to
		// defaultSpeed has column 0 set to 1, and column 3 is zero in the first ten rows of
		// GameData.statusText.
		if (force) {
			idx = GameData.baseOffset + 10;
			boolean noUnits = true;
			for (int i = idx; i < GameData.defaultSpeed; i++) {
				if (unitData[i][0] == 1) {
					noUnits = false;
				}
			}
			if (GameData.statusText[0][3] != 0 || GameData.statusText[1][3] != 0
					|| GameData.statusText[2][3] != 0 || GameData.statusText[3][3] != 0
					|| GameData.statusText[4][3] != 0) {
				noUnits = false;
			}
			if (GameData.statusText[5][3] != 0 || GameData.statusText[6][3] != 0
					|| GameData.statusText[7][3] != 0 || GameData.statusText[8][3] != 0
					|| GameData.statusText[9][3] != 0) {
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
		// Only types 0 and 1 advance moveSpeed, which is capped at 32.
		if (type == 0) {
			GameData.moveSpeed++;
			if (GameData.moveSpeed > 32) {
				GameData.moveSpeed = 32;
			}
		} else if (type == 1) {
			GameData.moveSpeed++;
			if (GameData.moveSpeed > 32) {
				GameData.moveSpeed = 32;
			}
		}
		// Clears columns 27 and 28 for slots 0 to 9 only, whatever GameData.baseOffset is.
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
		currentUnit = 1;
		currentIndex = 0;
		endIndex = GameData.baseOffset + 10;
		autoSaveRequested = true;
		ready = true;
		isTransitioning = true;
		GameData.netConnected = true;
		GameData.pendingStage = 11;
	}

	/**
	 * count and eventCount are half the extra width and height beyond the 800 by 480 design size.
	 * Example: scaleX 1.5 gives a width of 1200, so count is 200. Scales below 1 make both values
	 * negative.
	 */
	public static void computeCenterOffsets() {
		int scaledWidth = (int) (800 * scaleX);
		int scaledHeight = (int) (480 * scaleY);
		baseX = 400;
		baseY = 240;
		count = (int) Math.floor((scaledWidth - 800) * 0.5);
		eventCount = (int) Math.floor((scaledHeight - 480) * 0.5);
	}

	public static boolean isInsideButton(int hotspotIndex, int touchX, int touchY) {
		int x = (int) Math.floor(GameData.hotspotRects[hotspotIndex][0] * scaleX);
		int y = (int) Math.floor(GameData.hotspotRects[hotspotIndex][1] * scaleY);
		int w = (int) Math.floor(GameData.hotspotRects[hotspotIndex][2] * scaleX);
		int h = (int) Math.floor(GameData.hotspotRects[hotspotIndex][3] * scaleY);
		// android Rect takes left, top, right and bottom, so entries 2 and 3 of a hotspot row are
		// read as the right and bottom edges in design units, not as a width and height. contains
		// counts the left and top edges as inside and the right and bottom edges as outside.
		Rect rect = new Rect(x, y, w, h);
		return rect.contains(touchX, touchY);
	}

	/**
	 * Three stacked rows between x 289 and 514 in design units, split at y 68, 140, 212 and 288. A
	 * touch on a shared edge goes to the lower row because bottom edges are excluded. Any other
	 * point, even one outside every row, returns 4.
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
	 * Returns 1 for above, 2 left, 3 right, 4 below, 5 the cell itself and 0 for a miss. Cells are
	 * 100 by 85 design units, and scroll is added before scaling.
	 */
	public static int hitTestBoardCell(int x, int y, int col, int row, int scrollX, int scrollY) {
		// Clamping keeps every neighbour inside the 32 by 24 board, so a unit at column 0 or 1 is
		// tested as if it stood at column 2.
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
		// Neighbour boxes sit 50 units away from the cell. Example for col 5, row 5: the cell
		// spans x 500..600 and y 425..510. The left box spans x 350..450, the right box x
		// 650..750, the top box y 290..375 and the bottom box y 560..645.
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
		// Checked last. Its margins of 14 and 17 units are smaller than the 50-unit gaps, so it
		// never overlaps a neighbour box.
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
		// Codes differ from hitTestBoardCell. Here 1 to 3 are the upper row from left to right, 4
		// is left, 5 is right, 6 to 8 are the lower row, 9 is the cell itself and 0 is a miss.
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
	 * An odd-length input loses its last character, and a pair that is not hex leaves that byte at
	 * 0. Example: "4142" gives "AB". GameData.hitCount rises once per call.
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
			str = hex;
		}
		return str;
	}
}
