/*
 * Home screen activity with two buttons: one opens the system's live wallpaper chooser, the other
 * opens a developer page on the Play Store. An interstitial ad is created and starts loading in
 * onCreate. It is shown from onPause and onDestroy, but only if loading has finished by then.
 */
package in.belvador.icelivewallpaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Main extends Activity implements OnClickListener  {

	Button free;
	Button set;
	Button more;
	Button share;
	Button setting;
	private InterstitialAd interstitial;
	private static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	public void displayInterstitial() {
		  if (interstitial.isLoaded()) {
		    interstitial.show();
		  }		
}

@SuppressLint("InlinedApi")
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);		
// Must come before setContentView, because Android rejects window features requested after the
// content is set.
requestWindowFeature(Window.FEATURE_NO_TITLE);
setContentView(R.layout.activity_main);

set = findViewById (R.id.button2);
more = findViewById (R.id.button5);

set.setOnClickListener(this);
more.setOnClickListener(this);
interstitial = new InterstitialAd(this);
interstitial.setAdUnitId(MY_AD_UNIT_ID);
AdRequest adRequest = new AdRequest.Builder().build();
interstitial.loadAd(adRequest);
}
public void onClick(View v) {
	// Matching is by view id.
	if (set.getId() == v.getId()) {
Intent intent = new Intent();
intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
startActivity(intent);
	}
if (more.getId() == v.getId()) 
{
	startActivity(new Intent(Intent.ACTION_VIEW ,Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"))	);
}
}
public void onPause() {
	  super.onPause();
	  // onPause also runs when onClick starts the chooser or the store page, so leaving through
	  // either button can show the ad too.
	  displayInterstitial();
}
protected void onStart() {
	  super.onStart();
	}
protected void onStop() {
	  super.onStop();
	}

public void onDestroy() {
super.onDestroy();
displayInterstitial();
}
}
