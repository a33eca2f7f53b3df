/*
 * Device stand-in: the surface of a SurfaceView. Robolectric's SurfaceHolder draws nowhere and
 * never reports its surface; this one draws into an 800x480 bitmap (screen) and calls the
 * holder's callbacks' surfaceCreated when the view is attached to its window, as a device does.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowScreenSurfaceView extends ShadowSurfaceView {
	/** What the screen shows: the last frame that a holder posted. */
	public static final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
	final List<SurfaceHolder.Callback> callbacks = new ArrayList<SurfaceHolder.Callback>();
	final SurfaceHolder holder = new SurfaceHolder() {
		final Bitmap back = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);

		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Canvas lockCanvas() {
			return new Canvas(back);
		}

		public Canvas lockCanvas(Rect dirty) {
			return new Canvas(back);
		}

		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (screen) {
				new Canvas(screen).drawBitmap(back, 0, 0, null);
			}
		}

		public Rect getSurfaceFrame() {
			return new Rect(0, 0, 800, 480);
		}

		// A null here, where Android's holder returns its Surface object; code that draws through
		// the Surface itself gets nothing to draw on.
		public Surface getSurface() {
			return null;
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(callbacks)) {
			callback.surfaceCreated(holder);
		}
	}

	/** The window is shown again (its activity came back to the front): the surfaces are created anew. */
	public static void showAgain(android.view.View view) {
		if (view instanceof SurfaceView) {
			ShadowScreenSurfaceView shadow = org.robolectric.shadow.api.Shadow.extract(view);
			shadow.onAttachedToWindow();
		} else if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				showAgain(group.getChildAt(i));
			}
		}
	}
}
