/*
 * Feeds the program schedule RecyclerView from a list of EventSchedule objects and picks a holder
 * class by the kind of event each schedule carries. getItemViewType maps module events and
 * interval events to separate view types. onCreateViewHolder builds the matching holder with the
 * shared module click listener, and onBindViewHolder fills that holder and wires its header to the
 * selection listener. Holders are disposed of when they are recycled or when recycling fails. The
 * shared listener toggles a module on tap and opens its options dialog on the settings action,
 * then rebinds every row when that dialog closes.
 */
package com.lorbefen.homegenieplus.adapters;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.scheduler.EventSchedule;
import com.lorbefen.homegenie.core.scheduler.IntervalEventInstance;
import com.lorbefen.homegenie.core.scheduler.ModuleEventInstance;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.holders.ModuleViewBaseHolder;
import com.lorbefen.homegenieplus.fragments.ModuleInfoDialogFragment;
import com.lorbefen.homegenieplus.fragments.ModuleOptionsFragment;
import com.lorbefen.homegenieplus.utility.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ProgramScheduleRecyclerViewAdapter extends RecyclerView.Adapter<ProgramScheduleEventHolder> {

    private static final int VIEW_TYPE_MODULE_EVENT = 1;
    private static final int VIEW_TYPE_INTERVAL_EVENT = 2;

    /**
     * The list is held by reference. The owner mutates it and must call a notify method before the
     * RecyclerView shows the change.
     */
    private ArrayList<EventSchedule> scheduleList;

    public interface ProgramScheduleRecyclerListener {
        void onScheduleSelected(int position, EventSchedule eventSchedule);
    }

    private ProgramScheduleRecyclerListener listener;

    public ProgramScheduleRecyclerViewAdapter(ArrayList<EventSchedule> scheduleList, ProgramScheduleRecyclerListener listener) {
        this.scheduleList = scheduleList;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return scheduleList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Compares the Type from getType with the two class objects by identity. Any other type
        // maps to 0.
        Type eventType = scheduleList.get(position).getType();
        if (eventType == ModuleEventInstance.class) {
            return VIEW_TYPE_MODULE_EVENT;
        } else if (eventType == IntervalEventInstance.class) {
            return VIEW_TYPE_INTERVAL_EVENT;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ProgramScheduleEventHolder holder, int position) {
        EventSchedule eventSchedule = scheduleList.get(position);
        holder.setItem(position, eventSchedule);
        // Only the header container reacts to taps. The lambda captures this bind's position and
        // schedule, and a null listener makes the tap do nothing.
        holder.itemView.findViewById(R.id.container_header).setOnClickListener(v -> {
            if (listener != null)
                listener.onScheduleSelected(position, eventSchedule);
        });
    }

    @NonNull
    @Override
    public ProgramScheduleEventHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_MODULE_EVENT:
                return ProgramScheduleModuleEventHolder.getInstance(parent, moduleViewClickListener);
            case VIEW_TYPE_INTERVAL_EVENT:
                return ProgramScheduleIntervalEventHolder.getInstance(parent, moduleViewClickListener);
        }

        return null;
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull ProgramScheduleEventHolder holder) {
        // dispose runs here as well as in onViewRecycled, so a holder the RecyclerView cannot
        // recycle is still cleaned up. The default return value is kept.
        holder.dispose();
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewRecycled(@NonNull ProgramScheduleEventHolder holder) {
        super.onViewRecycled(holder);
        holder.dispose();
    }

    /**
     * A single instance is shared by every holder this adapter creates. Its methods act on
     * whichever holder reports the click.
     */
    private ModuleViewBaseHolder.ModuleViewClickListener moduleViewClickListener = new ModuleViewBaseHolder.ModuleViewClickListener() {
        @Override
        public void onItemClick(ModuleViewBaseHolder holder) {
            View v = holder.getItemView();
            Module module = holder.getModule();

            // Feedback comes before the command. An InterruptedException from control is printed
            // and otherwise swallowed, so the tap still returns normally.
            Util.vibrateOnPrefs(v.getContext());

            try {
                module.control("Control.Toggle");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onItemSettingsClick(ModuleViewBaseHolder holder) {
            // The options fragment is hosted inside the info dialog. When that dialog is
            // dismissed, the whole list rebinds, so rows reflect any module settings that changed.
            ModuleInfoDialogFragment moduleOptionsFragment = new ModuleInfoDialogFragment();
            ModuleOptionsFragment fragment = new ModuleOptionsFragment();
            fragment.setModule(holder.getModule());
            moduleOptionsFragment.setFragment(fragment);
            moduleOptionsFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    notifyDataSetChanged();
                }
            });
            // The cast requires the row's context to be an AppCompatActivity. The dialog is added
            // under the tag MODULE_OPTIONS.
            moduleOptionsFragment.show(((AppCompatActivity) holder.getItemView().getContext()).getSupportFragmentManager(), "MODULE_OPTIONS");
        }

        @Override
        public void onItemViewCreated(ModuleViewBaseHolder holder) {

        }
    };
}
