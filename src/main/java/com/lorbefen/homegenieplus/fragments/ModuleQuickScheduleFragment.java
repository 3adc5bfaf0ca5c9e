/*
 * Lets the user schedule a one-time "Control.On" or "Control.Off" for the current module, either
 * as a fixed delay chosen from a popup menu or as a clock time chosen in a time picker.
 * setCommandSchedule stores the chosen moment on the module as an epoch-millisecond parameter.
 * enableAction then reads that value back, registers an RTC_WAKEUP alarm aimed at
 * MainActivity.ScheduledActionReceiver and sets an ":Enabled" flag; cancelAction removes the alarm
 * and clears the flag. refreshView copies the same parameters into the two switches and labels,
 * and reposts itself every three seconds. Each alarm is identified by the action string from
 * getActionIdForCommand, so a new schedule for the same module and command replaces the earlier
 * one.
 */
package com.lorbefen.homegenieplus.fragments;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.timepicker.MaterialTimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class ModuleQuickScheduleFragment extends ModuleFragment
{
    /**
     * Inflated once and reused across onCreateView calls, so the listeners below are attached only
     * the first time.
     */
    private View rootView;

    private SwitchMaterial timeSwitchOn;
    private SwitchMaterial timeSwitchOff;
    private TextView labelTimeOn;
    private TextView labelTimeOff;

    /**
     * True while refreshView calls setChecked, so the switch listeners return early instead of
     * opening a picker or cancelling an alarm.
     */
    private boolean _refreshBusy;
    /**
     * Kept as a single instance so removeCallbacks in refreshView can find the repeat it posted
     * earlier.
     */
    private final Runnable refreshRunnable = this::refreshView;

    public ModuleQuickScheduleFragment() {

        // The title is set only when a MainActivity instance exists; setModule later replaces it
        // with the module's display name.
        Context context = MainActivity.getInstance();
        if (context != null) {
            setDialogTitle(context.getString(R.string.module_quick_schedule));
        }
    }

    /**
     * The Intent must match the one built in enableAction (same receiver, action and request code
     * 0), or the lookup finds nothing. FLAG_NO_CREATE makes getBroadcast return null when no such
     * alarm is registered, so cancel runs only for an existing one. The Enabled flag is written
     * "false" in either case.
     */
    private void cancelAction(String command)
    {
        Context context = MainActivity.getInstance();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        String actionId = getActionIdForCommand(command);
        Intent intent = new Intent(context, MainActivity.ScheduledActionReceiver.class);
        intent.setAction(actionId);
        int intentFlags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, intentFlags);

        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }

        module.setParameter(String.format("%s%s:Enabled", "Scheduler.Command:", command), "false");
    }

    private void enableAction(String command)
    {
        // Does nothing when the module has no stored time for this command, so setCommandSchedule
        // must run first.
        Context context = MainActivity.getInstance();
        // Shows the same message as the canScheduleExactAlarms check below and returns before
        // anything is stored. The permission exists from Android 12 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.SCHEDULE_EXACT_ALARM) != PackageManager.PERMISSION_GRANTED) {
            Util.showSnackBar(rootView, "Permission to schedule exact alarms is not enabled.", Snackbar.LENGTH_LONG, false);
            return;
        }

        ModuleParameter schedulingParameter = module.getParameter(String.format("%s%s", "Scheduler.Command:", command));
        if (schedulingParameter != null) {
            Calendar scheduledTime = Calendar.getInstance();
            // The stored value is epoch milliseconds written by setCommandSchedule and read back
            // as a decimal.
            scheduledTime.setTimeInMillis((long) schedulingParameter.getDecimalValue());

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            boolean hasPermission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later, exact alarms also need the user-granted special access
                // that this call reports.
                hasPermission = alarmManager.canScheduleExactAlarms();
            }
            if (hasPermission) {
                String actionId = getActionIdForCommand(command);
                Intent intent = new Intent(context, MainActivity.ScheduledActionReceiver.class);
                intent.setAction(actionId);
                // Reusing the same action and request code returns the same PendingIntent, so
                // setting it again replaces the earlier alarm for this command instead of adding a
                // second one.
                int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, intentFlags);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(), pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTime.getTimeInMillis(), pendingIntent);
                }

                module.setParameter(String.format("%s%s:Enabled", "Scheduler.Command:", command), "true");

                // Rewrites the stored timestamp from the alarm's hour and minute and refreshes the
                // view, which then shows the Enabled flag just written.
                setCommandSchedule(command, scheduledTime.get(Calendar.HOUR_OF_DAY), scheduledTime.get(Calendar.MINUTE));

            } else {
                Util.showSnackBar(rootView, "Permission to schedule exact alarms is not enabled.", Snackbar.LENGTH_LONG, false);
            }
        }
    }

    private String getActionIdForCommand(String command)
    {
        // Yields "control:" followed by provider id, domain, address and command, separated by
        // commas. This string is the alarm's identity, shared by enableAction and cancelAction.
        return String.format("control:%s,%s,%s,%s",
                module.getProviderId(),
                module.Domain,
                module.Address,
                command
        );

    }

    // Create the view
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Looks up the live module instance held by HomeGenieManager, using the ids from the
            // saved copy, instead of keeping the deserialized object.
            Module m = (Module) savedInstanceState.getSerializable("module");
            m = HomeGenieManager.getInstance().getModule(m.getProviderId(), m.Domain,m.Address);
            module = m;
        }
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_module_quick_schedule, container, false);

            timeSwitchOn = rootView.findViewById(R.id.time_switch_on);
            // Checking opens the time picker, and the alarm is set only if the user confirms.
            // Unchecking cancels the alarm and clears the flag.
            timeSwitchOn.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (_refreshBusy) {
                    return;
                }
                if (isChecked) {
                    setTime("Control.On");
                } else {
                    cancelAction("Control.On");
                }
            });

            timeSwitchOff = rootView.findViewById(R.id.time_switch_off);
            timeSwitchOff.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (_refreshBusy) {
                    return;
                }
                if (isChecked) {
                    setTime("Control.Off");
                } else {
                    cancelAction("Control.Off");
                }
            });

            // on (button)
            View switchButtonSwitchOn = rootView.findViewById(R.id.button_switch_on);
            PopupMenu popupSwitchOn = new PopupMenu(switchButtonSwitchOn.getContext(), switchButtonSwitchOn);
            Util.setForceShowIcons(popupSwitchOn);
            popupSwitchOn.getMenuInflater().inflate(R.menu.menu_schedule_action, popupSwitchOn.getMenu());
            // Delays count from now. For example, at 14:58:40 choosing min_1 gives 14:59:40, and
            // setCommandSchedule stores 14:59:00, about 20 seconds ahead. Choosing min_60 at 23:30
            // gives hour 0, which setCommandSchedule places on the next day. An id outside this
            // list adds no delay, so the current hour and minute get pushed to tomorrow.
            popupSwitchOn.setOnMenuItemClickListener(item -> {
                Calendar _scheduledTime = Calendar.getInstance();
                int id = item.getItemId();
                // add delay
                if (id == R.id.min_1) {
                    _scheduledTime.add(Calendar.MINUTE, 1);
                } else if (id == R.id.min_5) {
                    _scheduledTime.add(Calendar.MINUTE, 5);
                } else if (id == R.id.min_10) {
                    _scheduledTime.add(Calendar.MINUTE, 10);
                } else if (id == R.id.min_15) {
                    _scheduledTime.add(Calendar.MINUTE, 15);
                } else if (id == R.id.min_30) {
                    _scheduledTime.add(Calendar.MINUTE, 30);
                } else if (id == R.id.min_45) {
                    _scheduledTime.add(Calendar.MINUTE, 45);
                } else if (id == R.id.min_60) {
                    _scheduledTime.add(Calendar.MINUTE, 60);
                } else if (id == R.id.set_time) {
                    // pick a time with the time picker
                    setTime("Control.On");
                    return true;
                }
                // set time
                setCommandSchedule("Control.On", _scheduledTime.get(Calendar.HOUR_OF_DAY), _scheduledTime.get(Calendar.MINUTE));
                // schedule system alarm
                enableAction("Control.On");
                return true;
            });
            popupSwitchOn.setGravity(Gravity.CENTER);
            switchButtonSwitchOn.setOnClickListener(view -> popupSwitchOn.show());

            // off (button)
            View switchButtonSwitchOff = rootView.findViewById(R.id.button_switch_off);
            PopupMenu popupSwitchOff = new PopupMenu(switchButtonSwitchOff.getContext(), switchButtonSwitchOff);
            Util.setForceShowIcons(popupSwitchOff);
            popupSwitchOff.getMenuInflater().inflate(R.menu.menu_schedule_action, popupSwitchOff.getMenu());
            // Same flow as the On menu, using the same menu resource, for the Off command.
            popupSwitchOff.setOnMenuItemClickListener(item -> {
                Calendar _scheduledTime = Calendar.getInstance();
                int id = item.getItemId();
                // add delay
                if (id == R.id.min_1) {
                    _scheduledTime.add(Calendar.MINUTE, 1);
                } else if (id == R.id.min_5) {
                    _scheduledTime.add(Calendar.MINUTE, 5);
                } else if (id == R.id.min_10) {
                    _scheduledTime.add(Calendar.MINUTE, 10);
                } else if (id == R.id.min_15) {
                    _scheduledTime.add(Calendar.MINUTE, 15);
                } else if (id == R.id.min_30) {
                    _scheduledTime.add(Calendar.MINUTE, 30);
                } else if (id == R.id.min_45) {
                    _scheduledTime.add(Calendar.MINUTE, 45);
                } else if (id == R.id.min_60) {
                    _scheduledTime.add(Calendar.MINUTE, 60);
                } else if (id == R.id.set_time) {
                    // pick a time with the time picker
                    setTime("Control.Off");
                    return true;
                }
                // set time
                setCommandSchedule("Control.Off", _scheduledTime.get(Calendar.HOUR_OF_DAY), _scheduledTime.get(Calendar.MINUTE));
                // schedule system alarm
                enableAction("Control.Off");
                return true;
            });
            popupSwitchOff.setGravity(Gravity.CENTER);
            switchButtonSwitchOff.setOnClickListener(view -> popupSwitchOff.show());

            labelTimeOn = rootView.findViewById(R.id.label_time_on);
            labelTimeOff = rootView.findViewById(R.id.label_time_off);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh the view and keep refreshing
        refreshView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView to find the module again after the fragment is recreated.
        outState.putSerializable("module", module);
    }

    @Override
    public void setModule(Module m)
    {
        module = m;
        if (m != null) {
            setDialogTitle(m.getDisplayName());
        }
    }

    /**
     * Switches follow the ":Enabled" flags, and labels follow the stored times. A time at or
     * before now forces the switch off and shows only the clock time. This happens while
     * _refreshBusy is set, so the stored Enabled flag stays as it was. A future time also shows
     * Util.getElapsedTime, and a missing time shows "-".
     */
    private void refreshView()
    {
        // setChecked fires the listeners synchronously, and the guard keeps any nested refresh
        // from running in the middle of this one.
        if (_refreshBusy) return;
        _refreshBusy = true;

        ModuleParameter onEnabledParam = module.getParameter(String.format("%s%s:Enabled", "Scheduler.Command:", "Control.On"));
        // A missing parameter, or any value other than "true", counts as unchecked.
        timeSwitchOn.setChecked(onEnabledParam != null && onEnabledParam.getValue().equals("true"));

        ModuleParameter offEnabledParam = module.getParameter(String.format("%s%s:Enabled", "Scheduler.Command:", "Control.Off"));
        timeSwitchOff.setChecked(offEnabledParam != null && offEnabledParam.getValue().equals("true"));

        ModuleParameter onSettingParam = module.getParameter(String.format("%s%s", "Scheduler.Command:", "Control.On"));
        if (onSettingParam != null) {
            DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            Date scheduledTime = new Date((long) onSettingParam.getDecimalValue());
            if (scheduledTime.getTime() <= Calendar.getInstance().getTimeInMillis()) {
                timeSwitchOn.setChecked(false);
                labelTimeOn.setText(String.format("%s", dateFormat.format(scheduledTime)));
            }
            else {
                labelTimeOn.setText(String.format("%s — %s", dateFormat.format(scheduledTime), Util.getElapsedTime(scheduledTime)));
            }
        }
        else {
            labelTimeOn.setText("-");
        }

        ModuleParameter offSettingParam = module.getParameter(String.format("%s%s", "Scheduler.Command:", "Control.Off"));
        if (offSettingParam != null) {
            DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            Date scheduledTime = new Date((long) offSettingParam.getDecimalValue());
            if (scheduledTime.getTime() <= Calendar.getInstance().getTimeInMillis()) {
                timeSwitchOff.setChecked(false);
                labelTimeOff.setText(String.format("%s", dateFormat.format(scheduledTime)));
            }
            else {
                labelTimeOff.setText(String.format("%s — %s", dateFormat.format(scheduledTime), Util.getElapsedTime(scheduledTime)));
            }
        }
        else {
            labelTimeOff.setText("-");
        }

        _refreshBusy = false;
        // One pending repeat at a time, whichever call (resume or an action) refreshed last.
        rootView.removeCallbacks(refreshRunnable);
        rootView.postDelayed(refreshRunnable, 3000);
    }

    // set control on/off with schedule time
    private void setCommandSchedule(String command, int hour, int minute)
    {
        Calendar calendar = Calendar.getInstance();
        if ((calendar.get(Calendar.HOUR_OF_DAY) > hour) || ((calendar.get(Calendar.HOUR_OF_DAY) == hour) && (calendar.get(Calendar.MINUTE) >= minute))) {
            // The day is added before the hour and minute are set, so Calendar handles month and
            // year rollover.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        Date scheduledTime = calendar.getTime();

        // Stored as a decimal string of epoch milliseconds, which enableAction, refreshView and
        // setTime read with getDecimalValue.
        module.setParameter(String.format("%s%s", "Scheduler.Command:", command), String.valueOf(scheduledTime.getTime()));

        refreshView();
    }

    // opens time picker to select ON or OFF scheduled action time
    private void setTime(String command)
    {
        // The picker opens at the stored time for this command, or at the current time when none
        // is stored.
        Calendar cal = Calendar.getInstance();
        ModuleParameter parameter = module.getParameter(String.format("%s%s", "Scheduler.Command:", command));
        if (parameter != null) {
            cal.setTimeInMillis((long) parameter.getDecimalValue());
        }

        MaterialTimePicker picker = new MaterialTimePicker.Builder()
                .setHour(cal.get(Calendar.HOUR_OF_DAY))
                .setMinute(cal.get(Calendar.MINUTE))
                .build();

        // Only a confirmed pick stores the time and sets the alarm. If the picker is dismissed, a
        // switch the user just checked stays checked until the next refresh resets it from the
        // Enabled flag.
        picker.addOnPositiveButtonClickListener(v -> {
            setCommandSchedule(command, picker.getHour(), picker.getMinute());
            // schedule system alarm
            enableAction(command);
        });

        // Needs the fragment to be attached, because getActivity() supplies the fragment manager.
        picker.show(getActivity().getSupportFragmentManager(), "TIME_PICKER");
    }


}
