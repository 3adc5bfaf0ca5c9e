/*
 * Shows the groups of a setup screen as draggable RecyclerView rows and passes each row's menu
 * actions to a SetupGroupsListener. The adapter and its BaseHolder rows share one `groups` list:
 * dragging reorders that list in place through onItemMove, and each row finds its group's index
 * again when a menu item is picked. A long press starts the drag through the OnStartDragListener
 * given at construction. A tap opens a popup menu whose enable and disable entries follow the
 * group's current state. setListener can be called at any time, because the listener is read only
 * when a menu item is picked.
 */
package com.lorbefen.homegenieplus.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import co.paulburke.android.itemtouchhelperdemo.helper.ItemTouchHelperAdapter;
import co.paulburke.android.itemtouchhelperdemo.helper.OnStartDragListener;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.ArrayList;
import java.util.Collections;

public class SetupGroupRecyclerViewAdapter extends RecyclerView.Adapter<SetupGroupRecyclerViewAdapter.BaseHolder>
    implements ItemTouchHelperAdapter {

    /**
     * Interface to pass group item menu actions to the listener.
     */
    public interface SetupGroupsListener {
        void onGroupEdit(int groupIdx);
        void onGroupDelete(int groupIdx);
        void onGroupEnable(int groupIdx);
        void onGroupDisable(int groupIdx);
    }

    /**
     * Values for listMode; setGroup binds every row the same way whichever mode is set.
     */
    public static final int MODE_LIST = 0;
    public static final int MODE_SORT = 1;

    /**
     * Holds the list passed to the constructor, so drags reorder the caller's list too.
     */
    private ArrayList<Group> groups;
    private SetupGroupsListener listener;
    private OnStartDragListener dragListener;
    /**
     * Starts at 0, which is MODE_LIST.
     */
    private int listMode;

    public SetupGroupRecyclerViewAdapter(ArrayList<Group> groups, OnStartDragListener dragListener) {

        this.groups = groups;
        this.dragListener = dragListener;
    }

    @Override
    public void onBindViewHolder(final BaseHolder holder, final int position) {
        holder.setGroup(position);
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater
            .from(parent.getContext())
            .inflate(R.layout.row_setup_group_item, parent, false);
        return new BaseHolder(rowView);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty one.
        return null == groups ? 0 : groups.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the single row_setup_group_item layout.
        return 0;
    }

    public int getListMode() { return listMode; }

    @Override
    public void onItemDismiss(int position) {
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // move through the intermediate positions one step at a time
        if (Math.abs(toPosition - fromPosition) > 1) {
            // Gives the step direction, for example moving from 1 to 4 gives +1, so positions 1↔2,
            // 2↔3 and 3↔4 are swapped in turn; the moved group ends at 4 and the groups between
            // shift up by one.
            final int signum = (int) Math.signum(toPosition - fromPosition);
            for(int i = fromPosition; i != toPosition; i+=signum){
                Collections.swap(groups, i, i + signum);
                notifyItemMoved(i, i + signum);
            }
        } else {
            // For a one-step move, taking the item out and putting it back gives the same order as
            // a single swap.
            Group group = groups.remove(fromPosition);
            groups.add(toPosition, group);

            notifyItemMoved(fromPosition, toPosition);
        }

        // Every move is accepted.
        return true;
    }

    public void setListMode(int listMode) {
        this.listMode = listMode;
        // Has RecyclerView bind all rows again after the mode changes.
        notifyDataSetChanged();
    }

    public void setListener(SetupGroupsListener listener) {
        this.listener = listener;
    }

    public class BaseHolder extends RecyclerView.ViewHolder {

        /**
         * The group this row last bound; the menu and click handlers read it rather than a
         * position captured at bind time.
         */
        protected Group group;

        public BaseHolder(View itemView) {
            super(itemView);
        }

        /**
         * Binds the row at groupIdx. The menu callbacks report the group's current index, so they
         * still act on this row's group after a drag has moved it.
         */
        public void setGroup(final int groupIdx) {

            this.group = groups.get(groupIdx);

            TextView titleView = itemView.findViewById(R.id.title);
            final TextView statusTextView = itemView.findViewById(R.id.status_text);
            final ImageView statusImageView = itemView.findViewById(R.id.status_image);

            titleView.setText(group.Name);

            // module count, programs count
            int modulesCount = group.Modules.size();
            // Runnable programs are counted inside Modules, so the module figure excludes them.
            // For example, 5 entries of which 2 are programs give "3 modules, 2 programs.", and 1
            // entry with no programs gives "1 module.".
            int programsCount = 0;
            for (com.lorbefen.homegenie.core.data.Module module : group.Modules) {
                if (HomeGenieHelper.isRunnableProgram(module)) {
                    programsCount++;
                }
            }
            String programs = "";
            if (programsCount > 0) {
                programs = ", "+programsCount+" program" + (programsCount!=1?"s":"");
            }
            String statusText = (modulesCount-programsCount)+" module"+((modulesCount-programsCount)!=1?"s":"")+programs+".";

            // group enabled/disabled
            if (group.isEnabled()) {
                // An enabled group with no modules gets a warning icon instead of the check mark.
                if (!group.Modules.isEmpty()) {
                    statusImageView.setImageResource(R.drawable.ic_check_green_500_24dp);
                } else {
                    statusImageView.setImageResource(R.drawable.ic_warning_yellow_800_24dp);
                }
                statusTextView.setText(statusText);
            } else {
                statusImageView.setImageResource(R.drawable.ic_clear_red_800_24dp);
                statusTextView.setText("disabled, "+statusText);
            }

            // wallpaper image

            SimpleDraweeView imageView = itemView.findViewById( R.id.image_wallpaper );
            // A null or blank wallpaper falls back to the bundled asset named by the string
            // resource.
            if (group.Wallpaper == null || group.Wallpaper.trim().isEmpty()) {
                imageView.setImageURI(Uri.parse(itemView.getContext().getString(R.string.asset_file_wallpapers_wallpaper_010_jpg)));
            } else {
                imageView.setImageURI(Uri.parse(group.Wallpaper));
            }

            // item menu

            View menuAnchorView = itemView.findViewById(R.id.item_container);
            // A new popup menu is built on each bind and is captured by the click listener set
            // below.
            final PopupMenu menu = new PopupMenu(itemView.getContext(), menuAnchorView);
            Util.setForceShowIcons(menu);
            MenuInflater inflater = menu.getMenuInflater();
            inflater.inflate(R.menu.menu_group_item_options, menu.getMenu());

            menu.setOnMenuItemClickListener(item -> {
                // The index is looked up when the item is picked, so it reflects any drags since
                // binding; it is -1 if the group is no longer in the list.
                int index = groups.indexOf(group);
                if (listener != null) {
                    switch (item.getItemId()) {
                        case R.id.action_edit: {
                            listener.onGroupEdit(index);
                            break;
                        }
                        case R.id.action_delete: {
                            listener.onGroupDelete(index);
                            break;
                        }
                        case R.id.action_enable: {
                            listener.onGroupEnable(index);
                            break;
                        }
                        case R.id.action_disable: {
                            listener.onGroupDisable(index);
                            break;
                        }
                    }
                }
                return true;
            });

            // on click
            itemView.setOnClickListener(v -> {
                // Shows only the action that flips the current state, read again on each tap so it
                // is current even without a rebind.
                if (group.isEnabled()) {
                    menu.getMenu().findItem(R.id.action_enable).setVisible(false);
                    menu.getMenu().findItem(R.id.action_disable).setVisible(true);
                } else {
                    menu.getMenu().findItem(R.id.action_disable).setVisible(false);
                    menu.getMenu().findItem(R.id.action_enable).setVisible(true);
                }
                menu.show();
            });

            // on long click - enable drag and drop
            itemView.setOnLongClickListener(v -> {
                Util.vibrate(itemView.getContext());
                // Hands this holder to the drag listener, which starts the drag and so leads to
                // the onItemMove calls.
                dragListener.onStartDrag(this);
                return true;
            });

        }

    }
}
