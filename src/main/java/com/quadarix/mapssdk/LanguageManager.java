package com.quadarix.mapssdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps track of the active and pending language of the QuadaRix SDK and notifies
 * listeners about language changes.
 */
class LanguageManager
{

    static final String TAG = "ao";

    private static LanguageManager instance;
    private static boolean initialized = false;

    // The active language
    String currentLanguage = null;
    // The active solution
    Solution solution = null;
    // Locale for the language
    Locale locale = null;
    // Language that is pending to be activated.
    String pendingLanguage = null;

    // Listeners
    List<OnLanguageDidChangeListener> didChangeListeners = new ArrayList<>();
    List<OnLanguageWillChangeListener> willChangeListeners = new ArrayList<>();

    final DeviceSettings preferences;

    /**
     * solution is always null at this point, so the first branch never runs; language comes from
     * pending, the device, or the "en" fallback.
     */
    private LanguageManager( Context context ) {

        preferences = new DeviceSettings( context );

        String language;
        if ( solution != null ) {
            // If we have a solution, resolve the pending language against the solution

            // Set the new desired language.
            language = ( hasPendingLanguage() && solution.hasLanguage(pendingLanguage) ) ? pendingLanguage : null;

            // If desired language is null, use the default language from the solution
            if ( language == null ) {
                language = solution.getDefaultLanguage();
            }
            pendingLanguage = null;
        } else if ( hasPendingLanguage() ) {
            language = pendingLanguage;
        } else {
            pendingLanguage = language = preferences.getDeviceLanguage();
        }

        // Set English if the language isn't set yet.
        if ( language == null ) {
            pendingLanguage = language = "en";
        }

        // With no solution, canChangeNow is false, so this only queues the language as pending.
        setLanguage( language );
    }

    static boolean isInitialized () {
        return initialized;
    }

    /**
     * Every call replaces the instance, and listeners registered on the old instance are lost.
     */
    static void init( Context context ) {
        instance = new LanguageManager( context );

        if ( dbglog.isDeveloperMode() ) {
            dbglog.LogI( TAG, "Initialized a new LanguageManager" );
        }
        initialized = true;
    }

    private boolean hasPendingLanguage() {
        return pendingLanguage != null;
    }

    /**
     * Falls back to the solution default, and then to "en", when the pending language is not in
     * the solution.
     */
    final void applyPendingLanguage()
    {
        // Return if the pending language isn't set
        if ( pendingLanguage == null ) {
            return;
        }

        final boolean hasPendingLanguage = this.solution != null && isLanguageAvailable(pendingLanguage);

        // Check if the pending language is available in the solution
        if ( hasPendingLanguage ) {
            // Set the language.
            setLanguage( pendingLanguage );
        } else {
            // The pending language was not available..
            if ( solution != null && solution.getDefaultLanguage() != null ) {
                // set the solution default language
                setLanguage( solution.getDefaultLanguage() );
            } else {
                // Otherwise just set English
                setLanguage("en");
            }

        }

    }

    static LanguageManager getInstance() {
        if ( !initialized ) {
            throw new IllegalStateException("MPLanguageManager must be initialized before getInstance()");
        }
        return instance;
    }

    private void notifyWillChange( String oldLanguage, String newLanguage ) {
        for ( OnLanguageWillChangeListener l : willChangeListeners ) {
            l.onLanguageWillChange(oldLanguage, newLanguage);
        }
    }

    private void notifyDidChange( String newLanguage, String oldLanguage ) {
        for ( OnLanguageDidChangeListener l : didChangeListeners ) {
            l.onLanguageDidChange(newLanguage, oldLanguage);
        }
    }

    final boolean setLanguage(String language) {
        return changeLanguage( currentLanguage, language );
    }

    final boolean changeLanguage( String oldLanguage, String newLanguage ) {
        // Is the language the same?
        if ( oldLanguage != null && oldLanguage.equalsIgnoreCase(newLanguage) )
        {
            // We just return true in case it's needed to notify user.
            return true;
        }

        // While syncing, or before a solution is set, the request is stored as pending and false
        // is returned.
        if ( !canChangeNow() ) {
            pendingLanguage = newLanguage;
            if (dbglog.isDeveloperMode()) {
                dbglog.LogI(TAG, "Queing a language change: " + newLanguage);
            }

            return false;
        }

        // A queued pending language that is available takes priority over the requested one. The value is
        // lower-cased, so currentLanguage is always lower case.
        String pendingOrNewLanguage = ( pendingLanguage != null && isLanguageAvailable(pendingLanguage) ? pendingLanguage : newLanguage ).toLowerCase();

        // Check if the language is available, if so, set the language
        if ( isLanguageAvailable(pendingOrNewLanguage) ) {
            // Notify observers about upcoming language change
            notifyWillChange( oldLanguage, pendingOrNewLanguage );

            // Change the language and generate a new Locale object.
            currentLanguage = pendingOrNewLanguage;

            locale = new Locale(currentLanguage);

            // Reset the pending language.
            pendingLanguage = null;

            // Listeners get the new language first, which is the reverse of the will-change
            // argument order.
            notifyDidChange(currentLanguage, oldLanguage);
        } else {
            if ( dbglog.isDeveloperMode() ) {
                dbglog.LogI( TAG, "Language wasn't changed due to invalid language" );
            }
            return false;
        }
        return true;
    }

    private boolean canChangeNow() {
        if (dbglog.isDeveloperMode()) {
            dbglog.LogI(TAG, "Is Synchronizing : " + QuadaRix.isSynchronizingContent() + " Has solution: " + (solution != null));
        }
        return !QuadaRix.isSynchronizingContent() && solution != null;
    }

    final String getLanguage() {
        return currentLanguage != null ? currentLanguage : getDefaultLanguage();
    }

    private boolean isLanguageAvailable( String language ) {
        // Validate format
        if ( language.length() < 2 ) {

            if( dbglog.isDeveloperMode() ) {
                dbglog.LogW( TAG, "Language format not valid") ;
            }
            return false;
        }

        // Validate available languages, if present..
        if ( solution != null && solution.getAvailableLanguages() != null ) {
            for ( String solutionLang : solution.getAvailableLanguages() ) {
                if ( language.equalsIgnoreCase(solutionLang) ) {
                    return true;
                }
            }
            // Language was not available in the loaded solution.

            if( dbglog.isDeveloperMode() )
                dbglog.LogW( TAG, "Language not available for solution");

            return false;
        }
        // With no solution or no language list, every language counts as unavailable.
        return false;
    }

    static String getDefaultLanguage() {
        return "en";
    }
}
