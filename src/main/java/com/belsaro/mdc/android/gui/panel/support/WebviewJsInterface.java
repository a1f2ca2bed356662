/*
 * Contract for objects a summary page's scripts can call, each naming the namespace it is exposed
 * under.
 */
package com.belsaro.mdc.android.gui.panel.support;

/**
 * An object exposed to the summary web view's page; the page reaches it under the returned name.
 */
public interface WebviewJsInterface {
	String getJsInterfaceNameSpace();
}
