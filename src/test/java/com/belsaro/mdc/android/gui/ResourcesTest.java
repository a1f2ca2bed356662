/*
 * Checks that the app's merged resources resolve through R. It covers a plain string, a string
 * with a format argument, ids shared with the library's R and with com.belsaro.mupdf.R, and a
 * splash layout whose views are found by id.
 */
package com.belsaro.mdc.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void mergedResourcesLoadThroughR() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("OK", context.getString(R.string.ok));
        assertEquals("Abort the data collection of A?", context.getString(R.string.msgAbortDataCollection, "A"));
        // The app's R and the library's R give the same id for ok, so a library string is
        // reachable under either class.
        assertEquals(com.belsaro.android.lib.R.string.ok, R.string.ok);
        // the given com.belsaro.mupdf.R keeps its fixed ids, and they name the app's strings
        assertEquals("Yes", context.getString(com.belsaro.mupdf.R.string.yes));
        assertEquals("Cancel", context.getString(com.belsaro.mupdf.R.string.cancel));

        // Inflating with a null root only needs the layout to parse; the two lookups show both
        // splash containers are in it.
        View splash = LayoutInflater.from(context).inflate(R.layout.frm_start_splash, null);
        assertNotNull(splash.findViewById(R.id.llSplashImage));
        assertNotNull(splash.findViewById(R.id.llSplashProgress));
    }
}
