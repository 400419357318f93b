/*
 * Drives one screen activity and its services under Robolectric as the system would. The
 * constructor starts MediaServer unless told not to, gives every media source a fixed duration,
 * creates AudioService and AudioCacheService and registers their binders for the screen's bind
 * intents, then opens the screen. settle is the pump the tests rely on: it runs the main looper
 * and hands each intent the app started to the matching service, until five polls in a row find
 * none. stop closes the screen, destroys both services and stops the server.
 */
package com.ixlerel.dev6308.app609973;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixlerel.dev6308.app609973.stubs.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

/**
 * Runs a screen as the system would: the services it starts run, AudioService and AudioCacheService
 * are bound, AsyncTasks finish and the media server stand-in answers on localhost:8090.
 */
final class ScreenHarness<A extends Activity> {
    /**
     * Fully qualified names, so open(String) can load them with Class.forName.
     */
    static final String[] SCREENS = {
            "com.ixlerel.dev6308.app609973.Audioplayer_1582460902_82f94eeb3a",
            "com.ixlerel.dev6308.app609973.Audioplayer_1582461159_bb323215d1",
            "com.ixlerel.dev6308.app609973.Audioplayer_1582461170_7b7a5b76e5",
            "com.ixlerel.dev6308.app609973.Audioplayer_1582461180_da24dd549a",
    };
    /**
     * Milliseconds reported for every data source.
     */
    static final int DURATION = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    final MediaServer server;
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    final Class<A> screenClass;
    ActivityController<A> controller;
    /**
     * Grows by one for each start delivered, so each startCommand gets its own id.
     */
    private int startId;

    ScreenHarness(Class<A> screenClass) throws Exception {
        this(screenClass, true);
    }

    ScreenHarness(Class<A> screenClass, boolean serve) throws Exception {
        this.screenClass = screenClass;
        // Without serving, server stays null and stop() skips it.
        server = serve ? MediaServer.start(8090) : null;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        for (String action : new String[]{"START", "PLAY"}) {
            Intent bind = new Intent("com.ixlerel.dev6308.app609973.audio.action." + action, null, app, AudioService.class);
            // The START and PLAY bind intents both receive the one AudioService's binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, AudioService.class), audio.get().onBind(bind));
        }
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(bindCache));
        open();
    }

    @SuppressWarnings("unchecked")
    static <A extends Activity> ScreenHarness<A> open(String screenClassName) throws Exception {
        return open(screenClassName, true);
    }

    /** Without the media server, as when the user has no network: feeds can't be fetched. */
    @SuppressWarnings("unchecked")
    static <A extends Activity> ScreenHarness<A> open(String screenClassName, boolean serve) throws Exception {
        // The unchecked cast trusts the caller to name an Activity class.
        return new ScreenHarness<>((Class<A>) Class.forName(screenClassName), serve);
    }

    /** Opens the screen (again), as the launcher does. */
    A open() throws Exception {
        // setup() takes the activity through create, start and resume; settle then runs what it
        // started.
        controller = Robolectric.buildActivity(screenClass).setup();
        settle();
        return controller.get();
    }

    /** Closes the screen as the system does when the user leaves it. */
    void close() throws Exception {
        controller.pause().stop().destroy();
        settle();
    }

    A screen() {
        return controller.get();
    }

    /** Runs what the app has started until nothing more happens. */
    void settle() throws Exception {
        int quiet = 0;
        // Stops only after five polls in a row find nothing, at least 100 ms with no new start.
        while (quiet < 5) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                // The pause gives background threads time to start services before the next poll.
                Thread.sleep(20);
                continue;
            }
            quiet = 0;
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            String action = intent.getAction();
            // Intents with no action or the START action on these two services come from
            // bindService; the binders registered in the constructor already serve them.
            if (action == null || action.endsWith(".audio.action.START")) {
                // Robolectric lists bindService intents as started too; these only bind.
                if (type == AudioService.class || type == AudioCacheService.class) {
                    continue;
                }
            }
            if (type == AudioService.class) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (type == AudioCacheService.class) {
                cache.withIntent(intent).startCommand(0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                @SuppressWarnings("unchecked")
                Service service = Robolectric.buildService((Class<Service>) type, intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
    }

    /** Lets playback run for the given time. */
    void play(long millis) throws Exception {
        // Advances the main looper's clock, so playback timers fire, then runs the started
        // services.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
        // An exact 1080 by 4000 layout binds the rows, so findViewHolderForAdapterPosition finds
        // them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    void click(int viewId) throws Exception {
        screen().findViewById(viewId).performClick();
        settle();
    }

    /** Ends what the test started, so no screen or service of it reacts to the next test's broadcasts. */
    void stop() throws Exception {
        // A test may already have closed the screen, and closing twice would repeat the lifecycle
        // calls.
        if (!screen().isDestroyed()) {
            close();
        }
        audio.destroy();
        cache.destroy();
        if (server != null) {
            server.stop();
        }
    }
}
