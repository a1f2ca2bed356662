/*
 * Callback that receives all licences from one read, delivered together as one list.
 */
package com.dalnedor.android.namirialfea.license.multilicense;

import java.util.List;

public interface OnReadLicensesEndListener {
    void onEnd(List<License> licenses);
}
