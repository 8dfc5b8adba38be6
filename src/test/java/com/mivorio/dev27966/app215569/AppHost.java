package com.mivorio.dev27966.app215569;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays Android's part for the app under Robolectric: starts a screen the way the launcher does
 * (the package's MAIN/LAUNCHER entry, resolved through the PackageManager), gives the screen's
 * bindService calls the running AudioService and AudioCacheService, and hands the intents the app
 * starts to their services. The media player takes any source as one second long.
 */
final class AppHost {
    private static final String P = "com.mivorio.dev27966.app215569.";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** the intents the screens bind with and never start with; Robolectric lists them among the started ones */
    private final Intent playerBinding;
    private final Intent cacheBinding;

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        playerBinding = bind(new Intent(P + "audio.action.START", null, app, AudioService.class), audioService);
        bind(new Intent(P + "audio.action.PLAY", null, app, AudioService.class), audioService);
        cacheBinding = bind(new Intent(app, AudioCacheService.class), cacheService);
    }

    /** Ends both services, so their receivers don't outlive the test in the shared broadcast manager. */
    void close() {
        audioService.onDestroy();
        cacheService.onDestroy();
    }

    private Intent bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return intent;
    }

    /**
     * @param screen the simple class name of a launcher entry, or null for the first one
     */
    @SuppressWarnings("unchecked")
    ActivityController<Activity> launch(String screen) throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            String name = entry.activityInfo.name;
            if (screen == null || name.endsWith("." + screen)) {
                Intent intent = new Intent(main).setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityController<Activity> controller =
                        Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup();
                runStarted();
                return controller;
            }
        }
        throw new IllegalArgumentException("no launcher entry " + screen);
    }

    /** Hands the started intents to their services, each intent service's job on this thread, until none is left. */
    @SuppressWarnings("unchecked")
    void runStarted() throws ClassNotFoundException {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (intent.filterEquals(playerBinding) || intent.filterEquals(cacheBinding)) {
                continue;
            } else if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent();
            }
        }
    }
}
