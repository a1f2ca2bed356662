/*
 * Switches the app's language: it sets the JVM default Locale and writes the locale into the
 * Resources configuration of the given context. Any exception is logged and swallowed. The same
 * context is always returned, whether or not the update worked.
 */
package com.belsaro.mdc.android.gui.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.belsaro.mdc.android.log.Logger;

import java.util.Locale;

public class LocalizationHelper {

	private static final String TAG = "LocalizationHelper" ;
	
	private LocalizationHelper() {

	}

	public static Context applyLanguageContext(Context context, String language) {
    
        try {
            Locale locale = new Locale(language);
            Resources res = context.getResources();
            Configuration conf = res.getConfiguration();
           	DisplayMetrics metrics = res.getDisplayMetrics();
			// Locale.setDefault is process-wide, so formatting based on the default locale changes
			// everywhere, not just in this context.
			Locale.setDefault(locale);
			conf.locale = locale;
			res.updateConfiguration(conf, metrics);
           	
           	// On API 17 and above it also calls setLocale and builds a configuration context, but
           	// the method still returns the original context.
           	if (isAtLeastSdkVersion(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
				res.updateConfiguration(conf, metrics);
                conf.setLocale(locale);
                context.createConfigurationContext(conf);
           	}


		} catch (Exception e) {
			Logger.e (TAG, "applyLanguageContext", e) ;
		}
        
        return context;
    }

	private static boolean isAtLeastSdkVersion(int versionCode) {
		return Build.VERSION.SDK_INT >= versionCode;
	}
	
}
