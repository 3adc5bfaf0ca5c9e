// Stand-in for the drag-and-swipe helper package co.paulburke.android.itemtouchhelperdemo.helper,
// a demo app's package that no registry serves.
// Asked by a row to start dragging it, e.g. on a long press.
package co.paulburke.android.itemtouchhelperdemo.helper;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener
{
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
