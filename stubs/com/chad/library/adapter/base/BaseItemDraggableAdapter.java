package com.chad.library.adapter.base;

import java.util.List;

/**
 * Stand-in for BaseItemDraggableAdapter of BaseRecyclerViewAdapterHelper 2.x (JitPack only): a BaseQuickAdapter
 * whose rows may be dragged or swiped. This stand-in never drags or swipes a row, so the switches that turn both
 * off have nothing left to do.
 */
public abstract class BaseItemDraggableAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

    public BaseItemDraggableAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    public void disableDragItem() {
        // Rows are never dragged here.
    }

    public void disableSwipeItem() {
        // Rows are never swiped here.
    }
}
