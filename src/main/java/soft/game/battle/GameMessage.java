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
 * pictures; the logic thread calls updateScrollSlide, which takes the last tap; the timer calls
 * resetPending once a second. Everything is drawn at the 800x480 design size into screenBitmap,
 * which is then put on the screen scaled.
 */
public class GameMessage {
	/** The popup message: its kind (3, 4, 5), its text and its second line. */
	public static int messageType = 0;
	public static String messageText = "";
	public static String detailText = "";
	/** The info panel's text and how long it stays. */
	public static String infoText = "";
	public static int infoTimer = 0;
	/** The chosen target, as a 1-based unit tag, and its tile. */
	public static int targetId = 0;
	public static int targetCol = 0;
	public static int targetRow = 0;
	/** Frame counters of the attack and hurt effects. */
	public static int attackFrame = 0;
	public static int hurtFrame = 0;
	/** 0 hides the command menu. */
	public static int visible = 0;
	/** Item ids dropped by the last defeated enemy. */
	public static int[] rewardIds = new int[3];
	/** The unit and effect pictures of the map screen. */
	public static Bitmap[] unitBitmaps = new Bitmap[0];

	/** Hotspot rows of GameData.hotspotRects: the main menu's six entries come first. */
	static final int MENU = 0;
	static final int SETTINGS = 6;
	static final int SETTING_ROWS = 9;
	static final int VOLUME_DOWN = SETTINGS + SETTING_ROWS;
	static final int VOLUME_UP = VOLUME_DOWN + 1;
	static final int SETTINGS_OK = VOLUME_UP + 1;
	static final int SETTINGS_BACK = SETTINGS_OK + 1;
	static final int HOTSPOTS = SETTINGS_BACK + 1;

	/** The settings screen's rows: their labels and the values each one cycles through. */
	static final String[] SETTING_NAMES = { "分辨率", "音效", "音乐", "宽屏(5:3)", "屏幕旋转180度", "存档存放在SD卡",
			"截图格式", "数据包存放在SD卡", "手动下达指令" };
	static final String[] RESOLUTIONS = { "屏幕大小", "320x240", "480x270", "480x320", "640x480", "800x480", "800x600",
			"854x480", "960x640", "1024x600", "1024x768" };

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
	public boolean pendingDialog = false;
	/** A video is playing. */
	public volatile boolean awaitingSkill = false;
	public int nextState = 0;
	public int menuIndex = 0;
	public int loadedCount = 0;
	public int downloadMb = 0;
	public int captureState = 0;
	public int screenState = 0;
	public int pageIndex = 0;
	public int pageCount = 0;
	public String pageLabel = "";
	public String pageSubLabel = "";
	public String[] slotTexts = new String[4];
	public Bitmap[] slotBitmaps = new Bitmap[4];
	/** Its length is the key that the save files are written with. */
	public String packKey = "zz-soft/xlcs/save";
	public String batteryText = "";
	public Bitmap screenBitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
	/** The last tap in screen pixels; touchState 1 (or touchAction 51 on the splash) until taken. */
	public volatile int touchX = 0;
	public volatile int touchY = 0;
	public volatile int touchState = 0;
	public volatile int touchAction = 0;

	/** A screen (2 to 5) whose pictures onDraw is to load. */
	private volatile int screenRequest = 0;
	private int frame = 0;
	private int titleSeconds = 0;
	private String shownTitle = "";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GameMessage(game owner) {
		this.owner = owner;
		GameData.hotspotRects = new int[HOTSPOTS][];
		for (int i = 0; i < 6; i++) {
			GameData.hotspotRects[MENU + i] = new int[] { 580, 70 + i * 62, 740, 114 + i * 62 };
		}
		for (int i = 0; i < SETTING_ROWS; i++) {
			GameData.hotspotRects[SETTINGS + i] = new int[] { 560, 52 + i * 36, 700, 84 + i * 36 };
		}
		GameData.hotspotRects[VOLUME_DOWN] = new int[] { 250, 388, 304, 442 };
		GameData.hotspotRects[VOLUME_UP] = new int[] { 500, 388, 554, 442 };
		GameData.hotspotRects[SETTINGS_OK] = new int[] { 620, 390, 680, 459 };
		GameData.hotspotRects[SETTINGS_BACK] = new int[] { 700, 390, 760, 459 };
		BattleEngine.scanAutoSaves();
		BitmapCache.loadLoginBitmaps(owner.getResources());
	}

	// ---------------------------------------------------------------- the stage machine

	/** Takes the requested stage or screen and loads its pictures; runs on the render thread. */
	private void takeRequests() {
		int stage = GameData.pendingStage;
		if (stage != 0) {
			GameData.pendingStage = 0;
			enterStage(stage);
		}
		int screen = screenRequest;
		if (screen != 0) {
			screenRequest = 0;
			if (screen == 4 || screen == 5) {
				BitmapCache.loadMenuBitmaps(owner.getResources());
			} else {
				BitmapCache.loadBackgroundBitmaps(owner.getResources());
				if (screen == 3) {
					BitmapCache.loadButtonBitmaps(owner.getResources());
				}
			}
			GameData.cursorIndex = screen;
		}
	}

	private void enterStage(int stage) {
		switch (stage) {
		case 1:
			BitmapCache.loadBackgroundBitmaps(owner.getResources());
			GameData.cursorIndex = 1;
			break;
		case 8:
			GameData.active = false;
			GameData.dialogOpen = false;
			GameData.saveRequested = false;
			BitmapCache.recycleOverlayBitmap();
			enterStage(7);
			break;
		case 11:
			enterMap();
			break;
		case 16:
			// Settings token 3: continue from the newest auto-save at start.
			GameData.zoomLevel = 1;
			busy = true;
			GameData.doorLocked = true;
			break;
		default:
			if (GameData.hardMode == "Yes") {
				BitmapCache.loadLoginBitmaps(owner.getResources());
			} else {
				BitmapCache.loadScreenBitmapsAlt(owner.getResources());
			}
			pendingDialog = false;
			confirmOpen = false;
			GameData.cursorIndex = 7;
			if (owner.musicTrack != 1) {
				GameData.savedTimeLimit = 1;
			}
			break;
		}
	}

	/** Stage 11: the map's data, pictures, joystick and music; updateScrollSlide finishes it. */
	private void enterMap() {
		GameData.cursorIndex = 1;
		nextState = 11;
		GameData.titleText = "";
		mapLoading = true;
		GameData.hoverIndex = (GameData.moveSpeed - 1) % 18 + 1;
		BitmapCache.loadMapBitmaps(owner.getResources());
		GameData.loadingFlag = true;
	}

	private volatile boolean mapLoading = false;

	/** The map's data is in (GameLoop has served hoverIndex): the map screen starts. */
	private void finishMap() {
		mapLoading = false;
		boolean newMap = BattleEngine.autoSaveRequested;
		BattleEngine.restoreSavedState();
		nextState = 0;
		GameData.cursorIndex = 6;
		GameData.active = true;
		GameData.enabled = true;
		busy = false;
		GameData.savedTimeLimit = BattleEngine.awaitingTarget ? 3 : 2;
		if (newMap) {
			BattleEngine.buildStateStrings();
			GameData.questDone = true;
		}
	}

	// ---------------------------------------------------------------- the logic tick

	public void updateScrollSlide() {
		if (mapLoading && GameData.hoverIndex == 0 && GameData.pendingStage == 0) {
			finishMap();
		}
		int x = touchX;
		int y = touchY;
		boolean tapped = touchState == 1 || touchAction == 51;
		touchState = 0;
		touchAction = 0;
		if (tapped && screenRequest == 0 && GameData.pendingStage == 0) {
			tap(x, y);
		}
		frame++;
	}

	private void tap(int x, int y) {
		switch (GameData.cursorIndex) {
		case 0:
			GameData.pendingStage = 7;
			break;
		case 1:
			if (!mapLoading) {
				GameData.titleText = "";
				GameData.pendingStage = nextState > 0 ? nextState : 7;
				nextState = 0;
			}
			break;
		case 3:
			tapSettings(x, y);
			break;
		case 7:
			tapMenu(x, y);
			break;
		default:
			break;
		}
	}

	private void tapMenu(int x, int y) {
		for (int i = 0; i < 6; i++) {
			if (BattleEngine.isInsideButton(MENU + i, x, y)) {
				menuIndex = i + 1;
				GameData.scrollIndex = 1;
				switch (i) {
				case 0:
					newGame();
					break;
				case 1:
					pendingDialog = false;
					screenState = 4;
					pageIndex = 0;
					GameData.bossAlive = true;
					screenRequest = 4;
					break;
				case 2:
					pendingDialog = false;
					screenRequest = 3;
					break;
				case 3:
					screenRequest = 2;
					break;
				case 4:
					if (GameData.hardMode != "Yes") {
						GameData.debugMode = true;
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
		BattleEngine.reset();
		GameData.targetIndex = -1;
		GameData.textLength = 0;
		GameData.queueHead = 0;
		GameData.rainActive = false;
		BattleEngine.startBattle(1);
		GameData.currentScene = 2;
		GameData.animFrame = 1;
	}

	private void tapSettings(int x, int y) {
		for (int i = 0; i < SETTING_ROWS; i++) {
			if (BattleEngine.isInsideButton(SETTINGS + i, x, y)) {
				GameData.scrollIndex = 1;
				switch (i) {
				case 0:
					GameData.configR = (GameData.configR + 1) % RESOLUTIONS.length;
					break;
				case 1:
					GameData.musicVolume = 1 - GameData.musicVolume;
					break;
				case 2:
					GameData.effectVolume = 1 - GameData.effectVolume;
					GameData.currentMap = GameData.effectVolume == 1 ? 0 : 3;
					break;
				case 3:
					GameData.mapId = 1 - GameData.mapId;
					break;
				case 4:
					GameData.turnCount = 1 - GameData.turnCount;
					break;
				case 5:
					GameData.selectedIndex = 1 - GameData.selectedIndex;
					break;
				case 6:
					GameData.playerCount = 1 - GameData.playerCount;
					break;
				case 7:
					GameData.scrollOffset = 1 - GameData.scrollOffset;
					break;
				default:
					GameData.mapOffsetX = 1 - GameData.mapOffsetX;
					GameData.optionEnabled = GameData.mapOffsetX == 1;
					break;
				}
				return;
			}
		}
		if (BattleEngine.isInsideButton(VOLUME_DOWN, x, y)) {
			GameData.currentMap = 1;
		} else if (BattleEngine.isInsideButton(VOLUME_UP, x, y)) {
			GameData.currentMap = 2;
		} else if (BattleEngine.isInsideButton(SETTINGS_OK, x, y)) {
			GameData.menuOpen = true;
			leaveMenuScreen(7);
		} else if (BattleEngine.isInsideButton(SETTINGS_BACK, x, y)) {
			leaveMenuScreen(7);
		}
	}

	/** Back from a menu screen: to the map when it was opened there, else to the given stage. */
	private void leaveMenuScreen(int stage) {
		GameData.titleText = "";
		if (pendingDialog) {
			pendingDialog = false;
			GameData.pendingStage = 11;
		} else {
			GameData.pendingStage = stage;
		}
	}

	/** Once a second: the title line fades after a while. */
	public void resetPending() {
		String title = GameData.titleText;
		if (title == null || title.length() == 0 || !title.equals(shownTitle)) {
			shownTitle = title == null ? "" : title;
			titleSeconds = 0;
		} else if (++titleSeconds > 6 && GameData.cursorIndex != 1) {
			GameData.titleText = "";
		}
	}

	/** Very little memory: no on-screen joystick is kept. */
	public boolean isLowMemory() {
		return Runtime.getRuntime().maxMemory() < 24L * 1024 * 1024;
	}

	/** A slot list is about to be filled. */
	public void clearPage() {
		for (int i = 0; i < slotTexts.length; i++) {
			slotTexts[i] = null;
		}
	}

	/** Back from a video: the map's pictures, which the video freed, are loaded again. */
	public void buildStateStrings() {
		if (GameData.cursorIndex == 6 || mapLoading) {
			mapPicturesNeeded = true;
		}
	}

	private volatile boolean mapPicturesNeeded = false;

	/** BACK on the map opens its menu: the state is written down and the thumbnail taken. */
	public void prepareSave() {
		BattleEngine.buildStateStrings();
		Bitmap thumb = Bitmap.createScaledBitmap(screenBitmap, 160, 96, true);
		BitmapCache.recycleOverlayBitmap();
		BitmapCache.overlayBitmap = thumb;
	}

	// ---------------------------------------------------------------- drawing

	public void onDraw(Canvas canvas) {
		takeRequests();
		if (mapPicturesNeeded) {
			mapPicturesNeeded = false;
			BitmapCache.loadMapBitmaps(owner.getResources());
		}
		synchronized (screenBitmap) {
			drawScreen(new Canvas(screenBitmap), GameData.cursorIndex);
			canvas.save();
			canvas.scale(BattleEngine.scaleX, BattleEngine.scaleY);
			canvas.drawBitmap(screenBitmap, 0, 0, null);
			canvas.restore();
		}
	}

	/** Draws that screen into screenBitmap, for a screenshot. */
	public void setCursor(int screen) {
		synchronized (screenBitmap) {
			drawScreen(new Canvas(screenBitmap), screen);
		}
	}

	private void drawScreen(Canvas c, int screen) {
		c.drawColor(Color.BLACK);
		switch (screen) {
		case 0:
			drawSplash(c);
			break;
		case 1:
			drawBackground(c);
			break;
		case 3:
			drawSettings(c);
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
		c.drawText(text, x + 1, y + 1, paint);
		paint.setColor(color);
		c.drawText(text, x, y, paint);
	}

	private void drawSplash(Canvas c) {
		Bitmap logo = BitmapCache.screenBitmaps[21];
		if (logo != null && !logo.isRecycled()) {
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
		int[] values = { GameData.configR, GameData.musicVolume, GameData.effectVolume, GameData.mapId,
				GameData.turnCount, GameData.selectedIndex, GameData.playerCount, GameData.scrollOffset,
				GameData.mapOffsetX };
		for (int i = 0; i < SETTING_ROWS; i++) {
			int[] r = GameData.hotspotRects[SETTINGS + i];
			text(c, SETTING_NAMES[i], 120, r[1] + 24, 22, Color.WHITE);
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
		c.drawRect(315, 405, 315 + Math.max(0, Math.min(170, GameData.maxEnergy)), 425, paint);
		drawStretched(c, b[15], 620, 390, 680, 459);
		drawStretched(c, b[14], 700, 390, 760, 459);
	}

	/** The title line and the battery, on every screen. */
	private void drawStatus(Canvas c) {
		String title = GameData.titleText;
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
			int count = paint.breakText(line, start, line.length(), true, width, null);
			text(c, line.substring(start, start + Math.max(1, count)), x, y, size, Color.WHITE);
			start += Math.max(1, count);
			y += size + 6;
		}
	}

	/** Frees the map screen's unit and effect pictures. */
	public static void recycleBitmaps() {
		for (int i = 0; i < unitBitmaps.length; i++) {
			if (unitBitmaps[i] != null && !unitBitmaps[i].isRecycled()) {
				unitBitmaps[i].recycle();
			}
			unitBitmaps[i] = null;
		}
	}
}
