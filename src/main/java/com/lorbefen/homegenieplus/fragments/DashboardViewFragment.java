/*
 * Shows one dashboard group as a grid of module cards. The group is handed in through setData and
 * read only when the view is first built; onCreateView then filters its modules and wires a
 * staggered grid, the module adapter and a drag-to-reorder touch helper. The column count is set
 * after layout from the measured width, and is recomputed whenever the view's right or bottom edge
 * moves. Layout manager scroll state is kept across pause and resume, and the adapter is
 * reattached on resume when the list has none.
 */
package com.lorbefen.homegenieplus.fragments;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import co.paulburke.android.itemtouchhelperdemo.helper.OnStartDragListener;
import co.paulburke.android.itemtouchhelperdemo.helper.SimpleItemTouchHelperCallback;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ModuleRecyclerViewAdapter;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.ArrayList;

public class DashboardViewFragment extends Fragment implements OnStartDragListener {

    private View rootView;
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private ModuleRecyclerViewAdapter recyclerAdapter;
    private ItemTouchHelper recyclerViewItemTouchHelper;
    private Group group;
    /**
     * Filtered subset of the group's modules built in onCreateView; null until then.
     */
    private ArrayList<Module> modules;

    public DashboardViewFragment() {
    }

    /**
     * Returns null until onCreateView has run for f.
     */
    public static RecyclerView getRecyclerView(DashboardViewFragment f) {
        return f.recyclerView;
    }

    /**
     * Returns the number of grid columns: measured width in dp divided by
     * 260, rounded down and never below 1. Example: 1080 px at scaledDensity 2.625 is about 411
     * dp, giving 1 column; 2560 px at 2.0 is 1280 dp, giving 4. It returns 1 before the view
     * exists or is measured.
     */
    private int getColumnsCount() {
        if (recyclerView == null) return 1;
        DisplayMetrics metrics = recyclerView.getResources().getDisplayMetrics();
        int requestedWidthDp = 260;
        int columnsCount = (int) Math.floor((rootView.getMeasuredWidth() / (float) metrics.scaledDensity) / requestedWidthDp);
        return columnsCount >= 1 ? columnsCount : 1;
    }

    public ArrayList<Module> getGroupViewModules() {
        return modules;
    }

    public ModuleRecyclerViewAdapter getRecyclerAdapter() {
        return recyclerAdapter;
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view hierarchy is built once per fragment instance. Later calls reuse rootView and
        // go straight to the layout updates, so setData must come before the first onCreateView
        // for the group to show.
        if (rootView == null) {

            // Inflates the layout, then sets the background to the group's Wallpaper URI. It uses
            // the bundled wallpaper asset when there is no group or Wallpaper is null or blank.
            rootView = inflater.inflate(R.layout.fragment_dashboard_view, container, false);
            ((SimpleDraweeView)rootView.findViewById(R.id.group_background)).setImageURI(
                group == null || Util.isNullOrWhiteSpace(group.Wallpaper)
                    ? Uri.parse(getString(R.string.asset_file_wallpapers_wallpaper_010_jpg))
                    : Uri.parse(group.Wallpaper),
                getActivity());

            modules = new ArrayList<>();
            // A module is skipped when it is null, when its connector is missing or disabled, or
            // when the helper marks it as a runnable program. With no group the list stays empty.
            if (group != null) {
                for (Module m : group.Modules)
                    if (m != null && m.getConnector() != null && m.getConnector().isEnabled() && !HomeGenieHelper.isRunnableProgram(m))
                        modules.add(m);
            }

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView = rootView.findViewById(R.id.groups_recycler_view);
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemViewCacheSize(30);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            // use a staggered grid layout manager
            layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            // Starts with one span; updateViewLayout sets the real count once the width has been
            // measured.
            recyclerView.setLayoutManager(layoutManager);

            // specify an adapter
            recyclerAdapter = new ModuleRecyclerViewAdapter(group, modules, this);
            recyclerView.setAdapter(recyclerAdapter);

            // Wraps the library callback so that releasing a dragged card ends the drag sort in
            // MainActivity, but only while drag sorting is enabled.
            ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(recyclerAdapter) {
                @Override
                public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    super.clearView(recyclerView, viewHolder);
                    // The dragged card is released: the new order is saved.
                    if (MainActivity.isDragSortEnabled()) MainActivity.getInstance().finishDragSort();
                }
            };
            recyclerViewItemTouchHelper = new ItemTouchHelper(callback);
            recyclerViewItemTouchHelper.attachToRecyclerView(recyclerView);

        }

        // Runs on every call, including when an existing view is reused, so the span count follows
        // the current width.
        updateViewLayout();

        // Removing first keeps a single registration when onCreateView runs again for the same
        // view.
        recyclerView.removeOnLayoutChangeListener(layoutListener);
        recyclerView.addOnLayoutChangeListener(layoutListener);

        return rootView;
    }

    /**
     * Example: rotating widens the view and right changes, so the span count is recomputed. A
     * change that leaves right and bottom where they were, such as only the top edge moving, does
     * nothing.
     */
    private View.OnLayoutChangeListener layoutListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        // Layout changed. Update view only if its right or bottom edge moved
        if (right != oldRight || bottom != oldBottom)
            updateViewLayout();
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recyclerView != null) recyclerView.setAdapter(null);
    }

    /**
     * Layout manager state captured in onPause and restored in onResume. It is held only in memory
     * and is not written to the fragment's saved instance state.
     */
    Bundle mBundleRecyclerViewState;
    String KEY_RECYCLER_STATE = "KEY_RECYCLER_STATE";

    @Override
    public void onPause() {

        super.onPause();

        mBundleRecyclerViewState = new Bundle();
        Parcelable listState = recyclerView.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);

    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs only when the list has no adapter but one was built. The saved scroll state is
        // restored first, then the adapter is set after a 10 ms pause on a worker thread. The call
        // is posted back to the UI thread because views may only be changed there. An interrupt
        // during the pause is rethrown as a RuntimeException.
        if (recyclerView != null && recyclerView.getAdapter() == null && recyclerAdapter != null) {
            if (mBundleRecyclerViewState != null && recyclerView != null) {
                Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
                recyclerView.getLayoutManager().onRestoreInstanceState(listState);
            }
            (new Thread(() -> {
                try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
                rootView.post(() -> recyclerView.setAdapter(recyclerAdapter));
            })).start();

        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // A drag starts only while MainActivity has drag sorting enabled; otherwise the request is
        // ignored.
        if (MainActivity.isDragSortEnabled())
            recyclerViewItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Must be called before the first onCreateView; later calls do not rebuild the filtered list
     * or the adapter.
     */
    public void setData(Group group) {
        this.group = group;
    }

    public void updateViewLayout() {
        // Registers a one-shot global layout listener. On its first callback it removes itself,
        // clears the list padding and sets the span count from getColumnsCount, whose measured
        // width is valid by then. Needs rootView, recyclerView and layoutManager from
        // onCreateView.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                recyclerView.setPadding(0, 0, 0, 0);
                layoutManager.setSpanCount(getColumnsCount());
            }
        });
    }

}
