/*
 * Drives SaturnWallpaper and its engine through their lifecycle under Robolectric, with
 * StandInServer answering HTTP requests through the proxy properties it sets. ShadowEngine points
 * every lockCanvas at a bitmap the test owns, so the tests read drawn pixels there. The main
 * looper is advanced by hand to run scheduled redraws. Each test builds a fresh service and engine
 * after starting the server, and stops the server afterwards.
 */
package com.belvalor.android.wallpapersaturn;

import static com.belvalor.android.wallpapersaturn.SaturnWallpaper.HH;
import static com.belvalor.android.wallpapersaturn.SaturnWallpaper.WW;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.*;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.io.*;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import standin.StandInServer;

/** Runs the wallpaper in its host, with the stand-in servers answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SaturnWallpaperTest.ShadowEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaturnWallpaperTest {
    /**
     * The colours the tests expect on screen for the background and for the served ad image.
     */
    private static final int BG = 0xFF112244;
    private static final int AD = 0xFF22AA44;
    private static final String CLICK = "http://ads.example/click?id=1";

    /** The host's part: the surface that the wallpaper system hands an engine. */
    @Implements(WallpaperService.Engine.class)
    public static class ShadowEngine {
        /**
         * Static so the tests can swap it; each lockCanvas wraps whichever bitmap it holds at that
         * moment.
         */
        static Bitmap screen;

        @Implementation
        protected SurfaceHolder getSurfaceHolder() {
            // Every other method returns null, so one with a primitive result would throw
            // NullPointerException.
            return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[] {SurfaceHolder.class},
                    (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(screen) : null);
        }
    }

    private StandInServer server;
    private SaturnWallpaper service;
    private SaturnWallpaper.SaturnEngine engine;

    @Before
    public void start() throws Exception {
        // Started before the service, so the proxy properties are already set for whatever the
        // service requests as it is created.
        server = new StandInServer();
        service = Robolectric.buildService(SaturnWallpaper.class).create().get();
        engine = (SaturnWallpaper.SaturnEngine) service.onCreateEngine();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Hands the engine a surface, shows it and waits until the GIF is decoded. */
    private Bitmap show() throws Exception {
        Bitmap screen = ShadowEngine.screen = Bitmap.createBitmap(WW, HH, Bitmap.Config.ARGB_8888);
        // Follows the order create, surface created, surface sized, then visible.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, WW, HH);
        engine.onVisibilityChanged(true);
        // Polls up to 1000 times until the background colour reaches the corner, sleeping so the
        // decoder thread runs and idling so the main looper's redraws run.
        for (int i = 0; i < 1000 && screen.getPixel(5, 5) != BG; i++) {
            Thread.sleep(10);
            idle(10);
        }
        return screen;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static long nextRedrawIn() {
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        // Gives -1 when nothing is queued, otherwise the milliseconds until the next task.
        return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
    }

    /** The GIF frame whose disk shows, centred on the screen. */
    private static int shownFrame(Bitmap screen) {
        int k = 0;
        // The offsets centre the 302 x 247 GIF; a result of 15 means no disk was found.
        while (k < 15 && screen.getPixel((WW - 302) / 2 + 26 + 17 * k, (HH - 247) / 2 + 123) == BG) {
            k++;
        }
        return k;
    }

    private void rotate(int orientation) {
        Configuration config = new Configuration();
        config.orientation = orientation;
        service.onConfigurationChanged(config);
    }

    @Test
    public void startsAndAnimatesOverTheBackground() throws Exception {
        assertTrue(WW > 0 && HH > 0);
        assertNotNull(SaturnWallpaper.h_useragent);
        Bitmap screen = show();
        // Three seconds and then the next redraw leave a decoded frame on screen.
        idle(3000);
        idle(nextRedrawIn());
        int frame = shownFrame(screen);
        // GIF delays are in hundredths of a second, so frame 3 with delay 8 waits 80 ms.
        assertEquals((5 + frame) * 10, nextRedrawIn());
        idle(nextRedrawIn());
        assertEquals((frame + 1) % 15, shownFrame(screen));
        try (FileOutputStream png = new FileOutputStream("target/wallpaper.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // Hiding, and later destroying the surface, must leave no redraw queued; showing again
        // queues one.
        engine.onVisibilityChanged(false);
        assertEquals(-1, nextRedrawIn());
        engine.onVisibilityChanged(true);
        assertTrue(nextRedrawIn() > 0);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(-1, nextRedrawIn());
        engine.onDestroy();
        service.onDestroy();
        for (Object owner : List.of(engine, service)) { // their timers are cancelled
            // A cancelled Timer refuses a new task with IllegalStateException, which is how the
            // private timerAD fields are checked.
            Field timer = owner.getClass().getDeclaredField("timerAD");
            timer.setAccessible(true);
            assertThrows(IllegalStateException.class,
                    () -> ((Timer) timer.get(owner)).schedule(new TimerTask() { public void run() {} }, 1));
        }
    }

    @Test
    public void showsLoadingPercentage() throws Exception {
        show();
        List<String> texts = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        // parseCompleted is called directly; 3 and 12 of the GIF's 15 frames should read 20% and
        // 80%.
        engine.parseCompleted(true, 3);
        engine.drawLoading(canvas);
        engine.parseCompleted(true, 12);
        engine.drawLoading(canvas);
        assertEquals(List.of("Loading 20%", "Loading 80%"), texts);
    }

    @Test
    public void landscapeDrawsTheBufferTurned() throws Exception {
        show();
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        // In landscape the surface comes with its sizes swapped, and drawFrame is called directly.
        Bitmap screen = ShadowEngine.screen = Bitmap.createBitmap(HH, WW, Bitmap.Config.ARGB_8888);
        engine.drawFrame();
        // Turned a quarter, the ad at the top centre lands midway down the left edge.
        assertEquals(AD, screen.getPixel(5, WW / 2));
        assertEquals(BG, screen.getPixel(WW / 2, 5));
    }

    @Test
    public void showsTheServedAd() throws Exception {
        // Expected to be loaded before any engine is shown.
        assertEquals(CLICK, SaturnWallpaper.aAD.clickURL);
        Bitmap screen = show();
        // 120 x 40, centred, at y = -20 until it scrolls: its bottom left corner
        assertEquals(AD, screen.getPixel((WW - 120) / 2, 19));
        // One pixel to the left of that corner, or one below it, is background.
        assertEquals(BG, screen.getPixel((WW - 120) / 2 - 1, 19));
        assertEquals(BG, screen.getPixel((WW - 120) / 2, 20));
        server.stop();
        // With the proxy gone the request can't be answered, so loadAD gives null.
        assertNull(AD_REQUEST.loadAD(0));
    }

    private Intent touch(int x, int y) {
        // Only a press is sent; the result is the activity started, or null when the touch misses
        // the ad.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        return shadowOf(service).getNextStartedActivity();
    }

    @Test
    public void tapOnTheAdOpensItsLink() {
        Intent opened = touch(WW / 2, 10);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(CLICK, opened.getDataString());
        assertNull(touch(WW / 2, HH / 2));
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        // In landscape the ad sits midway down the left edge, so only that spot opens it.
        assertEquals(CLICK, touch(10, WW / 2).getDataString());
        assertNull(touch(WW / 2, 10));
    }

    private Notification notification() {
        // Notification id 0, or null when none was posted.
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void notifiesOfTheServedPackage() {
        for (int i = 0; i < 30; i++) { // both servers, at random
            SaturnWallpaper.RemoteData data = service.getRemoteServerData();
            service.doNotify(data.pkgName, data.pkgDesc);
            Notification n = notification();
            assertEquals(R.drawable.notify_icon, n.icon);
            assertEquals(data.pkgDesc, n.tickerText);
            assertEquals("New App!", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(data.pkgDesc, n.extras.getString(Notification.EXTRA_TEXT));
            // Flags and defaults are compared exactly, so any extra bit fails.
            assertEquals(Notification.FLAG_SHOW_LIGHTS, n.flags);
            assertEquals(Notification.DEFAULT_SOUND, n.defaults);
            // Server a promotes through the ad link, server b through the market
            assertEquals(data.pkgName.equals("com.example.orbit")
                    ? "http://action.sponsormob.com/?e=2&p=YOUR_PUBLISHER_ID&c=com.example.orbit"
                    : "market://details?id=com.example.rings",
                    shadowOf(n.contentIntent).getSavedIntent().getDataString());
        }
    }

    @Test
    public void promotesDefaultsWhenTheServerFails() throws Exception {
        server.stop();
        // Both hosts answer no, which is not a package, so the first default is expected; once the
        // server is stopped the request fails and another default is expected.
        File root = Files.createTempDirectory("servers").toFile();
        for (String host : List.of("apps-a.example", "apps-b.example")) {
            Files.writeString(Files.createDirectory(root.toPath().resolve(host)).resolve("newPkg.php"), "no");
        }
        // A server on the temp root answers only these two files.
        server = new StandInServer(root);
        assertEquals("com.example.PhoneSketch", service.getRemoteServerData().pkgName);
        server.stop();
        assertEquals("com.example.wallpaper.fireworks", service.getRemoteServerData().pkgName);
    }

    @Test
    public void postsNothingForAnEmptyPackageOrDescription() {
        // An empty description and an empty package name each post nothing.
        service.doNotify("com.example.orbit", "");
        service.doNotify("", "Orbit");
        assertNull(notification());
    }
}
