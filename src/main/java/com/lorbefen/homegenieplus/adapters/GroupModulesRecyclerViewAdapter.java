/*
 * Backs a RecyclerView that edits one group's modules in three modes. In list mode the rows are
 * the group's modules, and a long press starts a drag through the drag listener while onItemMove
 * reorders that same list. In select mode the rows span every known module with the group's
 * modules first, and a tap adds a module to the group or removes it. The filter type decides which
 * rows get a real layout; the others get an empty view and are never bound. setListMode switches
 * which list positions index and rebinds every row.
 */
package com.lorbefen.homegenieplus.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.paulburke.android.itemtouchhelperdemo.helper.ItemTouchHelperAdapter;
import co.paulburke.android.itemtouchhelperdemo.helper.OnStartDragListener;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.ArrayList;
import java.util.Collections;

public class GroupModulesRecyclerViewAdapter extends RecyclerView.Adapter<GroupModulesRecyclerViewAdapter.BaseHolder>
        implements ItemTouchHelperAdapter
{
    /**
     * Passed to Util.runProgram when a row's program button is pressed.
     */
    private final Group group;

    /**
     * Holds one of MODE_LIST, MODE_SORT or MODE_SELECT, and picks the list that positions index
     * into.
     */
    private int listMode = 0;

    private final FilterType filterType;

    private final OnStartDragListener dragListener;

    /**
     * This is the group's own Modules list, not a copy, so sorting, dragging and selecting all
     * change the group directly.
     */
    private final ArrayList<Module> groupModules;

    /**
     * In select mode every position indexes this list; the group's modules sit at its front.
     */
    private final ArrayList<Module> totalModules;

    public static final int VIEW_TYPE_MODULE = 0;
    /**
     * A row of this type gets a bare View and onBindViewHolder skips it.
     */
    public static final int VIEW_TYPE_HIDDEN = -1;
    public static final int MODE_LIST = 0;
    public static final int MODE_SORT = 1;
    public static final int MODE_SELECT = 2;

    public GroupModulesRecyclerViewAdapter(Group group, FilterType filterType, OnStartDragListener dragListener) {
        this.group = group;

        groupModules = group.Modules;

        // modules with a connector come first
        Collections.sort(groupModules, (lhs, rhs) -> {
            boolean a = lhs.getConnector() != null;
            boolean b = rhs.getConnector() != null;
            int r = 0;
            if (a && !b) r = -1;
            else if (!a && b) r = 1;
            return r;
        });

        // Removing, then re-adding at index 0, puts the group's modules at the front of the full
        // list, each once. The local connector adds its program modules to that list when asked.
        HomeGenieManager.getInstance().getLocalServiceConnector().getModules();
        totalModules = HomeGenieManager.getInstance().getModules();
        totalModules.removeAll(groupModules);
        totalModules.addAll(0, groupModules);

        this.filterType = filterType;

        this.dragListener = dragListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Must index the same list as getItemCount and onBindViewHolder, which is why a mode
        // change needs the full refresh in setListMode.
        Module module = listMode == MODE_SELECT ? totalModules.get(position) : groupModules.get(position);
        boolean program = HomeGenieHelper.isRunnableProgram(module);
        // A control is neither a runnable program nor a Program.Hidden device. SHOW_MODULES
        // therefore hides Program.Hidden modules, while SHOW_ALL shows every module.
        boolean control = !program && !module.DeviceType.equals("Program.Hidden");
        switch (filterType) {
            case SHOW_PROGRAMS:
                if (program) return VIEW_TYPE_MODULE;
                break;
            case SHOW_MODULES:
                if (!program && control) return VIEW_TYPE_MODULE;
                break;
            case SHOW_ALL:
                return VIEW_TYPE_MODULE;
        }
        return VIEW_TYPE_HIDDEN;
    }

    @Override
    public int getItemCount() {
        return listMode == MODE_SELECT ? totalModules.size() : groupModules.size();
    }

    @Override
    public void onItemDismiss(int position) {
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // A move of more than one row is made of adjacent swaps, each reported to the view so the
        // row animates step by step.
        if (Math.abs(toPosition - fromPosition) > 1) {
            // The dragged module steps over each row in between: a drag from 0 to 3 turns
            // [a,b,c,d] into [b,c,d,a].
            int delta = (int) Math.signum(toPosition - fromPosition);
            for (int i = fromPosition; i != toPosition; i += delta) {
                java.util.Collections.swap(groupModules, i, i + delta);
                notifyItemMoved(i, i + delta);
            }
        } else {
            // For a one-row step, remove and then add at toPosition acts as a swap: [a,b] moved
            // from 0 to 1 becomes [b,a].
            Module item = groupModules.remove(fromPosition);
            groupModules.add(toPosition, item);
            notifyItemMoved(fromPosition, toPosition);
        }
        // Returning true tells the touch helper the move was applied.
        return true;
    }

    public void setListMode(int mode) {
        listMode = mode;
        // The row count and view types both depend on the mode, so every row has to be rebound.
        notifyDataSetChanged();
    }

    public int getListMode() {
        return listMode;
    }

    public class BaseHolder extends RecyclerView.ViewHolder
    {
        protected Module module;

        public BaseHolder(View itemView) {
            super(itemView);
        }

        /**
         * A recycled row may hold a different module or mode, so each branch below sets the alpha,
         * visibility and listeners it needs.
         */
        public void setModule(Module aModule) {

            module = aModule;

            // Rows whose connector is missing or disabled are drawn at half opacity.
            boolean connectorEnabled = module.getConnector() != null && module.getConnector().isEnabled();

            View detailsContainer = itemView.findViewById(R.id.details_container);
            ImageView moduleIcon = itemView.findViewById(R.id.icon);

            if (!connectorEnabled) {
                detailsContainer.setAlpha(0.5F);
                moduleIcon.setAlpha(0.5F);
            }else{
                detailsContainer.setAlpha(1F);
                moduleIcon.setAlpha(1F);
            }

            ((TextView) itemView.findViewById(R.id.title)).setText(module.getDisplayName());
            ((TextView) itemView.findViewById(R.id.subtitle)).setText(module.getDisplayAddress());
            ((TextView) itemView.findViewById(R.id.description)).setText(module.getConnector() != null ? module.getConnector().getName() : "");

            final CheckBox selectCheckbox = itemView.findViewById(R.id.checkbox);
            switch (listMode) {
                case MODE_SELECT:
                    selectCheckbox.setVisibility(View.VISIBLE);
                    // A row bound before in list mode must not start a drag here, where
                    // positions index all modules.
                    itemView.setOnLongClickListener(null);
                    // A tap changes the group's list itself: an added module goes to the end of
                    // the group, and the checkbox only mirrors membership.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (groupModules.contains(module)) {
                                selectCheckbox.setChecked(false);
                                groupModules.remove(module);
                            }else{
                                selectCheckbox.setChecked(true);
                                groupModules.add(module);
                            }
                        }
                    });
                    // The empty listener replaces any earlier one on a reused row, so the
                    // setChecked calls below trigger nothing.
                    selectCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        }
                    });
                    if (groupModules.contains(module)) {
                        selectCheckbox.setChecked(true);
                    }else{
                        selectCheckbox.setChecked(false);
                    }
                    break;

                case MODE_SORT:
                    selectCheckbox.setVisibility(View.INVISIBLE);
                    // A row bound before in select mode no longer changes membership.
                    itemView.setOnClickListener(null);
                    break;

                case MODE_LIST:
                default:
                    selectCheckbox.setVisibility(View.GONE);
                    itemView.setOnClickListener(null);

                    // Returning false leaves the long press unconsumed after the drag has been
                    // started.
                    itemView.setOnLongClickListener(view -> {
                        Util.vibrate(view.getContext());
                        dragListener.onStartDrag(this);
                        return false;
                    });

                    break;

            }

            View programButton = itemView.findViewById(R.id.program_button);
            if (HomeGenieHelper.isRunnableProgram(module)) {
                programButton.setVisibility(View.VISIBLE);

                final View indicator = itemView.findViewById(R.id.program_progress_indicator);
                indicator.setVisibility(View.GONE);

                // The button is active only with an enabled connector. The progress indicator
                // shows while the request runs and hides on either success or error.
                if (module.getConnector() != null && module.getConnector().isEnabled()) {
                    programButton.setAlpha(1F);
                    programButton.setOnClickListener(view -> {
                        Util.vibrate(view.getContext());
                        indicator.setVisibility(View.VISIBLE);
                        Util.runProgram(module, GroupModulesRecyclerViewAdapter.this.group, new RequestCallback() {
                            @Override
                            public void onRequestSuccess(RequestResult result) {
                                indicator.setVisibility(View.GONE);
                            }

                            @Override
                            public void onRequestError(RequestResult result) {
                                indicator.setVisibility(View.GONE);
                            }
                        });
                    });
                }else{
                    programButton.setAlpha(0.5F);
                    programButton.setOnClickListener(null);
                }

                moduleIcon.setVisibility(View.GONE);
            } else {

                programButton.setVisibility(View.GONE);
                programButton.setOnClickListener(null);

                moduleIcon.setVisibility(View.VISIBLE);
                // Clearing the image first keeps a recycled row from showing the previous module's
                // icon when neither case below sets one.
                moduleIcon.setImageURI(null);
                if (module.Domain.equals("HomeGenie.UI.Separator")) {
                    moduleIcon.setImageResource(R.drawable.ic_label_outline_pink_800_36dp);
                }else if (module.getConnector() != null) {
                    moduleIcon.setImageURI(module.getIconUri(itemView.getContext()));
                }
            }
        }
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;

        switch (viewType) {
            case VIEW_TYPE_HIDDEN:
                // An empty placeholder view for rows the filter hides.
                return new BaseHolder(new View(parent.getContext()));

            case VIEW_TYPE_MODULE:
            default:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_setup_group_modulelist_item, parent, false);
                return new BaseHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(final BaseHolder holder, int position) {
        Module module = listMode == MODE_SELECT ? totalModules.get(position)  : groupModules.get(position);
        // Hidden rows are skipped because their bare view has none of the fields setModule looks
        // up.
        if (holder.getItemViewType() != VIEW_TYPE_HIDDEN)
            holder.setModule(module);
    }

    public enum FilterType
    {
        SHOW_ALL,
        SHOW_MODULES,
        SHOW_PROGRAMS
    }
}
