/*
 * Wraps each received row in a pair whose first value is its starting position and hands the
 * shared list to the drag adapter, which reorders it in place. Confirm then reads the pairs in
 * their new order and rewrites the stored order for the question: it deletes the old rows and
 * inserts one row per item with its new index. The sorted list is returned with RESULT_OK. Cancel,
 * back and the toolbar home button all return RESULT_CANCELED with no data.
 */
package com.belsaro.mdc.android.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.adapter.LookupDragSortItemAdapter;
import com.belsaro.mdc.android.gui.frmmodel.FrmModel;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenLocalSortOrder;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

/**
 * Lets the user put the lookup rows of the extra "keytabgenarraydata" in order by dragging them
 * by their handle (title: "keytitle"). Confirming keeps the new order for the question
 * ("keyidq", "keyidd") in the local sort order table and returns the rows in it in "keyreturndata"
 * and "keyrequestnextidd" 0 (no question asked for next); cancelling returns nothing.
 */
public class FrmLookupDragSort extends FrmModel {

	/**
	 * Shared with the adapter, which moves its elements. The Long is the row's index when the form
	 * opened and does not change as the row moves.
	 */
	private final ArrayList<Pair<Long, TabGen>> mRows = new ArrayList<>();

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_lookup_drag_sort);

		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		String title = extras.getString("keytitle", "");
		if (!title.isEmpty()) {
			setTitle(title);
		}
		// A missing extra leaves mRows empty. Confirming then only deletes the stored order and
		// returns an empty list.
		ArrayList<TabGen> data = (ArrayList<TabGen>) extras.getSerializable("keytabgenarraydata");
		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				// Example: three rows get 0, 1 and 2 as their first value, whatever order they are
				// later dragged into.
				mRows.add(new Pair<>((long) i, data.get(i)));
			}
		}

		DragListView dragListView = findViewById(R.id.dlvLookupSort);
		dragListView.setLayoutManager(new LinearLayoutManager(this));
		dragListView.setAdapter(new LookupDragSortItemAdapter(this, mRows, R.layout.row_lookup_drag_sort, R.id.itemDragHandle, false), true);
		dragListView.setCanDragHorizontally(false);

		findViewById(R.id.btnSortCancel).setOnClickListener(v -> cancel());
		findViewById(R.id.btnSortConfirm).setOnClickListener(v -> confirm());
	}

	private void confirm() {
		// the adapter moves the rows of mRows while they are dragged
		ArrayList<TabGen> sorted = new ArrayList<>();
		// Iterating mRows after dragging gives the order on screen, because the adapter reorders
		// this same list.
		for (Pair<Long, TabGen> row : mRows) {
			sorted.add(row.second);
		}
		// the order is kept for the question (keyidq, keyidd) in the local sort order table, which the
		// lookup panels read their rows in
		int idq = getIntent().getIntExtra("keyidq", 0), idd = getIntent().getIntExtra("keyidd", 0);
		try {
			// The old rows are deleted before inserting, so positions from an earlier sort do not
			// mix with the new ones. Any failure here is only logged, and the form still returns
			// the new order.
			AppDb.getInstance().getDAOFactory().getDAOTabGenLocalSortOrder().deleteRecord(idq, idd);
			for (int i = 0; i < sorted.size(); i++) {
				AppDb.getInstance().getDAOFactory().getDAOTabGenLocalSortOrder().insertRecord(
						new TabGenLocalSortOrder(sorted.get(i).getKey(), sorted.get(i).getTabName(), idd, idq, i), false);
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		Intent data = new Intent();
		data.putExtra("keyreturndata", sorted);
		data.putExtra("keyrequestnextidd", 0);
		setFrmResult(Activity.RESULT_OK, data);
		finish();
	}

	private void cancel() {
		setFrmResult(Activity.RESULT_CANCELED, null);
		finish();
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	@Override
	protected void onToolbarHomeClick() {
		cancel();
	}

	@Override
	protected boolean isAutoSyncForm() {
		return false;
	}
}
