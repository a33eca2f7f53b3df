package soft.game.battle;

/**
 * Fields 9, 12, 13, 21 to 26 and 29 of each unitData row hold the real value plus valueOffset, so
 * every read must subtract it and every write must add it back.
 */
public final class BattleEngine {
	// stored stat values are shifted by this random offset
	private static int valueOffset = (int) (Math.random() * 8999.0) + 1000;
	public static String zeroText = "0";
	public static boolean enabled = true;
	public static float scaleX = 1.0f;
	public static int count = 0;
	public static int eventCount = 0;
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static int[][] unitData;
	public static int[] actionQueue;
	public static int[] skillLevels;
	public static int[] indices;
	public static int castSpellId;
	public static int attackX;
	public static int attackY;
	public static int[] actionType;
	public static int[] actionX;
	public static int[] actionY;
	public static int[] bonusType;
	public static int[] bonusValue;
	public static int[] bonusTimer;
	public static int[][] terrain;
	public static int[][] occupancy;
	public static int[][] reachMap;
	public static int[][] spawnGrid;
	public static boolean awaitingTarget;
	public static boolean busy;
	public static int currentUnit;
	private static int scrollSpeed;
	public static boolean restoreRequested;
	public static boolean actionDone;
	public static boolean actorPending;
	public static int cursorX;
	public static int cursorY;
	public static int[] lastX;
	public static int[] lastY;
	private static int currentIndex;
	public static int endIndex;
	public static int floatIndex;
	public static String[] floatTexts;
	public static int[] floatX;
	public static int[] floatY;
	public static int[] floatTypes;
	public static boolean actionPending;
	public static int selectionMode;
	public static boolean isInitialized;
	public static boolean autoSaveRequested;
	public static boolean isTransitioning;
	private static int[] pendingArgs;
	private static int attackCount;
	private static int delayTicks;
	private static int hintIndex;
	private static int hintTimer;
	public static int pendingUnit;
	public static int pendingKind;
	private static int frameTimer;
	public static int[] inventory;

	/**
	 * Marks spell targets around the spellSource unit, which is 1-based. A negative spell id only
	 * clears the reach map and marks nothing.
	 */
	private static void markSpellTargets(int attacker, int slot, int spellSource) {
		clearReachable();
		int spellId = unitData[attacker][slot];
		if (spellId < 0) {
			return;
		}
		int target = 0;
		if (spellId > 0) {
			// Field 3 of the spell's comma-separated entry is the target kind. Kind 2 hits a 3x3
			// area, and any other kind hits a single tile.
			target = Integer.parseInt(GameData.monsterNames[spellId - 1].split(",")[3]);
		}
		int tx = unitData[spellSource - 1][5];
		int ty = unitData[spellSource - 1][6];
		spawnGrid = null;
		spawnGrid = new int[24][32];
		// The area is clipped to the 32x24 map, and tiles with terrain 2 are skipped. A unit at
		// (0,0) therefore gets at most 4 tiles.
		if (target == 2) {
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
							spawnGrid[yy][xx] = spellId;
						} else {
							// Spell id 0 has no data entry, so 9999 marks the tile instead.
							spawnGrid[yy][xx] = 9999;
						}
						bonusType[queueIndex] = 1;
						// The queued effect positions are pixel top-left corners: 100 px per
						// column, 85 px per row.
						bonusValue[queueIndex] = (xx * 100);
						bonusTimer[queueIndex] = (yy * 85);
						queueIndex++;
					}
				}
			}
		} else {
			if (spellId > 0) {
				spawnGrid[ty][tx] = spellId;
			} else {
				spawnGrid[ty][tx] = 9999;
			}
			bonusType[0] = 1;
			bonusValue[0] = (tx * 100);
			bonusTimer[0] = (ty * 85);
		}
	}

	public static int tileCenterX(int tile) {
		// Returns the pixel centre of a column, for example tile 0 gives 50 and tile 3 gives 350.
		return ((tile + 1) * 100) - 50;
	}

	// pans the view around the map, then starts the stage's script
	public static void updateIntroScroll() {
		// hintTimer runs as a sequence of phases: 0 pans left to -2400, 1 pans up to -1568, 2 and
		// 3 pan back to 0, and 4 is finished. Each bound is clamped so that overshoot never
		// carries into the next phase.
		if (hintTimer == 0) {
			if ((delayTicks -= scrollSpeed) < -2400) {
				delayTicks = -2400;
				hintTimer = 1;
			}
		} else if (hintTimer == 1) {
			if ((hintIndex -= scrollSpeed) < -1568) {
				hintIndex = -1568;
				hintTimer = 2;
			}
		} else if (hintTimer == 2) {
			if ((delayTicks += scrollSpeed) > 0) {
				delayTicks = 0;
				hintTimer = 3;
			}
		} else if (hintTimer == 3 && (hintIndex += scrollSpeed) > 0) {
			hintIndex = 0;
			GameData.introScrolling = false;
			hintTimer = 4;
			// Only stages 27, 10 and 16 start a script once the pan has finished.
			if (GameData.stage == 27) {
				GameData.textLength = StoryData.scripts[34].length;
				GameData.targetIndex = 34;
				GameData.queueHead = 0;
			} else if (GameData.stage == 10) {
				GameData.textLength = StoryData.scripts[36].length;
				GameData.targetIndex = 36;
				GameData.queueHead = 0;
			} else if (GameData.stage == 16) {
				GameData.textLength = StoryData.scripts[37].length;
				GameData.targetIndex = 37;
				GameData.queueHead = 0;
			}
		}
		scrollX = delayTicks;
		scrollY = hintIndex;
	}

	public static int tileCenterY(int tile) {
		// Returns the pixel centre of a row, for example tile 2 gives 3*85-42 = 213.
		return ((tile + 1) * 85) - 42;
	}

	// looks for a free tile next to the unit; returns "unit,row,col,0", or "" if none fits
	private static String findAdjacentTile(int unit, int other) {
		int found = -1;
		int x = unitData[unit][5];
		int row = unitData[unit][6];
		// Offsets are clamped to the map edge. At x = 0 the "left" column equals the unit's own
		// column.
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
		// Tiles are tried in a fixed order. First comes the other unit's own tile when it sits
		// directly left, right, above or below. Then come free walkable tiles (terrain 1,
		// occupancy 0) at distance 1, then at distance 2 when the other unit's field 11 exceeds 1,
		// then at distance 3 when it exceeds 2.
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
		// The result puts the row before the column.
		return found >= 0
				? new StringBuilder(String.valueOf(found)).append(",").append(row).append(",").append(col).append(",0")
				.toString() : "";
	}

	public static void restoreSavedState() {
		PathFinder.found = true;
		// Resume path: the first player unit (index below baseOffset) that is alive and has not
		// acted becomes current. currentUnit is 1-based.
		if (restoreRequested) {
			restoreRequested = false;
			isTransitioning = false;
			refreshOccupancy();
			int active = 0;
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
				activateUnit2();
			}
			if (awaitingTarget) {
				// The scroll makes the chosen unit's pixel position land at screen offset (400,
				// 240).
				scrollX = (0 - (unitData[currentUnit - 1][3] - 400));
				scrollY = (0 - (unitData[currentUnit - 1][4] - 240));
			} else {
				scrollX = (0 - (unitData[0][3] - 400));
				scrollY = (0 - (unitData[0][4] - 240));
			}
		} else if (isInitialized) {
			isInitialized = false;
			// pendingArgs layout: [1],[2] scroll; [3] 1-based unit; [4]-[6] script state; [7] 1 if
			// the unit had already acted; [8],[9] cursor; [10] endIndex.
			scrollX = (0 - pendingArgs[1]);
			scrollY = (0 - pendingArgs[2]);
			// Units numbered above baseOffset are not player-controlled, so they resume through
			// actorPending and currentIndex.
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
			restoreRequested = false;
			endIndex = pendingArgs[10];
			cursorX = pendingArgs[8];
			cursorY = pendingArgs[9];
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
			activateUnit2();
		}
		// currentUnit must be at least 1 by this point, whichever branch ran.
		lastX[currentUnit - 1] = unitData[currentUnit - 1][5];
		lastY[currentUnit - 1] = unitData[currentUnit - 1][6];
	}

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
		// Offset-encoded fields are reset to valueOffset, meaning zero, not to a raw 0.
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
		// attackCount stays at 1 after the first call, so later calls award nothing until
		// something else resets it.
		if (attackCount == 0) {
			attackCount = 1;
			// Only a player unit gains experience, and only from a unit at or above baseOffset.
			if (unit >= 0 && unit < GameData.baseOffset && enemy >= GameData.baseOffset) {
				int level = unitData[unit][9] - valueOffset;
				int enemyLevel = unitData[enemy][9] - valueOffset;
				int exp = unitData[unit][29] - valueOffset;
				int reward = unitData[enemy][29] - valueOffset;
				if (GameData.stage >= 9) {
					// From stage 9 on the reward is 1.5 times, truncated: 25 becomes 37.
					reward = (int) (reward + reward * 0.5);
				}
				if (exp < 0) {
					exp = 0;
				}
				if (reward < 0) {
					reward = 0;
				}
				// For example, with enemy level 5, levels up to 15 get the full reward, 16 to 20
				// get half, and higher levels get 0.
				int fullLimit = enemyLevel + 10;
				int halfLimit = enemyLevel + 15;
				if (level <= fullLimit) {
					// Units at level 0 or 99 never gain experience and show 0.
					if (level > 0 && level < 99) {
						addFloatText(unit, 2, reward);
						int total = reward + exp;
						if (total >= GameData.expTable[level]) {
							int next = level + 1;
							int capped = next > 99 ? 99 : next;
							unitData[unit][9] = capped + valueOffset;
							// On level-up any experience beyond the threshold is dropped, and
							// experience restarts at zero.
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
						// Halving truncates: a reward of 25 gives 12.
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
	 * Marks a diamond of tiles within Manhattan distance field 10 (move) of the tile, then within
	 * field 11 (attack) for targets. Each row widens by one column until tileY and narrows
	 * afterwards.
	 */
	private static void markMoveRange(int tileX, int tileY) {
		refreshOccupancy();
		reachMap = null;
		reachMap = new int[24][32];
		int index = currentUnit - 1;
		int baseZero = GameData.baseOffset + 10;
		if (index < 0) {
			return;
		}
		// This local count shadows the static count, which is left unchanged.
		int count = 0;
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
					// When the range exceeds 2, the single-tile top and bottom tips are skipped.
					// For example, with range 3 at row 10, rows 7 and 13 mark nothing.
					if ((bottom <= 2) || (left != right2)) {
						boolean ok2 = true;
						if (left2 < 0) {
							ok2 = false;
						} else if (left2 > 31) {
							ok2 = false;
						}
						if (ok2) {
							if ((terrain[top2][left2] == 2) == false) {
								// Marker types: 2 is the unit's own tile, 1 is free or held by the
								// unit, 3 is held by another unit and not reachable, 4 is an
								// attack target.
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
			if (top2 < tileY) {
				left--;
				right2++;
			} else {
				left++;
				right2--;
			}
		}
		// The attack pass is skipped while paused. Its markers continue after the move markers in
		// the same arrays.
		if (!GameData.paused) {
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
							if (ok4 && ((terrain[top4][left4] == 2) == false) && (occupancy[top4][left4] >= baseZero)) {
								reachMap[top4][left4] = 1;
								actionType[count] = 4;
								actionX[count] = (left4 * 100);
								actionY[count] = (top4 * 85);
								count++;
								// Only the last target found is kept in slot 0.
								actionQueue[0] = occupancy[top4][left4];
								indices[0] = top4;
								skillLevels[0] = left4;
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
	 * Floating texts form a 10-slot ring, so the eleventh text overwrites the oldest. The prefix
	 * depends on type: 0 gives "-", 3 gives "p", 2 gives "e", and anything else gives "+".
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
		floatX[floatIndex] = unitData[unit][5] * 100;
		floatY[floatIndex] = unitData[unit][6] * 85;
		if (++floatIndex > 9) {
			floatIndex = 0;
		}
	}

	public static void castSpell(int slot) {
		// Slots 1 to 5 pick an inventory entry, slot 9 ends the current unit's turn, and any other
		// value is ignored.
		int value = slot - 1;
		if ((value < 0) || (value >= 5)) {
			if (slot == 9) {
				if (currentUnit > 0) {
					unitData[currentUnit - 1][14] = 1;
					cursorX = unitData[currentUnit - 1][5];
					cursorY = unitData[currentUnit - 1][6];
					actionDone = true;
				}
				GameMessage.line1 = "";
				GameMessage.line2 = "";
				actionPending = false;
			}
			return;
		}
		if ((inventory[value] <= 0) || (pendingUnit <= 0)) {
			return;
		}
		// Inventory entries are 1-based unit numbers, and 0 or less means empty.
		int target = inventory[value] - 1;
		int attacker = pendingUnit - 1;
		// The caster is set to state 2 before the mana check, so it stays set even when the cast
		// fails.
		unitData[attacker][14] = 2;
		int spellId = unitData[attacker][pendingKind];
		String[] fields = GameData.monsterNames[spellId - 1].split(",");
		int spellType = Integer.parseInt(fields[7]);
		int cost = Integer.parseInt(fields[5]);
		int mana = unitData[attacker][13] - valueOffset;
		int healEffect = 0;
		// Mana is deducted only if enough remains. A cost of 0 or less always succeeds.
		if (cost > 0) {
			mana -= cost;
			if (mana >= 0) {
				unitData[attacker][13] = mana + valueOffset;
			}
		} else {
			mana = 0;
		}
		if (mana >= 0) {
			if (spellId == 30) {
				// Spell 30 clears field 27 on the target instead of healing it.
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
				// The shown amount is the real gain after the cap: at 90 of 100 HP, healing 30
				// shows 10.
				healEffect = newHp - oldHp;
				if (healEffect > 0) {
					tickSpecialUnit();
				} else {
					healEffect = 0;
				}
				addFloatText(target, 1, healEffect);
			}
			actionDone = false;
			actionPending = false;
			GameMessage.cursor = 0;
			attackX = (unitData[target][5] * 100);
			attackY = (unitData[target][6] * 85);
			castSpellId = spellId;
			frameTimer = spellType;
			GameData.spellEffect = spellType;
			GameMessage.line1 = "";
			GameMessage.line2 = "";
			nextUnitTurn();
		} else {
			GameMessage.mode = 5;
			// Shows the insufficient-mana message, and the turn does not advance.
			GameMessage.line1 = "法术值不足.";
		}
	}

	private static void setUnitFlag(int unit, int value) {
		unitData[unit][8] = value;
	}

	public static boolean buildStateStrings() {
		GameData.saveLines[0] = "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&";
		for (int unit = 0; unit < GameData.defaultSpeed; unit++) {
			StringBuffer buffer = new StringBuffer();
			for (int field = 0; field < 60; field++) {
				int value;
				// Offsets are removed so that the saved text holds real values.
				if ((field == 12) || (field == 13) || (field == 9) || (field == 29)) {
					value = unitData[unit][field] - valueOffset;
				} else if ((field > 20) && (field < 27)) {
					value = unitData[unit][field] - valueOffset;
				} else {
					value = unitData[unit][field];
				}
				if (field < 59) {
					buffer.append(new StringBuilder(String.valueOf(value)).append("&").toString());
				} else {
					buffer.append(value);
				}
			}
			GameData.saveLines[unit + 1] = buffer.toString();
		}
		return true;
	}
}
