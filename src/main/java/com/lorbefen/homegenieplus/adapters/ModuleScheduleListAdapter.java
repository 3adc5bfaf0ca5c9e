/*
 * Lists schedules as rows for one module, showing each schedule's name and description, a checkbox
 * that tells whether the module is bound to it, and a time bar of its coming occurrences fetched
 * through the module's connector. The caller must set the module and the time zone before rows are
 * drawn, because getView uses both. Checkbox changes edit the schedule's BoundModules in place and
 * then tell the listener; edit and confirmed delete go to the listener too. Rows are tagged with
 * their schedule, so parsing and the occurrences request run once per schedule a row shows, and a
 * late reply cannot draw onto a row that has moved on.
 */
package com.lorbefen.homegenieplus.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleReference;
import com.lorbefen.homegenie.core.data.Schedule;
import com.lorbefen.homegenie.core.data.ScheduleOccurrences;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.data.ScheduleFormData;
import com.lorbefen.homegenieplus.utility.ScheduleTimeBar;
import com.lorbefen.homegenieplus.utility.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ModuleScheduleListAdapter extends ArrayAdapter<Schedule>
{
    /**
     * Receives edit, delete and binding callbacks; include and exclude notifications are skipped
     * while it is null.
     */
    private AdapterListener listener;

    /**
     * Module whose binding each checkbox shows and edits, and whose connector answers the
     * occurrences requests.
     */
    private Module module;
    /**
     * Used both for the midnight start sent with each occurrences request and by each row's time
     * bar.
     */
    private TimeZone timeZone;

    public ModuleScheduleListAdapter(@NonNull Context context, int resource, @NonNull ArrayList<Schedule> objects)
    {
        super(context, resource, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view  = convertView;

        final Schedule schedule = getItem(position);

        // The parse and the occurrences request run for a newly inflated row, and for a recycled
        // convertView that showed another schedule. The row is tagged with its schedule, so a
        // reply for the schedule it showed before is not drawn.
        if (view == null || view.getTag() != schedule)
        {
            if (view == null)
                view = inflater.inflate(R.layout.row_module_schedule_item, null);
            view.setTag(schedule);
            final View row = view;

            ScheduleFormData.ScheduleItem scheduleItemData;
            try
            {
                ObjectMapper objectMapper = new ObjectMapper();
                // Reads the schedule's Data JSON as form data; a JSON null gives an empty item,
                // and malformed JSON is only printed.
                scheduleItemData = objectMapper.readValue(schedule.Data,
                        ScheduleFormData.ScheduleItem.class);
                if (scheduleItemData == null)
                    scheduleItemData = new ScheduleFormData.ScheduleItem();
            }
            catch (JsonProcessingException e)
            {
                e.printStackTrace();
            }

            SimpleDateFormat scheduleTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            scheduleTimeFormat.setTimeZone(this.timeZone);
            // Start of today in timeZone, with all time fields zeroed, so the formatted value
            // always ends in 00:00:00.
            Calendar nowTime = Calendar.getInstance(this.timeZone);
            nowTime.set(Calendar.HOUR_OF_DAY, 0);
            nowTime.set(Calendar.MINUTE, 0);
            nowTime.set(Calendar.SECOND, 0);
            nowTime.set(Calendar.MILLISECOND, 0);

            String todayScheduletime = scheduleTimeFormat.format(nowTime.getTime());
            final ScheduleTimeBar timeBar = view.findViewById(R.id.schedule_time_bar);
            timeBar.setTimeZone(this.timeZone);

            // Clears occurrences left from the schedule a recycled row showed before, so the bar
            // stays empty until this reply arrives.
            timeBar.setOccurrences(new ScheduleOccurrences());

            // Uri.encode keeps each part in one path segment; a cron expression such as "0 8 * *
            // *" becomes "0%208%20*%20*%20*", with its spaces escaped.
            String urlPath = "HomeAutomation.HomeGenie/Automation/Scheduling.ListOccurrences/24/"
                    + Uri.encode(todayScheduletime) + "/"
                    + Uri.encode(schedule.CronExpression);

            module.getConnector().apiRequest(urlPath, new RequestCallback()
            {
                @Override
                public void onRequestSuccess(RequestResult response)
                {
                    Log.d("SCHEDULE", response.ResponseBody);
                    try
                    {
                        ObjectMapper objectMapper = new ObjectMapper();
                        List<ScheduleOccurrences> occurrences = objectMapper.readValue(response.ResponseBody,
                                new TypeReference<List<ScheduleOccurrences>>()
                                {
                                });
                        // Only the first returned entry is drawn, and only while the row still
                        // shows this schedule; an empty list leaves the bar cleared.
                        if (!occurrences.isEmpty() && row.getTag() == schedule)
                            timeBar.setOccurrences(occurrences.get(0));
                    }
                    catch (JsonProcessingException e)
                    {

                    }
                }

                // A failed request leaves the bar empty.
                @Override
                public void onRequestError(RequestResult response)
                {

                }
            });

        }

        TextView name = view.findViewById(R.id.name);
        TextView description = view.findViewById(R.id.description);
        CheckBox checkbox = view.findViewById(R.id.schedule_checkbox);

        // Both branches check the current binding first, so the setChecked call below, which fires
        // this listener when the state changes, neither adds nor removes a reference nor notifies.
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (isChecked)
            {
                if (!containsModuleReference(schedule.BoundModules, module))
                {
                    // Built from the same three fields that containsModuleReference compares, so
                    // the checked state reads back as bound.
                    schedule.BoundModules.add(new ModuleReference(module.getProviderId(), module.Domain, module.Address));
                    if (listener != null)
                        listener.onModuleIncluded(schedule);
                }
            }
            else if (containsModuleReference(schedule.BoundModules, module))
            {
                removeModuleReference(schedule.BoundModules, module);
                if (listener != null)
                    listener.onModuleExcluded(schedule);
            }
        });
        name.setText(schedule.Name);
        description.setText(schedule.Description);

        view.setOnClickListener(clickedView ->
        {
            // The popup is anchored on the clicked row and built from the menu resource with its
            // edit and delete items.
            final PopupMenu popup = new PopupMenu(MainActivity.getInstance(), clickedView);
            MenuInflater menuInflater = popup.getMenuInflater();
            menuInflater.inflate(R.menu.menu_schedule_list_item, popup.getMenu());
            popup.setGravity(Gravity.START | Gravity.END);
            popup.setForceShowIcon(true);
            popup.setOnMenuItemClickListener(item ->
            {
                switch (item.getItemId())
                {
                    case R.id.action_edit:
                        listener.onEdit(schedule);
                        break;
                    case R.id.action_delete:
                    {
                        // Delete asks for confirmation first; only a confirm reaches
                        // listener.onDelete, and cancel does nothing.
                        MainActivity instance = MainActivity.getInstance();
                        Util.showConfirmRequester(
                                instance,
                                schedule.Name,
                                instance.getString(R.string.scheduler_item_confirm_delete),
                                new Util.ConfirmRequesterListener()
                                {
                                    @Override
                                    public void onRequesterConfirm()
                                    {
                                        listener.onDelete(schedule);
                                    }

                                    @Override
                                    public void onRequesterCancel()
                                    {

                                    }
                                }
                        );
                        break;
                    }
                }
                // Returning true marks every menu click as handled.
                return true;
            });
            MenuCompat.setGroupDividerEnabled(popup.getMenu(), true);
            popup.show();
        });

        // Runs on every bind, recycled rows included, after the new listener is in place.
        checkbox.setChecked(containsModuleReference(schedule.BoundModules, module));

        return view;
    }

    public void setTimeZone(TimeZone tz)
    {
        this.timeZone = tz;
    }

    public void setModule(Module module)
    {
        this.module = module;
    }

    /**
     * Matches only when ServiceId, Domain and Address are all equal; an empty list gives false.
     */
    private boolean containsModuleReference(ArrayList<ModuleReference> list, Module module)
    {
        boolean contains = false;
        for (ModuleReference reference : list)
        {
            if (reference.ServiceId.equals(module.getProviderId())
                    && reference.Domain.equals(module.Domain)
                    && reference.Address.equals(module.Address))
            {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Removes only the first match and returns its index, or -1 with the list unchanged when
     * nothing matches.
     */
    private int removeModuleReference(ArrayList<ModuleReference> list, Module module)
    {
        int indexToDelete = -1;

        for (int k = 0; k < list.size(); k++)
        {
            ModuleReference reference = list.get(k);

            if (reference.ServiceId.equals(module.getProviderId())
                    && reference.Domain.equals(module.Domain)
                    && reference.Address.equals(module.Address))
            {
                indexToDelete = k;
                break;
            }
        }

        if (indexToDelete != -1)
        {
            list.remove(indexToDelete);
        }

        return indexToDelete;
    }

    public void setListener(AdapterListener listener)
    {
        this.listener = listener;
    }

    /**
     * The adapter has already updated BoundModules when onModuleIncluded or onModuleExcluded runs,
     * so the receiver gets the changed schedule.
     */
    public interface AdapterListener
    {
        void onDelete(Schedule schedule);
        void onEdit(Schedule schedule);
        void onModuleIncluded(Schedule schedule);
        void onModuleExcluded(Schedule schedule);
    }
}
