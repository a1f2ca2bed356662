/*
 * Single-method contract; an implementer is handed a Context to reach wherever it is stored.
 */
package com.dalnedor.android.namirialfea.license.multilicense;

import android.content.Context;

/**
 * Something stored on the device that can be removed from it.
 */
public interface Removable {
    void remove(Context context);
}
