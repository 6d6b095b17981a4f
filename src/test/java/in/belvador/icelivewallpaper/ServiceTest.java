/*
 * Drives Service's wallpaper engine as the system would, through Start.attach on a 480 by 800
 * bitmap surface, and advances the main looper in 20 ms steps to run its frames. Results are read
 * from the engine's public drop lists and elapsed time, from private fields by reflection, and
 * from pixels on the surface. Those pixels are compared with one sample point of the decoded drop
 * drawables. Settings go in through the same shared preferences file the engine listens to.
 */
package in.belvador.icelivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceTest {

	private final Service service = Robolectric.setupService(Service.class);
	private final Start.BitmapHolder holder = new Start.BitmapHolder(480, 800);

	private static void frames(int count) {
		// Each frame is 20 ms of main looper time, so frames(10) moves the clock 200 ms and the
		// tests expect elapsed to grow by exactly that.
		ShadowLooper.idleMainLooper(20L * count, TimeUnit.MILLISECONDS);
	}

	private static Object field(Service.BonkEngine engine, String name) throws Exception {
		// The name must match the engine's field exactly, or getDeclaredField throws
		// NoSuchFieldException.
		Field field = Service.BonkEngine.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(engine);
	}

	private int colour(int drawable) {
		// Samples point (16, 26) of the drawable; the tests expect that pixel on screen at (x - 8,
		// y - 12) of the drop's position before the frame, e.g. a drop at (300, 500) gives (292,
		// 488).
		return BitmapFactory.decodeResource(service.getResources(), drawable).getPixel(16, 26);
	}

	@Test
	public void systemFindsWallpaper() throws Exception {
		List<ResolveInfo> found = service.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(Service.class.getName(), found.get(0).serviceInfo.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		// WallpaperInfo parses the service's wallpaper meta-data and throws if it is missing or
		// malformed.
		assertEquals(Service.class.getName(), new WallpaperInfo(service, found.get(0)).getServiceName());
		assertTrue(service.onCreateEngine() instanceof Service.BonkEngine);
	}

	@Test
	public void backgroundFillsHeightAndScrollsWithHomeScreen() throws Exception {
		Service.BonkEngine engine = Start.attach(service, holder);
		Bitmap bg = (Bitmap) field(engine, "mBgBitmap");
		assertEquals(1066, bg.getWidth());
		assertEquals(800, bg.getHeight());
		for (float offset : new float[] { 0, 0.5f, 1 }) {
			engine.onOffsetsChanged(offset, 0, 0.25f, 0, 0, 0);
			// With xOffsetStep 0.25 the pixel offset is offset times (480 - 1066), truncated: 0
			// gives 0, 0.5 gives -293 and 1 gives -586.
			assertEquals((int) (offset * (480 - 1066)), field(engine, "mXOffPix"));
			for (int[] corner : new int[][] { { 0, 0 }, { 479, 0 }, { 0, 799 }, { 479, 799 } }) {
				assertEquals(bg.getPixel(0, 0), holder.screen.getPixel(corner[0], corner[1]));
			}
		}
	}

	@Test
	public void backgroundNeverNarrowerThanSurface() throws Exception {
		// A surface wider than the scaled image must still be covered, so the background is
		// widened to 1600.
		Service.BonkEngine engine = Start.attach(service, new Start.BitmapHolder(1600, 800));
		assertEquals(1600, ((Bitmap) field(engine, "mBgBitmap")).getWidth());
	}

	@Test
	public void dropsFallFrameByFrameWhileVisible() {
		Service.BonkEngine engine = Start.attach(service, holder);
		float time = engine.elapsed;
		frames(10);
		assertEquals(time + 200, engine.elapsed, 0);

		// The cast applies to (1000 - elapsed) before the integer division, so with elapsed 200
		// this runs 40 frames to reach 1000, when one drop must have appeared at y 0 in the left
		// half.
		frames((int) (1000 - engine.elapsed) / 20);
		assertEquals(1, engine.PosY.size());
		assertEquals(0, engine.PosY.get(0), 0);
		assertTrue(engine.PosX.get(0) < 240);

		engine.addDrop(360, 400);
		int[] shown = { R.drawable.drop1, R.drawable.drop1, R.drawable.drop2, R.drawable.drop2,
				R.drawable.drop3, R.drawable.drop3, R.drawable.drop4, R.drawable.drop4 };
		for (int drawable : shown) {
			float y = engine.PosY.get(1);
			frames(1);
			// Each animation frame stays for two screen frames, drop1 to drop4, and is drawn at
			// the y the drop had before that frame.
			assertEquals(colour(drawable), holder.screen.getPixel(352, (int) y - 12));
		}
		assertTrue(engine.PosY.get(1) > 400);

		engine.onVisibilityChanged(false);
		time = engine.elapsed;
		frames(10);
		assertEquals(time, engine.elapsed, 0);
		engine.onVisibilityChanged(true);
		// After onDestroy the clock must stay still even though the engine was last made visible.
		engine.onDestroy();
		time = engine.elapsed;
		frames(10);
		assertEquals(time, engine.elapsed, 0);
	}

	@Test
	public void dropLeavesOncePastBottomAndTheNextStillMoves() {
		Service.BonkEngine engine = Start.attach(service, holder);
		// A drop at height + 32 is removed after one frame and one at height + 31 stays.
		engine.addDrop(100, 800 + 32);
		engine.addDrop(200, 800 + 31);
		frames(1);
		// The remaining drop still reads 831 after that frame while its age reads 20, and its age
		// reaches 40 on the next frame.
		assertEquals(Arrays.asList(831f), engine.PosY);
		assertEquals(20, engine.DropAge.get(0), 0);
		frames(1);
		assertEquals(40, engine.DropAge.get(0), 0);
	}

	@Test
	public void touchDownAddsDropWhereTouched() {
		Service.BonkEngine engine = Start.attach(service, holder);
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 60, 0));
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 60, 0));
		// MOVE and UP events add nothing; only DOWN adds a drop, at the exact touch point.
		assertTrue(engine.PosX.isEmpty());
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 500, 0));
		assertEquals(Arrays.asList(300f), engine.PosX);
		assertEquals(Arrays.asList(500f), engine.PosY);
		frames(1);
		assertEquals(colour(R.drawable.drop1), holder.screen.getPixel(292, 488));
	}

	@Test
	public void settingsAreReadAtStartAndAppliedOnChange() {
		SharedPreferences prefs = service.getSharedPreferences("wallpapersettings", Context.MODE_PRIVATE);
		prefs.edit().putString("sizePref", "4").putInt("speedpref", 5).commit();
		Service.BonkEngine engine = Start.attach(service, holder);
		// sizePref "4" gives frames 64 wide and "1" gives 16, with 16 frames in the list.
		assertEquals(64, engine.drop.get(12).getWidth());
		engine.addDrop(300, 100);
		frames(3);
		// With speedpref 5, three frames take y from 100 to 105; with speed 7 each further frame
		// adds 7, 105 to 112 to 119.
		assertEquals(105, engine.PosY.get(0), 0);

		prefs.edit().putString("sizePref", "1").commit();
		assertEquals(16, engine.drop.get(12).getWidth());
		assertEquals(16, engine.drop.size());
		prefs.edit().putInt("speedpref", 7).commit();
		frames(1);
		assertEquals(112, engine.PosY.get(0), 0);

		Bitmap frame = engine.drop.get(12);
		prefs.edit().putString("other", "x").commit();
		frames(1);
		// A change to an unrelated key must not rebuild the frames nor reset the speed.
		assertSame(frame, engine.drop.get(12));
		assertEquals(119, engine.PosY.get(0), 0);
	}
}
