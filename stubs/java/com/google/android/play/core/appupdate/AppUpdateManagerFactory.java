// Stand-in for Play's in-app update service (the served app-update library's AppUpdateManagerFactory, whose
// manager binds to the Play Store app that the host lacks): create() hands out the library's own
// FakeAppUpdateManager, one per application, which answers "no update" unless a test's own call
// (setUpdateAvailable) says otherwise.
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

public final class AppUpdateManagerFactory {

    private static Context application;
    private static FakeAppUpdateManager manager;

    private AppUpdateManagerFactory() {
    }

    public static synchronized AppUpdateManager create(Context context) {
        if (manager == null || application != context.getApplicationContext()) {
            application = context.getApplicationContext();
            manager = new FakeAppUpdateManager(application);
        }
        return manager;
    }
}
