package org.me.droidcraftfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's display, under Robolectric only. Robolectric's SurfaceView hands out
 * no canvas, so the game loop would draw and advance nothing. This holder hands out a Canvas on a
 * Bitmap the size of the landscape screen and keeps the last posted frame. robolectric.properties
 * registers it for every run.
 */
@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView {
	private final ScreenHolder holder = new ScreenHolder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static class ScreenHolder extends FakeSurfaceHolder {
		private Bitmap drawing;
		/** The last frame posted by unlockCanvasAndPost, or null before the first. */
		public volatile Bitmap lastFrame;

		@Override
		public Canvas lockCanvas() {
			if (drawing == null) {
				DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
				drawing = Bitmap.createBitmap(Math.max(m.widthPixels, m.heightPixels), Math.min(m.widthPixels, m.heightPixels), Bitmap.Config.ARGB_8888);
			}
			return new Canvas(drawing);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			Bitmap posted = drawing;
			drawing = lastFrame;
			lastFrame = posted;
		}
	}
}
