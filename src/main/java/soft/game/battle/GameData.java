/*
 * Holds the battle game's whole state in static fields, in a class with no instances. It covers
 * option values from the settings file, screen and flow flags, request flags and numbers that the
 * main loop acts on, download and save handles, and fixed tables of comma-separated rows.
 * loadStage turns the raw text of one map part into the engine's terrain, units and spawn slots,
 * and also writes the map properties held here. dialogLines must therefore be filled before
 * loadStage is called.
 */
package soft.game.battle;

import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * The game's shared state: settings, the screen and request flags that GameLoop serves, the
 * download, the saves and the map. Everything is static, like BattleEngine.
 */
public final class GameData {
	// Settings, in the token order of files/config.ini
	public static int configR = 0;
	/**
	 * In the token order above, configR is token 0 and this is token 1; both audio options default
	 * to 1.
	 */
	public static int soundEffectsOn = 1;
	public static int musicOn = 1;
	public static int saveSlot = 0;
	/**
	 * Named by position: these hold tokens 4, 5 and 6 of the settings.
	 */
	public static int settingToken4 = 0;
	public static int settingToken5 = 0;
	public static int settingToken6 = 0;
	public static int widescreen = 0;
	public static int screenRotated = 0;
	public static int selectedIndex = 0;
	public static int jpegImages = 1;
	public static int scrollOffset = 0;
	public static int settingToken12 = 0;
	/**
	 * Token 13 in this order, the same token that optionEnabled stands for as a boolean.
	 */
	public static int manualCommands = 0;
	public static int baseCount = 0;
	public static int counter = 0;
	public static int levelUpCount = 0;
	public static int selectedItem = 0;
	/** The manual-command option: settings token 13. */
	public static boolean optionEnabled = false;

	// Screen and flow
	public static int pendingStage = 0;
	public static int cursorIndex = 0;
	/** Pack source: 0 = a pack file on disk, else the pack named in assets/config.ini. */
	public static int packSource = 0;
	public static boolean gameOver = false;
	public static boolean mapMenuOpen = false;
	/** The intro pan is running, so the camera does not follow the current unit. */
	public static boolean introScrolling = false;
	public static boolean enabled = false;
	public static boolean active = false;
	public static String titleText = "";
	public static int lastEvent = 0;
	public static int volumeBarWidth = 0;
	public static int experience = 0;

	// Requests that GameLoop serves and clears
	public static boolean settingsSaveRequested = false;
	/**
	 * A flag that is already true stays true, so two requests of one kind made before they are
	 * served give a single action.
	 */
	public static boolean quickSaveRequested = false;
	public static boolean screenshotRequested = false;
	public static boolean saveGameRequested = false;
	public static boolean loadListRequested = false;
	public static boolean saveListRequested = false;
	public static boolean loadGameRequested = false;
	public static boolean joystickRequested = false;
	public static boolean mapBackgroundRequested = false;
	public static boolean websiteRequested = false;
	public static boolean packInstallRequested = false;
	public static boolean purchaseRequested = false;
	public static boolean downloadRequested = false;
	/**
	 * The number requests start at 0 and carry a value rather than a yes or no.
	 */
	public static int musicRequest = 0;
	public static int currentScene = 0;
	/** Sound cue for game.playSound. */
	public static int soundRequest = 0;
	public static int volumeRequest = 0;
	public static int mapPartRequest = 0;
	public static int videoRequest = 0;

	// Download
	public static int queueTail = 0;
	/**
	 * Single static handles, so only one resource stream and one save file can be held through
	 * GameData at a time.
	 */
	public static InputStream resourceStream = null;
	public static RandomAccessFile saveFile = null;
	public static int lastKey = 0;
	public static int loadProgress = 0;

	// Saves
	public static int zoomLevel = 0;
	public static int cacheSize = 8;
	public static int difficulty = 5;
	/** Number of the newest auto-save, 1..30. */
	public static int lastAutoSave = 0;
	/** Internal storage root, getFilesDir() + "/". */
	public static String statusText = "";
	/** Asset path of the video to play. */
	public static String videoFile = "";
	public static String hardMode = "";
	public static int mapOffsetY = 0;
	/** Save digits and separators, and what the save files hold in their place. */
	public static String[] numberGlyphs = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "-", "&", "|", "," };
	/**
	 * Fourteen entries, the same count as numberGlyphs, so the two arrays line up index by index.
	 */
	public static String[] fontKeys = { "q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "a", "s", "d", "f" };

	// The map and its units
	/** Party rows: 0-2 heroes, 3-5 pets. */
	public static final int baseOffset = 6;
	/** Rows of BattleEngine.unitData: the party, ten NPC rows, then the enemies. */
	public static final int defaultSpeed = 30;
	/** Current map number, 1..32. */
	public static int mapNumber = 1;
	/**
	 * Written by the M line of each map in loadStage, together with exitNeedsClear, needsReload
	 * and hitCount. A map without an M line leaves the previous map's values in place.
	 */
	public static boolean battleMode = false;
	public static boolean exitNeedsClear = false;
	public static int needsReload = 0;
	public static boolean netConnected = false;
	public static int hitCount = 0;
	public static int lastSelection = 0;
	public static int spellEffect = 0;
	public static int textLength = 0;
	/**
	 * Starts at -1, while the other indices here start at 0.
	 */
	public static int targetIndex = -1;
	public static int queueHead = 0;
	/** Per-unit save rows: [0] the header, [1..defaultSpeed] the units. */
	public static String[] mapNames = new String[defaultSpeed + 1];
	/** The spawn table: type, column, row and spawns left, per slot. */
	public static int[][] slotStates = new int[10][4];
	/** Raw lines of R.raw.data(part), ten to a group. */
	public static String[][] dialogLines = null;
	/** Button rectangles in design pixels: left, top, right, bottom. */
	public static int[][] hotspotRects = new int[0][4];

	// Tables, comma-separated rows in the style of TextTables
	/**
	 * Unit definitions, comma-separated: name, element, present, class, facing, column, row,
	 * state or dialogue script, move range, attack range, target, three sprite fields, HP, MP,
	 * attack, magic attack, defence, magic defence, large, level, eight skills, eight items,
	 * experience reward, three drops and their chances, death script flag and index, HP bonus and
	 * damage floor. Rows 0-2 are the heroes, 3-5 the pets, 10-49 NPCs, from 50 the monsters.
	 */
	public static final String[] unitTable = {
			"主角,1,1,1,3,0,0,0,2,1,0,0,0,0,30,13,13,13,2,3,0,1,1,0,0,0,0,0,0,0,1,1,2,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0",
			"法师,2,1,11,3,0,0,0,2,1,0,0,0,0,15,30,8,16,2,4,0,1,11,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0",
			"术师,3,1,21,3,0,0,0,2,1,0,0,0,0,22,22,9,12,2,3,0,1,10,28,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0",
			"灵兽,1,0,73,3,0,0,0,2,1,0,0,0,0,100,100,20,20,6,6,0,10,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0",
			"灵狐,2,0,61,3,0,0,0,2,1,0,0,0,0,100,100,18,22,5,7,0,10,11,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0",
			"灵鹤,4,0,77,3,0,0,0,2,1,0,0,0,0,100,100,16,20,5,8,0,10,10,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0",
			null,
			null,
			null,
			null,
			"老人,0,1,100,3,0,0,1,2,1,0,0,0,0,50,0,5,5,5,5,0,5,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0",
			"村民,0,1,100,3,0,0,17,2,1,0,0,0,0,50,0,5,5,5,5,0,5,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0",
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			"幽灵,4,1,30,3,0,0,0,2,1,0,0,0,0,20,0,9,6,1,1,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,25,1,3,0,40,20,0,0,0,0,0",
			"蛤蟆,3,1,30,3,0,0,0,2,1,0,0,0,0,30,0,11,6,2,1,0,3,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,40,2,0,0,40,0,0,0,0,0,0",
			"血魔兽,1,1,30,3,0,0,0,2,1,0,0,0,0,120,0,16,10,4,3,1,8,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,150,4,0,0,100,0,0,0,0,0,0",
			"小幽灵,4,1,30,3,0,0,0,2,1,0,0,0,0,12,0,6,4,1,1,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,25,0,0,0,0,0,0,0,0,0,0"
	};
	/**
	 * Skills by id - 1: name, target, unused, area (2 = 3x3), kind (0, 11, 12, 13 physical, 6
	 * poison, 8 paralyse, others magic), MP cost, power (or the heal amount), sound. Ids 10, 28, 29
	 * and 30 heal; 30 also cures poison.
	 */
	public static final String[] skillTable = {
			"重击,单体,0,1,0,0,2,2",
			"旋风斩,群体,0,2,0,5,3,3",
			"火球术,单体,0,1,1,6,4,4",
			"冰封术,单体,0,1,2,7,1,5",
			"落雷术,单体,0,1,3,9,2,1",
			"毒雾,单体,0,1,6,10,3,2",
			"定身术,单体,0,1,8,4,4,3",
			"烈焰,群体,0,2,1,5,1,4",
			"寒冰阵,群体,0,2,2,6,2,5",
			"回春术,单体,0,1,9,8,30,1",
			"法术弹,单体,0,1,4,9,4,2",
			"狂风,单体,0,1,12,10,1,3",
			"裂地斩,单体,0,1,11,11,2,4",
			"穿心刺,单体,0,1,13,5,3,5",
			"雷霆万钧,单体,0,1,3,7,4,1",
			"天罡剑气,单体,0,1,0,8,1,2",
			"流星火雨,群体,0,2,1,9,2,3",
			"冰魄,单体,0,1,2,10,3,4",
			"地裂,单体,0,1,4,11,4,5",
			"毒龙,单体,0,1,6,13,1,1",
			"封穴,单体,0,1,8,7,2,2",
			"破军,单体,0,1,13,8,3,3",
			"天雷破,单体,0,1,3,9,4,4",
			"横扫千军,群体,0,2,0,10,1,5",
			"万剑诀,群体,0,2,11,12,2,1",
			"灵风,单体,0,1,12,13,3,2",
			"五雷正法,单体,0,1,3,14,4,3",
			"愈合术,单体,0,1,9,8,60,4",
			"妙手回春,单体,0,1,9,9,120,5",
			"清心术,单体,0,1,9,11,80,1",
			"火龙,单体,0,1,1,12,4,2",
			"冰龙,单体,0,1,2,13,1,3",
			"八方雷动,群体,0,2,3,14,2,4"
	};
	/**
	 * Items by id - 1: name, type (1 HP/MP, 2 cure poison, 3 both, 4 cure paralysis, 0 a quest
	 * item), HP, MP, cures poison, cures paralysis.
	 */
	public static final String[] herbTable = {
			"金创药,1,50,0,0,0",
			"回神丹,1,0,30,0,0",
			"解毒丹,2,0,0,1,0",
			"九转还魂丹,3,200,100,1,0",
			"千年人参,0,0,0,0,0",
			"醒神散,4,0,0,0,1",
			"天山雪莲,0,0,0,0,0",
			"解僵草,0,0,0,0,0",
			"永恒之火,0,0,0,0,0",
			"无本之木,0,0,0,0,0",
			"斧钺之金,0,0,0,0,0",
			"生命之水,0,0,0,0,0",
			"源生之土,0,0,0,0,0"
	};
	/** Experience needed for the next level, by level. */
	public static final int[] expTable = {
			0, 30, 60, 110, 180, 270, 380, 510, 660, 830,
			1020, 1230, 1460, 1710, 1980, 2270, 2580, 2910, 3260, 3630,
			4020, 4430, 4860, 5310, 5780, 6270, 6780, 7310, 7860, 8430,
			9020, 9630, 10260, 10910, 11580, 12270, 12980, 13710, 14460, 15230,
			16020, 16830, 17660, 18510, 19380, 20270, 21180, 22110, 23060, 24030,
			25020, 26030, 27060, 28110, 29180, 30270, 31380, 32510, 33660, 34830,
			36020, 37230, 38460, 39710, 40980, 42270, 43580, 44910, 46260, 47630,
			49020, 50430, 51860, 53310, 54780, 56270, 57780, 59310, 60860, 62430,
			64020, 65630, 67260, 68910, 70580, 72270, 73980, 75710, 77460, 79230,
			81020, 82830, 84660, 86510, 88380, 90270, 92180, 94110, 96060, 98030
	};
	/** A name per map number, 1..32, for the save slots. */
	public static final String[] areaNames = {
			"", "村庄", "稽山", "稽幽洞", "稽幽洞深处", "稽山小道", "山神庙", "蛤蟆谷", "蛤蟆洞", "瞬移阵", "天外村", "天外村后山", "沼泽泥潭", "泥潭深处", "天外村", "海底石窟", "石窟深处", "源生之地", "火山石涧", "石涧深处", "永恒之地", "桃林幽境", "桃林深处", "无本之地", "斧钺之地", "生命之泉", "师兄住所", "封魔禁地", "禁地外围", "禁地深处", "血魔洞", "魔兽巢穴", "血魔兽"
	};

	/**
	 * Sets all ten slots, four values each, to 0. loadStage overwrites only the slots named by S
	 * lines and never clears the rest, so slots left from an earlier map remain unless this runs
	 * first.
	 */
	public static void clearSlotStates() {
		for (int i = 0; i < slotStates.length; i++) {
			for (int j = 0; j < slotStates[i].length; j++) {
				slotStates[i][j] = 0;
			}
		}
	}

	/**
	 * Turns dialogLines, the text of R.raw.data(part), into the map. Map number n (mapNumber,
	 * 1..32) is drawn from part ((n - 1) % 18) + 1. One line each, in any order; a group of ten
	 * lines may end early:
	 *   M,battle,battleMode,exitNeedsClear,needsReload,hitCount  the map's properties, 0 or 1 each
	 *                                          (battle: the engine starts in battle mode)
	 *   24 lines of 32 digits                  the terrain rows, top first: 1 walkable, 2 blocked,
	 *                                          3 and 4 exits
	 *   P,col,row,facing                       a party start; the last party row takes the first
	 *   U,unit,def,col,row                     unit row unit from unitTable[def], on that tile
	 *   T,unit,def,col,row,script              the same, an NPC to talk to before leaving
	 *   S,slot,def,col,row,count               spawn table row: count units of def on that tile
	 *                                          (col and row 0: a random tile)
	 * The party keeps its own rows from map to map; a row never loaded comes from unitTable. While
	 * a save is being restored (BattleEngine.restoringSave) only the properties and the terrain
	 * are read: the units and the spawn table are the save's.
	 */
	public static void loadStage(int part) {
		// Read once, so the whole load follows one mode even if the engine's flag changes during
		// it.
		boolean restoring = BattleEngine.restoringSave;
		if (!restoring) {
			// The party rows are copied before BattleEngine.reset() runs, so their values can be
			// put back whatever reset does to unitData.
			int[][] party = new int[baseOffset][];
			for (int i = 0; i < baseOffset; i++) {
				party[i] = BattleEngine.unitData[i].clone();
			}
			BattleEngine.reset();
			for (int i = 0; i < baseOffset; i++) {
				// Field 9 of each copied row decides: 0 reloads row i from definition i, and any
				// other value puts the copy back.
				if (party[i][9] == 0) {
					BattleEngine.loadCell(i, i);
				} else {
					BattleEngine.unitData[i] = party[i];
				}
			}
			BattleEngine.updateCompanionFlags();
			// For pet rows 3 to 5, field 0 becomes 1 exactly when field 33 is 1; a pet whose field
			// 33 is 2 gets 0.
			for (int i = 3; i < baseOffset; i++) {
				BattleEngine.unitData[i][0] = BattleEngine.unitData[i][33] == 1 ? 1 : 0;
			}
		}
		// A fresh all-zero grid each time, so the old map's terrain never leaks into rows that
		// this part does not supply.
		BattleEngine.terrain = new int[24][32];
		// Placement is on only for a fresh load, and it is switched off once the loop ends.
		BattleEngine.placementEnabled = !restoring;
		// This is 5, the last party row.
		BattleEngine.selectionMode = baseOffset - 1;
		int row = 0;
		for (String[] group : dialogLines) {
			for (String line : group) {
				// Null entries fill out groups that end early; they and blank lines are skipped
				// before splitting.
				if (line == null || line.trim().isEmpty()) {
					continue;
				}
				line = line.trim();
				String[] f = line.split(",");
				// A line without commas is a terrain row while fewer than 24 have been read. Each
				// of its first 32 characters becomes a digit, so a line starting 2111 gives 2, 1,
				// 1, 1 for columns 0 to 3. A line shorter than 32 characters throws
				// StringIndexOutOfBoundsException. Comma-free lines after the 24th fall through to
				// the letter checks.
				if (f.length == 1 && row < 24) {
					for (int col = 0; col < 32; col++) {
						BattleEngine.terrain[row][col] = line.charAt(col) - '0';
					}
					row++;
				} else if (f[0].equals("M")) {
					BattleEngine.awaitingTarget = f[1].equals("1");
					battleMode = f[2].equals("1");
					exitNeedsClear = f[3].equals("1");
					needsReload = Integer.parseInt(f[4]);
					hitCount = Integer.parseInt(f[5]);
				} else if (restoring) {
					continue;
				} else if (f[0].equals("P")) {
					BattleEngine.placePartyMember(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
				} else if (f[0].equals("U") || f[0].equals("T")) {
					// U,12,50,4,7 loads row 12 from definition 50 and puts it on column 4, row 7.
					// Fields 5 and 6 take the tile, and fields 3 and 4 take its pixel centre. A T
					// line ends with a script number and goes through placeUnit instead.
					int unit = Integer.parseInt(f[1]);
					int col = Integer.parseInt(f[3]);
					int tileRow = Integer.parseInt(f[4]);
					// The definition is loaded first, so for a U line the tile written after it is
					// the one that stays.
					BattleEngine.loadCell(unit, Integer.parseInt(f[2]));
					if (f[0].equals("T")) {
						BattleEngine.placeUnit(unit, col, tileRow, Integer.parseInt(f[5]));
					} else {
						BattleEngine.unitData[unit][3] = BattleEngine.tileCenterX(col);
						BattleEngine.unitData[unit][4] = BattleEngine.tileCenterY(tileRow);
						BattleEngine.unitData[unit][5] = col;
						BattleEngine.unitData[unit][6] = tileRow;
					}
				} else if (f[0].equals("S")) {
					// S,2,51,0,0,3 sets slot 2 to definition 51, column 0, row 0 (a random tile)
					// and 3 spawns. The slot must be 0 to 9, the size of slotStates, or an
					// ArrayIndexOutOfBoundsException follows.
					int slot = Integer.parseInt(f[1]);
					for (int k = 0; k < 4; k++) {
						slotStates[slot][k] = Integer.parseInt(f[k + 2]);
					}
				}
			}
		}
		BattleEngine.placementEnabled = false;
		// Checked only after every line has been applied, so a part with too few rows has already
		// changed the units, slots and properties when it throws.
		if (row < 24) {
			throw new IllegalArgumentException("map part " + part + " has " + row + " terrain rows");
		}
	}
}
