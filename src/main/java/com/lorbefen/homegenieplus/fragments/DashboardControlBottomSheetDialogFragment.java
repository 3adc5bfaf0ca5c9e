/*
 * Sends on/off, level and color commands to the enabled Color, Light and Dimmer modules of a group
 * and shows a polled summary of their state. Slider and color-bar changes go through setLevel and
 * setColor onto a four-thread pool that calls control, while the on/off buttons call control
 * directly; every control call posts a refresh 500 ms later on the main-thread handler.
 * refreshStatus starts in onResume and reschedules itself every 2 seconds until onPause removes
 * it. setGroup must be called before the view is created, or the sheet dismisses itself.
 */
package com.lorbefen.homegenieplus.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.ColorSeekBar;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;
import com.google.android.material.snackbar.Snackbar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DashboardControlBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private Group group;

    private TextView labelActiveLights;
    private TextView labelEnergyUse;
    private View colorControl;
    private Slider sliderLevel;
    private ColorSeekBar colorBar;
    private ExecutorService executor;

    private Handler handyHandler;
    /**
     * A single instance, so removeCallbacks can cancel whichever refresh is pending, whether it
     * was posted by polling or by a command.
     */
    private final Runnable refreshRunnable = () -> refreshStatus();

    /**
     * Set when a user slider drag or color pick starts a command and cleared by that command's
     * callback after control returns; further drags and color picks are dropped while it is true.
     */
    boolean controlBusy = false;
    /**
     * Never reset, so only the first refresh of this instance moves the slider and color bar;
     * later refreshes only update the labels and do not fight the user's input.
     */
    boolean initialRefresh = true;

    /**
     * Synchronized so that pool tasks and button clicks send their commands one batch at a time.
     * Modules with a Status.Level above zero are targeted, and for Control.On every module that
     * has a Status.Level is targeted; e.g. with lights at 0.5, 0 and 0, only the first gets a
     * level change.
     */
    private synchronized void control(String command, String parameters) {
        Module module;
        ArrayList<Module> moduleOn = new ArrayList<>();
        ArrayList<Module> moduleOff = new ArrayList<>();
        for (int i = 0; i < group.Modules.size(); i++) {
            module = group.Modules.get(i);
            if (module.getConnector() != null && module.getConnector().isEnabled() &&
                    ("Color".equals(module.DeviceType)
                    || "Light".equals(module.DeviceType)
                    || "Dimmer".equals(module.DeviceType))) {
                ModuleParameter parameter = module.getParameter("Status.Level");
                if (parameter!=null && (parameter.getDecimalValue() > 0 || command.equals("Control.On")))
                    moduleOn.add(module);
                else
                    moduleOff.add(module);
            }
        }
        // When no light is on, the command goes to every matching module instead, so a level
        // change with all lights off turns them all on.
        if (moduleOn.size() == 0)
            moduleOn = moduleOff;

        for (Module m : moduleOn) try {
            // Plain lights take no level, so a level of "0" becomes Control.Off and any other
            // level becomes Control.On.
            if (command.equals("Control.Level") && m.DeviceType.equals("Light")) {
                if (parameters.equals("0"))
                    m.control("Control.Off");
                else
                    m.control("Control.On");
            } else if (command.equals("Control.ColorHsb") && !isColorLight(m)) {
                // Non-color lights get the brightness field of the HSB string as a percentage
                // level, e.g. "0.2,0.9,0.75,0.5" gives Control.Level/75.
                m.control(String.format("%s/%s",
                        "Control.Level",
                        String.valueOf(Math.round(Double.parseDouble(parameters.split(",")[2])*100))));
            } else {
                m.control(String.format("%s/%s", command, parameters));
            }
        } catch (InterruptedException e) { /* nothing to do */ }

        // Removing before posting collapses a burst of commands into one refresh 500 ms after the
        // last of them.
        handyHandler.removeCallbacks(refreshRunnable);
        handyHandler.postDelayed(refreshRunnable, 500);
    }

    /**
     * True for Color modules, for modules whose Widget.DisplayModule is the color-light widget, or
     * for modules whose Status.ColorHsb has a non-null value; false otherwise, including when
     * neither parameter exists.
     */
    private boolean isColorLight(Module m) {
        if (m.DeviceType.equals("Color")) return true;

        boolean isColor;
        String value;

        ModuleParameter parameterDisplayModule = m.getParameter("Widget.DisplayModule");
        if (parameterDisplayModule!=null) {
            value = parameterDisplayModule.Value;
            isColor = (value != null && value.equals("homegenie/generic/colorlight"));
            if (isColor)
                return isColor;
        }

        ModuleParameter parameterColor = m.getParameter("Status.ColorHsb");
        if (parameterColor!=null) {
            value = parameterColor.Value;
            return (value != null);
        }
        return false;
    }

    /**
     * Static bridge so code that holds only a fragment reference, such as a slider change
     * listener, can forward change events to the private handler.
     */
    public static void onSliderValueChanged(DashboardControlBottomSheetDialogFragment dialog, Slider slider, float value, boolean fromUser) {
        dialog.handleSliderValueChanged(slider, value, fromUser);
    }

    private void handleSliderValueChanged(Slider slider, float value, boolean fromUser) {
        // Values that refreshStatus sets on the slider arrive with fromUser false, so they are not
        // sent back as commands.
        if (fromUser && !controlBusy) {
            controlBusy = true;
            setLevel(value, () -> {
                controlBusy = false;
                return null;
            });
        }
    }

    /**
     * Polls group status and reschedules itself every 2 seconds while the sheet is resumed; a
     * refresh that comes due after onPause, such as one a command posted, does nothing. If the
     * group is gone, it closes the sheet and stops.
     */
    private void refreshStatus() {
        float[] hsv = null;
        double level = 0;
        double activeLights = 0;
        double energyUse = 0;
        int colors = 0;
        int lights = 0;

        if (!isResumed()) return;

        if (group == null) {
            dismiss();
            return;
        }

        // Level becomes the highest Status.Level of the matching modules, activeLights counts
        // those above zero, and energyUse sums every non-empty Meter.Watts.
        for (Module m : group.Modules) {
            if (m.getConnector() != null && m.getConnector().isEnabled() &&
                    ("Color".equals(m.DeviceType) || "Light".equals(m.DeviceType) || "Dimmer".equals(m.DeviceType))) {

                double l = 0.0;
                double e = 0.0;

                ModuleParameter parameter;

                // level
                parameter = m.getParameter("Status.Level");
                if (parameter!=null) {
                    l = parameter.getDecimalValue();
                    if (l > level) level = l;
                    if (l > 0) activeLights++;
                }

                // energy use
                parameter = m.getParameter("Meter.Watts");
                if (parameter!=null) {
                    if (!parameter.getValue().isEmpty()) {
                        e = parameter.getDecimalValue();
                        energyUse += e;
                    }
                }

                lights++;

                // Only the first color light that has a Status.ColorHsb supplies the color shown;
                // once hsv is set, later color lights are not counted or read.
                if (isColorLight(m)) {
                    // Color
                    if (hsv == null) {
                        parameter = m.getParameter("Status.ColorHsb");
                        if (parameter!=null) {
                            String color = parameter.Value;
                            if (color != null) {
                                hsv = Util.hsvFromStatusColor(color);
                            }
                        }
                        colors++;
                    }
                }
            }
        }
        // The color control is hidden when the group has no color light and is never made visible
        // again here.
        if (colors==0) {
            colorControl.setVisibility(View.GONE);
        }

        if (initialRefresh) {
            initialRefresh = false;
            // Level
            double round = Math.round(level * 100);
            if (!sliderLevel.isPressed()) sliderLevel.setValue((int) Math.min(round,100));
            // Color
            if (hsv != null) {
                // The hue fraction becomes degrees for Color.HSVToColor, and brightness is forced
                // to 1 so the bar shows only hue and saturation while the slider carries
                // brightness.
                hsv[0] *= 360;
                hsv[2] = 1;
                int color = Color.HSVToColor(hsv);
                colorBar.setColor(color);
            }
        }

        // Empty when no light is on; otherwise e.g. "Active lights 2 / 5" for two lit out of five
        // matching modules.
        labelActiveLights.setText(activeLights == 0 ? "" : String.format(Locale.US, "Active lights %d / %d", (int)activeLights, (int)lights));

        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        // At most two decimals, e.g. 60.5 gives "60.5W"; zero total draw shows nothing.
        labelEnergyUse.setText(energyUse == 0 ? "" : decimalFormat.format(energyUse) + "W");

        // Reposting here keeps the 2-second poll going; onPause removes it and the isResumed check
        // drops any that slips through.
        handyHandler.postDelayed(refreshRunnable, 2000);
    }

    /**
     * Builds the hub's "h,s,b,transition" string: hue divided by 360, saturation as is, brightness
     * from the slider divided by 100, and the transition in seconds. E.g. pure red with the slider
     * at 80 and a 500 ms transition gives "0.0,1.0,0.8,0.5". Commas are replaced in case the
     * number text uses them as a decimal separator.
     */
    private void setColor(int colorInt, Callable<Void> callback) {
        float[] hsv = new float[]{0, 0, 0};
        Color.colorToHSV(colorInt, hsv);
        final String h = String.valueOf(hsv[0] / 360).replace(',', '.');
        final String s = String.valueOf(hsv[1]).replace(',', '.');
        final String b = String.valueOf(sliderLevel.getValue() / 100.0);
        final double transTime = MainActivity.getInstance().getDefaultTransitionTime() / 1000.0;
        final String transition = String.valueOf(transTime);
        executor.execute(() -> {
            DashboardControlBottomSheetDialogFragment.this.control(
                    "Control.ColorHsb",
                    String.format("%s,%s,%s,%s",
                            Uri.encode(h),
                            Uri.encode(s),
                            Uri.encode(b.equals("0.0") ? "1" : b),
                            Uri.encode(transition)));
            // Runs after control returns; any exception it throws, including the one a null
            // callback causes, is ignored.
            try { callback.call(); } catch (Exception ignore) { }
        });
    }

    private void setLevel(float value, Callable<Void> callback) {
        executor.execute(() -> {
            // Rounded to a whole percent, e.g. 63.6 is sent as Control.Level/64.
            DashboardControlBottomSheetDialogFragment.this.control("Control.Level", String.format("%s", Math.round(value)));
            try { callback.call(); } catch (Exception ignore) { }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_dashboard_control_bottom_sheet, container, false);

        TextView dashboardName = layout.findViewById(R.id.dashboard_name);
        // Without a group there is nothing to control, so the fields below stay null and the sheet
        // dismisses itself shortly after being shown.
        if (group != null) {
            dashboardName.setText(group.Name);

            View tempView = layout.findViewById(R.id.not_yet_implemented);
            tempView.setVisibility(View.GONE);

            // On/Off
            MaterialButtonToggleGroup onOffToggleGroup = layout.findViewById(R.id.onoff_toggle_group);
            // - All off
            MaterialButton buttonAllOff = layout.findViewById(R.id.button_all_off);
            buttonAllOff.setOnClickListener((View v) -> {
                // Runs on the main thread, unlike slider and color commands, which go through the
                // pool.
                control("Control.Off", "");
                // Unchecking leaves the toggle group with nothing selected, so the two buttons act
                // as one-shot actions rather than a persistent state.
                onOffToggleGroup.clearChecked();
            });

            // - All on
            MaterialButton buttonAllOn = layout.findViewById(R.id.button_all_on);
            buttonAllOn.setOnClickListener((View v) -> {
                control("Control.On", "");
                onOffToggleGroup.clearChecked();
            });

            // Level slider
            sliderLevel = layout.findViewById(R.id.slider_level);
            sliderLevel.addOnChangeListener(new DashboardControlListener(this));
            sliderLevel.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
                @Override
                public void onStartTrackingTouch(@NonNull Slider slider) { }

                @Override
                public void onStopTrackingTouch(@NonNull Slider slider) {
                    // Sent without checking controlBusy, so the final position on release always
                    // reaches the lights even if drag updates were dropped.
                    setLevel(slider.getValue(), null);
                }
            });

            colorControl = layout.findViewById(R.id.color_control);
            colorBar = layout.findViewById(R.id.color_seek_bar);

            // Uses the same busy gate as slider drags, so picks made while a command is in flight
            // are dropped.
            ColorSeekBar.OnColorChangeListener onColorChangeListener = colorInt -> {
                if (controlBusy) return;
                controlBusy = true;
                setColor(colorInt, () -> {
                    controlBusy = false;
                    return null;
                });
            };
            colorBar.setOnColorChangeListener(onColorChangeListener);

            labelActiveLights = layout.findViewById(R.id.active_lights);
            labelEnergyUse = layout.findViewById(R.id.energy_use);

            ArrayList<Module> prgGroupModules = group.Modules;

            View partyModeInclude = layout.findViewById(R.id.party_mode_include_group);
            partyModeInclude.setOnClickListener((View v) -> {
                int count = 0;
                if (prgGroupModules != null && prgGroupModules.size() > 0) {
                    for (Module m : prgGroupModules) {
                        // Only Dimmer and Color modules are included; plain Light modules are
                        // skipped, unlike in control.
                        if (m != null && m.getConnector() != null && m.getConnector().isEnabled() &&
                                (m.DeviceType.equals(Module.DeviceTypes.Dimmer.toString()) ||
                                m.DeviceType.equals(Module.DeviceTypes.Color.toString()))) {
                            count++;
                            // The empty middle argument makes the key
                            // Widget.Preference.AudioLight.
                            m.setParameter(String.format("%s%s%s", "Widget.Preference.", "", "AudioLight"), String.valueOf(true));
                        }
                    }
                }
                Util.showSnackBar(layout, "Added " + count + " lights to 'party mode'", Snackbar.LENGTH_LONG);
            });
            View partyModeExclude = layout.findViewById(R.id.party_mode_exclude_group);
            partyModeExclude.setOnClickListener((View v) -> {
                int count = 0;
                if (prgGroupModules != null && prgGroupModules.size() > 0) {
                    for (Module m : prgGroupModules) {
                        if (m != null && m.getConnector() != null && m.getConnector().isEnabled() &&
                                (m.DeviceType.equals(Module.DeviceTypes.Dimmer.toString()) ||
                                m.DeviceType.equals(Module.DeviceTypes.Color.toString()))) {
                            count++;
                            m.setParameter(String.format("%s%s%s", "Widget.Preference.", "", "AudioLight"), String.valueOf(false));
                        }
                    }
                }
                Util.showSnackBar(layout, "Removed " + count + " lights to 'party mode'", Snackbar.LENGTH_LONG);
            });

            // A new pool per view creation; onDestroyView shuts it down.
            executor = Executors.newFixedThreadPool(4);

        } else {
            // A posted dismissal, since the sheet cannot work without a group.
            layout.postDelayed(() -> dismiss(), 100L);
        }

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view creation starts its own pool; commands already queued still run.
        if (executor != null) executor.shutdown();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the polling loop; onResume restarts it.
        if (this.handyHandler != null)
            this.handyHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Created once and reused, then posting starts an immediate refresh that keeps itself
        // going every 2 seconds.
        if (this.handyHandler == null)
            this.handyHandler = new Handler(Looper.getMainLooper());
        this.handyHandler.post(refreshRunnable);
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the sheet behavior is gotten from the dialog, the state can be changed
        Dialog dialog = getDialog();
        if (dialog != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from((FrameLayout)dialog.findViewById(com.lorbefen.homegenieplus.R.id.design_bottom_sheet));
            // Opens the sheet fully expanded rather than peeking.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Must be called before the view is created; a null group makes the sheet dismiss itself and
     * makes refreshStatus dismiss it too.
     */
    public void setGroup(Group group) {
        this.group = group;
    }

    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialog;
    }

    /**
     * Static bridge to the private setLevel, so code outside this class can send a level through
     * the pool with its own completion callback.
     */
    public static void applyLevel(DashboardControlBottomSheetDialogFragment dialog, float value, Callable<Void> callback) {
        dialog.setLevel(value, callback);
    }
}
