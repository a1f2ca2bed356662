// Stand-in for the MuPDF viewer's com.belsaro.mupdf.MuPDFReaderView (MuPDF can't be had): shows one page of its
// MuPDFPageAdapter at a time, scrollable, a horizontal fling moving to the next or previous page; onMoveToChild
// tells subclasses the page shown. Android's PdfRenderer reads no links, so no link is ever reported.
package com.belsaro.mupdf;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class MuPDFReaderView extends FrameLayout {

    private final ScrollView mScroll;
    private final GestureDetector mFling;
    private Adapter mAdapter;
    private int mCurrent = 0;
    private OnClickLinkListener mLinkListener;

    public MuPDFReaderView(Context context) {
        super(context);
        mScroll = new ScrollView(context);
        addView(mScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mFling = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                setDisplayedViewIndex(mCurrent + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mFling.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        mCurrent = 0;
        refresh(false);
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /** Zero-based index of the page shown. */
    public int getDisplayedViewIndex() {
        return mCurrent;
    }

    /** Shows the page of this zero-based index (out-of-range indexes are ignored). */
    public void setDisplayedViewIndex(int index) {
        if (mAdapter == null || index < 0 || index >= mAdapter.getCount() || index == mCurrent) return;
        mCurrent = index;
        refresh(false);
        onMoveToChild(index);
    }

    /** Shows the page of this one-based page number. */
    public void moveTo(int pageNumber) {
        setDisplayedViewIndex(pageNumber - 1);
    }

    protected void onMoveToChild(int i) {
    }

    /** Draws the shown page again; reflow asks for it to be redrawn from the core. */
    public void refresh(boolean reflow) {
        mScroll.removeAllViews();
        if (mAdapter != null && mCurrent < mAdapter.getCount()) {
            View page = mAdapter.getView(mCurrent, null, this);
            mScroll.addView(page);
        }
    }

    /** The document changed: the shown page is drawn again. */
    public void update() {
        refresh(true);
    }

    public void setFitWidth(boolean fitWidth) {
    }

    public void setLinksEnabled(boolean internal, boolean external) {
    }

    public void setOnClickLinkListener(OnClickLinkListener listener) {
        mLinkListener = listener;
    }

    public void destroy() {
        mScroll.removeAllViews();
        mAdapter = null;
    }
}
