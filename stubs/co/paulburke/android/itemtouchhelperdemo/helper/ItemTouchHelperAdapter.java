// Stand-in for the drag-and-swipe helper package co.paulburke.android.itemtouchhelperdemo.helper,
// a demo app's package that no registry serves.
// Implemented by an adapter whose rows can be dragged to a new place or swiped away.
package co.paulburke.android.itemtouchhelperdemo.helper;

public interface ItemTouchHelperAdapter
{
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
