/*
 * Boots the app from its manifest launcher activity under Robolectric, with a StandInSyncServer
 * created on port 0, and prints the activities it passes through and the view tree of the final
 * screen. start builds the launcher activity and then works in rounds: it idles the main looper,
 * lets page scripts finish through settle, rewrites the serverurl and redirectbaseurl settings,
 * and opens the activity last started. It stops when no activity was started. printTree walks a
 * view hierarchy depth-first and prints one indented line per view. The shadows in @Config must be
 * active for the services and the script web view the app uses.
 */
package com.belsaro.mdc.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsaro.mdc.android.app.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.devices.ShadowPlayServices;
import stubs.devices.ShadowPlayServicesRpc;
import stubs.server.StandInSyncServer;
import stubs.webview.ShadowScriptWebView;

/**
 * The start command (README): starts the app as Android does, from the manifest's launcher
 * (FrmStartSplash with MAIN/LAUNCHER), with the stand-in server running on a loopback port and the
 * app's server setting pointing at it, follows the activities it starts and prints the view tree of
 * the screen it reaches (and of a dialog shown on it). The device has Play services (the stand-in
 * Firebase Messaging reaches), so a logged-in user's push token is registered with the server.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlayServices.class, ShadowPlayServicesRpc.class, ShadowScriptWebView.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        // The RPC shadow is installed on the application before any activity is built.
        ShadowPlayServicesRpc.install(RuntimeEnvironment.getApplication());
        // try-with-resources closes the server after printing, even if printing throws.
        try (StandInSyncServer server = new StandInSyncServer(0)) {
            List<Activity> screens = start(server, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            // The last activity opened is the screen reached.
            Activity screen = screens.get(screens.size() - 1);
            for (Activity started : screens) {
                System.out.println("== Started: " + started.getClass().getName());
            }
            System.out.println("== Screen reached: " + screen.getClass().getName());
            printTree(screen.getWindow().getDecorView(), 0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // getLatestDialog may return a dialog that was already closed, so only one still
            // showing is printed.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== Latest dialog shown:");
                printTree(dialog.getWindow().getDecorView(), 0);
            }
        }
    }

    /**
     * Launches the manifest's launcher activity (FrmStartSplash) as the launcher does; returns the
     * last screen reached.
     */
    public static Activity startFromLauncher(StandInSyncServer server) throws ClassNotFoundException, InterruptedException {
        List<Activity> screens = start(server, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return screens.get(screens.size() - 1);
    }

    /**
     * Starts the manifest's launcher activity with the given intent (its action, data and extras),
     * idles past the splash delay, points the server settings at the stand-in once the app has
     * started and opens each activity the current one starts; returns the screens in order.
     */
    @SuppressWarnings("unchecked")
    public static List<Activity> start(StandInSyncServer server, Intent launch) throws ClassNotFoundException, InterruptedException {
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        query.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The query is limited to this app's package and the first MAIN/LAUNCHER match is used; an
        // app without one fails here with an index error.
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(query, 0).get(0).activityInfo;
        // Setting the component keeps the caller's action, data and extras while fixing the target
        // to the launcher activity.
        launch.setComponent(new ComponentName(launcher.packageName, launcher.name));
        List<Activity> screens = new ArrayList<>();
        screens.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.name), launch).setup().get());
        // There are at most ten activity hops, and each round advances the virtual clock by ten
        // steps of 100 ms, one second in all, settling after each step.
        for (int i = 0; i < 10; i++) {
            for (int step = 0; step < 10; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                settle();
            }
            // The settings are written after every round once AppConfig exists, so any value the
            // app stores while starting is replaced by server.baseUrl() before the next activity
            // is built.
            if (server != null && AppConfig.getInstance() != null) {
                AppConfig.getInstance().setValue("serverurl", server.baseUrl());
                AppConfig.getInstance().setValue("redirectbaseurl", server.baseUrl());
            }
            // A start recorded on the application is taken first; otherwise each screen is checked
            // from the newest back.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            for (int j = screens.size() - 1; next == null && j >= 0; j--) {
                next = shadowOf(screens.get(j)).getNextStartedActivity();
            }
            // No started intent, or one without an explicit component, ends the walk, since there
            // is then no class to build.
            if (next == null || next.getComponent() == null) {
                break;
            }
            screens.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get());
        }
        // A last second of idle time lets the final screen run its delayed work before the list is
        // returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screens;
    }

    /** Runs the main looper's due work and the pages' scripts in turn until neither has any left. */
    public static void settle() throws InterruptedException {
        // At most 50 rounds run: it stops as soon as the scripts finish within 5 seconds and the
        // looper has nothing due, otherwise it runs the due looper tasks and checks again. After
        // 50 rounds it returns regardless.
        for (int i = 0; i < 50; i++) {
            if (ShadowScriptWebView.awaitScripts(5000) && shadowOf(Looper.getMainLooper()).isIdle()) return;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Prints one line per view: class, id name, text, visibility.
     */
    public static void printTree(View view, int depth) {
        StringBuilder line = new StringBuilder();
        // Each level of depth adds two spaces of indent.
        for (int i = 0; i < depth; i++) line.append("  ");
        line.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids without a resource entry, such as ones from View.generateViewId, throw
                // NotFoundException and are printed as numbers.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        // Any visibility other than VISIBLE or GONE prints as invisible.
        line.append(view.getVisibility() == View.VISIBLE ? " visible" : view.getVisibility() == View.GONE ? " gone" : " invisible");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are printed in index order, each one level deeper.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTree(group.getChildAt(i), depth + 1);
            }
        }
    }
}
