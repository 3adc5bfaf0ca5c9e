/*
 * Lists the time windows of a schedule form, each a start string and an optional end string, as
 * rows of locale-formatted times. onBindViewHolder formats the strings and hides the end label for
 * single-time entries. It also installs a tap popup with edit and delete actions that pass the
 * row's Time object to the AdapterListener. The list is held by reference, so the owner changes it
 * and then notifies the adapter.
 */
package com.lorbefen.homegenieplus.adapters;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.data.ScheduleFormData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScheduleTimeOccurrencesAdapter extends RecyclerView.Adapter<ScheduleTimeOccurrencesAdapter.ViewHolder> {
    private ArrayList<ScheduleFormData.Time> timeOccurrences;

    private AdapterListener listener;

    public interface AdapterListener {
        void onEdit(ScheduleFormData.Time item);
        void onDelete(ScheduleFormData.Time time);
    }

    public ScheduleTimeOccurrencesAdapter(ArrayList<ScheduleFormData.Time> timeOccurrences) {
        this.timeOccurrences = timeOccurrences;
    }

    @Override
    public int getItemCount() {
        return timeOccurrences.size();
    }

    /**
     * This must be set before any row is tapped, because the popup actions call the listener
     * directly.
     */
    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Parses the stored 24-hour "HH:mm" strings. A new SimpleDateFormat is created on each
        // bind in the default locale.
        DateFormat inputFormat = new SimpleDateFormat("HH:mm");
        ScheduleFormData.Time time = timeOccurrences.get(position);

        String startTime = time.start;
        String endTime   = time.end;

        // For example, "18:30" becomes "6:30 PM" under a US locale and stays "18:30" under a
        // 24-hour locale. Any parse failure leaves the raw string on the label.
        try {
            Date date = inputFormat.parse(startTime);
            startTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        } catch (Exception ex) {
        }

        holder.getStartTimeLabel().setText(startTime);
        // An end that is null, empty or identical to the raw start means a single point in time,
        // so only the start is shown. The comparison uses the unformatted start.
        if (endTime==null || endTime.isEmpty() || endTime.equals(time.start)) {
            holder.hideEndTime();
        } else {
            holder.showEndTime();
            try {
                Date date = inputFormat.parse(endTime);
                endTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
            } catch (Exception ex) {
            }
            holder.getEndTimeLabel().setText(endTime);
        }


        // This replaces the placeholder listener set in the ViewHolder constructor. The popup uses
        // the main activity as its context and anchors on the row, and each tap builds a fresh
        // menu.
        holder.itemView.setOnClickListener(v -> {

            PopupMenu popupMenu = new PopupMenu(MainActivity.getInstance(), holder.itemView);
            popupMenu.getMenuInflater().inflate(R.menu.menu_schedule_list_item, popupMenu.getMenu());
            popupMenu.setGravity(Gravity.START | Gravity.END);
            popupMenu.setForceShowIcon(true);

            popupMenu.setOnMenuItemClickListener(item -> {
                int itemId = item.getItemId();
                // Both actions report the captured Time object rather than a position. Every click
                // returns true, which marks it handled.
                if (itemId == R.id.action_delete) {
                    listener.onDelete(time);
                } else if (itemId == R.id.action_edit) {
                    listener.onEdit(time);
                }
                return true;
            });

            MenuCompat.setGroupDividerEnabled(popupMenu.getMenu(), true);
            popupMenu.show();

        });

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_schedule_time_occurrence, viewGroup, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView startTimeLabel;
        private final TextView endTimeLabel;

        public ViewHolder(View itemView) {
            super(itemView);

            startTimeLabel = itemView.findViewById(R.id.start_time_label);
            endTimeLabel   = itemView.findViewById(R.id.end_time_label);

            // A placeholder listener that onBindViewHolder overwrites on every bind.
            itemView.setOnClickListener(v -> {});
        }

        public TextView getEndTimeLabel() {
            return endTimeLabel;
        }

        public TextView getStartTimeLabel() {
            return startTimeLabel;
        }

        public void hideEndTime() {
            endTimeLabel.setVisibility(View.GONE);
        }
        public void showEndTime() {
            endTimeLabel.setVisibility(View.VISIBLE);
        }
    }

}
