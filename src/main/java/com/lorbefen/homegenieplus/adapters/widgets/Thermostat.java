/*
 * Binds one thermostat module to a list row: it shows the module's temperature, cooling and
 * heating set points, mode, fan mode, fan state, battery level and sleep flag, and turns button
 * taps into mode and fan-mode command strings. setData binds a module, creates the Handler on
 * first use and calls refresh, which redraws every part and re-arms a 60-second self refresh.
 * Parameter changes arrive through update, which records the update time and posts a redraw of
 * only the parts that parameter affects onto the handler's thread. dispose cancels the pending
 * refresh and drops the handler, after which updates no longer touch the views.
 */
package com.lorbefen.homegenieplus.adapters.widgets;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ModuleRecyclerViewAdapter;
import com.lorbefen.homegenieplus.adapters.widgets.fragments.ThermostatSetPointFragment;
import com.lorbefen.homegenieplus.data.ParameterContext;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.Util;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Observable;

/**
 * A holder can be rebound to other modules, so the mode and fan refreshes reset every button to
 * its normal look before highlighting one.
 */
public class Thermostat
    extends ModuleRecyclerViewAdapter.BaseHolder
{

    /**
     * Cleared at the start of each full refresh and set again when refreshBattery finds a battery
     * level to show.
     */
    private boolean isShowingIndicators;
    /**
     * Not final, and batteryBlinkStop checks it for null before touching its animation.
     */
    private TextView battery;
    private final View led;
    private final TextView title;
    private final ImageView image;
    private final TextView status;
    private final Button buttonModeCool;
    private final Button buttonModeHeat;
    private final Button buttonModeAuto;
    private final Button buttonModeOff;
    private final TextView textCoolSetPoint;
    private final TextView textHeatSetPoint;
    private final TextView textTemperature;
    private final TextView textTemperatureDecimal;
    private final Button buttonFanOn;
    private final Button buttonFanAuto;
    private final Button buttonFanCirculate;
    private final ImageView imageFanState;
    /**
     * Each mode has a normal icon tinted with colorButton and an active one tinted with
     * colorAccent; refreshThermostatMode swaps between each pair.
     */
    private final Drawable icOffActive;
    private final Drawable icCoolNormal;
    private final Drawable icAutoNormal;
    private final Drawable icHeatNormal;
    private final Drawable icAutoActive;
    private final Drawable icHeatActive;
    private final Drawable icCoolActive;
    private final Drawable icOffNormal;

    /**
     * Looks up every view once, wires each mode and fan button to a fixed command string sent
     * through the inherited sendCommand, and builds the tinted icons that the refresh methods
     * reuse.
     */
    public Thermostat(View itemView) {
        super(itemView);

        image = itemView.findViewById(R.id.widget_image);
        title = itemView.findViewById(R.id.title);
        status = itemView.findViewById(R.id.status);
        battery = itemView.findViewById(R.id.battery_level);
        buttonModeCool = itemView.findViewById(R.id.button_mode_cool);
        buttonModeCool.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendCommand("Thermostat.ModeSet/Cool");
            }
        });
        buttonModeHeat = itemView.findViewById(R.id.button_mode_heat);
        buttonModeHeat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendCommand("Thermostat.ModeSet/Heat");
            }
        });
        buttonModeAuto = itemView.findViewById(R.id.button_mode_auto);
        buttonModeAuto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendCommand("Thermostat.ModeSet/Auto");
            }
        });
        buttonModeOff = itemView.findViewById(R.id.button_mode_off);
        buttonModeOff.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendCommand("Thermostat.ModeSet/Off");
            }
        });

        // The set point button gets a gear icon above its text and the same colorButton tint as
        // its text color.
        Drawable ic_action_gear = Util.getTintedDrawableMutate(itemView.getContext(), R.drawable.ic_action_gear, R.attr.colorButton);
        Button button = itemView.findViewById(R.id.button_setpoint);
        button.setTextColor(Util.getThemedColor(itemView.getContext(), R.attr.colorButton));
        button.setCompoundDrawables(null, ic_action_gear, null, null);
        // data is read when the button is clicked, so the dialog always gets whichever module the
        // holder is bound to at that moment.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity ma = MainActivity.getInstance();
                ThermostatSetPointFragment fragment = new ThermostatSetPointFragment();
                // For a module named "Living Room" the dialog title reads "Living Room - Set
                // Point".
                fragment.setDialogTitle(String.format("%s - %s", data.module.getDisplayName(), "Set Point"));
                fragment.setModule(data.module);
                ma.showDialog(fragment);
            }
        });
        textTemperature = itemView.findViewById(R.id.temperature);
        textTemperatureDecimal = itemView.findViewById(R.id.temperature_decimal);
        textCoolSetPoint = itemView.findViewById(R.id.setpoint_cool);
        textHeatSetPoint = itemView.findViewById(R.id.setpoint_heat);

        buttonFanOn = itemView.findViewById(R.id.button_fanmode_on);
        buttonFanOn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The On button sends OnLow and the Auto button sends AutoLow; refreshFanMode
                // counts OnLow as On and AutoLow as Auto, so the highlight follows once the module
                // reports back.
                sendCommand("Thermostat.FanModeSet/OnLow");
            }
        });
        buttonFanAuto = itemView.findViewById(R.id.button_fanmode_auto);
        buttonFanAuto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendCommand("Thermostat.FanModeSet/AutoLow");
            }
        });
        buttonFanCirculate = itemView.findViewById(R.id.button_fanmode_circulate);
        buttonFanCirculate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendCommand("Thermostat.FanModeSet/Circulate");
            }
        });
        imageFanState = itemView.findViewById(R.id.fan_state);

        Drawable ic_fan = Util.getTintedDrawableMutate(itemView.getContext(), R.drawable.ic_fan, R.attr.colorButton);
        ImageView imFan = itemView.findViewById(R.id.fan_image);
        imFan.setImageDrawable(ic_fan);

        // Built once here instead of on every refresh, since refreshThermostatMode runs on each
        // full refresh and on every mode or set point change.
        icOffNormal = Util.getTintedDrawableMutate(itemView.getContext(), R.drawable.ic_not_interested_grey_700_24dp, R.attr.colorButton);
        icOffActive = Util.getTintedDrawableMutate(itemView.getContext(), R.drawable.ic_not_interested_grey_700_24dp, R.attr.colorAccent);
        icCoolNormal = Util.getTintedDrawableMutate(itemView.getContext(), R.drawable.ic_flare_grey_700_24dp, R.attr.colorButton);
        icCoolActive = Util.getTintedDrawableMutate(itemView.getContext(), R.drawable.ic_flare_grey_700_24dp, R.attr.colorAccent);
        icAutoNormal = Util.getTintedDrawableMutate(itemView.getContext(), R.drawable.ic_repeat_grey_700_24dp, R.attr.colorButton);
        icAutoActive = Util.getTintedDrawableMutate(itemView.getContext(), R.drawable.ic_repeat_grey_700_24dp, R.attr.colorAccent);
        icHeatNormal = Util.getTintedDrawableMutate(itemView.getContext(), R.drawable.ic_whatshot_grey_700_24dp, R.attr.colorButton);
        icHeatActive = Util.getTintedDrawableMutate(itemView.getContext(), R.drawable.ic_whatshot_grey_700_24dp, R.attr.colorAccent);

        led = itemView.findViewById(R.id.activity_led);
    }

    /**
     * Loads a fresh blink animation on each call and starts it on the battery text; refreshBattery
     * calls it on every refresh while the level stays low.
     */
    private void batteryBlinkStart(){
        final Animation animation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.blink);
        battery.startAnimation(animation);
    }

    /**
     * Resets and detaches the running animation, and does nothing when none is attached, so it can
     * be called on every refresh with a normal level.
     */
    private void batteryBlinkStop() {
        if( battery != null && battery.getAnimation() != null ) {
            battery.getAnimation().reset();
            battery.setAnimation(null);
        }
    }

    /**
     * Null until the first setData and again after dispose; every post and every 60-second refresh
     * goes through it.
     */
    private Handler handyHandler;

    /**
     * Inflates the row without attaching it to parent, because the RecyclerView attaches holder
     * views itself.
     */
    public static Thermostat getHolder(ViewGroup parent)
    {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_thermostat, parent, false);
        return new Thermostat(layout);
    }

    /**
     * Binds a new module and redraws the whole row at once instead of waiting for a parameter
     * change.
     */
    @Override
    public void setData(ModuleRecyclerViewAdapter.HolderData data)
    {
        super.setData(data);

        // A Handler made without a Looper is bound to the calling thread's looper, and it is kept
        // across rebinds until dispose.
        if (handyHandler == null) {
            handyHandler = new Handler();
        }
        // The previous module's last update is not this one's.
        lastUpdateTime = null;

        this.refresh();
    }

    /**
     * Called by the observed module, possibly off the handler's thread, so all view work is posted
     * through the handler.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);

        // The payload is cast to ModuleParameter; any other type throws ClassCastException here.
        final ModuleParameter parameter = (ModuleParameter) data;
        Log.d(this.getClass().getSimpleName(), parameter.Name + " -> " + parameter.Value);

        // Recorded before the post and even when the handler is null, so the next refreshStatus
        // shows it.
        lastUpdateTime = parameter.UpdateTime;

        // After dispose, or before the first setData, nothing is redrawn.
        if (handyHandler != null) {

            handyHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Blank values do not blink the LED but still route to a redraw below.
                    if (!Util.isNullOrWhiteSpace(parameter.Value)) {
                        blinkActivityLed(parameter);
                    }

                    // Battery changes redraw only the battery; mode, operating state and set point
                    // changes redraw both the set points and the mode buttons; fan changes redraw
                    // both fan views. These targeted redraws bump the changed view.
                    if (parameter.Name.equals("Status.Battery")) {
                        refreshBattery(true);

                    } else if (parameter.Name.equals("Thermostat.Mode")
                        || parameter.Name.equals("Thermostat.OperatingState")
                        || parameter.Name.equals("Thermostat.SetPoint.Cooling")
                        || parameter.Name.equals("Thermostat.SetPoint.Heating")) {
                        refreshOperatingState(true);
                        refreshThermostatMode();

                    } else if (parameter.Name.equals("Thermostat.FanMode") || parameter.Name.equals("Thermostat.FanState")) {
                        refreshFanState(true);
                        refreshFanMode();

                    } else {

                        // Any other parameter redraws the full row, which also restarts the
                        // 60-second timer.
                        refresh();

                    }
                }
            });
        }
    }

    /**
     * Time of the last parameter update seen by this holder; null right after setData until the
     * next update arrives.
     */
    private Date lastUpdateTime;
    /**
     * Sets the module icon, then shows the last activity time through the inherited
     * refreshActivityTime.
     */
    private void refreshStatus()
    {
        image.setImageURI(data.module.getIconUri(itemView.getContext()));

        refreshActivityTime(status, lastUpdateTime);
    }


    /**
     * Shows the activity drawable for 100 ms, then returns the LED to idle.
     */
    private void blinkActivityLed(ModuleParameter parameter) {
        // Led
        led.setBackgroundResource(R.drawable.status_activity);
        if (handyHandler != null) {
            handyHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    led.setBackgroundResource(R.drawable.status_idle);
                    // A Status.Error parameter replaces the idle drawable with the offline one, so
                    // the LED stays in that state after the blink.
                    if (parameter.Name.equals("Status.Error")) {
                        led.setBackgroundResource(R.drawable.status_offline);
                    }
                }
            }, 100);
        }
    }

    /**
     * When the module has no Sensor.Temperature parameter, both temperature views keep their
     * previous text.
     */
    private void refreshTemperature() {
        final ModuleParameter p = data.module.getParameter("Sensor.Temperature");
        if (p != null) {
            double temperature = Module.getDoubleValue(p.Value);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(itemView.getContext());
            boolean isFahrenheit = sharedPref.getBoolean("pref_use_fahrenheit", false);
            if (isFahrenheit) {
                // toFahrenheit rounds to a whole degree, so in Fahrenheit the fraction is always
                // empty: 21.5 °C gives 70.7, rounded to 71, shown as "71°".
                temperature = toFahrenheit(temperature);
            }
            // The whole part and the fraction are shown in separate views. For example, 21.5 gives
            // "21°" and ".5", and 22.0 gives "22°" with an empty fraction. Both come from the value
            // rounded to one decimal, so 21.97 gives "22°" and 17.25 gives "17°" and ".3". Both are
            // taken from the magnitude, with the sign before the whole part: -3.5 gives "-3°" and ".5".
            temperature = Math.round(temperature * 10) / 10.0;
            int temp = (int)Math.floor(Math.abs(temperature));
            textTemperature.setText(String.format("%s%d°", temperature < 0 ? "-" : "", temp));
            // Taken on the magnitude because Java's % keeps the sign of the dividend, so -3.5 % 1
            // would be -0.5.
            double decimal = Math.abs(temperature)%1;
            if (decimal != 0) {
                textTemperatureDecimal.setText(new DecimalFormat("#.0").format(decimal));
            } else {
                textTemperatureDecimal.setText("");
            }
        }
    }

    /**
     * Highlights the button of the current Thermostat.Mode with the accent icon and text color.
     */
    private void refreshThermostatMode() {

        int normalColor = Util.getThemedColor(this.itemView.getContext(), R.attr.colorButton);
        int activeColor = Util.getThemedColor(this.itemView.getContext(), R.attr.colorAccent);
        String thermostatMode = HomeGenieHelper.getParameterValueOrDefault(data.module, "Thermostat.Mode", "");

        // Every button is reset first, so a mode left over from a previous module or value is not
        // still highlighted.
        buttonModeCool.setCompoundDrawables(null, icCoolNormal, null, null);
        buttonModeCool.setTextColor(normalColor);
        // The heat and off icons sit below their text, while the cool and auto icons sit above it.
        buttonModeHeat.setCompoundDrawables(null, null, null, icHeatNormal);
        buttonModeHeat.setTextColor(normalColor);
        buttonModeAuto.setCompoundDrawables(null, icAutoNormal, null, null);
        buttonModeAuto.setTextColor(normalColor);
        buttonModeOff.setCompoundDrawables(null, null, null, icOffNormal);
        buttonModeOff.setTextColor(normalColor);

        switch (thermostatMode) {
            case "Heat":
                buttonModeHeat.setCompoundDrawables(null, null, null, icHeatActive);
                buttonModeHeat.setTextColor(activeColor);
                break;
            case "Cool":
                buttonModeCool.setCompoundDrawables(null, icCoolActive, null, null);
                buttonModeCool.setTextColor(activeColor);
                break;
            case "Auto":
                buttonModeAuto.setCompoundDrawables(null, icAutoActive, null, null);
                buttonModeAuto.setTextColor(activeColor);
                break;
            // Any value other than Heat, Cool or Auto, including the empty default for a missing
            // parameter, highlights Off.
            default:
                buttonModeOff.setCompoundDrawables(null, null, null, icOffActive);
                buttonModeOff.setTextColor(activeColor);
                break;
        }
    }

    /**
     * Shows each set point and its mode button only when the module has that set point parameter,
     * marks the one matching the operating state, and animates the icon background while heating
     * or cooling.
     */
    private void refreshOperatingState(boolean doBump) {
        boolean isActive = false;
        String operatingState = HomeGenieHelper.getParameterValueOrDefault(data.module, "Thermostat.OperatingState", "");
        ModuleParameter spHeat = data.module.getParameter("Thermostat.SetPoint.Heating");
        ModuleParameter spCool = data.module.getParameter("Thermostat.SetPoint.Cooling");

        // At most one fraction digit and no forced zero: 22.0 shows as "22" and 21.5 as "21.5".
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(1);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(itemView.getContext());
        boolean isFahrenheit = sharedPref.getBoolean("pref_use_fahrenheit", false);

        boolean showCool = false, showHeat = false, showAuto = false;

        if (spCool != null) {
            double temperature = Module.getDoubleValue(spCool.Value);
            if (isFahrenheit) {
                temperature = toFahrenheit(temperature);
            }
            textCoolSetPoint.setText(String.format("%s°", df.format(temperature)));
            textCoolSetPoint.setVisibility(View.VISIBLE);
            buttonModeCool.setVisibility(View.VISIBLE);

            // Cooling counts as active only when a cooling set point exists; heating below follows
            // the same rule.
            if (operatingState.equals("Cooling")) {
                isActive = true;
                textCoolSetPoint.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_flare_blue_700_24dp, 0, 0, 0);
            } else {
                textCoolSetPoint.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_flare_grey_700_24dp, 0, 0, 0);
            }

            // Bumped only for live updates, not on the full refresh from setData or the timer.
            if (doBump) {
                Util.bumpView(textCoolSetPoint);
            }
            showCool = true;

        } else {
            buttonModeCool.setVisibility(View.GONE);
            textCoolSetPoint.setVisibility(View.GONE);
        }

        if (spHeat != null) {
            double temperature = Module.getDoubleValue(spHeat.Value);
            if (isFahrenheit) {
                temperature = toFahrenheit(temperature);
            }
            textHeatSetPoint.setText(String.format("%s°", df.format(temperature)));
            textHeatSetPoint.setVisibility(View.VISIBLE);
            buttonModeHeat.setVisibility(View.VISIBLE);

            if (operatingState.equals("Heating")) {
                isActive = true;
                textHeatSetPoint.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_whatshot_red_a700_24dp, 0,0, 0);
            } else {
                textHeatSetPoint.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_whatshot_grey_700_24dp, 0,0, 0);
            }

            if (doBump) {
                Util.bumpView(textHeatSetPoint);
            }
            showHeat = true;

        } else {
            buttonModeHeat.setVisibility(View.GONE);
            textHeatSetPoint.setVisibility(View.GONE);
        }

        // auto mode needs both set points
        showAuto = showCool && showHeat;

        buttonModeAuto.setVisibility(showAuto ? View.VISIBLE : View.GONE);

        // animated background
        if (isActive) {
            // The accent animation plays once and then stops instead of looping.
            image.setBackgroundResource(R.drawable.circle_accent_animation);
            AnimationDrawable background = (AnimationDrawable) image.getBackground();
            background.setOneShot(true);
            background.start();
        } else {
            // When idle, the plain circle replaces any animation left from an earlier active
            // state.
            image.setBackgroundResource(R.drawable.circle);
        }
    }

    /**
     * Shows the sleeping marker only when ZWaveNode.WakeUpSleepingStatus is exactly "1"; any other
     * value or a missing parameter hides it.
     */
    private void refreshSleepingStatus() {
        ModuleParameter p = data.module.getParameter("ZWaveNode.WakeUpSleepingStatus");
        if (p != null && p.Value != null) {
            if (p.Value.equals("1")) {
                itemView.findViewById(R.id.status_sleeping).setVisibility(View.VISIBLE);
            } else {
                itemView.findViewById(R.id.status_sleeping).setVisibility(View.GONE);
            }
        } else {
            itemView.findViewById(R.id.status_sleeping).setVisibility(View.GONE);
        }
    }

    /**
     * Formats the battery level through HomeGenieHelper, blinks it when low and hides it when the
     * module has no battery parameter.
     */
    private void refreshBattery(boolean doBump) {
        ModuleParameter p = data.module.getParameter("Status.Battery");
        if (p != null && p.Value != null) {
            ParameterContext pc = HomeGenieHelper.getParameterContext(itemView.getContext(), data.module, p.Name, p.Value);
            battery.setText(String.format("%s", pc.valueText));
            battery.setCompoundDrawablesWithIntrinsicBounds(pc.iconResource, 0, 0, 0);
            battery.setVisibility(View.VISIBLE);
            // The percent sign is stripped before parsing: "12%" gives 12 and starts the blink,
            // "80%" gives 80 and stops it; exactly 15 still blinks.
            if (Module.getDoubleValue(pc.valueText.replace("%","")) <= 15) {
                batteryBlinkStart();
            } else {
                batteryBlinkStop();
            }
            if (doBump) {
                Util.bumpView(battery);
            }
            isShowingIndicators = true;
        } else {
            battery.setText("Battery n/a");
            battery.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_battery_unknown_yellow_800_24dp, 0);
            battery.setVisibility(View.GONE);
        }
    }

    /**
     * Lights the fan button matching Thermostat.FanMode; several names and numeric codes map to
     * the same button.
     */
    private void refreshFanMode() {

        int normalColor = Util.getThemedColor(this.itemView.getContext(), R.attr.colorButton);
        int activeColor = Util.getThemedColor(this.itemView.getContext(), R.attr.colorAccent);
        String fanMode = HomeGenieHelper.getParameterValueOrDefault(data.module, "Thermostat.FanMode", "");

        buttonFanOn.setTextColor(normalColor);
        buttonFanAuto.setTextColor(normalColor);
        buttonFanCirculate.setTextColor(normalColor);

        // A value none of the cases match leaves all three buttons in the normal color, unlike the
        // mode buttons, which fall back to Off.
        switch (fanMode) {
            case "OnHigh":
            case "1":
            case "3":
            case "On":
            case "OnLow":
                buttonFanOn.setTextColor(activeColor);
                break;
            case "Circulate":
                buttonFanCirculate.setTextColor(activeColor);
                break;
            case "0":
            case "2":
            case "Auto":
            case "AutoLow":
            case "AutoHigh":
                buttonFanAuto.setTextColor(activeColor);
                break;
        }
    }

    /**
     * Shows the fan-running icon only for the listed running values; any other value, or a missing
     * parameter, hides it.
     */
    private void refreshFanState(boolean doBump) {
        String fanState = HomeGenieHelper.getParameterValueOrDefault(data.module, "Thermostat.FanState", "");
        imageFanState.setVisibility(View.GONE);

        switch (fanState) {
            case "Running":
            case "1":
            case "2":
            case "RunningHigh":
                imageFanState.setVisibility(View.VISIBLE);
                if (doBump) {
                    Util.bumpView(imageFanState);
                }
                break;
        }
    }

    /**
     * Kept as a single instance so removeCallbacks can find and cancel the pending refresh.
     */
    private final Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Thermostat.this.refresh();
        }
    };
    /**
     * Redraws every part of the row in turn from the bound module, then re-arms the 60-second
     * refresh.
     */
    private void refresh() {
        title.setText(data.module.getDisplayName());

        refreshStatus();
        // Reset before refreshBattery, which sets it again only when a battery level is shown.
        isShowingIndicators = false;
        refreshBattery(false);
        refreshSleepingStatus();
        refreshTemperature();
        refreshThermostatMode();
        refreshOperatingState(false);
        refreshFanMode();
        refreshFanState(false);

        if (handyHandler != null) {
            // Removing first keeps at most one refresh pending, since update and setData can call
            // refresh many times within a minute.
            handyHandler.removeCallbacks(refreshRunnable);
            handyHandler.postDelayed(refreshRunnable, 60000);
        }
    }

    /**
     * Converts and rounds to the nearest whole degree: 21.5 °C gives 70.7, returned as 71.0.
     */
    public static double toFahrenheit(double celsius) {
        return Math.round(celsius * 1.8 + 32);
    }

    /**
     * No rounding here: 71 °F gives 39 * 5 / 9 = 21.666..., so converting back does not always
     * return the original Celsius value.
     */
    public static double toCelsius(double fahrenheit) {
        return (fahrenheit - 32.0) * 5.0 / 9.0;
    }

    /**
     * Stops the 60-second refresh loop and drops the handler, so later update calls only record
     * the time.
     */
    @Override
    public void dispose()
    {
        super.dispose();
        if (handyHandler != null) {
            handyHandler.removeCallbacks(refreshRunnable);
            handyHandler = null;
        }
    }
}
