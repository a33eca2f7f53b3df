/*
 * Device stand-in: what a phone gives the app and Robolectric does not. It starts the stand-in
 * server, reports free storage, gives MediaPlayer the length of any media (3 s; a looping one
 * starts again from 0, with one end event pending, as on a phone), has a ready SIM card, and
 * plays Android's activity manager: an activity that the top one starts is built from the
 * recorded intent and put on top, and when the top one finishes its result goes back to the
 * one below, which comes to the front again. Time passes for real and for the main looper alike.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

public final class Device {
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private static final List<Integer> requestCodes = new ArrayList<Integer>();
	private static final List<Intent> intents = new ArrayList<Intent>();

	private Device() {
	}

	/** Readies the device; call once per test before the app starts. */
	public static void prepare() throws Exception {
		stack.clear();
		requestCodes.clear();
		intents.clear();
		StubServer.start();
		Context context = RuntimeEnvironment.getApplication();
		long blocks = 4L * 1024 * 1024;
		for (String path : new String[] { Environment.getExternalStorageDirectory().getPath(),
				Environment.getDataDirectory().getPath(), context.getFilesDir().getPath(),
				Environment.getRootDirectory().getPath() }) {
			// Every listed path reports the same fixed numbers, 4194304 blocks with 2097152 free
			// and available, however much is actually stored there.
			ShadowStatFs.registerStats(path, (int) blocks, (int) blocks / 2, (int) blocks / 2);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
			info.events.clear();
			info.scheduleEventAtOffset(3000, (player, shadow) -> {
				if (player.isLooping()) {
					// As on a phone, a looping medium goes on from its start with no completion, and
					// the shadow's handler schedules its one next end (restarting would add another).
					shadow.setCurrentPosition(0);
					shadow.setCurrentPosition(-shadow.getCurrentPositionRaw());
				} else {
					shadow.doStop();
					shadow.invokeCompletionListener();
				}
			});
			return info;
		});
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_READY);
		Environment.getExternalStorageDirectory().mkdirs();
	}

	/** Starts an activity as the launcher does, on top of the others. */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		stack.add(controller);
		requestCodes.add(-1);
		intents.add(intent);
		return controller.get();
	}

	/** The activity on top. */
	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Lets the given time pass, starting and finishing activities as they ask. */
	public static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			manage();
		} while (System.currentTimeMillis() < end);
	}

	@SuppressWarnings("unchecked")
	private static void manage() {
		if (stack.isEmpty()) {
			return;
		}
		Activity top = top();
		ShadowActivity shadow = shadowOf(top);
		ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
		// Each start is recorded as a plain start, then for a result (-1 if none): take it from the
		// second record only, so that a start recorded halfway is not taken twice.
		Intent started = forResult != null ? forResult.intent : null;
		if (forResult != null) {
			shadow.getNextStartedActivity();
		}
		if (started != null && started.getComponent() != null) {
			try {
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
				// The caller is paused and stopped before the new activity is built; on Android
				// the new one is resumed before the caller stops.
				stack.get(stack.size() - 1).pause().stop();
				stack.add(Robolectric.buildActivity(type, started).setup());
				requestCodes.add(forResult != null ? forResult.requestCode : -1);
				intents.add(started);
			} catch (ClassNotFoundException e) {
				// Another app's activity: not on this device.
			}
		} else if (top.isFinishing()) {
			ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
			int requestCode = requestCodes.remove(requestCodes.size() - 1);
			Intent intent = intents.remove(intents.size() - 1);
			// The finished activity is fully stopped and destroyed before the one below restarts;
			// on Android the one below resumes first and the finished one stops after that.
			done.pause().stop().destroy();
			if (!stack.isEmpty()) {
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				if (requestCode >= 0) {
					shadowOf(below.get()).receiveResult(intent,
							shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
				}
				below.restart().resume();
				ShadowScreenSurfaceView.showAgain(below.get().getWindow().getDecorView());
			}
		}
	}
}
