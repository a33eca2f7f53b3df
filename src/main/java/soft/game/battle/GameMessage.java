/*
 * Runs the game's screens on top of shared state in GameData and BattleEngine. Taps are stored by
 * the input side and then taken by tick, which dispatches on GameData.cursorIndex. Handlers act
 * only by raising request flags, by setting pendingStage or screenRequest, or by calling the
 * engine. onDraw takes those requests first: it loads the new screen's pictures, switches
 * cursorIndex, and only then draws that screen into screenBitmap. Entering the map takes several
 * steps: enterMap asks for the map's part, and tick calls finishMap once mapPartRequest has
 * dropped back to 0. The hotspot rectangles built in the constructor are shared by the hit tests
 * and the drawn buttons, so the two always line up.
 */
package soft.game.battle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The game body: the screens, menus and messages that the engine's state is shown through. The
 * render thread calls onDraw, which also takes the requested stage (pendingStage) and loads its
 * pictures; the logic thread calls tick, which takes the last tap; the timer calls
 * secondTick once a second. Everything is drawn at the 800x480 design size into screenBitmap,
 * which is then put on the screen scaled.
 */
public class GameMessage {
	/** The popup message: its kind (3, 4, 5), its text and its second line. */
	public static int messageType = 0;
	public static String messageText = "";
	public static String detailText = "";
	/** The info panel's text and how long it stays. */
	public static String infoText = "";
	/**
	 * Counted down once per map tick in mapTick; drawTexts shows infoText only while this is above
	 * 0.
	 */
	public static int infoTimer = 0;
	/** The chosen target, as a 1-based unit tag, and its tile. */
	public static int targetId = 0;
	/**
	 * Tile coordinates: drawMap multiplies them by the 100x85 tile size to place the red target
	 * circle.
	 */
	public static int targetCol = 0;
	public static int targetRow = 0;
	/** Frame counters of the attack and hurt effects. */
	public static int attackFrame = 0;
	public static int hurtFrame = 0;
	/** 0 hides the command menu. */
	public static int visible = 0;
	/** Item ids dropped by the last defeated enemy. */
	public static int[] rewardIds = new int[3];
	/** The map screen's pictures of the large (3x3) monsters, made from their faces. */
	public static Bitmap[] unitBitmaps = new Bitmap[3];

	/** Hotspot rows of GameData.hotspotRects: the main menu's six entries come first. */
	static final int MENU = 0;
	/**
	 * Rows 0 to 5 are the menu entries, so the settings rows start at 6.
	 */
	static final int SETTINGS = 6;
	static final int SETTING_ROWS = 9;
	/**
	 * Worked values: VOLUME_DOWN 15, VOLUME_UP 16, SETTINGS_OK 17, SETTINGS_BACK 18, PACK 19,
	 * PACK_WHERE 23, PROMPT_YES 24, PROMPT_NO 25, SLOTS 26, PAGE_BACK 30, PAGE_NEXT 31, MAP_MENU
	 * 32, PANEL 36, PANEL_CANCEL 45 and HOTSPOTS 46.
	 */
	static final int VOLUME_DOWN = SETTINGS + SETTING_ROWS;
	static final int VOLUME_UP = VOLUME_DOWN + 1;
	static final int SETTINGS_OK = VOLUME_UP + 1;
	static final int SETTINGS_BACK = SETTINGS_OK + 1;
	/** The data pack screen: download or cancel, bundled pack, data.zip, website; where; yes, no. */
	static final int PACK = SETTINGS_BACK + 1;
	static final int PACK_WHERE = PACK + 4;
	static final int PROMPT_YES = PACK_WHERE + 1;
	static final int PROMPT_NO = PROMPT_YES + 1;
	/** The slot lists: four slots, then the page back and forward. */
	static final int SLOTS = PROMPT_NO + 1;
	static final int PAGE_BACK = SLOTS + 4;
	static final int PAGE_NEXT = PAGE_BACK + 1;
	/** The map's menu: save, load, settings, main menu. */
	static final int MAP_MENU = PAGE_NEXT + 1;
	/** The map's side panel: up to nine rows, then cancel. */
	static final int PANEL = MAP_MENU + 4;
	/**
	 * PANEL + 9 is the cancel row, so the constructor's ten panel rows (PANEL + 0 to PANEL + 9)
	 * include it.
	 */
	static final int PANEL_CANCEL = PANEL + 9;
	static final int HOTSPOTS = PANEL_CANCEL + 1;

	/** The settings screen's rows: their labels and the values each one cycles through. */
	static final String[] SETTING_NAMES = { "分辨率", "音效", "音乐", "宽屏(5:3)", "屏幕旋转180度", "存档存放在SD卡",
			"截图格式", "数据包存放在SD卡", "手动下达指令" };
	/**
	 * Index 0 is the entry that follows the device screen; GameData.configR indexes this table and
	 * wraps back to 0 after the eleventh entry.
	 */
	static final String[] RESOLUTIONS = { "屏幕大小", "320x240", "480x270", "480x320", "640x480", "800x480", "800x600",
			"854x480", "960x640", "1024x600", "1024x768" };

	/**
	 * Supplies the resources, the files directory, the current musicTrack, finish() and onKeyUp.
	 */
	final game owner;
	public volatile boolean paused = false;
	/** Save or load file work is running. */
	public volatile boolean busy = false;
	/** A picture file is being written. */
	public volatile boolean saving = false;
	public boolean confirmOpen = false;
	/** The map background is decoded; false asks for it again. */
	public boolean ready = false;
	/** The settings, load or save screen was opened from the map, and BACK returns there. */
	public boolean openedFromMap = false;
	/** A video is playing. */
	public volatile boolean videoPlaying = false;
	/**
	 * The stage that a tap on the background screen (cursorIndex 1) requests; enterMap sets it to
	 * 11, and when it is 0 the tap goes to the menu stage 7.
	 */
	public int nextState = 0;
	/**
	 * 1-based index of the last main menu entry that was tapped.
	 */
	public int menuIndex = 0;
	public int loadedCount = 0;
	/**
	 * Shown in MB inside the download's progress label.
	 */
	public int downloadMb = 0;
	public int captureState = 0;
	/**
	 * 4 for the load list and 5 for the save list; it is set together with the screenRequest that
	 * opens that list.
	 */
	public int screenState = 0;
	/**
	 * Clamped to 0..pageCount inclusive by tapSlots. Slot numbers are pageIndex * 4 + i + 1.
	 */
	public int pageIndex = 0;
	public int pageCount = 0;
	public String pageLabel = "";
	public String pageSubLabel = "";
	/**
	 * Each entry is a '|' separated record. A slot counts as filled when its sixth field is "Y"
	 * (drawSlots) or when the text ends with "|Y" (tapSlots). Field 1 is the name line and field 4
	 * the second line.
	 */
	public String[] slotTexts = new String[4];
	/**
	 * Drawn as thumbnails at the left of each slot; a null or recycled bitmap leaves the slot
	 * bare.
	 */
	public Bitmap[] slotBitmaps = new Bitmap[4];
	/** Its length is the key that the save files are written with. */
	public String packKey = "zz-soft/xlcs/save";
	/**
	 * Drawn at the top right of every screen whenever it is not empty.
	 */
	public String batteryText = "";
	/**
	 * Everything is drawn here at design size. The lock taken on this bitmap keeps onDraw and
	 * renderScreen from drawing into it at the same time, and prepareSave shrinks it into the save
	 * thumbnail.
	 */
	public Bitmap screenBitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
	/** The last tap in screen pixels; touchState 1 (or touchAction 51 on the splash) until taken. */
	public volatile int touchX = 0;
	public volatile int touchY = 0;
	public volatile int touchState = 0;
	/**
	 * 51 counts as a tap even when touchState is not 1; tick clears both fields after reading
	 * them.
	 */
	public volatile int touchAction = 0;

	/** A screen (2 to 5) whose pictures onDraw is to load. */
	private volatile int screenRequest = 0;
	/**
	 * Counts logic ticks and drives the blinking. The splash prompt changes colour every 5 ticks,
	 * and the menu animation steps through its 10 pictures s[11]..s[20], one every 3 ticks.
	 */
	private int frame = 0;
	/**
	 * Seconds that the same title text has stayed, counted by secondTick against shownTitle.
	 */
	private int titleSeconds = 0;
	private String shownTitle = "";
	/**
	 * One Paint is shared by every draw method. text changes its size and colour; drawMap and
	 * drawUnits switch it to STROKE and set it back to FILL, because later fills depend on that.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Rectangles are {left, top, right, bottom} in the 800x480 design pixels. For example, the
	 * second menu entry (i = 1) is {580, 132, 740, 176}.
	 */
	public GameMessage(game owner) {
		this.owner = owner;
		GameData.hotspotRects = new int[HOTSPOTS][];
		for (int i = 0; i < 6; i++) {
			GameData.hotspotRects[MENU + i] = new int[] { 580, 70 + i * 62, 740, 114 + i * 62 };
		}
		// Settings rows are 32 px tall and start every 36 px, so row 8 spans y 340 to 372.
		for (int i = 0; i < SETTING_ROWS; i++) {
			GameData.hotspotRects[SETTINGS + i] = new int[] { 560, 52 + i * 36, 700, 84 + i * 36 };
		}
		GameData.hotspotRects[VOLUME_DOWN] = new int[] { 250, 388, 304, 442 };
		GameData.hotspotRects[VOLUME_UP] = new int[] { 500, 388, 554, 442 };
		GameData.hotspotRects[SETTINGS_OK] = new int[] { 620, 390, 680, 459 };
		GameData.hotspotRects[SETTINGS_BACK] = new int[] { 700, 390, 760, 459 };
		// The pack buttons are 180 wide and placed every 195 px; the fourth (i = 3) is {605, 400,
		// 785, 450}. The save slots are 72 tall and placed every 80 px, and the map menu buttons
		// are 56 tall and placed every 66 px.
		for (int i = 0; i < 4; i++) {
			GameData.hotspotRects[PACK + i] = new int[] { 20 + i * 195, 400, 200 + i * 195, 450 };
			GameData.hotspotRects[SLOTS + i] = new int[] { 60, 100 + i * 80, 740, 172 + i * 80 };
			GameData.hotspotRects[MAP_MENU + i] = new int[] { 300, 110 + i * 66, 500, 166 + i * 66 };
		}
		// i = 9 fills PANEL_CANCEL, the bottom row {610, 418, 790, 456}.
		for (int i = 0; i < 10; i++) {
			GameData.hotspotRects[PANEL + i] = new int[] { 610, 40 + i * 42, 790, 78 + i * 42 };
		}
		GameData.hotspotRects[PACK_WHERE] = new int[] { 560, 250, 700, 282 };
		GameData.hotspotRects[PROMPT_YES] = new int[] { 250, 300, 380, 350 };
		GameData.hotspotRects[PROMPT_NO] = new int[] { 420, 300, 550, 350 };
		GameData.hotspotRects[PAGE_BACK] = new int[] { 60, 430, 200, 472 };
		GameData.hotspotRects[PAGE_NEXT] = new int[] { 600, 430, 740, 472 };
		// Done once, when the body is made, before the first screen's pictures are loaded.
		BattleEngine.scanAutoSaves();
		BitmapCache.loadLoginBitmaps(owner.getResources());
	}

	// ---------------------------------------------------------------- the stage machine

	/** Takes the requested stage or screen and loads its pictures; runs on the render thread. */
	private void takeRequests() {
		// The request is cleared before enterStage runs, so a stage set during it is left for the
		// next frame rather than erased.
		int stage = GameData.pendingStage;
		if (stage != 0) {
			GameData.pendingStage = 0;
			enterStage(stage);
		}
		int screen = screenRequest;
		if (screen != 0) {
			screenRequest = 0;
			// Slot lists (4, 5) use the menu pictures. The pack screen (2) and the settings screen
			// (3) use the background, and settings also needs the button pictures.
			if (screen == 4 || screen == 5) {
				BitmapCache.loadMenuBitmaps(owner.getResources());
			} else {
				BitmapCache.loadBackgroundBitmaps(owner.getResources());
				if (screen == 3) {
					BitmapCache.loadButtonBitmaps(owner.getResources());
				}
			}
			// cursorIndex changes only after the pictures are loaded. onDraw draws right after
			// this, so the new screen is never drawn without its pictures.
			GameData.cursorIndex = screen;
		}
	}

	/**
	 * Stage 1 is the background or title, 8 leaves the map for the menu, 11 enters the map, 16
	 * loads at start and 17 does nothing. Any other stage, 7 included, opens the main menu.
	 */
	private void enterStage(int stage) {
		switch (stage) {
		case 1:
			BitmapCache.loadBackgroundBitmaps(owner.getResources());
			GameData.cursorIndex = 1;
			break;
		// Ends the map session: its flags are cleared, the save thumbnail overlay is freed, and
		// the menu is then entered directly as stage 7.
		case 8:
			GameData.active = false;
			GameData.gameOver = false;
			GameData.mapMenuOpen = false;
			BitmapCache.recycleOverlayBitmap();
			enterStage(7);
			break;
		case 11:
			enterMap();
			break;
		case 17:
			// A defeated monster's script: it runs on the map.
			break;
		case 16:
			// Settings token 3: continue from the newest auto-save at start.
			GameData.zoomLevel = 1;
			busy = true;
			GameData.loadGameRequested = true;
			break;
		default:
			if (GameData.hardMode == "Yes") {
				BitmapCache.loadLoginBitmaps(owner.getResources());
			} else {
				BitmapCache.loadScreenBitmapsAlt(owner.getResources());
			}
			openedFromMap = false;
			confirmOpen = false;
			// Main menu screen. openedFromMap is cleared so that later BACKs return to the menu
			// and not to the map.
			GameData.cursorIndex = 7;
			// Music 1 is requested only when it is not already the playing track.
			if (owner.musicTrack != 1) {
				GameData.musicRequest = 1;
			}
			break;
		}
	}

	/** Stage 11: the map's data, pictures, joystick and music; tick finishes it. */
	private void enterMap() {
		// Returning from the settings or slot screens opened on the map leaves the engine state as
		// it is. A fresh map or a restored save goes through the full load below.
		if (GameData.active && !BattleEngine.newMapEntered && !BattleEngine.restoringSave) {
			// Back from a menu screen opened on the map: only the pictures come back.
			loadMapPictures();
			GameData.joystickRequested = true;
			GameData.cursorIndex = 6;
			busy = false;
			return;
		}
		// The folder follows the pack location toggle (scrollOffset 1 means external storage), and
		// the file is named from hitCount; for example, 3 gives assets/data3.dat. A missing file
		// means no background is requested, and drawMap then draws tiles from the terrain.
		java.io.File background = new java.io.File(GameData.scrollOffset == 1
				? android.os.Environment.getExternalStorageDirectory() + "/zz-soft/game/xlcs"
				: owner.getFilesDir().getPath(), "assets/data" + GameData.hitCount + ".dat");
		if (background.exists()) {
			GameData.mapBackgroundRequested = true;
		}
		// The loading screen: drawStatus shows the loading text while mapLoading is true, and a
		// tap there is ignored until the load finishes.
		GameData.cursorIndex = 1;
		nextState = 11;
		GameData.titleText = "";
		mapLoading = true;
		// Worked numbers: map 1 gives 1, map 18 gives 18 and map 20 gives (19 % 18) + 1 = 2, so
		// positive map numbers always ask for part 1 to 18. tick waits for this to return to 0.
		GameData.mapPartRequest = (GameData.mapNumber - 1) % 18 + 1;
		loadMapPictures();
		GameData.joystickRequested = true;
	}

	/**
	 * Written on the render thread in enterMap and read on the logic thread in tick, hence
	 * volatile.
	 */
	private volatile boolean mapLoading = false;

	/**
	 * Faces 8 to 10 are scaled to 170 px, the size drawUnits gives large units (u[20] == 1), so
	 * those units are drawn from these copies.
	 */
	private void loadMapPictures() {
		BitmapCache.loadMapBitmaps(owner.getResources());
		for (int i = 0; i < unitBitmaps.length; i++) {
			unitBitmaps[i] = Bitmap.createScaledBitmap(BitmapCache.faceBitmaps[8 + i], 170, 170, true);
		}
	}

	/** The map's data is in (GameLoop has served mapPartRequest): the map screen starts. */
	private void finishMap() {
		// Runs on the logic thread from tick. newMapEntered is read before restoreSavedState is
		// called.
		mapLoading = false;
		boolean newMap = BattleEngine.newMapEntered;
		BattleEngine.restoreSavedState();
		nextState = 0;
		GameData.cursorIndex = 6;
		GameData.active = true;
		GameData.enabled = true;
		busy = false;
		// Music 3 while a target is awaited (battle), else 2.
		GameData.musicRequest = BattleEngine.awaitingTarget ? 3 : 2;
		// Stops any leave-the-map clock from a previous map from running on this one.
		escapeSeconds = 0;
		// A new game's opening script (set by newGame) takes the place of the intro pan. The pan
		// runs only on a fresh entry to maps 27, 10 or 16.
		if (openingScript) {
			openingScript = false;
			startScript(0);
		} else if (newMap && (GameData.mapNumber == 27 || GameData.mapNumber == 10 || GameData.mapNumber == 16)) {
			BattleEngine.startIntroPan();
		}
		// On a new map the state strings are rebuilt first and a quick save is then requested from
		// them.
		if (newMap) {
			BattleEngine.buildStateStrings();
			GameData.quickSaveRequested = true;
		}
	}

	// ---------------------------------------------------------------- the logic tick

	public void tick() {
		// The second half of a map load, which waits until mapPartRequest is back to 0 and no
		// other stage is pending.
		if (mapLoading && GameData.mapPartRequest == 0 && GameData.pendingStage == 0) {
			finishMap();
		}
		// loadRequested comes from tapSlots. When loadGameRequested has been cleared and neither a
		// restore nor a map load has started, the load is taken as failed: busy is released and
		// the failure title is shown.
		if (loadRequested && !GameData.loadGameRequested) {
			loadRequested = false;
			if (!BattleEngine.restoringSave && !mapLoading && GameData.pendingStage == 0) {
				busy = false;
				GameData.titleText = "存档读取失败.";
			}
		}
		// The tap is copied and then cleared, so each tap is handled once, even if tick runs again
		// before the next tap.
		int x = touchX;
		int y = touchY;
		boolean tapped = touchState == 1 || touchAction == 51;
		touchState = 0;
		touchAction = 0;
		// Taps are dropped while a screen or stage change waits for onDraw. tap dispatches on
		// cursorIndex, which still names the old screen until then.
		if (tapped && screenRequest == 0 && GameData.pendingStage == 0) {
			tap(x, y);
		}
		// Map logic runs only on the map screen once loading is done.
		if (GameData.cursorIndex == 6 && !mapLoading && GameData.pendingStage == 0) {
			mapTick();
		}
		frame++;
	}

	/** The map's tick: a script's command lines, else the engine in the order it needs. */
	private void mapTick() {
		if (GameMessage.infoTimer > 0) {
			GameMessage.infoTimer--;
		}
		// While a script runs, units stay still; its command lines run one per tick, and spoken
		// lines wait for a tap.
		if (GameData.targetIndex >= 0) {
			runCommand();
			return;
		}
		// An open map menu or game over freezes the units.
		if (GameData.mapMenuOpen || GameData.gameOver) {
			return;
		}
		// Units move first, then their effects update, then reinforcements spawn; the intro pan is
		// stepped last.
		BattleEngine.updateUnits();
		BattleEngine.updateUnitEffects();
		BattleEngine.spawnReinforcements();
		if (GameData.introScrolling) {
			BattleEngine.updateIntroScroll();
		}
	}

	/**
	 * A script line with a negative speaker is a command, run when the script reaches it:
	 * -1|N goes to map N (enterMap); -2|N starts battle mode with unit N (selectUnit, 0 ends
	 * it); -3|N plays music N; -4|N plays video N; -5|N the NPC takes item N (clearSlotItem,
	 * downloadMessages[24]); -6|N the NPC gives item N (addBagItem, downloadMessages[23]); -8|N the
	 * party has N seconds to leave the map, or the game is over (defeatPartyMember of the leader).
	 */
	private void runCommand() {
		// Script lines are "speaker|text". The split limit of 2 keeps any later '|' inside the
		// text.
		String[] script = TextTables.dialogueScripts[GameData.targetIndex];
		// Past the script's end or past textLength, the script ends here.
		if (GameData.queueHead >= GameData.textLength || GameData.queueHead >= script.length) {
			GameData.targetIndex = -1;
			return;
		}
		String[] line = script[GameData.queueHead].split("\\|", 2);
		int speaker = Integer.parseInt(line[0]);
		// A spoken line is left for tapBoard to advance with nextLine, and drawTexts shows it
		// meanwhile.
		if (speaker >= 0) {
			return;
		}
		// The script advances before the command runs, so each command runs once. An unknown
		// negative speaker (such as -7) is skipped by the default case.
		int value = Integer.parseInt(line[1]);
		nextLine();
		switch (speaker) {
		case -1:
			// Going to another map or playing a video ends the script at once.
			GameData.targetIndex = -1;
			BattleEngine.enterMap(value);
			break;
		case -2:
			BattleEngine.selectUnit(value);
			break;
		case -3:
			GameData.musicRequest = value;
			break;
		case -4:
			GameData.targetIndex = -1;
			GameData.videoRequest = value;
			break;
		case -5:
			BattleEngine.clearSlotItem(value);
			showItemMessage(TextTables.downloadMessages[24], value);
			break;
		case -6:
			BattleEngine.addBagItem(value);
			showItemMessage(TextTables.downloadMessages[23], value);
			break;
		case -8:
			// secondTick counts this down on the map, and at 0 the party leader is defeated.
			escapeSeconds = value;
			break;
		default:
			break;
		}
	}

	/**
	 * herbTable entries are comma separated, with the name first. Item ids are 1-based, so item 3
	 * reads herbTable[2].
	 */
	private static void showItemMessage(String title, int item) {
		GameMessage.messageType = 4;
		GameMessage.messageText = title;
		GameMessage.detailText = GameData.herbTable[item - 1].split(",")[0];
	}

	/**
	 * Reaching textLength ends the script by setting targetIndex to -1, which also brings back the
	 * HUD in drawMap.
	 */
	private static void nextLine() {
		GameData.queueHead++;
		if (GameData.queueHead >= GameData.textLength) {
			GameData.targetIndex = -1;
		}
	}

	/**
	 * A tap on the map itself: the dialogue's next line, a popup closed, the open panel's buttons,
	 * else the board in design pixels (moveToTile walking, onTileClicked in battle).
	 */
	private void tapBoard(int x, int y) {
		// Checked in order: the dialogue takes the tap, then an open popup, then the battle panel,
		// and only then the board.
		if (GameData.targetIndex >= 0) {
			nextLine();
			return;
		}
		if (GameMessage.messageType > 0 && GameMessage.messageText != null && GameMessage.messageText.length() > 0) {
			GameMessage.messageType = 0;
			GameMessage.messageText = "";
			GameMessage.detailText = "";
			// The reward ids are cleared too, because otherwise drawTexts would append their names
			// to the next popup.
			GameMessage.rewardIds[0] = GameMessage.rewardIds[1] = GameMessage.rewardIds[2] = 0;
			return;
		}
		int row = -1;
		// Hotspots 0 to 8 give rows 1 to 9, and cancel (i = 9) also gives 9. A tap in PANEL + 2,
		// for example, gives row 3, and if two rectangles were hit the last one would win.
		for (int i = 0; i < 10; i++) {
			if (BattleEngine.isInsideButton(PANEL + i, x, y)) {
				row = i == 9 ? 9 : i + 1;
			}
		}
		int panel = openPanel();
		if (panel != 0) {
			// By Java precedence this reads (row in 1..panelRows) or row 9, so cancel is always
			// accepted whichever panel is open.
			if (row > 0 && row <= panelRows(panel) || row == 9) {
				choose(panel, row);
			}
			return;
		}
		// The board uses design pixels, while the hotspot tests above get the raw tap. For
		// example, with inverseScaleX 0.5, x = 800 becomes 400.
		int designX = (int) (x * BattleEngine.inverseScaleX);
		int designY = (int) (y * BattleEngine.inverseScaleY);
		if (BattleEngine.awaitingTarget) {
			BattleEngine.onTileClicked(designX, designY);
		} else {
			BattleEngine.moveToTile(designX, designY);
		}
	}

	/** The panel open now: 1 commands, 2 skills, 3 items, 4 recipient, 5 use/give/drop, 6 heal. */
	private static int openPanel() {
		// The order sets which panel wins when several engine flags are set at once: a pending
		// use/give/drop comes first and the command list last.
		if (BattleEngine.hasPendingAction) {
			return 5;
		} else if (BattleEngine.recipientMenuOpen) {
			return 4;
		} else if (BattleEngine.actionPending) {
			return 6;
		} else if (BattleEngine.awaitingSkill) {
			return 2;
		} else if (BattleEngine.itemMenuOpen) {
			return 3;
		} else if (BattleEngine.actionDone) {
			return 1;
		}
		return 0;
	}

	private static int panelRows(int panel) {
		// Commands 4, use/give/drop 3, recipient and heal 5, skills and items 8.
		return panel == 1 ? 4 : panel == 5 ? 3 : panel == 4 || panel == 6 ? 5 : 8;
	}

	/**
	 * Row 9 is cancel. The command panel maps it to action 4, the fourth command, and the
	 * use/give/drop panel maps it to 0. The skill panel returns to the commands, and the item,
	 * recipient and heal panels pass 9 on to the engine as it is.
	 */
	private static void choose(int panel, int row) {
		switch (panel) {
		case 1:
			BattleEngine.handleAction(row == 9 ? 4 : row);
			break;
		case 2:
			if (row == 9) {
				BattleEngine.awaitingSkill = false;
				BattleEngine.actionDone = true;
			} else {
				BattleEngine.castSpell2(row);
			}
			break;
		case 3:
			BattleEngine.selectMenuItem(row);
			break;
		case 4:
			BattleEngine.selectItemSlot(row);
			break;
		case 5:
			BattleEngine.applyItemAction(row == 9 ? 0 : row);
			break;
		default:
			BattleEngine.castSpell(row);
			break;
		}
	}

	private void tap(int x, int y) {
		switch (GameData.cursorIndex) {
		case 0:
			// The splash screen: any tap opens the main menu.
			GameData.pendingStage = 7;
			break;
		case 1:
			// While the map loads, the tap is ignored so that nextState 11 is not taken early.
			if (!mapLoading) {
				GameData.titleText = "";
				GameData.pendingStage = nextState > 0 ? nextState : 7;
				nextState = 0;
			}
			break;
		case 2:
			tapPack(x, y);
			break;
		case 3:
			tapSettings(x, y);
			break;
		case 4:
		case 5:
			tapSlots(x, y);
			break;
		case 6:
			tapMap(x, y);
			break;
		case 7:
			tapMenu(x, y);
			break;
		default:
			break;
		}
	}

	private boolean loadRequested = false;

	/** A slot of the load or save list, or a page back or forward. */
	private void tapSlots(int x, int y) {
		// Ignored while a save or load is running.
		if (busy) {
			return;
		}
		boolean load = GameData.cursorIndex == 4;
		if (BattleEngine.isInsideButton(PAGE_BACK, x, y) || BattleEngine.isInsideButton(PAGE_NEXT, x, y)) {
			// Worked numbers: with pageCount 2 and pageIndex 2, NEXT gives 3, which is clamped
			// back to 2. The list is then asked for again for the new page.
			pageIndex += BattleEngine.isInsideButton(PAGE_BACK, x, y) ? -1 : 1;
			pageIndex = Math.max(0, Math.min(pageCount, pageIndex));
			if (load) {
				GameData.loadListRequested = true;
			} else {
				GameData.saveListRequested = true;
			}
			return;
		}
		for (int i = 0; i < 4; i++) {
			if (BattleEngine.isInsideButton(SLOTS + i, x, y)) {
				// Worked number: page 1, third slot (i = 2) gives slot 1 * 4 + 2 + 1 = 7.
				GameData.zoomLevel = pageIndex * 4 + i + 1;
				if (load) {
					// Only a filled slot is loaded; an empty one is ignored.
					if (slotTexts[i] != null && slotTexts[i].endsWith("|Y")) {
						busy = true;
						loadRequested = true;
						GameData.loadGameRequested = true;
					}
				} else if (GameData.zoomLevel <= GameData.cacheSize) {
					GameData.saveGameRequested = true;
				}
				return;
			}
		}
	}

	/** The data pack screen: download, install, the website, where the pack goes. */
	private void tapPack(int x, int y) {
		// lastEvent 5 is the yes/no prompt drawn over the install log. If close throws, active is
		// cleared anyway so the screen takes taps again.
		if (GameData.lastEvent == 5) {
			if (BattleEngine.isInsideButton(PROMPT_YES, x, y)) {
				try {
					PackageExtractor.close();
				} catch (Exception e) {
					PackageExtractor.active = false;
				}
				GameData.titleText = "";
				GameData.lastEvent = 0;
			} else if (BattleEngine.isInsideButton(PROMPT_NO, x, y)) {
				GameData.titleText = "";
				GameData.lastEvent = 0;
			}
			return;
		}
		// Taps are ignored while the extractor runs.
		if (PackageExtractor.active) {
			return;
		}
		// While a download is going (queueTail > 0), the other buttons do nothing. In state 2, the
		// first button (labelled downloadMessages[7]) acts as the BACK key through owner.onKeyUp.
		if (GameData.queueTail > 0) {
			if (GameData.queueTail == 2 && BattleEngine.isInsideButton(PACK, x, y)) {
				owner.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, null);
			}
			return;
		}
		if (BattleEngine.isInsideButton(PACK, x, y)) {
			// Starts the download: queueTail 1 relabels the first button and blocks the other
			// buttons.
			GameData.titleText = TextTables.downloadMessages[17];
			GameData.queueTail = 1;
			GameData.downloadRequested = true;
		} else if (BattleEngine.isInsideButton(PACK + 1, x, y)) {
			// packSource 1 is the bundled pack and 0 is data.zip; the install is done by whatever
			// serves packInstallRequested.
			GameData.packSource = 1;
			GameData.packInstallRequested = true;
		} else if (BattleEngine.isInsideButton(PACK + 2, x, y)) {
			GameData.packSource = 0;
			GameData.packInstallRequested = true;
		} else if (BattleEngine.isInsideButton(PACK + 3, x, y)) {
			GameData.websiteRequested = true;
		} else if (BattleEngine.isInsideButton(PACK_WHERE, x, y)) {
			// This is the same flag that settings row 7 toggles and that enterMap reads for the
			// background's folder, and it is saved at once.
			GameData.scrollOffset = 1 - GameData.scrollOffset;
			GameData.settingsSaveRequested = true;
		}
	}

	/** A tap on the map: the map's menu while it is open, else the map itself. */
	private void tapMap(int x, int y) {
		// While the map menu is open, taps outside its four buttons do nothing and the menu stays
		// open.
		if (GameData.mapMenuOpen) {
			for (int i = 0; i < 4; i++) {
				if (BattleEngine.isInsideButton(MAP_MENU + i, x, y)) {
					GameData.mapMenuOpen = false;
					openedFromMap = true;
					pageIndex = 0;
					if (i == 0) {
						// The list for the new screen is requested together with the screen
						// itself; takeRequests then loads the pictures and switches to the screen.
						screenState = 5;
						GameData.saveListRequested = true;
						screenRequest = 5;
					} else if (i == 1) {
						screenState = 4;
						GameData.loadListRequested = true;
						screenRequest = 4;
					} else if (i == 2) {
						screenRequest = 3;
					} else {
						// Back to the main menu: the state is rebuilt and quick-saved before stage
						// 8 ends the map session.
						openedFromMap = false;
						BattleEngine.buildStateStrings();
						GameData.quickSaveRequested = true;
						GameData.pendingStage = 8;
					}
					return;
				}
			}
			return;
		}
		tapBoard(x, y);
	}

	private void tapMenu(int x, int y) {
		for (int i = 0; i < 6; i++) {
			if (BattleEngine.isInsideButton(MENU + i, x, y)) {
				menuIndex = i + 1;
				// A click sound plays for every menu entry.
				GameData.soundRequest = 1;
				switch (i) {
				case 0:
					newGame();
					break;
				case 1:
					openedFromMap = false;
					screenState = 4;
					pageIndex = 0;
					GameData.loadListRequested = true;
					screenRequest = 4;
					break;
				case 2:
					openedFromMap = false;
					screenRequest = 3;
					break;
				case 3:
					// Opens the data pack screen (screen 2).
					screenRequest = 2;
					break;
				case 4:
					if (GameData.hardMode != "Yes") {
						GameData.purchaseRequested = true;
					}
					break;
				default:
					owner.finish();
					break;
				}
				return;
			}
		}
	}

	/** A new game: the party from its definitions on map 1, after the intro video. */
	private void newGame() {
		// The script state is cleared after the reset so that no old dialogue carries over.
		// openingScript makes finishMap start script 0 once the map is in, with the intro video
		// requested in between.
		BattleEngine.reset();
		GameData.targetIndex = -1;
		GameData.textLength = 0;
		GameData.queueHead = 0;
		GameData.introScrolling = false;
		BattleEngine.enterMap(1);
		GameData.currentScene = 2;
		GameData.videoRequest = 1;
		openingScript = true;
	}

	private boolean openingScript = false;
	/** Seconds left to leave the map (a script's -8 line); 0 when no clock runs. */
	private volatile int escapeSeconds = 0;
	/** How long each floating number has been shown, in frames. */
	private final int[] floatAges = new int[10];

	/**
	 * textLength bounds the script for nextLine and runCommand; targetIndex >= 0 marks a script as
	 * running.
	 */
	private static void startScript(int script) {
		GameData.textLength = TextTables.dialogueScripts[script].length;
		GameData.targetIndex = script;
		GameData.queueHead = 0;
	}

	private void tapSettings(int x, int y) {
		for (int i = 0; i < SETTING_ROWS; i++) {
			if (BattleEngine.isInsideButton(SETTINGS + i, x, y)) {
				GameData.soundRequest = 1;
				switch (i) {
				case 0:
					// Cycles through the RESOLUTIONS entries; for example, 10 becomes (10 + 1) %
					// 11 = 0.
					GameData.configR = (GameData.configR + 1) % RESOLUTIONS.length;
					break;
				case 1:
					GameData.soundEffectsOn = 1 - GameData.soundEffectsOn;
					break;
				case 2:
					GameData.musicOn = 1 - GameData.musicOn;
					// Turning music on sends volume request 0, and turning it off sends 3.
					GameData.volumeRequest = GameData.musicOn == 1 ? 0 : 3;
					break;
				case 3:
					GameData.widescreen = 1 - GameData.widescreen;
					break;
				case 4:
					GameData.screenRotated = 1 - GameData.screenRotated;
					break;
				case 5:
					// The row order matches SETTING_NAMES and the values array in drawSettings.
					GameData.selectedIndex = 1 - GameData.selectedIndex;
					break;
				case 6:
					GameData.jpegImages = 1 - GameData.jpegImages;
					break;
				case 7:
					GameData.scrollOffset = 1 - GameData.scrollOffset;
					break;
				default:
					// Mirrored into optionEnabled, so the two always agree.
					GameData.manualCommands = 1 - GameData.manualCommands;
					GameData.optionEnabled = GameData.manualCommands == 1;
					break;
				}
				return;
			}
		}
		// Volume request 1 is down and 2 is up.
		if (BattleEngine.isInsideButton(VOLUME_DOWN, x, y)) {
			GameData.volumeRequest = 1;
		} else if (BattleEngine.isInsideButton(VOLUME_UP, x, y)) {
			GameData.volumeRequest = 2;
		} else if (BattleEngine.isInsideButton(SETTINGS_OK, x, y)) {
			// OK saves the settings; BACK leaves without a save request, though the toggled values
			// stay in GameData.
			GameData.settingsSaveRequested = true;
			leaveMenuScreen(7);
		} else if (BattleEngine.isInsideButton(SETTINGS_BACK, x, y)) {
			leaveMenuScreen(7);
		}
	}

	/** Back from a menu screen: to the map when it was opened there, else to the given stage. */
	private void leaveMenuScreen(int stage) {
		// Clears the title first, so no stale message shows on the screen that comes next.
		GameData.titleText = "";
		if (openedFromMap) {
			openedFromMap = false;
			GameData.pendingStage = 11;
		} else {
			GameData.pendingStage = stage;
		}
	}

	/** Once a second: the title line fades after a while. */
	public void secondTick() {
		// The && short-circuit means the countdown moves only on the map and before game over, so
		// the clock pauses elsewhere. With a value of 3, the leader is defeated at the third
		// counted second.
		if (escapeSeconds > 0 && GameData.cursorIndex == 6 && !GameData.gameOver && --escapeSeconds == 0) {
			BattleEngine.defeatPartyMember(0);
		}
		String title = GameData.titleText;
		// A new or empty title restarts the count. An unchanged title is cleared once the count
		// passes 6, except on screen 1, where a tap clears it.
		if (title == null || title.length() == 0 || !title.equals(shownTitle)) {
			shownTitle = title == null ? "" : title;
			titleSeconds = 0;
		} else if (++titleSeconds > 6 && GameData.cursorIndex != 1) {
			GameData.titleText = "";
		}
	}

	/** Very little memory: no on-screen joystick is kept. */
	public boolean isLowMemory() {
		// 24 MiB is 25,165,824 bytes of maximum heap.
		return Runtime.getRuntime().maxMemory() < 24L * 1024 * 1024;
	}

	/** A slot list is about to be filled. */
	public void clearPage() {
		// With the texts null, drawSlots shows every slot as empty and tapSlots refuses to load
		// until the new page arrives.
		for (int i = 0; i < slotTexts.length; i++) {
			slotTexts[i] = null;
		}
	}

	/** Back from a video: the map's pictures, which the video freed, are loaded again. */
	public void requestMapPictures() {
		// The flag is acted on only on the map or while it loads; onDraw takes it on the render
		// thread.
		if (GameData.cursorIndex == 6 || mapLoading) {
			mapPicturesNeeded = true;
		}
	}

	private volatile boolean mapPicturesNeeded = false;

	/** BACK on the map opens its menu: the state is written down and the thumbnail taken. */
	public void prepareSave() {
		BattleEngine.buildStateStrings();
		// Taken from the last drawn frame, 800x480 shrunk to 160x96. The old overlay is freed
		// before the new one takes its place.
		Bitmap thumb = Bitmap.createScaledBitmap(screenBitmap, 160, 96, true);
		BitmapCache.recycleOverlayBitmap();
		BitmapCache.overlayBitmap = thumb;
	}

	// ---------------------------------------------------------------- drawing

	public void onDraw(Canvas canvas) {
		// Requests are taken before drawing, so a newly chosen screen already has its pictures
		// when it is drawn.
		takeRequests();
		if (mapPicturesNeeded) {
			mapPicturesNeeded = false;
			loadMapPictures();
		}
		synchronized (screenBitmap) {
			drawScreen(new Canvas(screenBitmap), GameData.cursorIndex);
			canvas.save();
			// Scales the design-size frame up to the device's pixels.
			canvas.scale(BattleEngine.scaleX, BattleEngine.scaleY);
			canvas.drawBitmap(screenBitmap, 0, 0, null);
			canvas.restore();
		}
	}

	/** Draws that screen into screenBitmap, for a screenshot. */
	public void renderScreen(int screen) {
		// Draws the given screen regardless of cursorIndex, though drawStatus still follows
		// cursorIndex.
		synchronized (screenBitmap) {
			drawScreen(new Canvas(screenBitmap), screen);
		}
	}

	private void drawScreen(Canvas c, int screen) {
		// Each frame is cleared to black so nothing from the previous screen shows through. The
		// status line is drawn last, over every screen.
		c.drawColor(Color.BLACK);
		switch (screen) {
		case 0:
			drawSplash(c);
			break;
		case 1:
			drawBackground(c);
			break;
		case 2:
			drawPack(c);
			break;
		case 3:
			drawSettings(c);
			break;
		case 4:
		case 5:
			drawSlots(c, screen == 4);
			break;
		case 6:
			drawMap(c);
			break;
		case 7:
			drawMenu(c);
			break;
		default:
			drawBackground(c);
			break;
		}
		drawStatus(c);
	}

	private static void drawBitmap(Canvas c, Bitmap bitmap, float x, float y) {
		// Pictures may already be freed (recycleBitmaps and the loaders), so null and recycled
		// bitmaps are skipped.
		if (bitmap != null && !bitmap.isRecycled()) {
			c.drawBitmap(bitmap, x, y, null);
		}
	}

	private static void drawStretched(Canvas c, Bitmap bitmap, int left, int top, int right, int bottom) {
		if (bitmap != null && !bitmap.isRecycled()) {
			c.drawBitmap(bitmap, null, new Rect(left, top, right, bottom), null);
		}
	}

	private void text(Canvas c, String text, float x, float y, float size, int color) {
		paint.setTextSize(size);
		paint.setColor(Color.BLACK);
		// A black copy 1 px down and to the right gives the text a shadow.
		c.drawText(text, x + 1, y + 1, paint);
		paint.setColor(color);
		c.drawText(text, x, y, paint);
	}

	private void drawSplash(Canvas c) {
		Bitmap logo = BitmapCache.screenBitmaps[21];
		if (logo != null && !logo.isRecycled()) {
			// Centred on the design screen; for example, a 200x100 logo is placed at (300, 190).
			drawBitmap(c, logo, 400 - logo.getWidth() / 2, 240 - logo.getHeight() / 2);
		}
		text(c, "点击屏幕继续", 340, 420, 24, (frame / 5) % 2 == 0 ? Color.WHITE : Color.LTGRAY);
	}

	private void drawBackground(Canvas c) {
		drawStretched(c, BitmapCache.screenBitmaps[0], 0, 0, 800, 480);
	}

	private void drawMenu(Canvas c) {
		Bitmap[] s = BitmapCache.screenBitmaps;
		drawStretched(c, s[0], 0, 0, 800, 480);
		// Ten animation frames, s[11] to s[20], one shown every 3 ticks.
		drawBitmap(c, s[11 + (frame / 3) % 10], 60, 40);
		drawBitmap(c, s[21], 60, 300);
		for (int i = 0; i < 6; i++) {
			int[] r = GameData.hotspotRects[MENU + i];
			Bitmap label = s[1 + i];
			if (i == 4 && GameData.hardMode == "Yes") {
				label = null;
				text(c, "正式版", r[0] + 40, r[1] + 30, 22, Color.YELLOW);
			}
			drawStretched(c, label, r[0], r[1], r[2], r[3]);
		}
		if (GameData.hardMode == "Yes") {
			drawBitmap(c, s[34], 200, 20);
			for (int i = 0; i < 3; i++) {
				drawBitmap(c, s[26 + i], 220 + i * 100, 300);
			}
		}
	}

	private void drawSettings(Canvas c) {
		drawBackground(c);
		Bitmap[] b = BitmapCache.buttonBitmaps;
		text(c, "游戏设置", 340, 36, 28, Color.WHITE);
		// The order follows SETTING_NAMES, so index i is the value shown on row i.
		int[] values = { GameData.configR, GameData.soundEffectsOn, GameData.musicOn, GameData.widescreen,
				GameData.screenRotated, GameData.selectedIndex, GameData.jpegImages, GameData.scrollOffset,
				GameData.manualCommands };
		for (int i = 0; i < SETTING_ROWS; i++) {
			int[] r = GameData.hotspotRects[SETTINGS + i];
			text(c, SETTING_NAMES[i], 120, r[1] + 24, 22, Color.WHITE);
			// Resolution and picture format show their value as text. The other rows are on/off,
			// drawn with b[5] for on and b[4] for off.
			if (i == 0 || i == 6) {
				paint.setColor(0xFF2A5FA8);
				c.drawRect(r[0], r[1], r[2], r[3], paint);
				String value = i == 6 ? (values[i] == 1 ? "JPEG" : "PNG") : RESOLUTIONS[GameData.configR % RESOLUTIONS.length];
				text(c, value, r[0] + 10, r[1] + 23, 18, Color.WHITE);
			} else {
				drawStretched(c, b[values[i] == 1 ? 5 : 4], r[0], r[1], r[2], r[3]);
			}
		}
		text(c, "音量", 120, 424, 22, Color.WHITE);
		drawStretched(c, b[12], 250, 388, 304, 442);
		drawStretched(c, b[13], 500, 388, 554, 442);
		paint.setColor(Color.DKGRAY);
		c.drawRect(315, 405, 485, 425, paint);
		paint.setColor(Color.GREEN);
		// The bar is clamped to 0..170 px inside its 170 px track; for example, a volumeBarWidth
		// of 200 draws 170.
		c.drawRect(315, 405, 315 + Math.max(0, Math.min(170, GameData.volumeBarWidth)), 425, paint);
		drawStretched(c, b[15], 620, 390, 680, 459);
		drawStretched(c, b[14], 700, 390, 760, 459);
	}

	/** The title line and the battery, on every screen. */
	private void drawStatus(Canvas c) {
		String title = GameData.titleText;
		// On screen 1 the title is shown in a centred box with a prompt to tap; elsewhere it is
		// shown in a strip at the bottom.
		if (GameData.cursorIndex == 1 && title != null && title.length() > 0) {
			paint.setColor(0xC0000000);
			c.drawRoundRect(new RectF(40, 170, 760, 310), 12, 12, paint);
			drawWrapped(c, title, 60, 210, 660, 24);
			text(c, "点击屏幕继续", 330, 295, 18, Color.LTGRAY);
		} else if (GameData.cursorIndex == 1 && mapLoading) {
			text(c, "正在载入...", 340, 250, 26, Color.WHITE);
		} else if (title != null && title.length() > 0) {
			paint.setColor(0xA0000000);
			c.drawRect(0, 440, 800, 480, paint);
			text(c, title, 10, 468, 20, Color.YELLOW);
		}
		if (batteryText != null && batteryText.length() > 0) {
			text(c, batteryText, 660, 22, 16, Color.WHITE);
		}
	}

	private void drawWrapped(Canvas c, String line, float x, float y, float width, float size) {
		paint.setTextSize(size);
		int start = 0;
		while (start < line.length()) {
			// breakText counts how many characters fit the width. Math.max(1, count) ensures
			// progress even when one character is wider than the line, so the loop always ends.
			// Lines step by size + 6; for example, 24 px text steps 30 px.
			int count = paint.breakText(line, start, line.length(), true, width, null);
			text(c, line.substring(start, start + Math.max(1, count)), x, y, size, Color.WHITE);
			start += Math.max(1, count);
			y += size + 6;
		}
	}

	private void button(Canvas c, int hotspot, String label, int color) {
		int[] r = GameData.hotspotRects[hotspot];
		paint.setColor(color);
		c.drawRoundRect(new RectF(r[0], r[1], r[2], r[3]), 8, 8, paint);
		paint.setTextSize(20);
		// The label is centred across the rectangle, and + 8 lowers the baseline near the middle.
		// For example, a 60 px label on a button spanning 580 to 740 starts at x 630.
		text(c, label, r[0] + (r[2] - r[0] - paint.measureText(label)) / 2, r[1] + (r[3] - r[1]) / 2 + 8, 20, Color.WHITE);
	}

	/** The data pack: its texts, the download's progress, the install's log, the buttons. */
	private void drawPack(Canvas c) {
		drawBackground(c);
		String[] m = TextTables.downloadMessages;
		text(c, m[0], 40, 40, 24, Color.YELLOW);
		for (int i = 1; i <= 6; i++) {
			if (i != 4) {
				text(c, m[i].trim(), 40, 50 + i * 30, 17, Color.WHITE);
			}
		}
		text(c, m[12] + "：" + m[GameData.scrollOffset == 1 ? 14 : 13], 40, 272, 20, Color.WHITE);
		button(c, PACK_WHERE, m[GameData.scrollOffset == 1 ? 14 : 13], 0xFF2A5FA8);
		// The install overlay replaces the buttons, and tapPack ignores their taps while it shows.
		if (PackageExtractor.active || GameData.lastEvent == 5) {
			paint.setColor(0xE0000000);
			c.drawRect(20, 60, 780, 470, paint);
			text(c, m[40], 30, 90, 16, Color.YELLOW);
			for (int i = 0; i < PackageExtractor.logLines.length; i++) {
				text(c, String.valueOf(PackageExtractor.logLines[i]), 30, 120 + i * 26, 16, Color.WHITE);
			}
			progress(c, PackageExtractor.entryCount, GameData.experience, m[11]);
			if (GameData.lastEvent == 5) {
				text(c, m[41], 250, 290, 22, Color.YELLOW);
				button(c, PROMPT_YES, "是", 0xFFB03030);
				button(c, PROMPT_NO, "否", 0xFF2A5FA8);
			}
			return;
		}
		// queueTail 2 or more means a download with progress.
		if (GameData.queueTail >= 2) {
			progress(c, GameData.lastKey, GameData.loadProgress, m[9] + " (" + downloadMb + "MB)");
		} else if (GameData.levelUpCount == 1) {
			text(c, m[21], 40, 330, 18, Color.YELLOW);
		}
		// The first button's label switches from downloadMessages[8] to [7] once a download has
		// started.
		button(c, PACK, m[GameData.queueTail > 0 ? 7 : 8], 0xFF3C8C3C);
		button(c, PACK + 1, "安装内置数据包", 0xFF8C6A1E);
		button(c, PACK + 2, "安装data.zip", 0xFF6A3C8C);
		button(c, PACK + 3, m[29], 0xFF505050);
	}

	private void progress(Canvas c, long done, long total, String label) {
		text(c, label, 40, 345, 18, Color.WHITE);
		paint.setColor(Color.DKGRAY);
		c.drawRect(40, 355, 760, 380, paint);
		paint.setColor(Color.GREEN);
		// Worked numbers: 30 of 120 fills 720 * 30 / 120 = 180 px. done is clamped to total, and
		// total 0 draws nothing. The long arithmetic keeps 720 * done from overflowing.
		c.drawRect(40, 355, 40 + (total > 0 ? 720 * Math.min(done, total) / total : 0), 380, paint);
	}

	/** The load or save list: four slots with their thumbnail, area and date, and the pages. */
	private void drawSlots(Canvas c, boolean load) {
		Bitmap[] s = BitmapCache.screenBitmaps;
		drawStretched(c, s[0], 0, 0, 800, 480);
		drawBitmap(c, s[3], 0, 0);
		text(c, load ? "读取进度" : "保存进度", 40, 50, 28, Color.WHITE);
		text(c, pageSubLabel, 560, 50, 20, Color.WHITE);
		for (int i = 0; i < 4; i++) {
			int[] r = GameData.hotspotRects[SLOTS + i];
			paint.setColor(0xA0203040);
			c.drawRect(r[0], r[1], r[2], r[3], paint);
			drawStretched(c, slotBitmaps[i], r[0] + 4, r[1] + 4, r[0] + 112, r[3] - 4);
			// In the load list the first `difficulty` numbers are auto-saves, and the manual saves
			// are numbered after them. For example, with difficulty 2, number 5 is shown as save
			// 3.
			int number = pageIndex * 4 + i + 1;
			boolean auto = load && number <= GameData.difficulty;
			String name = (auto ? "自动存档 " + number : "存档 " + (load ? number - GameData.difficulty : number)) + "  ";
			// The limit -1 keeps empty trailing fields, so fields[5] stays the flag even when the
			// fields before it are empty.
			String[] fields = slotTexts[i] == null ? new String[0] : slotTexts[i].split("\\|", -1);
			if (fields.length >= 6 && fields[5].equals("Y")) {
				text(c, name + fields[1], r[0] + 124, r[1] + 30, 22, Color.WHITE);
				text(c, fields[4], r[0] + 124, r[1] + 58, 18, Color.LTGRAY);
			} else {
				text(c, name + "<空>", r[0] + 124, r[1] + 42, 22, Color.GRAY);
			}
		}
		button(c, PAGE_BACK, "上一页", 0xFF2A5FA8);
		button(c, PAGE_NEXT, "下一页", 0xFF2A5FA8);
	}

	/** The map: terrain, markers, units, effects, numbers, the unit's status, panels, text. */
	private void drawMap(Canvas c) {
		// Tiles are 100x85 px, and the scroll is taken as a positive offset.
		int sx = Math.abs(BattleEngine.scrollX);
		int sy = Math.abs(BattleEngine.scrollY);
		Bitmap background = BitmapCache.mapBackground;
		if (background != null && !background.isRecycled()) {
			c.drawBitmap(background, -sx, -sy, null);
		} else {
			int[][] terrain = BattleEngine.terrain;
			// Only visible tiles are drawn, within a grid of 32 columns by 24 rows. For example,
			// sy 170 draws rows 2 to 7.
			for (int row = sy / 85; row <= Math.min(23, (sy + 480) / 85); row++) {
				for (int col = sx / 100; col <= Math.min(31, (sx + 800) / 100); col++) {
					int kind = terrain[row][col];
					// Terrain kinds 1 to 4 use blocks 0 to 3, and any other kind uses block 1.
					drawBitmap(c, BitmapCache.blockBitmaps[kind >= 1 && kind <= 4 ? kind - 1 : 1], col * 100 - sx, row * 85 - sy);
				}
			}
		}
		for (int i = 0; i < BattleEngine.actionType.length; i++) {
			int kind = BattleEngine.actionType[i];
			if (kind > 0) {
				// Kind 4 is red, 3 grey, 2 yellow and any other kind blue, each drawn inset 2 px
				// inside its tile.
				paint.setColor(kind == 4 ? 0x80FF3030 : kind == 3 ? 0x80808080 : kind == 2 ? 0x80FFFF40 : 0x604080FF);
				c.drawRect(BattleEngine.actionX[i] - sx + 2, BattleEngine.actionY[i] - sy + 2,
						BattleEngine.actionX[i] - sx + 98, BattleEngine.actionY[i] - sy + 83, paint);
			}
		}
		for (int i = 0; i < BattleEngine.bonusType.length; i++) {
			if (BattleEngine.bonusType[i] > 0) {
				paint.setColor(0x70FF8000);
				c.drawRect(BattleEngine.bonusValue[i] - sx, BattleEngine.bonusTimer[i] - sy,
						BattleEngine.bonusValue[i] - sx + 100, BattleEngine.bonusTimer[i] - sy + 85, paint);
			}
		}
		drawUnits(c, sx, sy);
		if (BattleEngine.awaitingTarget) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(Color.WHITE);
			c.drawRect(BattleEngine.cursorX * 100 - sx, BattleEngine.cursorY * 85 - sy,
					BattleEngine.cursorX * 100 - sx + 100, BattleEngine.cursorY * 85 - sy + 85, paint);
			// targetId is 1-based, and the circle is drawn only while that unit's u[0] is 1.
			if (GameMessage.targetId > 0 && BattleEngine.unitData[GameMessage.targetId - 1][0] == 1) {
				paint.setColor(Color.RED);
				c.drawCircle(GameMessage.targetCol * 100 - sx + 50, GameMessage.targetRow * 85 - sy + 42, 44, paint);
			}
			paint.setStyle(Paint.Style.FILL);
		}
		drawFloats(c, sx, sy);
		// The HUD is hidden while dialogue shows.
		if (GameData.targetIndex < 0) {
			drawHud(c);
		}
		drawPanel(c);
		if (GameData.mapMenuOpen) {
			paint.setColor(0xC0000000);
			c.drawRect(280, 90, 520, 380, paint);
			String[] labels = { "保存进度", "读取进度", "游戏设置", "返回主菜单" };
			for (int i = 0; i < 4; i++) {
				button(c, MAP_MENU + i, labels[i], 0xFF2A5FA8);
			}
		}
		if (escapeSeconds > 0) {
			text(c, TextTables.downloadMessages[26] + " " + escapeSeconds, 320, 30, 24, Color.RED);
		}
		// The texts are drawn last so they cover everything else.
		drawTexts(c);
	}

	/** Each unit on the map: a face (party, pets, NPCs and monsters apart), facing, frame, HP. */
	private void drawUnits(Canvas c, int sx, int sy) {
		int[][] units = BattleEngine.unitData;
		for (int i = 0; i < units.length; i++) {
			int[] u = units[i];
			// Only units whose u[0] is 1 are drawn; u[3] and u[4] are their centres in map pixels.
			if (u[0] != 1) {
				continue;
			}
			int size = u[20] == 1 ? 170 : 64;
			float left = u[3] - sx - size / 2;
			float top = u[4] - sy - size / 2;
			// Party units 0 to 2 use their own faces. Further units below baseOffset cycle through
			// faces 3 to 5, the next ten alternate 6 and 7, and the rest cycle through 8 to 10.
			// For example, with baseOffset 6, unit 7 gets face 7 and unit 17 gets face 10.
			int face = i < 3 ? i : i < GameData.baseOffset ? 3 + (i - 3) % 3 : i < GameData.baseOffset + 10 ? 6 + i % 2 : 8 + i % 3;
			if (u[20] == 1 && face >= 8) {
				drawBitmap(c, unitBitmaps[face - 8], left, top);
			} else {
				drawStretched(c, BitmapCache.faceBitmaps[face], (int) left, (int) top, (int) left + size, (int) top + size);
			}
			int state = u[8];
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			// A state of 21 or more blinks red and white each tick. Otherwise the border shows the
			// group: blue below baseOffset, yellow for the next ten, red after that.
			paint.setColor(state >= 21 ? ((frame & 1) == 0 ? Color.RED : Color.WHITE) : i < GameData.baseOffset ? 0xFF40C0FF
					: i < GameData.baseOffset + 10 ? Color.YELLOW : 0xFFFF6060);
			c.drawRect(left, top, left + size, top + size, paint);
			paint.setStyle(Paint.Style.FILL);
			// States 1 to 4 are the facing itself, and states 5 to 20 are four per facing; for
			// example, state 9 gives (9 - 5) / 4 + 1 = 2. The dot sits on the top edge for 1, the
			// right for 2, the bottom for 3 and the left for 4.
			int facing = state >= 1 && state <= 4 ? state : state >= 5 && state <= 20 ? (state - 5) / 4 + 1 : 0;
			if (facing > 0) {
				float cx = left + size / 2 + (facing == 2 ? size / 2 : facing == 4 ? -size / 2 : 0);
				float cy = top + size / 2 + (facing == 1 ? -size / 2 : facing == 3 ? size / 2 : 0);
				paint.setColor(Color.WHITE);
				c.drawCircle(cx, cy, 6, paint);
			}
			// HP values are stored offset by encodeIndex(0), so the offset is subtracted. max is
			// at least 1, so the division cannot fail. For example, 30 of 60 HP on a 64 px unit
			// fills 32 px.
			int hp = u[12] - BattleEngine.encodeIndex(0);
			int max = Math.max(1, u[21] - BattleEngine.encodeIndex(0));
			paint.setColor(Color.DKGRAY);
			c.drawRect(left, top - 8, left + size, top - 3, paint);
			paint.setColor(Color.GREEN);
			c.drawRect(left, top - 8, left + size * Math.max(0, Math.min(hp, max)) / max, top - 3, paint);
		}
	}

	private void drawFloats(Canvas c, int sx, int sy) {
		String[] texts = BattleEngine.floatTexts;
		for (int i = 0; i < texts.length; i++) {
			String number = texts[i];
			// Empty entries reset their age, so the next number starts from the bottom.
			if (number == null || number.length() == 0) {
				floatAges[i] = 0;
				continue;
			}
			// Ages count drawn frames: a number rises 3 px per frame and is cleared after 12
			// frames, about 36 px up.
			if (++floatAges[i] > 12) {
				texts[i] = "";
				continue;
			}
			char kind = number.charAt(0);
			// The first character picks the style: '-' red, '+' green, 'p' purple shown with a
			// minus, 'e' shown as "EXP+" plus the amount; anything else is yellow and shown as it
			// is.
			int color = kind == '-' ? Color.RED : kind == '+' ? Color.GREEN : kind == 'p' ? 0xFFB040FF : Color.YELLOW;
			String shown = kind == 'e' ? "EXP+" + number.substring(1) : kind == 'p' ? "-" + number.substring(1) : number;
			text(c, shown, BattleEngine.floatX[i] - sx + 30, BattleEngine.floatY[i] - sy + 20 - floatAges[i] * 3, 26, color);
		}
	}

	/** The current unit's face, level, HP and MP. */
	private void drawHud(Canvas c) {
		int unit = BattleEngine.currentUnit - 1;
		// Only party units (below baseOffset) get the HUD.
		if (unit < 0 || unit >= GameData.baseOffset) {
			return;
		}
		int[] u = BattleEngine.unitData[unit];
		int offset = BattleEngine.encodeIndex(0);
		paint.setColor(0xB0000000);
		c.drawRect(0, 400, 300, 480, paint);
		drawBitmap(c, BitmapCache.faceBitmaps[unit < 3 ? unit : 3 + (unit - 3) % 3], 8, 410);
		// Level, HP and MP are stored with the encodeIndex(0) offset and shown after subtracting
		// it.
		text(c, TextTables.attributeNames[6] + " " + (u[9] - offset), 80, 428, 18, Color.WHITE);
		text(c, TextTables.attributeNames[0] + " " + (u[12] - offset) + "/" + (u[21] - offset), 80, 450, 18, Color.GREEN);
		text(c, TextTables.attributeNames[1] + " " + (u[13] - offset) + "/" + (u[22] - offset), 80, 472, 18, 0xFF60A0FF);
	}

	/** The open panel of the battle: its rows and cancel. */
	private void drawPanel(Canvas c) {
		int panel = openPanel();
		if (panel == 0) {
			return;
		}
		int unit = BattleEngine.currentUnit - 1;
		String[] rows = new String[panelRows(panel)];
		for (int i = 0; i < rows.length; i++) {
			if (panel == 1) {
				rows[i] = new String[] { "技能", "待命", "物品", "撤销" }[i];
			} else if (panel == 5) {
				rows[i] = new String[] { "使用", "交给", "丢弃" }[i];
			} else if (panel == 2 || panel == 3) {
				// Skill ids sit in u[34..41] and item ids in u[42..49]. Both are 1-based indexes
				// into their tables, and 0 gives a blank row.
				int id = unit >= 0 ? BattleEngine.unitData[unit][(panel == 2 ? 34 : 42) + i] : 0;
				String[] table = panel == 2 ? GameData.skillTable : GameData.herbTable;
				rows[i] = id > 0 && id <= table.length ? table[id - 1].split(",")[0] : "";
			} else {
				// The recipient and heal panels list entries from the engine's inventory,
				// rewardNames and rewardIcons arrays.
				int target = BattleEngine.inventory[i];
				rows[i] = target > 0 ? "#" + target + " " + BattleEngine.rewardNames[i] + " " + BattleEngine.rewardIcons[i] : "";
			}
		}
		paint.setColor(0xC0000000);
		c.drawRect(600, 30, 800, 470, paint);
		for (int i = 0; i < rows.length; i++) {
			// Blank rows are not drawn.
			if (rows[i] != null && rows[i].length() > 0) {
				button(c, PANEL + i, rows[i], 0xFF2A5FA8);
			}
		}
		button(c, PANEL_CANCEL, "取消", 0xFF803030);
	}

	/** The dialogue, the popup message, the info panel and game over. */
	private void drawTexts(Canvas c) {
		if (GameData.targetIndex >= 0 && GameData.queueHead < GameData.textLength) {
			// Command lines (negative speaker) draw nothing, and runCommand takes them on the next
			// tick.
			String[] line = TextTables.dialogueScripts[GameData.targetIndex][GameData.queueHead].split("\\|", 2);
			int speaker = Integer.parseInt(line[0]);
			if (speaker >= 0) {
				paint.setColor(0xD0101828);
				c.drawRect(0, 330, 800, 480, paint);
				// Speakers above 10 use face 10.
				drawBitmap(c, BitmapCache.faceBitmaps[Math.min(speaker, 10)], 16, 350);
				drawWrapped(c, line[1], 96, 372, 690, 22);
			}
		} else if (GameMessage.messageType > 0 && GameMessage.messageText != null && GameMessage.messageText.length() > 0) {
			paint.setColor(0xD0302010);
			c.drawRoundRect(new RectF(150, 150, 650, 270), 12, 12, paint);
			drawWrapped(c, GameMessage.messageText, 170, 190, 460, 22);
			String detail = GameMessage.detailText;
			// Reward names are appended to the detail line, which is why tapBoard clears rewardIds
			// when it closes the popup.
			for (int id : GameMessage.rewardIds) {
				if (id > 0 && id <= GameData.herbTable.length) {
					detail = (detail == null ? "" : detail + " ") + GameData.herbTable[id - 1].split(",")[0];
				}
			}
			if (detail != null && detail.length() > 0) {
				drawWrapped(c, detail, 170, 240, 460, 18);
			}
		} else if (GameMessage.infoTimer > 0 && GameMessage.infoText != null && GameMessage.infoText.length() > 0) {
			paint.setColor(0xC0000000);
			c.drawRect(0, 0, 800, 60, paint);
			drawWrapped(c, GameMessage.infoText, 10, 26, 780, 18);
		}
		// Game over is drawn over everything else on the map.
		if (GameData.gameOver) {
			paint.setColor(0xC0000000);
			c.drawRect(0, 160, 800, 320, paint);
			text(c, TextTables.downloadMessages[18], 280, 230, 30, Color.RED);
			text(c, TextTables.downloadMessages[19], 260, 280, 22, Color.WHITE);
		}
	}

	/** Frees the map screen's unit and effect pictures. */
	public static void recycleBitmaps() {
		// Each entry is set to null after recycling, so drawUnits skips it until loadMapPictures
		// makes it again.
		for (int i = 0; i < unitBitmaps.length; i++) {
			if (unitBitmaps[i] != null && !unitBitmaps[i].isRecycled()) {
				unitBitmaps[i].recycle();
			}
			unitBitmaps[i] = null;
		}
	}
}
