package com.belritro.privilegeplus.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Holds HListView, the horizontal list of the home and genre rows. Layouts inflate it as
 * HorizontalScrollView$HListView.
 */
public final class HorizontalScrollView
{
    /**
     * A horizontal row of an adapter's item views, scrolled by dragging. Only the items in view are
     * children (getChildAt returns them, leftmost first); items leaving the row are handed back to
     * the adapter as convert views. All adapters using it have one view type. Item clicks are the
     * item views' own listeners.
     */
    public static class HListView extends ViewGroup
    {
        private ListAdapter mAdapter;
        private int mDividerWidth = 0;
        /** Adapter position of child 0 and its left edge, zero or less once scrolled. */
        private int mFirstPosition = 0;
        private int mFirstLeft = 0;
        private boolean mDataChanged = true;
        private int mHeightSpec;
        private float mLastX;
        private final int mTouchSlop;
        private final ArrayList<View> mScrap = new ArrayList<>();

        private final DataSetObserver mObserver = new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                mDataChanged = true;
                requestLayout();
            }
        };

        public HListView(Context context)
        {
            this(context, null);
        }

        public HListView(Context context, AttributeSet attrs)
        {
            this(context, attrs, 0);
        }

        public HListView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        public void setAdapter(ListAdapter adapter)
        {
            if (mAdapter != null)
                mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter = adapter;
            mAdapter.registerDataSetObserver(mObserver);

            // Views from the old adapter are not reused.
            removeAllViewsInLayout();
            mScrap.clear();
            mFirstPosition = 0;
            mFirstLeft = 0;
            mObserver.onChanged();
        }

        public void setDividerWidth(int px)
        {
            mDividerWidth = px;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            mHeightSpec = heightMeasureSpec;
            boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
            int width = unbounded ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
            int count = (mAdapter == null) ? 0 : mAdapter.getCount();

            // After a data change every item in view is bound again.
            if (mDataChanged)
            {
                mDataChanged = false;
                while (getChildCount() > 0)
                    recycle(0);
                if (mFirstPosition >= count)
                {
                    mFirstPosition = 0;
                    mFirstLeft = 0;
                }
            }
            for (int i = 0; i < getChildCount(); i++)
                measureItem(getChildAt(i));

            int right;
            int height;
            while (true)
            {
                // Items scrolled past the left edge are recycled, items scrolled in from it added.
                while (getChildCount() > 1 && mFirstLeft + getChildAt(0).getMeasuredWidth() + mDividerWidth <= 0)
                {
                    mFirstLeft += getChildAt(0).getMeasuredWidth() + mDividerWidth;
                    mFirstPosition++;
                    recycle(0);
                }
                while (mFirstPosition > 0 && mFirstLeft > 0)
                    mFirstLeft -= addItem(--mFirstPosition, 0).getMeasuredWidth() + mDividerWidth;
                if (mFirstPosition == 0 && mFirstLeft > 0)
                    mFirstLeft = 0;

                // Then the row is filled up to the right edge, and items past it are recycled.
                right = mFirstLeft;
                height = 0;
                int i = 0;
                while (i < getChildCount() || (mFirstPosition + i < count && right < width))
                {
                    if (right >= width)
                    {
                        recycle(i);
                        continue;
                    }
                    View child = (i < getChildCount()) ? getChildAt(i) : addItem(mFirstPosition + i, i);
                    right += child.getMeasuredWidth() + mDividerWidth;
                    height = Math.max(height, child.getMeasuredHeight());
                    i++;
                }

                // Scrolled past the last item: the row moves back right and is filled again.
                int gap = width - (right - mDividerWidth);
                if (unbounded || gap <= 0 || mFirstPosition + getChildCount() < count || (mFirstPosition == 0 && mFirstLeft == 0))
                    break;
                mFirstLeft += gap;
            }

            if (unbounded)
                width = Math.max(0, right - mDividerWidth);
            setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            int left = mFirstLeft;
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
                left += child.getMeasuredWidth() + mDividerWidth;
            }
        }

        private View addItem(int position, int index)
        {
            View convert = mScrap.isEmpty() ? null : mScrap.remove(mScrap.size() - 1);
            View child = mAdapter.getView(position, convert, this);
            LayoutParams params = child.getLayoutParams();
            addViewInLayout(child, index, (params != null) ? params : generateDefaultLayoutParams(), true);
            measureItem(child);
            return child;
        }

        private void measureItem(View child)
        {
            LayoutParams params = child.getLayoutParams();
            child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
                    getChildMeasureSpec(mHeightSpec, 0, params.height));
        }

        private void recycle(int index)
        {
            mScrap.add(getChildAt(index));
            removeViewInLayout(getChildAt(index));
        }

        /**
         * Moves the row by dx (positive moves the items right), stopping at either end.
         */
        private void scrollItems(int dx)
        {
            int count = getChildCount();
            if (count == 0)
                return;

            if (mFirstPosition == 0)
                dx = Math.min(dx, -getChildAt(0).getLeft());
            if (mFirstPosition + count >= mAdapter.getCount())
                dx = Math.max(dx, Math.min(0, getWidth() - getChildAt(count - 1).getRight()));
            if (dx == 0)
                return;

            for (int i = 0; i < count; i++)
                getChildAt(i).offsetLeftAndRight(dx);
            mFirstLeft += dx;
            requestLayout();
            invalidate();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event)
        {
            // A drag past the touch slop is taken from the item being touched.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                mLastX = event.getX();
            else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - mLastX) > mTouchSlop)
            {
                mLastX = event.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
            {
                int dx = (int) (event.getX() - mLastX);
                scrollItems(dx);
                mLastX += dx;
            }
            else
                mLastX = event.getX();
            return true;
        }
    }
}
