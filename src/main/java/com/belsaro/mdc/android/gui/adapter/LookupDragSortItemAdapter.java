/*
 * Binds an ordered list of (id, TabGen) pairs to drag-sortable rows for the drag list library.
 * Each row shows the item's two values as HTML and an image loaded through AppImage from a path
 * built from the item's LIST segment. The pair's first element is the stable id the library uses
 * to track rows while they move. The layout id, grab-handle id and long-press flag are fixed at
 * construction and read by every ViewHolder created.
 */
package com.belsaro.mdc.android.gui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.belsaro.mdc.android.app.AppImage;
import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.model.TabGen;
import com.belsaro.mdc.android.model.TabGenSegment;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

public class LookupDragSortItemAdapter extends DragItemAdapter<Pair<Long, TabGen>, LookupDragSortItemAdapter.ViewHolder> {
    
    private Context mContext;
    private ArrayList<Pair<Long, TabGen>> mList;
    private int mLayoutId;
    /**
     * View id inside each row that starts a drag, passed to every ViewHolder along with
     * mDragOnLongPress.
     */
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    
    
    public LookupDragSortItemAdapter(Context pContext, ArrayList<Pair<Long, TabGen>> pList, int pLayoutId, int pGrabHandleId, boolean pDragOnLongPress) {
        mContext       = pContext;
        mList          = pList;
        mLayoutId      = pLayoutId;
        mGrabHandleId  = pGrabHandleId;
        mDragOnLongPress = pDragOnLongPress;
        // Stable ids must be on before the list is set, so rows keep their identity during drags;
        // getUniqueItemId supplies them.
        setHasStableIds(true);
        setItemList(pList);
    }
    
    
    @Override
    public LookupDragSortItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new LookupDragSortItemAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LookupDragSortItemAdapter.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        TabGen item = mList.get(position).second;
        TabGenSegment segment = item.getTabGenSegment(TabGenSegment.RecType.LIST);
        
        TextView txt = holder.txt;
        ProgressBar prgr = holder.prgr;
        ImageView img = holder.img;

        // Joins the two values with a line break, so values "A" and "B" render as two lines, and
        // any HTML tags inside the values are rendered as markup.
        txt.setText(Html.fromHtml(item.getVal01() + "<br/>" + item.getVal02()));

        // With no LIST segment, no image load starts and the ImageView is cleared.
        if (segment != null) {
            // The image path is the segment's record type, a slash, then the segment's first
            // value.
            String path = segment.getRectype() + "/" + segment.getVal01();
            AppImage image = AppImage.with(mContext);
            image.loadDefault(path);
            image.progress(prgr);
            image.into(img);
        } else {
            // Row views are recycled, so without this a row with no segment would keep the image
            // bound for an earlier item.
            img.setImageDrawable(null);
        }
    }

    @Override
    public long getUniqueItemId(int position) {
        // The id is the pair's first element, so two items with the same id would be
        // indistinguishable to the drag library.
        return mItemList.get(position).first;
    }

    /**
     * Non-static so it can read the adapter's grab-handle id and long-press flag when handing them
     * to the base holder.
     */
    class ViewHolder extends DragItemAdapter.ViewHolder {
        
        TextView txt;
        ImageView img;
        ProgressBar prgr;
        
        ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            txt = (TextView) itemView.findViewById(R.id.itemValue);
            img = (ImageView) itemView.findViewById(R.id.itemImage);
            prgr = (ProgressBar) itemView.findViewById(R.id.itemImageProgress);
        }
        
        @Override
        public void onItemClicked(View view) {
        }
        
        @Override
        public boolean onItemLongClicked(View view) {
            // Returning true consumes the long click, so no other handler receives it.
            return true;
        }
    }
}
