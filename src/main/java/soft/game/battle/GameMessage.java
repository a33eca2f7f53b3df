package soft.game.battle;

import android.graphics.Bitmap;

/**
 * The game body: the screens, menus and messages that the engine's state is shown through.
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
