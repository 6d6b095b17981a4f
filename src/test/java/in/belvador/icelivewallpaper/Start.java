/*
 * Shared harness that ServiceTest reuses: BitmapHolder backs the engine's surface with one Bitmap,
 * attach replays the system's callbacks in order, and the single test renders both screens to PNG
 * files.
 */
package in.belvador.icelivewallpaper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: Robolectric plays the launcher, which opens Main, and the wallpaper system, which
 * binds Service and gives its engine a surface. Writes target/main.png and target/wallpaper.png.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** The wallpaper system's surface: its canvas draws on a Bitmap. */
	static class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Every lockCanvas draws on this same bitmap, so frames paint over earlier ones and tests
		 * read pixels from it afterwards.
		 */
		final Bitmap screen;

		BitmapHolder(int width, int height) {
			screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas() {
			return new Canvas(screen);
		}
	}

	/** Makes the Service's engine on the holder and calls it as the wallpaper system does. */
	static Service.BonkEngine attach(Service service, final BitmapHolder holder) {
		// Overriding getSurfaceHolder makes any call to it inside the engine reach the bitmap
		// holder instead of Robolectric's own.
		Service.BonkEngine engine = service.new BonkEngine(service) {
			@Override
			public SurfaceHolder getSurfaceHolder() {
				return holder;
			}
		};
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, holder.screen.getWidth(),
				holder.screen.getHeight());
		// A step of 0.25 means five home screen pages, at offsets 0, 0.25, 0.5, 0.75 and 1.
		engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
		// Becoming visible comes last; the tests rely on it to start the frame clock.
		engine.onVisibilityChanged(true);
		return engine;
	}

	static void save(Bitmap bitmap, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality 100 is ignored; the target folder must already
			// exist, or FileOutputStream throws.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("in.belvador.icelivewallpaper");
		View window = Robolectric.buildActivity(Main.class, launch).setup().get().getWindow()
				.getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		save(shot, "target/main.png");

		BitmapHolder holder = new BitmapHolder(480, 800);
		attach(Robolectric.setupService(Service.class), holder);
		// Three seconds are 150 frames at 20 ms, past the 1000 ms point where ServiceTest expects
		// the first automatic drop.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		save(holder.screen, "target/wallpaper.png");
	}
}
