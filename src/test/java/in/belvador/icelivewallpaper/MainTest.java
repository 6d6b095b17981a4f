/*
 * Checks the launcher screen through Robolectric: one fresh activity per test is built and
 * resumed, buttons are clicked and the activity the click starts is read back from the shadow.
 * Interstitial showings are counted from the log line that the ad stub writes on each show() call,
 * and one test swaps in an unloaded ad by reflection.
 */
package in.belvador.icelivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.view.Window;
import android.widget.Button;

import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * setup() runs create, start, resume and visible, and JUnit makes a new MainTest for each
	 * test, so every test starts from a resumed activity.
	 */
	private final ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
	private final Main main = controller.get();

	private Intent tap(int id) {
		main.findViewById(id).performClick();
		// Returns null if the click started nothing, so the callers' getAction() would then throw.
		return shadowOf(main).getNextStartedActivity();
	}

	private long adsShown() {
		return ShadowLog.getLogsForTag("InterstitialAd").stream()
				.filter(log -> log.msg.equals("show ca-app-pub-0000000000000000/0000000000")).count();
	}

	@Test
	public void opensWithoutTitleShowingBothButtons() {
		assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		Button set = main.findViewById(R.id.button2);
		Button more = main.findViewById(R.id.button5);
		assertEquals("Set Wallpaper", set.getText().toString());
		assertEquals("More Apps", more.getText().toString());
		// Both buttons must be direct children of relativeLayout.
		assertSame(main.findViewById(R.id.relativeLayout), set.getParent());
		assertSame(set.getParent(), more.getParent());
		assertTrue(set.isShown() && more.isShown());
	}

	@Test
	public void setWallpaperOpensLiveWallpaperChooser() {
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, tap(R.id.button2).getAction());
	}

	@Test
	public void moreAppsOpensStorePage() {
		Intent intent = tap(R.id.button5);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/developer?id=ExampleDeveloper",
				intent.getDataString());
	}

	@Test
	public void loadedAdShowsOnPauseAndDestroy() {
		assertEquals(0, adsShown());
		// After a resumed setup with no ad shown, pausing alone must show the ad once, and
		// destroying must show it a second time.
		controller.pause();
		assertEquals(1, adsShown());
		controller.stop().destroy();
		assertEquals(2, adsShown());
	}

	@Test
	public void adNotLoadedIsNotShown() throws Exception {
		Field ad = Main.class.getDeclaredField("interstitial");
		ad.setAccessible(true);
		// An InterstitialAd that never had loadAd called reports isLoaded false, so no show line
		// may appear through pause, stop and destroy.
		ad.set(main, new InterstitialAd(main));
		controller.pause().stop().destroy();
		assertEquals(0, adsShown());
	}
}
