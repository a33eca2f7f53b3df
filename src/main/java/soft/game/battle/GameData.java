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
	public static int musicVolume = 1;
	public static int effectVolume = 1;
	public static int saveSlot = 0;
	public static int goldAmount = 0;
	public static int mpBarWidth = 0;
	public static int expBarWidth = 0;
	public static int mapId = 0;
	public static int turnCount = 0;
	public static int selectedIndex = 0;
	public static int playerCount = 1;
	public static int scrollOffset = 0;
	public static int facing = 0;
	public static int mapOffsetX = 0;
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
	public static int stage = 0;
	public static boolean dialogOpen = false;
	public static boolean saveRequested = false;
	/** The intro pan is running, so the camera does not follow the current unit. */
	public static boolean rainActive = false;
	public static boolean enabled = false;
	public static boolean active = false;
	public static String titleText = "";
	public static int lastEvent = 0;
	public static int maxEnergy = 0;
	public static int experience = 0;

	// Requests that GameLoop serves and clears
	public static boolean menuOpen = false;
	public static boolean questDone = false;
	public static boolean shopOpen = false;
	public static boolean inventoryOpen = false;
	public static boolean bossAlive = false;
	public static boolean cutscenePlaying = false;
	public static boolean doorLocked = false;
	public static boolean loadingFlag = false;
	public static boolean mouseHeld = false;
	public static boolean keyHeld = false;
	public static boolean battleWon = false;
	public static boolean debugMode = false;
	public static boolean fogActive = false;
	public static int savedTimeLimit = 0;
	public static int currentScene = 0;
	/** Sound cue for game.playSound. */
	public static int scrollIndex = 0;
	public static int currentMap = 0;
	public static int hoverIndex = 0;
	public static int animFrame = 0;

	// Download
	public static int queueTail = 0;
	public static InputStream resourceStream = null;
	public static RandomAccessFile saveFile = null;
	public static int lastKey = 0;
	public static int loadProgress = 0;

	// Saves
	public static int zoomLevel = 0;
	public static int cacheSize = 8;
	public static int difficulty = 5;
	/** Number of the newest auto-save, 1..30. */
	public static int cameraX = 0;
	/** Internal storage root, getFilesDir() + "/". */
	public static String statusText = "";
	/** Asset path of the video to play. */
	public static String savePath = "";
	public static String hardMode = "";
	public static int mapOffsetY = 0;
	/** Save digits and separators, and what the save files hold in their place. */
	public static String[] numberGlyphs = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "-", "&", "|", "," };
	public static String[] fontKeys = { "q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "a", "s", "d", "f" };

	// The map and its units
	/** Party rows: 0-2 heroes, 3-5 pets. */
	public static final int baseOffset = 6;
	/** Rows of BattleEngine.unitData: the party, ten NPC rows, then the enemies. */
	public static final int defaultSpeed = 30;
	/** Current map number, 1..32. */
	public static int moveSpeed = 1;
	public static boolean battleMode = false;
	public static boolean needRedraw = false;
	public static int needsReload = 0;
	public static boolean netConnected = false;
	public static int hitCount = 0;
	public static int lastSelection = 0;
	public static int spellEffect = 0;
	public static int textLength = 0;
	public static int targetIndex = -1;
	public static int queueHead = 0;
	/** Per-unit save rows: [0] the header, [1..defaultSpeed] the units. */
	public static String[] mapNames = new String[defaultSpeed + 1];
	/** The spawn table: type, column, row and spawns left, per slot. */
	public static int[][] slotStates = new int[10][4];
	/** Raw lines of R.raw.data(part), ten to a group. */
	public static String[][] dialogLines = null;
	/** Button rectangles in design pixels: left, top, width, height. */
	public static int[][] hotspotRects = new int[0][4];

	// Tables, comma-separated rows
	/** Unit definitions: below 50 the party and NPCs, from 50 the monsters. */
	public static String[] itemNames = new String[100];
	/** Skills, by skill id - 1. */
	public static String[] skillTable = new String[40];
	/** Items, by item id - 1. */
	public static String[] herbTable = new String[20];
	/** Experience needed for the next level, by level. */
	public static int[] expTable = new int[100];
	/** A name per map number, for the save slots. */
	public static String[] areaNames = new String[33];

	public static void clearSlotStates() {
		for (int i = 0; i < slotStates.length; i++) {
			for (int j = 0; j < slotStates[i].length; j++) {
				slotStates[i][j] = 0;
			}
		}
	}
}
