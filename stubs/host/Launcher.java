/*
 * The start command's runner: the game under Robolectric on an 800x480 landscape device (the
 * device stand-in and the stand-in server), driven by a script of steps, one a line:
 *   start CLASS      start an activity by class name
 *   tap X Y          tap the screen at X, Y
 *   tile COL ROW     tap the middle of the game map's tile, once its camera has stopped
 *   key BACK|MENU    press and release a key
 *   type TEXT        type into the focused (or first) text field
 *   press LABEL      press the button so labelled, in the top screen or its dialog
 *   wait MS          let MS milliseconds pass
 *   shot NAME        write what the screen shows to SHOTS/NAME.png
 * Run: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dscript=FILE [-Dshots=DIR]
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void run() throws Exception {
		File shots = new File(System.getProperty("shots", "target/shots"));
		shots.mkdirs();
		Device.prepare();
		for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath(), StandardCharsets.UTF_8)) {
			String[] step = line.trim().split("\\s+", 2);
			if (step[0].isEmpty() || step[0].startsWith("#")) {
				continue;
			}
			String argument = step.length > 1 ? step[1] : "";
			System.out.println("step: " + line.trim());
			step(step[0], argument, shots);
			Device.run(300);
		}
	}

	/** Does one step of a script. */
	public static void step(String command, String argument, File shots) throws Exception {
		Activity top = Device.top();
		switch (command) {
		case "start":
			Device.launch(Class.forName(argument).asSubclass(Activity.class),
					new Intent().setClassName(RuntimeEnvironment.getApplication(), argument));
			break;
		case "tap":
			String[] xy = argument.split("\\s+");
			long now = SystemClock.uptimeMillis();
			float x = Float.parseFloat(xy[0]);
			float y = Float.parseFloat(xy[1]);
			top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			top.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
			break;
		case "tile":
			String[] tile = argument.split("\\s+");
			for (int x0 = soft.game.battle.BattleEngine.scrollX + 1, y0 = 0; x0 != soft.game.battle.BattleEngine.scrollX
					|| y0 != soft.game.battle.BattleEngine.scrollY;) {
				x0 = soft.game.battle.BattleEngine.scrollX;
				y0 = soft.game.battle.BattleEngine.scrollY;
				Device.run(150);
			}
			step("tap", (Integer.parseInt(tile[0]) * 100 + 50 - Math.abs(soft.game.battle.BattleEngine.scrollX)) + " "
					+ (Integer.parseInt(tile[1]) * 85 + 40 - Math.abs(soft.game.battle.BattleEngine.scrollY)), shots);
			break;
		case "key":
			int code = argument.equals("MENU") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK;
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			} else {
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			}
			break;
		case "type":
			View focus = top.getCurrentFocus();
			List<View> fields = views(top.getWindow().getDecorView(), EditText.class);
			EditText field = focus instanceof EditText ? (EditText) focus : (EditText) fields.get(0);
			// setText puts the whole text in at once and sends no key events, unlike typing on a
			// device's keyboard, so key listeners on the field see nothing, though text watchers
			// still run.
			field.setText(argument);
			break;
		case "press":
			press(argument);
			break;
		case "wait":
			Device.run(Long.parseLong(argument));
			break;
		case "shot":
			Bitmap picture = picture(top);
			FileOutputStream out = new FileOutputStream(new File(shots, argument + ".png"));
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + command);
		}
	}

	/** Presses the button with that label, in the showing dialog first. */
	public static void press(String label) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<View> buttons = new ArrayList<View>();
		if (dialog != null && dialog.isShowing()) {
			buttons.addAll(views(dialog.getWindow().getDecorView(), Button.class));
		}
		buttons.addAll(views(Device.top().getWindow().getDecorView(), Button.class));
		for (View button : buttons) {
			if (label.contentEquals(((Button) button).getText()) && button.isShown()) {
				button.performClick();
				return;
			}
		}
		throw new IllegalArgumentException("no button " + label);
	}

	/** What the screen shows: the game's surface, or the top screen's views and its dialog. */
	static Bitmap picture(Activity top) {
		View content = top.findViewById(android.R.id.content);
		List<View> surfaces = views(content, android.view.SurfaceView.class);
		if (!surfaces.isEmpty()) {
			// While a SurfaceView is present, the shot is the last posted frame alone: unlike a
			// device screen, the other views and any showing dialog are left out of it.
			synchronized (ShadowScreenSurfaceView.screen) {
				return ShadowScreenSurfaceView.screen.copy(Bitmap.Config.ARGB_8888, false);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(top.getWindow().getDecorView(), canvas, 800, 480);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			canvas.drawARGB(120, 0, 0, 0);
			canvas.translate(100, 120);
			draw(dialog.getWindow().getDecorView(), canvas, 600, 240);
		}
		return bitmap;
	}

	private static void draw(View view, Canvas canvas, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, width, Math.max(view.getMeasuredHeight(), 1));
		view.draw(canvas);
	}

	static List<View> views(View root, Class<?> type) {
		List<View> found = new ArrayList<View>();
		if (type.isInstance(root)) {
			found.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
}
