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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.server.StandInSyncServer;

/**
 * The start command (README): starts the app as Android does, from the manifest's launcher
 * (FrmStartSplash with MAIN/LAUNCHER), with the stand-in server running on a loopback port and the
 * app's server setting pointing at it, follows the activities it starts and prints the view tree of
 * the screen it reaches (and of a dialog shown on it). Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (StandInSyncServer server = new StandInSyncServer(0)) {
            Activity screen = startFromLauncher(server);
            System.out.println("== Screen reached: " + screen.getClass().getName());
            printTree(screen.getWindow().getDecorView(), 0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== Dialog shown on it:");
                printTree(dialog.getWindow().getDecorView(), 0);
            }
        }
    }

    /**
     * Launches the manifest's launcher activity (FrmStartSplash) as the launcher does, idles past its start delay and follows the
     * started activities; returns the last one.
     */
    @SuppressWarnings("unchecked")
    public static Activity startFromLauncher(StandInSyncServer server) throws ClassNotFoundException {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
        launch.setComponent(new ComponentName(launcher.packageName, launcher.name));
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.name);
        return follow(Robolectric.buildActivity(cls, launch).setup().get(), server);
    }

    /**
     * Idles the main looper past the splash delay, points the server setting at the stand-in
     * once the app has started and opens each activity the current one starts.
     */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity current, StandInSyncServer server) {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (server != null && AppConfig.getInstance() != null) {
                AppConfig.getInstance().setValue("serverurl", server.baseUrl());
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(current).getNextStartedActivity();
            }
            if (next == null || next.getComponent() == null) {
                break;
            }
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                current = Robolectric.buildActivity(cls, next).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return current;
    }

    /**
     * Prints one line per view: class, id name, text, visibility.
     */
    public static void printTree(View view, int depth) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) line.append("  ");
        line.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        line.append(view.getVisibility() == View.VISIBLE ? " visible" : view.getVisibility() == View.GONE ? " gone" : " invisible");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTree(group.getChildAt(i), depth + 1);
            }
        }
    }
}
