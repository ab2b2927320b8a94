/*
 * Tests that drive the T62A live wallpaper the way the system does: Robolectric starts the
 * service, a fresh engine is taken from it before every test, and each test calls the engine's
 * lifecycle, touch and offset callbacks directly. The draw loop posts frames on the main looper,
 * so the tests advance that looper one frame at a time and read the engine's frame, scale and
 * shift fields between steps. Tests that need drawing or motion first call show, which makes the
 * engine visible on a 480x800 surface.
 */
package com.valbefen.t62a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Drives T62AWallpaper as Android does: the service, its TankEngine, then the engine's callbacks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class T62AWallpaperTest {
    /**
     * Sums such as FIRST + 19 assume the generated ids of frames 0 to 100 are consecutive.
     */
    private static final int FIRST = R.drawable.l_t62a_0000;
    private static final int LAST = R.drawable.l_t62a_0100;

    /**
     * Replaced before each test, so no frame, scale or momentum carries over between tests.
     */
    private T62AWallpaper.TankEngine engine;

    @Before
    public void createEngine() {
        // setupService creates the service and runs its onCreate, so onCreateEngine sees a started
        // service.
        T62AWallpaper service = Robolectric.setupService(T62AWallpaper.class);
        engine = (T62AWallpaper.TankEngine) service.onCreateEngine();
    }

    private void show(int width, int height) {
        // Calls come in the order the system uses: create, size the surface, then become visible,
        // which is what starts the draw loop.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGB_565, width, height);
        engine.onVisibilityChanged(true);
    }

    /** Lets the main looper run the frame that the draw loop posted. */
    private void nextFrame() {
        // With 24 fps this idles 41 ms, the integer 1000 / 24, just enough to run one posted
        // frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / engine.fps));
    }

    /** The uptime at which the next posted frame runs; 0 when no frame is posted. */
    private long nextDrawAt() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
    }

    private static MotionEvent touch(int action, float x) {
        // Only the action and x vary; y stays at 400 and both event times are 0.
        return MotionEvent.obtain(0, 0, action, x, 400, 0);
    }

    @Test
    public void registeredAsLiveWallpaper() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // Reads the manifest's services that answer the live wallpaper intent, with their
        // meta-data so WallpaperInfo can parse the wallpaper XML.
        List<ResolveInfo> found = pm.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(T62AWallpaper.class.getName(), found.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);

        // The WallpaperInfo constructor can throw parser and IO exceptions, hence throws Exception
        // on the test.
        WallpaperInfo info = new WallpaperInfo(context, found.get(0));
        assertEquals(context.getString(R.string.wallpaper_name), info.loadLabel(pm).toString());
        assertEquals(context.getString(R.string.wallpaper_description), info.loadDescription(pm).toString());
    }

    @Test
    public void engineLoadsFirstPairAndMeasuresWidestPair() {
        assertEquals(FIRST, engine.getGIFResource());
        // Frame 0's halves are 150x100 each, side by side; frame 50's are the widest, 160x100 each.
        assertEquals(300, engine.iWidth);
        assertEquals(100, engine.maxHeight);
        // 320 is twice the 160-pixel half of frame 50, while iWidth stays at frame 0's 150 + 150.
        assertEquals(320, engine.maxWidth);
    }

    @Test
    public void surfaceChangeFitsWidestPairToScreenWidth() {
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGB_565, 480, 800);
        // 480 / 320 fits the widest pair to the screen width; the expected minimum, 1.05, is 0.7
        // of that.
        assertEquals(1.5f, engine.scaleCoef, 1e-6);
        assertEquals(1.5f, engine.scaleCoefMax, 1e-6);
        assertEquals(1.05f, engine.scaleCoefMin, 1e-6);
    }

    @Test
    public void drawLoopRunsWhileVisibleAndStopsWhenHiddenOrDestroyed() {
        show(480, 800);
        // A frame is expected exactly one frame period, 1000 / 24 = 41 ms, after becoming visible.
        assertEquals(SystemClock.uptimeMillis() + 1000 / 24, nextDrawAt());
        nextFrame();
        assertEquals(SystemClock.uptimeMillis() + 1000 / 24, nextDrawAt());

        engine.onVisibilityChanged(false);
        assertEquals(0, nextDrawAt());

        // Made visible again before each stop so that the empty queue can only come from the call
        // that follows.
        engine.onVisibilityChanged(true);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(0, nextDrawAt());

        engine.onVisibilityChanged(true);
        engine.onDestroy();
        assertEquals(0, nextDrawAt());
    }

    @Test
    public void drawTankPaintsPairAboutCentreOnWhite() {
        // After the first frame the scale is 1.5 * 1.03 and frame 100's halves are 231x154 each;
        // both are narrower than half the screen, so xshift stays 0 and they meet at x = 240.
        show(480, 800);
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        engine.drawTank(new Canvas(screen));
        assertEquals(0, engine.xshift);
        // x = 4 and x = 475 lie outside the pair, which spans 240 - 231 = 9 to 240 + 231 = 471.
        assertEquals(Color.WHITE, screen.getPixel(4, 400));
        assertEquals(Color.WHITE, screen.getPixel(475, 400));
        // y = 320 is expected to fall outside the pair's 154-pixel-tall band around y = 400.
        assertEquals(Color.WHITE, screen.getPixel(120, 320));
        int left = screen.getPixel(120, 400);
        int right = screen.getPixel(360, 400);
        assertTrue(Color.blue(left) > Color.red(left));
        assertTrue(Color.red(right) > Color.blue(right));
        // x = 238 and x = 241 straddle the seam at 240, so each must match its own half's colour.
        assertEquals(left, screen.getPixel(238, 400));
        assertEquals(right, screen.getPixel(241, 400));
    }

    @Test
    public void fingerDragTurnsAndShrinksThenMomentumDecays() {
        show(480, 800);
        assertEquals(LAST, engine.getGIFResource()); // frame 0 and frame 100 are one pose
        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 150));
        nextFrame();
        // The first move jumps 11 steps from the reset baseline: a step of 5 or more adds only
        // 5 / step. The moves after it step 2 each and build momentum.
        for (int x = 150; x <= 450; x += 30) {
            engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x));
            nextFrame();
        }
        assertEquals(FIRST + 19, engine.getGIFResource());
        // While the finger drags, the scale is expected at or below the minimum but within 5 % of
        // it.
        assertTrue(engine.scaleCoef <= engine.scaleCoefMin);
        assertTrue(engine.scaleCoef > engine.scaleCoefMin * 0.95f);

        engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 450));
        // Forty frames after release, about 1.6 s, let the momentum keep turning and then settle.
        for (int i = 0; i < 40; i++) {
            nextFrame();
        }
        int rested = engine.getGIFResource();
        assertTrue(rested > FIRST + 30);
        // Once released, the scale returns above the maximum, but by no more than the 1.03 factor.
        assertTrue(engine.scaleCoef > engine.scaleCoefMax);
        assertTrue(engine.scaleCoef <= engine.scaleCoefMax * 1.03f);

        // A new touch starts from the reset baseline, not from where the last drag ended.
        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 60));
        engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 60));
        nextFrame();
        assertEquals(rested, engine.getGIFResource());
    }

    @Test
    public void fastRightwardDragTurnsForward() {
        show(480, 800);
        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        nextFrame();
        // Each move steps 6; a step of 5 or more adds 5 / step to the momentum.
        for (int x = 90; x <= 450; x += 90) {
            engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x));
            nextFrame();
        }
        assertEquals(FIRST + 4, engine.getGIFResource());
    }

    @Test
    public void homeScreenSwipeTurnsFrames() {
        show(480, 800);
        for (int page = 1; page <= 6; page++) {
            // Arguments are xOffset, yOffset, xOffsetStep, yOffsetStep, xPixels, yPixels; each
            // page moves xPixels by a further -50.
            engine.onOffsetsChanged(page * 0.1f, 0, 0.1f, 0, -50 * page, 0);
            nextFrame();
        }
        // Leftward page moves turn frames backward: four steps back from frame 100.
        assertEquals(LAST - 4, engine.getGIFResource());
        assertTrue(engine.scaleCoef < engine.scaleCoefMax);
    }

    @Test
    public void turnsWrapAroundBothEnds() {
        engine.setGIFResource(LAST - 1);
        // LAST - 1 goes to LAST, which counts as FIRST, then FIRST + 1, then FIRST + 2.
        engine.shiftGIFResource(3);
        assertEquals(FIRST + 2, engine.getGIFResource());
        engine.setGIFResource(FIRST + 1);
        // FIRST + 1 goes to FIRST, then past the end to LAST - 1 and LAST - 2.
        engine.shiftGIFResource(-3);
        assertEquals(LAST - 2, engine.getGIFResource());
        // Landing on either end shows frame 100.
        engine.setGIFResource(LAST - 1);
        engine.shiftGIFResource(1);
        assertEquals(LAST, engine.getGIFResource());
        engine.setGIFResource(FIRST + 1);
        engine.shiftGIFResource(-1);
        assertEquals(LAST, engine.getGIFResource());
    }
}
