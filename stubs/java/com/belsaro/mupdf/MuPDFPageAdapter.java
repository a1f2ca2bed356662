// Stand-in for the MuPDF viewer's com.belsaro.mupdf.MuPDFPageAdapter (MuPDF can't be had): one view per page of
// the MuPDFCore, drawn at the parent's width; a tap on a form field goes to the OnClickFieldListener (with the
// page drawn under the field's box), a tap elsewhere to onClickOutOfField.
package com.belsaro.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class MuPDFPageAdapter extends BaseAdapter {

    private final Context mContext;
    private final MuPDFCore mCore;
    private final OnClickFieldListener mListener;

    public MuPDFPageAdapter(Context context, MuPDFCore core, OnClickFieldListener listener) {
        mContext = context;
        mCore = core;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mCore.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ImageView page = new ImageView(mContext);
        page.setAdjustViewBounds(true);
        int width = parent != null && parent.getWidth() > 0 ? parent.getWidth() : mContext.getResources().getDisplayMetrics().widthPixels;
        final Bitmap bitmap = mCore.drawPage(position, width);
        page.setImageBitmap(bitmap);
        final GestureDetector detector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(position, bitmap, e.getX() * bitmap.getWidth() / Math.max(1, page.getWidth()),
                        e.getY() * bitmap.getHeight() / Math.max(1, page.getHeight()));
                return true;
            }
        });
        page.setOnTouchListener((v, event) -> detector.onTouchEvent(event) || true);
        return page;
    }

    /** x, y in pixels of the drawn page bitmap. */
    void onTap(int pageIndex, Bitmap pageBitmap, float x, float y) {
        if (mListener == null) return;
        float scale = pageBitmap.getWidth() / mCore.getPageSize(pageIndex).width();
        MuPDFCore.Field field = mCore.getFieldAt(pageIndex, x / scale, y / scale);
        if (field == null) {
            mListener.onClickOutOfField();
            return;
        }
        int left = Math.max(0, Math.round(field.box.left * scale));
        int top = Math.max(0, Math.round(field.box.top * scale));
        int width = Math.max(1, Math.min(pageBitmap.getWidth() - left, Math.round(field.box.width() * scale)));
        int height = Math.max(1, Math.min(pageBitmap.getHeight() - top, Math.round(field.box.height() * scale)));
        Bitmap background = Bitmap.createBitmap(pageBitmap, left, top, width, height);
        mListener.onClickInField(pageIndex, field.name, field.type, field.value, background);
    }
}
