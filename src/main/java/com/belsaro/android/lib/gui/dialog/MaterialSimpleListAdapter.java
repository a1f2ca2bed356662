/*
 * Feeds icon-and-text rows to a RecyclerView from an in-memory list. The list grows only through
 * add, which also tells the view about the one inserted row. Each row holder listens for its own
 * clicks. On a tap it passes the tapped position, its item and the dialog given through setDialog
 * to the Callback. Until setDialog runs, the callback receives a null dialog.
 */
package com.belsaro.android.lib.gui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsaro.android.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List of icon-and-text rows for a CustomDialog (CustomDialogBuilder.adapter); a tapped row goes
 * to the Callback together with the dialog that shows it.
 */
public class MaterialSimpleListAdapter extends RecyclerView.Adapter<MaterialSimpleListAdapter.SimpleListVH> {

	public interface Callback {
		void onMaterialListItemSelected(CustomDialog dialog, int index, MaterialSimpleListItem item);
	}

	/**
	 * Row data in display order; adapter positions index straight into this list.
	 */
	private final List<MaterialSimpleListItem> mItems = new ArrayList<>();
	private final Callback mCallback;
	/**
	 * Null until setDialog is called; it is passed unchanged to every callback.
	 */
	private CustomDialog mDialog;

	public MaterialSimpleListAdapter(Callback callback) {
		mCallback = callback;
	}

	public void add(MaterialSimpleListItem item) {
		mItems.add(item);
		// The new item is always last, so its position is size minus one, and notifying just that
		// row avoids rebinding the whole list.
		notifyItemInserted(mItems.size() - 1);
	}

	public MaterialSimpleListItem getItem(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0..getItemCount()-1.
		return mItems.get(index);
	}

	/** Set by the dialog that shows this adapter. */
	void setDialog(CustomDialog dialog) {
		mDialog = dialog;
	}

	@Override
	public SimpleListVH onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself. The parent is still
		// passed so the layout's own layout params are honoured.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lib_md_simplelist_item, parent, false);
		return new SimpleListVH(view);
	}

	@Override
	public void onBindViewHolder(SimpleListVH holder, int position) {
		MaterialSimpleListItem item = mItems.get(position);
		// Holders are reused, so visibility is set on both branches; otherwise a recycled row
		// could keep the previous item's icon.
		if (item.getIcon() != null) {
			holder.icon.setImageDrawable(item.getIcon());
			holder.icon.setVisibility(View.VISIBLE);
		} else {
			holder.icon.setVisibility(View.GONE);
		}
		holder.title.setText(item.getContent());
		// Zero means no background colour; a set colour is painted behind the icon view.
		if (item.getBackgroundColor() != 0) {
			holder.icon.setBackgroundColor(item.getBackgroundColor());
		}
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	class SimpleListVH extends RecyclerView.ViewHolder implements View.OnClickListener {

		final ImageView icon;
		final TextView title;

		SimpleListVH(View itemView) {
			super(itemView);
			icon = itemView.findViewById(R.id.lib_msl_icon);
			title = itemView.findViewById(R.id.lib_msl_title);
			// The holder is its own click listener, so there is one listener per row view rather
			// than one per bind.
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at click time, so it stays correct after inserts. NO_POSITION
			// comes back while a row is being removed or laid out again, and such a tap is
			// dropped.
			int index = getAdapterPosition();
			if (mCallback != null && index != RecyclerView.NO_POSITION) {
				mCallback.onMaterialListItemSelected(mDialog, index, mItems.get(index));
			}
		}
	}
}
