/*
 * Shows the modules of one group as cards in a RecyclerView, picking a widget holder class from a
 * type code that HomeGenieHelper.getSupportedType derives from each module, and lets the user drag
 * cards to reorder them or swipe them away. Binding goes onBindViewHolder, then setData, which
 * detaches the holder from its old module, observes the new one and rebuilds its option rows;
 * recycling calls dispose, which removes the observer again. Each holder builds a popup menu of
 * actions and turns the module's "Widget.OptionField." parameters into editable rows whose edits
 * go back to the server as ParameterSet commands. Per-widget preferences are kept as module
 * parameters named "Widget.Preference.", optionally followed by a group or a
 * screen-width-plus-group prefix.
 */
package com.lorbefen.homegenieplus.adapters;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.paulburke.android.itemtouchhelperdemo.helper.ItemTouchHelperAdapter;
import co.paulburke.android.itemtouchhelperdemo.helper.OnStartDragListener;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.LocalServiceConnector;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.widgets.Appliance;
import com.lorbefen.homegenieplus.adapters.widgets.CameraInput;
import com.lorbefen.homegenieplus.adapters.widgets.ColorLight;
import com.lorbefen.homegenieplus.adapters.widgets.EnergyMonitor;
import com.lorbefen.homegenieplus.adapters.widgets.Light;
import com.lorbefen.homegenieplus.adapters.widgets.MediaPlayer;
import com.lorbefen.homegenieplus.adapters.widgets.MediaServer;
import com.lorbefen.homegenieplus.adapters.widgets.ModuleSeparator;
import com.lorbefen.homegenieplus.adapters.widgets.SecuritySystem;
import com.lorbefen.homegenieplus.adapters.widgets.Sensor;
import com.lorbefen.homegenieplus.adapters.widgets.Shutter;
import com.lorbefen.homegenieplus.adapters.widgets.Thermostat;
import com.lorbefen.homegenieplus.adapters.widgets.Weather;
import com.lorbefen.homegenieplus.adapters.widgets.Wunderground;
import com.lorbefen.homegenieplus.fragments.ModuleFragment;
import com.lorbefen.homegenieplus.fragments.ModuleInfoDialogFragment;
import com.lorbefen.homegenieplus.fragments.ModuleOptionsFragment;
import com.lorbefen.homegenieplus.fragments.ModulePanelProgramsFragment;
import com.lorbefen.homegenieplus.fragments.ModuleQuickScheduleFragment;
import com.lorbefen.homegenieplus.fragments.ModuleScheduleFragment;
import com.lorbefen.homegenieplus.fragments.ModuleSelectDialogFragment;
import com.lorbefen.homegenieplus.fragments.ModuleSelectFragment;
import com.lorbefen.homegenieplus.fragments.ModuleStatisticsFragment;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.LocationPickerHelper;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

/**
 * Works on the list passed to the constructor, not on a copy, so dismissals and moves change the
 * caller's list and its order becomes the display order.
 */
@SuppressWarnings("WeakerAccess")
public class ModuleRecyclerViewAdapter extends RecyclerView.Adapter<ModuleRecyclerViewAdapter.BaseHolder> implements ItemTouchHelperAdapter {

    private static final String LOG_TAG = "RECYCLER_VIEW";
    /**
     * The same group goes into every HolderData this adapter creates; its Name is the base of the
     * preference prefixes used by the holders.
     */
    private final Group group;
    /**
     * Adapter positions index this list directly, so any change to it outside the adapter also
     * needs a matching notify call.
     */
    private final ArrayList<Module> modules;
    /**
     * Told to start a drag when a card header is long-pressed in onBindViewHolder.
     */
    private final OnStartDragListener mDragStartListener;

    /**
     * Names of widget preferences. MiniMode and ShowOptions are stored under the screen-size
     * prefix from getSizeGroupPrefix, while AudioLight is stored with an empty group and so has
     * one value per module.
     */
    public static final String MODULE_PARAMETER_MINI_MODE = "MiniMode";
    public static final String MODULE_PARAMETER_AUDIO_LIGHT = "AudioLight";
    public static final String MODULE_PARAMETER_SHOW_OPTIONS = "ShowOptions";
    public static final String MODULE_PARAMETER_CONTROL_MODE = "ControlMode";

    public ModuleRecyclerViewAdapter(Group group, ArrayList<Module> modules, OnStartDragListener dragListener) {
        Log.d(LOG_TAG, "NEW INSTANCE!!!!!!!!!!!!####????????????'");
        this.group = group;
        this.modules = modules;
        this.mDragStartListener = dragListener;
    }

    @Override
    public int getItemCount() {
        return modules.size();
    }

    @Override
    public int getItemViewType(int position) {
        Module module = modules.get(position);
        return HomeGenieHelper.getSupportedType(module);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        Log.d(LOG_TAG, "onDetachedFromRecyclerView!!!!!");
    }

    @Override
    public void onItemDismiss(int position) {
        // Only the list entry is removed here. Removing first and notifying after keeps the list
        // size and the RecyclerView's item count in agreement.
        modules.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (Math.abs(toPosition - fromPosition) > 1) {
            // Signum of the distance gives +1 for moves down the list and -1 for moves up; the
            // cast turns the float result into that step.
            int direction = (int) Math.signum(toPosition - fromPosition);
            int item = fromPosition;
            // For moves of more than one step, this loop swaps the module one step at a time from
            // fromPosition to toPosition. With fromPosition 1 and toPosition 4 it swaps (1,2),
            // (2,3) and then (3,4).
            while (item != toPosition) {
                Collections.swap(modules, item, item + direction);
                // One notify per swap keeps the RecyclerView's view of the items in step with the
                // list after each single swap.
                notifyItemMoved(item, item + direction);
                item += direction;
            }
        } else {
            // A one-step move takes the module out at fromPosition and inserts it at toPosition.
            Module module = modules.remove(fromPosition);
            // Removing shifts later items left, so adding at toPosition still lands correctly.
            // With [a,b,c,d], from 2 to 3: removing c gives [a,b,d], and adding at 3 gives
            // [a,b,d,c].
            modules.add(toPosition, module);
            notifyItemMoved(fromPosition, toPosition);
        }
        // Every move is accepted; no position is refused.
        return true;
    }

    @Override
    public void onBindViewHolder(final BaseHolder holder, int position) {
        // A new HolderData is built on each bind, and setData first stops observing whatever
        // module the holder showed before.
        holder.setData(new HolderData(group, modules.get(position)));
        // Only separators lack the overlay, because the BaseHolder constructor skips it for them,
        // so separators get no long-press drag handling.
        if (holder.getEditModuleOverlay() != null) {
            // This runs after setData, which already set the overlay from MainActivity's drag-sort
            // flag, so for these holders the overlay ends up hidden after each bind.
            holder.getEditModuleOverlay().setVisibility(View.GONE);
            MainActivity mainActivity = MainActivity.getInstance();
            View view = holder.itemView;
            RelativeLayout drag = view.findViewById(R.id.container_header);
            if (drag != null) {
                // A long press on the header turns on drag-sort mode, raises the card and, through
                // a Handler post, starts the drag and shows the overlay 10 ms later, after this
                // listener has returned. Returning true consumes the long press.
                drag.setOnLongClickListener(v -> {
                    mainActivity.setDragSortEnabled(true);
                    android.os.Handler handler = new android.os.Handler();
                    handler.postDelayed(() -> {
                        mDragStartListener.onStartDrag(holder);
                        holder.getEditModuleOverlay().setVisibility(View.VISIBLE);
                    }, 10);
                    CardView cardView = holder.itemView.findViewById(R.id.card_view);
                    // ViewCompat.setElevation takes pixels, so this is 8 px rather than 8 dp.
                    ViewCompat.setElevation(cardView, 8);
                    return true;
                });
            }
        }
    }

    @NonNull
    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseHolder holder;
        // Codes 20 and 30 share the Light holder, and any code not listed here falls back to the
        // Sensor holder, so every module gets some holder.
        switch (viewType) {
            case 10:
                holder = Appliance.getHolder(parent);
                break;
            case 20:
            case 30:
                holder = Light.getHolder(parent);
                break;
            case 35:
                holder = Shutter.getHolder(parent);
                break;
            case 40:
                holder = Sensor.getHolder(parent);
                break;
            case 50:
                holder = Thermostat.getHolder(parent);
                break;
            case 60:
                holder = ColorLight.getHolder(parent);
                break;
            case 70:
                holder = EnergyMonitor.getHolder(parent);
                break;
            case 75:
                holder = Weather.getHolder(parent);
                break;
            case 80:
                holder = Wunderground.getHolder(parent);
                break;
            case 90:
                holder = SecuritySystem.getHolder(parent);
                break;
            case 100:
                holder = CameraInput.getHolder(parent);
                break;
            case 110:
                holder = MediaServer.getHolder(parent);
                break;
            case 120:
                holder = MediaPlayer.getHolder(parent);
                break;
            case 1024:
                holder = ModuleSeparator.getHolder(parent);
                break;
            default:
                holder = Sensor.getHolder(parent);
                break;
        }
        return holder;
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull BaseHolder holder) {
        // The data and module checks only protect the log line; dispose runs in every case so the
        // module stops notifying a view that RecyclerView could not recycle.
        if (holder.data != null && holder.data.module != null)
            Log.d(LOG_TAG, "VIEW RECYCLED FAILED " + holder.data.module.Name);
        holder.dispose();
        // The base implementation returns false, so the view is not reused.
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull BaseHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Only logs. The holder stays registered as an observer while detached; it is removed on
        // recycle, failed recycle or rebind.
        Log.d(LOG_TAG, "DETACHED " + holder.data.module.Name);
    }

    @Override
    public void onViewRecycled(@NonNull BaseHolder holder) {
        if (holder.data != null && holder.data.module != null)
            Log.d(LOG_TAG, "VIEW RECYCLED " + holder.data.module.Name);
        super.onViewRecycled(holder);
        // Detaching the observer here keeps a recycled holder from refreshing its options for a
        // module it no longer shows.
        holder.dispose();
    }

    /**
     * Pairs a module with its group so a holder can read both the module's parameters and the
     * group name used in preference keys.
     */
    public static class HolderData {
        public Group group;
        public Module module;

        public HolderData(Group group, Module module) {
            this.group = group;
            this.module = module;
        }
    }

    /**
     * Base of every widget holder. While bound it observes its module, and in update it rebuilds
     * the option rows only when the changed parameter is one an option row shows.
     */
    public static class BaseHolder extends RecyclerView.ViewHolder implements Observer {
        /**
         * Names of the module parameters shown by option rows; update compares incoming parameter
         * names against this list. The contains checks keep each name in it once.
         */
        private final ArrayList<String> widgetOptionsFields = new ArrayList<>();
        protected HolderData data;
        /**
         * Parent of the option rows; stays null for ModuleSeparator and for layouts without
         * container_options.
         */
        protected LinearLayout optionsContainer;
        /**
         * Null for ModuleSeparator holders, which is how onBindViewHolder tells separators apart.
         */
        protected View editModuleOverlay;
        /**
         * Device clock as read from System.Info or set by syncDeviceTime. Together with
         * deviceTimeRead, the phone time of that read, it lets later refreshes extrapolate the
         * device time without asking the server again.
         */
        private Date deviceTime;
        private Date deviceTimeRead;
        private TimeZone deviceTimeZone;
        /**
         * Number of option rows counted by the last refreshWidgetOptions. The actions menu hides
         * the options toggle when it is zero, and it also decides whether the options container is
         * shown.
         */
        private int visibleOptionsCount;

        public BaseHolder(View itemView) {
            super(itemView);
            // Separators skip all of this, so their overlay, options container and actions menu
            // stay null or unset.
            if (!(this instanceof ModuleSeparator)) {
                final LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
                View frameLayout = itemView.findViewById(R.id.container_main);
                // Inflated without attaching and then added to container_main by hand, so the
                // overlay sits inside the card's main container, hidden until drag-sort mode shows
                // it.
                editModuleOverlay = inflater.inflate(R.layout.widget_edit_overlay, (ViewGroup) itemView, false);
                ((ViewGroup) frameLayout).addView(editModuleOverlay);
                editModuleOverlay.setVisibility(View.GONE);
                // The actions button is optional; holders without container_actions get no popup
                // menu.
                View view = itemView.findViewById(R.id.container_actions);
                if (view != null) {
                    // Fixed once per holder, since a holder's class never changes; the mini-mode
                    // menu item depends on it.
                    final boolean _ImplementsMiniMode = this instanceof WidgetMiniMode;
                    view.setOnClickListener(clickedView -> {
                        // These flags are worked out at click time from the data bound then, so a
                        // holder that has been rebound to another module shows that module's menu.
                        boolean _Switchable = data != null && data.module != null && (
                                data.module.DeviceType.equals(Module.DeviceTypes.Dimmer.toString()) ||
                                data.module.DeviceType.equals(Module.DeviceTypes.Color.toString()) ||
                                data.module.DeviceType.equals(Module.DeviceTypes.Light.toString()) ||
                                data.module.DeviceType.equals(Module.DeviceTypes.Shutter.toString()) ||
                                data.module.DeviceType.equals(Module.DeviceTypes.DoorLock.toString()) ||
                                data.module.DeviceType.equals(Module.DeviceTypes.Fan.toString()) ||
                                data.module.DeviceType.equals(Module.DeviceTypes.Switch.toString()));
                        boolean _Thermostat = data != null && data.module != null &&
                                data.module.DeviceType.equals(Module.DeviceTypes.Thermostat.toString());
                        boolean _Lighting = data != null && data.module != null && (
                                data.module.DeviceType.equals(Module.DeviceTypes.Dimmer.toString()) ||
                                data.module.DeviceType.equals(Module.DeviceTypes.Color.toString()));
                        // Scheduling counts only when the module's Widget.Implements.Scheduling
                        // parameter is exactly "1".
                        boolean _Schedulable = data != null && data.module != null &&
                                data.module.getParameter("Widget.Implements.Scheduling") != null &&
                                data.module.getParameter("Widget.Implements.Scheduling").Value.equals("1");
                        boolean _HasProgram = data != null &&
                                !HomeGenieHelper.getModulePrograms(data.module, null).isEmpty();
                        PopupMenu popup = new PopupMenu(MainActivity.getInstance(), clickedView);
                        popup.getMenuInflater().inflate(
                                R.menu.menu_widget_options,
                                popup.getMenu());
                        popup.setGravity(Gravity.RIGHT);
                        popup.setForceShowIcon(true);
                        // Uses the count from the last refreshWidgetOptions, so a widget with no
                        // option rows has no options toggle.
                        boolean hasOptions = visibleOptionsCount > 0;
                        if (!hasOptions) {
                            popup.getMenu().findItem(R.id.action_options_view_toggle).setVisible(false);
                        }
                        if (!_ImplementsMiniMode) {
                            popup.getMenu().findItem(R.id.action_compact_mode_toggle).setVisible(false);
                        }
                        // The whole widget_options group is hidden only when both of its toggles
                        // are hidden, so an empty group is not shown.
                        if (!hasOptions && !_ImplementsMiniMode) {
                            popup.getMenu().setGroupVisible(R.id.widget_options, false);
                        }
                        if (!_HasProgram) {
                            popup.getMenu().findItem(R.id.action_module_programs).setVisible(false);
                        }
                        if (!_Lighting) {
                            popup.getMenu().setGroupVisible(R.id.widget_audio_lights, false);
                        }
                        // Quick scheduling is offered only on Android 12 (API level S) or newer,
                        // and only for switchable device types.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !_Switchable) {
                            popup.getMenu().findItem(R.id.action_module_quick_schedule).setVisible(false);
                        }
                        // The schedule item stays visible if any one of scheduling support, a
                        // switchable type or a thermostat applies.
                        if (!_Schedulable && !_Switchable && !_Thermostat) {
                            popup.getMenu().findItem(R.id.action_module_schedule).setVisible(false);
                        }
                        // Items that set moduleFragment open it in a ModuleInfoDialogFragment for
                        // the bound module. The three toggles only change preferences and open
                        // nothing. Any item id not matched here opens ModuleOptionsFragment.
                        popup.setOnMenuItemClickListener(item -> {
                            final MainActivity fragmentActivity = MainActivity.getInstance();
                            ModuleInfoDialogFragment dialog = new ModuleInfoDialogFragment();
                            ModuleFragment moduleFragment = null;
                            int itemId = item.getItemId();
                            if (itemId == R.id.action_module_charts) {
                                moduleFragment = new ModuleStatisticsFragment();
                            } else if (itemId == R.id.action_module_programs) {
                                moduleFragment = new ModulePanelProgramsFragment();
                            } else if (itemId == R.id.action_options_view_toggle) {
                                // Despite its name, hide holds the new ShowOptions value after the
                                // flip: stored "true" (or no value, which defaults to true)
                                // becomes false and hides the container, while stored "false"
                                // becomes true and shows it.
                                boolean hide = getParameterAsBoolean(getSizeGroupPrefix(), MODULE_PARAMETER_SHOW_OPTIONS, true);
                                hide = !hide;
                                setParameter(getSizeGroupPrefix(), MODULE_PARAMETER_SHOW_OPTIONS, String.valueOf(hide));
                                popup.getMenu().findItem(R.id.action_options_view_toggle).setChecked(hide);
                                ViewGroup options = itemView.findViewById(R.id.container_options);
                                // Starts the default transition on the view two levels above the
                                // card, so the change in options visibility is animated.
                                Util.beginDefaultTransition((ViewGroup) itemView.getParent().getParent());
                                if (hide)
                                    options.setVisibility(View.VISIBLE);
                                else
                                    options.setVisibility(View.GONE);
                                // Besides rebuilding rows, refreshWidgetOptions reapplies the
                                // container visibility from the new preference and the row count.
                                refreshWidgetOptions();
                            } else if (itemId == R.id.action_compact_mode_toggle) {
                                // Mini mode is stored per screen width and group, so the same
                                // module can be compact at one width and full at another.
                                boolean miniModeEnabled = getParameterAsBoolean(getSizeGroupPrefix(), MODULE_PARAMETER_MINI_MODE, false);
                                miniModeEnabled = !miniModeEnabled;
                                setParameter(getSizeGroupPrefix(), MODULE_PARAMETER_MINI_MODE, String.valueOf(miniModeEnabled));
                                if (_ImplementsMiniMode) {
                                    popup.getMenu().findItem(R.id.action_compact_mode_toggle).setChecked(miniModeEnabled);
                                    ((WidgetMiniMode) this).refreshMiniMode(true);
                                }
                            } else if (itemId == R.id.action_audio_light_toggle) {
                                // An empty group gives the key "Widget.Preference.AudioLight",
                                // shared by every size and group the module appears in.
                                boolean isAudioLight = getParameterAsBoolean("", MODULE_PARAMETER_AUDIO_LIGHT, false);
                                isAudioLight = !isAudioLight;
                                setParameter("", MODULE_PARAMETER_AUDIO_LIGHT, String.valueOf(isAudioLight));
                                popup.getMenu().findItem(R.id.action_audio_light_toggle).setChecked(isAudioLight);
                            } else if (itemId == R.id.action_module_schedule) {
                                moduleFragment = new ModuleScheduleFragment();
                            } else if (itemId == R.id.action_module_quick_schedule) {
                                moduleFragment = new ModuleQuickScheduleFragment();
                            } else {
                                moduleFragment = new ModuleOptionsFragment();
                            }
                            // moduleFragment stays null only for the three toggle items, which
                            // have already applied their change.
                            if (moduleFragment != null) {
                                moduleFragment.setModule(data.module);
                                dialog.setFragment(moduleFragment);
                                fragmentActivity.showDialog(dialog);
                            }
                            return true;
                        });
                        // The checked states are read again from stored preferences each time the
                        // menu opens, so the menu matches values changed by other holders or
                        // earlier toggles.
                        MenuCompat.setGroupDividerEnabled(popup.getMenu(), true);
                        Boolean isAudioLight = getParameterAsBoolean("", MODULE_PARAMETER_AUDIO_LIGHT, false);
                        popup.getMenu().findItem(R.id.action_audio_light_toggle).setChecked(isAudioLight);
                        Boolean showOptions = getParameterAsBoolean(getSizeGroupPrefix(), MODULE_PARAMETER_SHOW_OPTIONS, true);
                        popup.getMenu().findItem(R.id.action_options_view_toggle).setChecked(showOptions);
                        Boolean miniMode = getParameterAsBoolean(getSizeGroupPrefix(), MODULE_PARAMETER_MINI_MODE, false);
                        popup.getMenu().findItem(R.id.action_compact_mode_toggle).setChecked(miniMode);
                        popup.show();
                    });
                }
                // Looked up after the overlay is added; setData tests it for null before
                // rebuilding rows.
                optionsContainer = itemView.findViewById(R.id.container_options);
            }
        }

        /**
         * Sends a ParameterSet command to the module's own connector and records it in
         * MainActivity's script recorder when an activity exists. With Domain "Demo.Switches",
         * Address "3", parameter "Target" and value "on", the command is
         * "HomeAutomation.HomeGenie/Config/Modules.ParameterSet/Demo.Switches/3/Target/on".
         */
        private void setModuleParameter(Module module, String parameter, String value) {
            ServiceConnector connector = module.getConnector();
            // The value is put into the path as given; callers that pass URLs encode them first,
            // as the module picker does with Uri.encode.
            String command = String.format("HomeAutomation.HomeGenie/Config/Modules.ParameterSet/%s/%s/%s/%s",
                    module.Domain, module.Address, parameter, value);
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.addRecordedScriptCommand(module, command, true);
            }
            // Both callbacks are empty, so neither success nor error is reported to the user from
            // here.
            connector.apiRequest(command, new RequestCallback() {
                @Override
                public void onRequestSuccess(RequestResult result) {

                }

                @Override
                public void onRequestError(RequestResult result) {

                }
            });
        }

        /**
         * Sets the device clock to this phone's current epoch milliseconds. On success deviceTime
         * and deviceTimeRead both become that same instant, so later extrapolation starts from a
         * zero offset.
         */
        private void syncDeviceTime() {
            final long now = System.currentTimeMillis();
            data.module.getConnector().apiRequest(
                    "HomeAutomation.HomeGenie/Config/System.Configure/System.TimeSet/" + now,
                    "", new RequestCallback() {
                        @Override
                        public void onRequestSuccess(RequestResult result) {
                            deviceTimeRead = new Date(now);
                            deviceTime = new Date(now);
                            Util.showSnackBar(itemView, getString(R.string.device_local_time_update_success), Snackbar.LENGTH_SHORT, false);
                        }

                        @Override
                        public void onRequestError(RequestResult result) {
                            Util.showSnackBar(itemView, getString(R.string.device_local_time_update_error), Snackbar.LENGTH_SHORT, false);
                        }
                    });
        }

        /**
         * Releasing a holder only means stopping the module observation; views and data stay as
         * they are.
         */
        public void dispose() {
            unsetData();
        }

        public View getEditModuleOverlay() {
            return editModuleOverlay;
        }

        /**
         * Needs bound data; data.group is read without a null check.
         */
        public String getGroupPrefix() {
            return data.group.Name;
        }

        public String getParameter(String group, String parameterName, String defaultValue) {
            String value = getParameter(group, parameterName);
            return value != null ? value : defaultValue;
        }

        public Boolean getParameterAsBoolean(String group, String parameterName) {
            if (data != null && data.module != null) {
                // Keys are "Widget.Preference." plus "group." when group is not empty, plus the
                // name: group "Living" and name "MiniMode" give
                // "Widget.Preference.Living.MiniMode". Boolean.parseBoolean never throws and gives
                // false for any text other than "true" in any case, including a null Value, so
                // null is returned only when nothing is bound or the parameter is missing.
                ModuleParameter parameter = data.module.getParameter(
                        String.format("%s%s%s", "Widget.Preference.", group.isEmpty() ? "" : group + ".", parameterName));
                if (parameter != null) {
                    try {
                        return Boolean.parseBoolean(parameter.Value);
                    } catch (Exception ignored) {
                    }
                }
            }
            return null;
        }

        /**
         * Same key scheme as getParameterAsBoolean; any exception from Util.parseDouble gives
         * null, the same as a missing parameter.
         */
        public Double getParameterAsDouble(String group, String parameterName) {
            if (data != null && data.module != null) {
                ModuleParameter parameter = data.module.getParameter(
                        String.format("%s%s%s", "Widget.Preference.", group.isEmpty() ? "" : group + ".", parameterName));
                if (parameter != null) {
                    try {
                        return Util.parseDouble(parameter.Value);
                    } catch (Exception ignored) {
                    }
                }
            }
            return null;
        }

        /**
         * Same key scheme; Integer.parseInt rejects text such as "12.5" or "", which gives null
         * here.
         */
        public Integer getParameterAsInt(String group, String parameterName) {
            if (data != null && data.module != null) {
                ModuleParameter parameter = data.module.getParameter(
                        String.format("%s%s%s", "Widget.Preference.", group.isEmpty() ? "" : group + ".", parameterName));
                if (parameter != null) {
                    try {
                        return Integer.parseInt(parameter.Value);
                    } catch (Exception ignored) {
                    }
                }
            }
            return null;
        }

        // the prefix includes the screen width, so each screen size keeps its own preferences
        public String getSizeGroupPrefix() {
            // A 1080-pixel-wide display and group "Living" give "1080.Living". Width changes with
            // rotation, so portrait and landscape keep separate values as well.
            return String.format("%d.%s", itemView.getResources().getDisplayMetrics().widthPixels, data.group.Name);
        }

        public String getString(int id) {
            return itemView.getContext().getString(id);
        }

        /**
         * True when Control.On or Control.Off, or both, has an enabled schedule whose time is
         * still ahead. The && chain checks each parameter for null before reading it.
         */
        public boolean hasScheduledActions() {
            boolean scheduled = false;
            // For Control.On the keys are "Scheduler.Command:Control.On:Enabled", which must equal
            // "true", and "Scheduler.Command:Control.On", whose decimal value is taken as epoch
            // milliseconds and must be greater than now.
            if ((data.module.getParameter(String.format("%s%s:Enabled", "Scheduler.Command:", "Control.On"))) != null &&
                    data.module.getParameter(String.format("%s%s:Enabled", "Scheduler.Command:", "Control.On")).getValue().equals("true") &&
                    data.module.getParameter(String.format("%s%s", "Scheduler.Command:", "Control.On")) != null &&
                    new Date((long) data.module.getParameter(String.format("%s%s", "Scheduler.Command:", "Control.On")).getDecimalValue()).getTime() > Calendar.getInstance().getTimeInMillis()) {
                // scheduled poweron
                scheduled = true;
            }
            if (data.module.getParameter(String.format("%s%s:Enabled", "Scheduler.Command:", "Control.Off")) != null &&
                    data.module.getParameter(String.format("%s%s:Enabled", "Scheduler.Command:", "Control.Off")).getValue().equals("true") &&
                    data.module.getParameter(String.format("%s%s", "Scheduler.Command:", "Control.Off")) != null &&
                    new Date((long) data.module.getParameter(String.format("%s%s", "Scheduler.Command:", "Control.Off")).getDecimalValue()).getTime() > Calendar.getInstance().getTimeInMillis()) {
                // scheduled poweroff
                scheduled = scheduled || true;
            }
            return scheduled;
        }

        /**
         * Answers whether any part of the card is on screen, and only while MainActivity is in the
         * foreground.
         */
        public boolean isActive() {
            if (MainActivity.isForeground()) {
                Rect scrollBounds = new Rect();
                View view = (View) itemView.getParent();
                // Needs the hierarchy to reach three levels above the card; with fewer levels the
                // card counts as not visible.
                if (view != null && view.getParent() != null && view.getParent().getParent() != null) {
                    ((View) view.getParent().getParent()).getHitRect(scrollBounds);
                    // getLocalVisibleRect fills scrollBounds with the card's own visible rectangle
                    // and returns true when any part of the card is visible.
                    if (itemView.getLocalVisibleRect(scrollBounds)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Unboxes a Boolean that is never null here, because the three-argument overload falls
         * back to false.
         */
        public boolean isAudioLight() {
            return getParameterAsBoolean("", MODULE_PARAMETER_AUDIO_LIGHT, false);
        }

        public void refreshActivityTime(TextView textView, Date date) {
            // A null date, or one earlier than the fixed threshold in epoch milliseconds, clears
            // the text instead of showing an elapsed time.
            if (date != null && date.getTime() >= 98323860000L) {
                textView.setText(String.format("%s", Util.getElapsedTime(date)));
            } else {
                textView.setText("");
            }
        }

        /**
         * Builds or updates one row per "Widget.OptionField." parameter and counts the rows in
         * visibleOptionsCount. Rows are tagged with the option's parameter name and looked up by
         * that tag, so repeated calls update existing rows instead of adding copies; setData
         * removes all rows first, so a rebind rebuilds them.
         */
        public void refreshWidgetOptions() {
            visibleOptionsCount = 0;
            // Visits the module's Properties in their stored order, which sets the order in which
            // new rows are appended.
            for (ModuleParameter option : data.module.Properties) {
                // The prefix is 19 characters long, matching the substring(19) below:
                // "Widget.OptionField.Target" names the parameter "Target".
                if (option.Name.startsWith("Widget.OptionField.")) {
                    final String optionValue = option.Value;
                    if (optionValue.startsWith("module.text:")) {
                        // For module.text rows the target parameter name comes from the option's
                        // own name, not from its value.
                        final String parameterName = option.Name.substring(19);
                        if (!widgetOptionsFields.contains(parameterName)) {
                            widgetOptionsFields.add(parameterName);
                        }
                        ModuleParameter parameter = data.module.getParameter(parameterName);
                        // optionsContainer must be non-null here; setData calls this only when it
                        // is.
                        RelativeLayout optionContainer = optionsContainer.findViewWithTag(option.Name);
                        if (optionContainer == null) {
                            optionContainer = (RelativeLayout) LayoutInflater.from(itemView.getContext()).inflate(R.layout.option_field_module_text, null);
                            optionContainer.setTag(option.Name);
                            optionContainer.setOnClickListener(view -> {
                                ArrayList<Module> modules = new ArrayList<>();
                                String[] args = optionValue.split(":");
                                // Value format is "module.text:domains:types:models", with at
                                // least four colon-separated fields since args[3] is read. Each
                                // comma list becomes an anchored alternation: "Demo,Net" gives
                                // "^Demo$|^Net$".
                                String domainFilter = "^" + args[1].replace(",", "$|^") + "$";
                                String typeFilter = "^" + args[2].replace(",", "$|^") + "$";
                                String modelFilter = "^" + args[3].replace(",", "$|^") + "$";
                                Pattern domainPattern = Pattern.compile("(" + domainFilter + ")");
                                Pattern typePattern = Pattern.compile("(" + typeFilter + ")");
                                Pattern.compile("(" + modelFilter + ")");
                                for (Module m : HomeGenieManager.getInstance().getModules()) {
                                    // Only modules whose connector exists and is enabled are
                                    // offered.
                                    if (m.getConnector() != null && m.getConnector().isEnabled()) {
                                        // The single word "any" turns off a filter. Domains match
                                        // case-sensitively, while types match against the
                                        // lower-cased DeviceType, so type lists need lowercase
                                        // entries.
                                        if (domainFilter.equals("^any$") || domainPattern.matcher(m.Domain).matches()) {
                                            if (typeFilter.equals("^any$") || typePattern.matcher(m.DeviceType.toLowerCase()).matches()) {
                                                modules.add(m);
                                            }
                                        }
                                    }
                                }
                                ModuleSelectDialogFragment fragment = new ModuleSelectDialogFragment();
                                fragment.setModules(modules);
                                fragment.setListener(new ModuleSelectFragment.ModuleSelectListener() {
                                    @Override
                                    public void onLoad() {

                                    }

                                    @Override
                                    public void onModuleSelected(Module module) {
                                        // Stores the chosen module as a URL built from its
                                        // connector's base address, "api/" and domain/address:
                                        // base B, domain "Demo" and address "3" give B +
                                        // "api/Demo/3", then URL-encoded.
                                        final String uri = String.format("%s" + "api/" + "%s/%s", module.getConnector().getBaseHttpAddress(), module.Domain, module.Address);
                                        // The stored value changes on the server; this row changes
                                        // when the module reports the parameter back through
                                        // update.
                                        setModuleParameter(data.module, parameterName, Uri.encode(uri));
                                        fragment.dismiss();
                                    }
                                });
                                MainActivity.getInstance().showDialog(fragment);
                            });
                            ((TextView) optionContainer.findViewById(R.id.caption)).setText(parameterName);
                            optionsContainer.addView(optionContainer);
                        }
                        TextView title = optionContainer.findViewById(R.id.title);
                        SimpleDraweeView icon = optionContainer.findViewById(R.id.icon);
                        if (parameter != null) {
                            Uri url = Uri.parse(parameter.getValue());
                            String baseUri = url.getScheme() + "://" + url.getHost() + (url.getPort() > 0 ? (":" + url.getPort()) : "") + "/";
                            Module opt = null;
                            if (url.getPathSegments().size() > 2) {
                                String dom = url.getPathSegments().get(1);
                                String adr = url.getPathSegments().get(2);
                                for (Module m : HomeGenieManager.getInstance().getModules()) {
                                    // Modules on the LocalServiceConnector are never matched, so
                                    // only modules reached through a remote connector can be shown
                                    // here.
                                    if (!(m.getConnector() instanceof LocalServiceConnector)) {
                                        try {
                                            Uri nodeUri = Uri.parse(m.getConnector().getBaseHttpAddress());
                                            // Uri.compareTo compares the URIs as strings, so the
                                            // rebuilt base must match the connector's base address
                                            // exactly, including the trailing slash.
                                            if (Uri.parse(baseUri).compareTo(nodeUri) == 0 && m.Domain.equals(dom) && m.Address.equals(adr)) {
                                                opt = m;
                                                break;
                                            }
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }
                                    }
                                }
                            }
                            if (opt != null) {
                                title.setText(opt.getDisplayName());
                                icon.setImageURI(opt.getIconUri(optionContainer.getContext()));
                            } else {
                                title.setText("n.a.");
                                icon.setImageURI((Uri) null);
                            }
                        } else {
                            // A missing parameter shows "(not set)", while a value that matches no
                            // known module shows "n.a." with no icon.
                            title.setText("(not set)");
                        }
                        // Counted whether or not the target module was found.
                        visibleOptionsCount++;
                    } else if (optionValue.startsWith("label:")) {
                        // Everything after the six-character "label:" prefix is shown as is,
                        // colons included.
                        final String optionLabel = optionValue.substring(6);
                        RelativeLayout optionContainer = optionsContainer.findViewWithTag(option.Name);
                        if (optionContainer == null) {
                            optionContainer = (RelativeLayout) LayoutInflater.from(itemView.getContext()).inflate(R.layout.option_field_label, null);
                            optionContainer.setTag(option.Name);
                            optionsContainer.addView(optionContainer);
                        }
                        ((TextView) optionContainer.findViewById(R.id.label_text)).setText(optionLabel);
                        visibleOptionsCount++;
                    } else if (optionValue.startsWith("slider:")) {
                        String[] args = optionValue.split(":");
                        String parameterName = args[1];
                        String labelMin = args[2];
                        String labelMax = args[3];
                        String labelSuffix = args[4];
                    } else if (optionValue.startsWith("number:")) {
                        // Value format is "number:parameter:min:max:default:labelKey", so six
                        // colon-separated fields are needed. Min, max and default are parsed with
                        // Integer.parseInt only when the row is tapped.
                        String[] args = optionValue.split(":");
                        final String parameterName = args[1];
                        if (!widgetOptionsFields.contains(parameterName)) {
                            widgetOptionsFields.add(parameterName);
                        }
                        final String minValue = args[2];
                        final String maxValue = args[3];
                        final String defaultValue = args[4];
                        final String labelKey = args[5];
                        final ModuleParameter parameter = data.module.getParameter(parameterName);
                        RelativeLayout optionContainer = optionsContainer.findViewWithTag(option.Name);
                        AppCompatTextView number;
                        if (optionContainer == null) {
                            optionContainer = (RelativeLayout) LayoutInflater.from(itemView.getContext()).inflate(R.layout.option_field_number, null);
                            optionContainer.setTag(option.Name);
                            TextView title = optionContainer.findViewById(R.id.caption);
                            // The caption is resolved through Util.getString from the name
                            // "widget_options_" + labelKey, also passing labelKey itself.
                            final String label = Util.getString(title.getContext(), "widget_options_" + labelKey, labelKey, R.string.class);
                            title.setText(label);
                            number = optionContainer.findViewById(R.id.option_number);
                            number.setText(defaultValue);
                            // The picker opens at the default, or at the parameter's decimal value
                            // cut to an int when the parameter existed when the row was built.
                            // Only OK sends the value; cancel sends nothing.
                            optionContainer.setOnClickListener((view) -> {
                                NumberPicker picker = new NumberPicker(itemView.getContext());
                                picker.setMinValue(Integer.parseInt(minValue));
                                picker.setMaxValue(Integer.parseInt(maxValue));
                                picker.setValue(Integer.parseInt(defaultValue));
                                if (parameter != null) {
                                    picker.setValue((int) parameter.getDecimalValue());
                                }
                                new MaterialAlertDialogBuilder(itemView.getContext(), R.style.AlertDialogTheme)
                                        .setTitle(label)
                                        .setCancelable(false)
                                        .setView(picker)
                                        .setNegativeButton(getString(android.R.string.cancel), null)
                                        .setPositiveButton(getString(android.R.string.ok), (dialog, i) -> {
                                            setModuleParameter(data.module, parameterName, String.valueOf(picker.getValue()));
                                        })
                                        .show();
                            });
                            optionsContainer.addView(optionContainer);
                        } else {
                            number = optionContainer.findViewById(R.id.option_number);
                        }
                        // On each refresh the shown number follows the module's current value; the
                        // default stays shown only while the parameter does not exist.
                        if (parameter != null) {
                            number.setText(parameter.Value);
                        }
                        visibleOptionsCount++;
                    } else if (optionValue.startsWith("select:")) {
                        // Value format is "select:parameter:caption:opt1|opt2|…". The pipe is
                        // escaped because String.split takes a regular expression.
                        String[] args = optionValue.split(":");
                        String parameterName = args[1];
                        if (!widgetOptionsFields.contains(parameterName)) {
                            widgetOptionsFields.add(parameterName);
                        }
                        String caption = args[2];
                        String[] options = args[3].split("\\|");
                        RelativeLayout optionContainer = optionsContainer.findViewWithTag(option.Name);
                        AppCompatSpinner spinner;
                        if (optionContainer == null) {
                            optionContainer = (RelativeLayout) LayoutInflater.from(itemView.getContext()).inflate(R.layout.option_field_select, null);
                            optionContainer.setTag(option.Name);
                            String[] labels = new String[options.length];
                            for (int j = 0; j < options.length; j++) {
                                String optionKey = options[j];
                                labels[j] = Util.getString(optionContainer.getContext(), "widget_options_" + optionKey, optionKey, R.string.class);
                            }
                            TextView label = optionContainer.findViewById(R.id.caption);
                            label.setText(Util.getString(label.getContext(), "widget_options_" + caption, caption, R.string.class));
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(optionsContainer.getContext(), android.R.layout.simple_spinner_dropdown_item, labels);
                            spinner = optionContainer.findViewById(R.id.option_spinner);
                            spinner.setAdapter(spinnerArrayAdapter);
                            // The tag makes the listener skip one selection callback, the one
                            // reporting the spinner's first selection, so building the row does
                            // not send a value to the server.
                            spinner.setTag("InternalEvent");
                            optionsContainer.addView(optionContainer);
                        } else {
                            spinner = optionContainer.findViewById(R.id.option_spinner);
                        }
                        // Set again on every refresh, so the listener always uses this call's
                        // options array and parameter name.
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Clears the tag so that only one callback is skipped, whether it
                                // comes from building the row or from a setSelection below.
                                if (spinner.getTag() != null && spinner.getTag().equals("InternalEvent")) {
                                    spinner.setTag(null);
                                    return;
                                }
                                String value = options[position];
                                setModuleParameter(data.module, parameterName, value);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        ModuleParameter parameter = data.module.getParameter(parameterName);
                        // Reselects only when the module's value differs from the current choice
                        // and appears in the options; a value outside the list leaves the spinner
                        // as it is.
                        if (parameter != null && parameter.Value != null && !parameter.Value.equals(options[spinner.getSelectedItemPosition()])) {
                            int i = -1;
                            for (String value : options) {
                                i++;
                                if (parameter.Value.equals(value)) {
                                    spinner.setTag("InternalEvent");
                                    // Tagged just before, so the callback this selection causes is
                                    // skipped instead of echoing the module's own value back to
                                    // it.
                                    spinner.setSelection(i, false);
                                    break;
                                }
                            }
                        }
                        visibleOptionsCount++;
                        // checkbox:name:Caption
                    } else if (optionValue.startsWith("checkbox:")) {
                        String[] args = optionValue.split(":");
                        // Needs "checkbox:parameter:caption"; a shorter value builds no row but
                        // still counts in visibleOptionsCount below.
                        if (args.length > 2) {
                            String parameterName = args[1];
                            if (!widgetOptionsFields.contains(parameterName)) {
                                widgetOptionsFields.add(parameterName);
                            }
                            String checkLabel = args[2];
                            RelativeLayout optionContainer = optionsContainer.findViewWithTag(option.Name);
                            MaterialCheckBox checkbox;
                            if (optionContainer == null) {
                                optionContainer = (RelativeLayout) LayoutInflater.from(itemView.getContext()).inflate(R.layout.option_field_checkbox, null);
                                optionContainer.setTag(option.Name);
                                checkbox = optionContainer.findViewById(R.id.option_checkbox);
                                // CompoundButton also calls this listener when setChecked below
                                // changes the state. The "InternalEvent" tag set around that call
                                // keeps the module's own value from being sent back.
                                checkbox.setOnCheckedChangeListener((view, checked) -> {
                                    if (view.getTag() == null) setModuleParameter(data.module, parameterName, String.valueOf(checked));
                                });
                                optionsContainer.addView(optionContainer);
                            } else {
                                checkbox = optionContainer.findViewById(R.id.option_checkbox);
                            }
                            checkbox.setText(checkLabel);
                            ModuleParameter checked = data.module.getParameter(parameterName);
                            checkbox.setTag("InternalEvent");
                            // Checked only for a Value of "true" in any case; a missing parameter
                            // or a null Value gives unchecked.
                            checkbox.setChecked(checked != null && checked.Value != null && checked.Value.equalsIgnoreCase("true"));
                            checkbox.setTag(null);
                        }
                        visibleOptionsCount++;
                    } else if (optionValue.startsWith("location.info:")) {
                        // The row and its data request are created once per rebuild; later
                        // refreshes take the else branch and only move the shown time forward.
                        RelativeLayout optionContainer = optionsContainer.findViewWithTag(option.Name);
                        if (optionContainer == null) {
                            optionContainer = (RelativeLayout) LayoutInflater.from(itemView.getContext()).inflate(R.layout.option_field_location_info, null);
                            optionContainer.setTag(option.Name);
                            final TextView name = optionContainer.findViewById(R.id.location_name);
                            name.setText("-");
                            final TextView time = optionContainer.findViewById(R.id.local_time);
                            // The System.Info reply needs TimeZoneId, Configuration.Location with
                            // latitude, longitude and name, and LocalTime. A missing key causes a
                            // NullPointerException that the catch only prints, leaving "-" and an
                            // empty time on screen.
                            data.module.getConnector().apiRequest("HomeAutomation.HomeGenie/Config/System.Configure/System.Info", new RequestCallback() {
                                @Override
                                public void onRequestSuccess(RequestResult result) {
                                    Log.d("LOCATION", result.ResponseBody);
                                    ObjectMapper mapper = new JsonMapper();
                                    try {
                                        JsonNode response = mapper.readTree(result.ResponseBody);
                                        // The time zone ID is read first because it also serves as
                                        // the location name when the name is empty.
                                        String timeZoneId = response.get("TimeZoneId").asText();
                                        JsonNode locationNode = response.get("Configuration").get("Location");
                                        // asDouble falls back to the fixed default coordinates
                                        // when the value cannot be converted to a number.
                                        final double latitude = locationNode.get("latitude").asDouble(51.477928);
                                        final double longitude = locationNode.get("longitude").asDouble(-0.001545);
                                        String locationName = locationNode.get("name").asText(timeZoneId);
                                        // An empty name shows the time zone ID instead.
                                        locationName = locationName.isEmpty() ? timeZoneId : locationName;
                                        name.setText(locationName);
                                        // Tapping the name opens the location picker at the
                                        // coordinates read above; a choice is posted to
                                        // Location.Set and shown in place of the old name.
                                        name.setOnClickListener(view -> {
                                            MainActivity activity = MainActivity.getInstance();
                                            activity.setLocationPickerCallback(new LocationPickerHelper.LocationPickerCallback() {
                                                @Override
                                                public void onLocationSelected(String locationName, double latitude, double longitude, String timeZoneId, String address) {
                                                    Log.d("LOCATION-PICKER", locationName + " " + latitude + " " + longitude + " " + timeZoneId + " " + address);
                                                    try {
                                                        deviceTimeZone = TimeZone.getTimeZone(timeZoneId);
                                                        String timeZoneName = deviceTimeZone.getDisplayName(Locale.ENGLISH);
                                                        // The name is JSON-escaped through the mapper, while
                                                        // the time zone ID and display name are inserted as
                                                        // raw text. utcOffset is in minutes: an offset of
                                                        // 3,600,000 ms now gives 60.
                                                        String locationJson = "{ \"name\": " + mapper.writeValueAsString(locationName) + ", \"latitude\": " + latitude + ", \"longitude\": " + longitude + ", \"utcOffset\": " + (deviceTimeZone.getOffset(new Date().getTime()) / 60000) + ", \"timeZoneId\": \"" + timeZoneId + "\", \"timeZone\": \"" + timeZoneName + "\" }";
                                                        data.module.getConnector().apiRequest("HomeAutomation.HomeGenie/Config/System.Configure/Location.Set", locationJson, null);
                                                        name.setText(locationName);
                                                    } catch (Exception exception) {
                                                        exception.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            });
                                            LocationPickerHelper.launchLocationPicker(latitude, longitude, activity);
                                        });
                                        // Overwrites deviceTimeZone even if the user picked
                                        // another zone earlier, so the server's reply wins on each
                                        // rebuild.
                                        deviceTimeZone = TimeZone.getTimeZone(timeZoneId);
                                        String localTime = response.get("LocalTime").asText();
                                        deviceTime = Util.parseUtcDateString(localTime, deviceTimeZone);
                                        // deviceTimeRead is set only after a successful parse,
                                        // which is what lets the else branch below extrapolate;
                                        // without it the time stays blank on later refreshes.
                                        if (deviceTime != null) {
                                            deviceTimeRead = new Date();
                                            String formattedTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(deviceTime.getTime()), ZoneId.of(timeZoneId))
                                                    .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT));
                                            time.setText(formattedTime);
                                        }
                                        time.setOnClickListener(view -> {
                                            Util.showConfirmRequester(MainActivity.getInstance(), getString(R.string.device_local_time), getString(R.string.device_local_time_update), new Util.ConfirmRequesterListener() {
                                                @Override
                                                public void onRequesterConfirm() {
                                                }

                                                @Override
                                                public void onRequesterCancel() {
                                                }
                                            });
                                        });

                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }

                                @Override
                                public void onRequestError(RequestResult result) {

                                }
                            });
                            optionsContainer.addView(optionContainer);
                        } else if (deviceTimeRead != null) {
                            // Runs only on refreshes after the row exists and a device time has
                            // been read.
                            TextView timeLabel = optionContainer.findViewById(R.id.local_time);
                            try {
                                // Adds the phone time passed since the read to the device time:
                                // read as 10:00:00 and refreshed 90 seconds later, it shows
                                // 10:01:30 in the device's zone.
                                Date deviceCurrentTimeTicks = new Date(deviceTime.getTime() + (new Date().getTime() - deviceTimeRead.getTime()));
                                String formattedTime = Instant.ofEpochMilli(deviceCurrentTimeTicks.getTime())
                                        .atZone(ZoneId.of(deviceTimeZone.getID()))
                                        .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT));
                                timeLabel.setText(formattedTime);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        visibleOptionsCount++;
                    }
                }
            }
            // The container is visible only when ShowOptions (default true) allows it and at least
            // one row was counted.
            if (getParameterAsBoolean(getSizeGroupPrefix(), MODULE_PARAMETER_SHOW_OPTIONS, true)) {
                if (visibleOptionsCount > 0) {
                    optionsContainer.setVisibility(View.VISIBLE);
                } else {
                    optionsContainer.setVisibility(View.GONE);
                }
            } else {
                optionsContainer.setVisibility(View.GONE);
            }

        }

        /**
         * Drops the runnable when there is no MainActivity instance.
         */
        public void runOnUiThread(Runnable runnable) {
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().runOnUiThread(runnable);
            }
        }

        /**
         * Vibrates according to the user's preferences, then sends the command through the module;
         * the result is not reported to the caller.
         */
        public void sendCommand(String command) {
            Util.vibrateOnPrefs(itemView.getContext());
            data.module.control(command, new RequestCallback() {
                @Override
                public void onRequestSuccess(RequestResult result) {

                }

                @Override
                public void onRequestError(RequestResult result) {

                }
            });
        }

        /**
         * Unsubscribing first means a holder observes at most one module. A null holderData or
         * module leaves the old data field in place but no longer observed.
         */
        public void setData(HolderData holderData) {
            // eventual cleanup
            unsetData();
            // and set
            if (holderData != null && holderData.module != null) {
                // Data must be assigned before refreshWidgetOptions, which reads data.module.
                data = holderData;
                data.module.addObserver(this);
                if (optionsContainer != null) {
                    // Clearing the rows first keeps rows from the previous module from being
                    // reused by tag lookup.
                    optionsContainer.removeAllViews();
                    refreshWidgetOptions();
                }
            }
            // Follows MainActivity's drag-sort flag, so cards bound while reordering show the edit
            // overlay.
            if (this.editModuleOverlay != null) {
                if (MainActivity.isDragSortEnabled()) {
                    this.editModuleOverlay.setVisibility(View.VISIBLE);
                } else {
                    this.editModuleOverlay.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Writes through data.module.setParameter with the same key scheme as the getters, not
         * through a ParameterSet command; nothing happens when no module is bound.
         */
        public void setParameter(String group, String parameterName, String parameterValue) {
            if (data != null && data.module != null) {
                data.module.setParameter(String.format("%s%s%s", "Widget.Preference.", group.isEmpty() ? "" : group + ".", parameterName), parameterValue);
            }
        }

        /**
         * Only stops observing; data keeps pointing to the old module.
         */
        public void unsetData() {
            if (data != null && data.module != null) {
                data.module.deleteObserver(this);
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            final ModuleParameter parameter = ((ModuleParameter) arg);
            // Rebuilds only for parameters shown in option rows, posted through runOnUiThread
            // because refreshWidgetOptions changes views.
            if (widgetOptionsFields.contains(parameter.Name)) {
                runOnUiThread(this::refreshWidgetOptions);
            }
        }

        /**
         * Returns the raw preference text, or null when nothing is bound or the key is missing.
         */
        public String getParameter(String group, String parameterName) {
            if (data != null && data.module != null) {
                ModuleParameter parameter = data.module.getParameter(
                        String.format("%s%s%s", "Widget.Preference.", group.isEmpty() ? "" : group + ".", parameterName));
                if (parameter != null) {
                    return parameter.Value;
                }
            }
            return null;
        }

        public Boolean getParameterAsBoolean(String group, String parameterName, boolean defaultValue) {
            Boolean val = getParameterAsBoolean(group, parameterName);
            return val != null ? val : defaultValue;
        }

        /**
         * Returns null only when both the stored value and defaultValue are null.
         */
        public Integer getParameterAsInt(String group, String parameterName, Integer defaultValue) {
            Integer value = getParameterAsInt(group, parameterName);
            return value != null ? value : defaultValue;
        }

        public void refreshActivityTime(TextView textView, ModuleParameter parameter) {
            if (parameter != null && parameter.Value != null) {
                // Shows the time of the parameter's last update, not its value; a null Value
                // clears the text even if UpdateTime is set.
                Date date = parameter.UpdateTime;
                refreshActivityTime(textView, date);
            } else {
                textView.setText("");
            }
        }

        /**
         * Unlike sendCommand(String), this does not vibrate and passes the result on to
         * requestCallback, which may be null.
         */
        public void sendCommand(String command, RequestCallback requestCallback) {
            data.module.control(command, new RequestCallback() {
                @Override
                public void onRequestSuccess(RequestResult result) {
                    if (requestCallback != null) requestCallback.onRequestSuccess(result);
                }

                @Override
                public void onRequestError(RequestResult result) {
                    if (requestCallback != null) requestCallback.onRequestError(result);
                }
            });
        }

    }

    /**
     * Holders implementing this get the compact-mode item in the actions menu.
     */
    public interface WidgetMiniMode {

        /**
         * Called with true right after the user flips the MiniMode preference from the menu.
         */
        public void refreshMiniMode(boolean toggling);

    }

}
