/*
 * Callback for a table lookup dialog. Each event carries both the table definition and the record,
 * so the receiver needs no further lookup to know which table the record came from.
 */
package com.belsaro.mdc.android.gui.dialog.callback;

import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenDef;

/**
 * Events of LookupTabGenDialog: a record chosen (null, null when none), the dialog cancelled, or a
 * record's detail button pressed.
 */
public interface LookupTabGenDialogCallback {

    void onSelected(TabGenDef tgDef, TabGen tg);

    void onCancel();

    void onButtonDetailClick(TabGenDef tgDef, TabGen tg);

}
