package com.meldaro.kids.journal.catalog.main;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView that can show header views above its items. Each header takes one whole row: its cell
 * is stretched to the full grid width and the other cells of that row stay empty, so with N
 * columns and H headers the first journal sits at position N * H.
 */
public class HeaderGridView extends GridView {
    /**
     * Full-width frames, one per added header, in the order they were added.
     */
    private final List<FrameLayout> headers = new ArrayList<FrameLayout>();

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Wraps the view in a full-width FrameLayout, so the header can set FrameLayout.LayoutParams
     * on itself. Headers should be added before setAdapter; a header added later only shows if
     * the adapter is already wrapped.
     */
    public void addHeaderView(View view) {
        FrameLayout frame = new FullWidthFrameLayout(getContext());
        frame.addView(view);
        headers.add(frame);
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) adapter).notifyDataSetChanged();
        }
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    /**
     * With headers the adapter is wrapped in a HeaderViewGridAdapter, which getAdapter returns.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!headers.isEmpty() && adapter != null) {
            adapter = new HeaderViewGridAdapter(this, headers, adapter);
        }
        super.setAdapter(adapter);
    }

    /**
     * Columns are only known after measuring (AUTO_FIT reports -1 before that), so at least one is
     * assumed.
     */
    private int getColumnsCount() {
        return Math.max(1, getNumColumns());
    }

    /**
     * Measures itself as wide as the grid's content area instead of one column; the grid lays it
     * out from the left edge of the row.
     */
    private class FullWidthFrameLayout extends FrameLayout {

        FullWidthFrameLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Empty cell filling the rest of a header row. It is as high as its header, because the grid
     * starts the next row below the last cell of the current one.
     */
    private static class HeaderRowFiller extends View {
        private final View header;

        HeaderRowFiller(Context context, View header) {
            super(context);
            this.header = header;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    /**
     * Puts the header rows in front of the wrapped adapter's items. Header cells are disabled and
     * never recycled; item positions are shifted by the number of header cells.
     */
    public static class HeaderViewGridAdapter extends BaseAdapter {
        private final HeaderGridView grid;
        private final List<FrameLayout> headers;
        private final ListAdapter adapter;

        HeaderViewGridAdapter(HeaderGridView grid, List<FrameLayout> headers, ListAdapter adapter) {
            this.grid = grid;
            this.headers = headers;
            this.adapter = adapter;
            // Changes reported by the wrapped adapter reach the grid through this wrapper.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int getHeaderCellsCount() {
            return headers.size() * grid.getColumnsCount();
        }

        @Override
        public int getCount() {
            return getHeaderCellsCount() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            int headerCells = getHeaderCellsCount();
            return position < headerCells ? null : adapter.getItem(position - headerCells);
        }

        @Override
        public long getItemId(int position) {
            int headerCells = getHeaderCellsCount();
            return position < headerCells ? -1 : adapter.getItemId(position - headerCells);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int headerCells = getHeaderCellsCount();
            return position >= headerCells && adapter.isEnabled(position - headerCells);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int headerCells = getHeaderCellsCount();
            return position < headerCells ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER : adapter.getItemViewType(position - headerCells);
        }

        /**
         * The first cell of a header row is the header frame itself, the others are fillers.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerCells = getHeaderCellsCount();
            if (position < headerCells) {
                FrameLayout header = headers.get(position / grid.getColumnsCount());
                if (position % grid.getColumnsCount() == 0) {
                    return header;
                }
                return new HeaderRowFiller(parent.getContext(), header);
            }
            return adapter.getView(position - headerCells, convertView, parent);
        }
    }
}
