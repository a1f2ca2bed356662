/*
 * Single-method callback shared by the drafts dialogs. It hands the chosen QuestionnaireDraft back
 * to whatever opened the dialog.
 */
package com.belsaro.mdc.android.gui.dialog.callback;

import com.belsaro.mdc.android.model.QuestionnaireDraft;

/**
 * Receives the draft (or local copy) picked in the drafts dialogs.
 */
public interface QuestionnaireDraftsPickerDialogCallback {

    void onDraftSelected(QuestionnaireDraft draft);

}
