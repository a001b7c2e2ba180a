package com.chad.library.adapter.base;

import java.util.List;

/**
 * Stand-in for BaseItemDraggableAdapter of BaseRecyclerViewAdapterHelper 2.x (JitPack only): a BaseQuickAdapter
 * whose rows may be dragged or swiped. Only the switches that turn both off are here; this stand-in moves no rows.
 */
public abstract class BaseItemDraggableAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    private boolean itemDragEnabled = false;
    private boolean itemSwipeEnabled = false;

    public BaseItemDraggableAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

    public void disableDragItem() {
        itemDragEnabled = false;
    }

    public void disableSwipeItem() {
        itemSwipeEnabled = false;
    }
}
