/*
 * Live wallpaper that draws a background image behind animated drops falling down the screen. Each
 * engine keeps an offscreen bitmap holding the background, and each frame copies it to the
 * surface, then draws and moves every live drop. Drop state lives in four parallel lists that
 * share one index and are counted by indexpos. A drop is added where the screen is touched, and
 * another at the top edge on a timer; a drop is removed from the lists once it passes the bottom.
 * While visible, frames repeat every 20 ms through the handler, and the speed and size preferences
 * change the fall step and rebuild the drop images.
 */
package in.belvador.icelivewallpaper;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;

public class Service extends WallpaperService {

	/**
	 * Shared by every engine this service creates; each engine cancels only its own mDoNextFrame
	 * runnable.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public Engine onCreateEngine() {
		return new BonkEngine(this);
	}

	class BonkEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {
		SharedPreferences mPrefs = null;
		private final Paint mPaint = new Paint();
		private Canvas mCanvas = null;
		public Bitmap mBitmap = null;
		private boolean mVisible = true;
		private float mTouchDownY = 0.0f;
		private float mTouchDownX = 0.0f;
		private int mHeight = 0;
		private int mWidth = 0;
		public Bitmap imm = null;
		private float mXOff = 0.0f;
		private float mYOff = 0.0f;
		private int mXOffPix = 0;
		private int mYOffPix = 0;
		private int Speed = 1;
		/**
		 * Paired by index with dropframe: on its last animation frame, a drop using image group 12
		 * falls at factor 1, group 4 at 0.5 and group 8 at 0.75.
		 */
		private float speedmultiplier[] = { 1, .5f, .75f };
		private Bitmap mBgBitmap = null;
		private boolean mUseBgImage = true;
		private int mDropSize = 1;
		private int indexpos = 0;
		ArrayList<Float> PosX = new ArrayList<Float>();
		ArrayList<Float> PosY = new ArrayList<Float>();
		ArrayList<Integer> ImgIndex = new ArrayList<Integer>();
		ArrayList<Bitmap> drop = new ArrayList<Bitmap>();
		float elapsed = 0;
		/**
		 * First index of the three scaled image groups. A drop animates through that index and the
		 * three after it, so images 0-3 are never drawn; image 0 only supplies the centring offset
		 * and the bottom limit.
		 */
		int dropframe[] = { 12, 4, 8 };
		ArrayList<Float> DropAge = new ArrayList<Float>();

		BonkEngine(WallpaperService ws) {
			final Paint paint = mPaint;
			paint.setColor(0xffffffff);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(2);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStyle(Paint.Style.STROKE);
			mPrefs = Service.this.getSharedPreferences("wallpapersettings", MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// Passing a null key loads both preferences at once, which also builds the drop images
			// before the first frame.
			onSharedPreferenceChanged(mPrefs, null);
			resizebitmaps();

		}

		private void resizebitmaps() {

			drop.clear();
			// Groups are built in index order because images 4-15 are scaled from 0-3, which must
			// already be in the list. With mDropSize 2, group 4-7 is half size, 8-11 two thirds
			// and 12-15 full size. mDropSize must be positive, since a zero width or height makes
			// createScaledBitmap throw.
			for (int i = 0; i < 16; i++) {

				String s = "drop" + (i + 1);
				if (i < 4) {
					drop.add(
							i,
							Bitmap.createBitmap(BitmapFactory.decodeResource(
									getResources(), getResources()
											.getIdentifier(s, "drawable",
													getPackageName()), null))

					);
				} else if (i >= 4 && i <= 7) {

					drop.add(
							i,
							Bitmap.createScaledBitmap(drop.get(i - 4),
									(drop.get(i - 4).getWidth() * mDropSize) / 4,
									(drop.get(i - 4).getHeight() * mDropSize)
											/ 4, false));

				} else if (i >= 8 && i < 12) {
					drop.add(
							i,
							Bitmap.createScaledBitmap(drop.get(i - 8),
									(drop.get(i - 8).getWidth() * (mDropSize * 2)) / 6,
									(drop.get(i - 8).getHeight() * (mDropSize * 2)) / 6,
									false));
				} else {
					drop.add(
							i,
							Bitmap.createScaledBitmap(drop
									.get(i - 12), (drop.get(i - 12).getWidth() * mDropSize) / 2,
									(drop.get(i - 12).getHeight() * mDropSize) / 2,
									false));
				}
			}

		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Without this the engine's onTouchEvent gets no touches, so tapping would add no
			// drops.
			setTouchEventsEnabled(true);

		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequested) {
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Removes any pending frame so the loop stops with the engine.
			mHandler.removeCallbacks(mDoNextFrame);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				doNextFrame();
			} else {
				mHandler.removeCallbacks(mDoNextFrame);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {

			super.onSurfaceChanged(holder, format, width, height);
			mWidth = width;
			mHeight = height;
			// The new buffer starts transparent; the background is drawn into it only in
			// onOffsetsChanged, so it holds no background until the next offset change.
			mCanvas = createCanvasBuffer(format, width, height);
			loadBgBitmap();

		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mDoNextFrame);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xStep, float yStep, int xPixels, int yPixels) {
			mXOff = xOffset;
			mYOff = yOffset;
			if (mBgBitmap != null) {
				// The background is at least screen width and exactly screen height, so these
				// offsets are zero or negative. With a 1080 px screen, a 1620 px image and xOffset
				// 0.5, mXOffPix is -270 and the image slides left as pages scroll.
				mXOffPix = (int) (mXOff * (mWidth - mBgBitmap.getWidth()));
				mYOffPix = (int) (mYOff * (mHeight - mBgBitmap.getHeight()));
				if (mCanvas != null) {
					mPaint.setAlpha(255);
					mCanvas.drawBitmap(mBgBitmap, mXOffPix, mYOffPix, mPaint);

				}

			}
			doNextFrame();
			
			
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mTouchDownX = event.getX();
				mTouchDownY = event.getY();
				addDrop(mTouchDownX, mTouchDownY);
			}
			super.onTouchEvent(event);
		}

		/*
		 * X - X position Y - Y position.
		 */

		void addDrop(float x, float y) {
			// indexpos equals the lists' size, so these inserts append; all four lists must stay
			// the same length.
			PosX.add(indexpos, x);
			PosY.add(indexpos, y);
			DropAge.add(indexpos, 0.0f);
			// Math.random is below 1, so randompic is 1, 2 or 3, picking image group 12, 4 or 8.
			int randompic = (int) (1 + Math.random() * (3));
			ImgIndex.add(indexpos, dropframe[randompic - 1]);
			indexpos++;

		}

		Canvas createCanvasBuffer(int fmt, int w, int h) {
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			return new Canvas(mBitmap);
		}

		void doNextFrame() {

			SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;

			if (mUseBgImage && mBgBitmap == null) {
				loadBgBitmap();
			}

			try {
				c = holder.lockCanvas();
				if (c != null) {
					// Copying the buffer first paints over the previous frame's drops.
					c.drawBitmap(mBitmap, 0, 0, mPaint);

					elapsed += 20;

					// elapsed grows 20 per frame, so a new drop appears at the top every 50 frames
					// (about 1 s), in the left half of the width.
					if ((elapsed % 1000) == 0) {
						addDrop((float) (Math.random() * c.getWidth() / 2), 0);
					}
					if (!PosX.isEmpty()) {

						for (int i = 0; i < indexpos; i++) {

							float age = DropAge.get(i);
							int firstframe = ImgIndex.get(i);
							// A drop is kept until its y passes the bottom edge by one width of
							// image 0.
							if (PosY.get(i) < mHeight + drop.get(0).getWidth()) {
								// age grows 20 per frame: frames at 0 and 20 stand still, 40-60
								// and 80-100 fall by Speed, and from 120 on the drop falls at
								// Speed*2*multiplier.
								if (age <= 35) {
									c.drawBitmap(
											drop.get(firstframe),
											PosX.get(i)
													- (drop.get(0).getWidth() / 2),
											PosY.get(i)
													- (drop.get(0).getHeight() / 2),
											null);

									PosY.set(i, PosY.get(i));
								}
								/* TIME 2 */
									else if (age > 35 && age <= 70) 
									{
									c.drawBitmap(
											drop.get(firstframe + 1),
											PosX.get(i)
													- (drop.get(0).getWidth() / 2),
											PosY.get(i)
													- (drop.get(0).getHeight() / 2),
											null);

									PosY.set(i, PosY.get(i) + Speed);

								} else if (age > 70 && age <= 105) 
								{

									c.drawBitmap(
											drop.get(firstframe + 2),
											PosX.get(i)
													- (drop.get(0).getWidth() / 2),
											PosY.get(i)
													- (drop.get(0).getHeight() / 2),
											null);
									// TIME 3
									PosY.set(i, PosY.get(i) + Speed);

								} else if (age > 105) {
									c.drawBitmap(
											drop.get(firstframe + 3),
											PosX.get(i)
													- (drop.get(0).getWidth() / 2),
											PosY.get(i)
													- (drop.get(0).getHeight() / 2),
											null);

									// TIME 4

									if (firstframe == dropframe[0]) {
										PosY.set(i, PosY.get(i) + Speed * 2
												* speedmultiplier[0]);
									}
									if (firstframe == dropframe[1]) {
										PosY.set(i, PosY.get(i) + Speed * 2
												* speedmultiplier[1]);
									}

									else if (firstframe == dropframe[2]) {
										PosY.set(i, PosY.get(i) + Speed * 2
												* speedmultiplier[2]);
									}

								}
								DropAge.set(i, age + 20);

							}
							else
							{
								indexpos--;
								PosY.remove(i);
								PosX.remove(i);
								 ImgIndex.remove(i);
								 DropAge.remove(i);
								 // The next drop has moved into slot i; look at it in this frame too.
								 i--;
							}

						}

					}

				}
			} finally {
				// Only a canvas that was actually locked is posted; lockCanvas returns null when
				// the surface is unavailable.
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
			// doNextFrame is also called directly from visibility and offset changes. Removing
			// first keeps at most one frame pending, so frames stay 20 ms apart.
			mHandler.removeCallbacks(mDoNextFrame);
			if (mVisible) {
				mHandler.postDelayed(mDoNextFrame, 20);
			}
		}

		private void loadBgBitmap() {

			// The screen size is known only after onSurfaceChanged; until then the load is
			// skipped, and doNextFrame retries while mBgBitmap is null.
			if (mWidth > 0 && mHeight > 0) {

				Bitmap bmp;

				bmp = Bitmap.createBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.bg, null));

				if (bmp != null) {
					mBgBitmap = scaleBgBitmap(bmp);
				}
				if (mBgBitmap != null) {
					mXOffPix = (int) (mXOff * (mWidth - mBgBitmap.getWidth()));
					mYOffPix = (int) (mYOff * (mHeight - mBgBitmap.getHeight()));
				}
			}
		}

		private Bitmap scaleBgBitmap(Bitmap b) {
			int bw = b.getWidth();

			int bh = b.getHeight();
			double h = mHeight;
			// Scales to screen height, keeping the aspect ratio, then widens to screen width if
			// still narrower, which stretches the image. An 800x600 image on a 1080x1920 screen
			// gives s 3.2 and a 2560x1920 result.
			double s = h / bh;
			int neww = (int) (bw * s);

			// never narrower than the screen
			if (neww < mWidth) {
				neww = mWidth;
			}
			return Bitmap.createScaledBitmap(b, neww, mHeight, false);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// A null key, as from the constructor, reloads both settings; the defaults are speed 2
			// and size "2".
			if (key != null) {
				if (key.equals("speedpref")) {
					changeSpeed(prefs.getInt("speedpref", 2));
				}
				if (key.equals("sizePref")) {
					changeSize(prefs.getString("sizePref", "2"));
				}
			} else {
				changeSpeed(prefs.getInt("speedpref", 2));
				changeSize(prefs.getString("sizePref", "2"));
			}
		}

		private void changeSize(String string) {

			// Text that is not a number makes parseInt throw NumberFormatException.
			mDropSize = Integer.parseInt(string);
			resizebitmaps();

		}

		private void changeSpeed(int s) {

			Speed = s;

		}

		/**
		 * Posted to mHandler to run the next frame; removeCallbacks must be given this same
		 * instance to cancel it.
		 */
		private final Runnable mDoNextFrame = new Runnable() {
			public void run() {
				doNextFrame();
			}
		};
	}

}
