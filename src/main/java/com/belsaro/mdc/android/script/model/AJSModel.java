/*
 * Subclasses return either "" or a JavaScript snippet; each non-empty snippet in this package ends
 * with a blank line.
 */
package com.belsaro.mdc.android.script.model;

/**
 * Base of the objects handed to scripts as JSON. getScript returns the JavaScript definition of
 * the object type (a constructor function or lookup objects), or an empty string.
 */
public abstract class AJSModel {

	public abstract String getScript();
}
