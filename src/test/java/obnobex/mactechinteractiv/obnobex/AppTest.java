package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIItunesScraper;
import obnobex.mactechinteractiv.obnobex.radio.RadioService;
import station.StationStub;

/**
 * Starts the app as its host does: the stand-in station in stubs/, RadioService created and
 * handed to bindService, then MainActivity launched.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static StationStub stub;
    Application app;
    ServiceController<RadioService> serviceController;
    RadioService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startHost() throws Exception {
        if (stub == null) {
            stub = new StationStub(0);
        }
        Info.StationURL = stub.base() + "/live";
        MIItunesScraper.SearchURL = stub.base() + "/search";
        Info.GraphURL = stub.base() + "/graph/";
        ReflectionHelpers.<LruCache<?, ?>>getStaticField(MIItunesScraper.class, "cache").evictAll();
        app = RuntimeEnvironment.getApplication();
        app.getContentResolver().acquireContentProviderClient("com.inmystream.radiox.com.squareup.picasso").close();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        serviceController = Robolectric.buildService(RadioService.class);
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), service.onBind(null));
    }

    /** As on Android: MainActivity is created first, then the service it starts, then it connects. */
    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        createService();
        idle();
    }

    /**
     * Creates RadioService and does the host's part that Robolectric lacks: like Android's media
     * session service, it hands the commands of the session's controller to the session.
     */
    void createService() {
        serviceController.create();
        MediaSession session = (MediaSession) service.getMediaSession().getMediaSession();
        Class<?> binder = ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.media.session.ISessionController");
        ReflectionHelpers.setField(service.getMediaSession().getController().getMediaController(), "mSessionBinder",
                Proxy.newProxyInstance(binder.getClassLoader(), new Class<?>[]{binder}, (proxy, method, args) -> {
                    if (method.getName().matches("prepare|play|pause|stop")) {
                        ReflectionHelpers.callInstanceMethod(session, "dispatch" + Character.toUpperCase(method.getName().charAt(0))
                                + method.getName().substring(1), ReflectionHelpers.ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                                new MediaSessionManager.RemoteUserInfo(app.getPackageName(), 0, 0)));
                    }
                    return ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
                }));
    }

    /**
     * Whether RadioService asks ExoPlayer to play. Robolectric's audio output takes samples even
     * while paused, so a paused stream may report LOADING rather than PAUSED.
     */
    boolean playWhenReady() {
        return ((Player) ReflectionHelpers.getField(service, "exoPlayer")).getPlayWhenReady();
    }

    /** The bitmap that an image view of the screen shows, or null while it shows none. */
    static Bitmap shown(Activity screen, int id) {
        Drawable drawable = ((ImageView) screen.findViewById(id)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    void play() throws InterruptedException {
        activity.ivPlay.performClick();
        waitFor("playing", () -> activity.ivStop.getVisibility() == View.VISIBLE);
    }

    @After
    public void stopHost() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (service.getMediaSession() != null) {
            service.releaseAll();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Runs the main looper one task at a time, and lets time pass while it is idle, until the
     * condition holds (for 20 seconds at most): playback states under Robolectric can be brief.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            if (main.isIdle()) {
                Thread.sleep(2);
                ShadowSystemClock.advanceBy(Duration.ofMillis(2));
            } else {
                main.runOneTask();
            }
        }
    }
}
