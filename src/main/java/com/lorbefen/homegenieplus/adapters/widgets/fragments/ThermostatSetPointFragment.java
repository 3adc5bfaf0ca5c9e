/*
 * Dialog for editing a module's heating and cooling set points, each on its own slider. The
 * bounds, 16 to 30 °C, and each module value are converted to the display unit given by the
 * "pref_use_fahrenheit" preference. Values are rounded to half degrees in Celsius and stepped by
 * 0.5 °C or 1 °F. A slider is shown only when the module has the matching set point parameter. OK
 * converts each shown value back to Celsius, sends one control command per parameter and closes
 * the dialog without waiting for replies.
 */
package com.lorbefen.homegenieplus.adapters.widgets.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.widgets.Thermostat;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.android.material.slider.Slider;

/**
 * Dialog for editing a module's heating and cooling set points. setModule must be called before
 * the view is first created, because onCreateView reads module without a null check; a recreated
 * dialog restores it from its saved state.
 */
public class ThermostatSetPointFragment extends AppCompatDialogFragment
{
    private Slider sliderCool;
    private Slider sliderHeat;
    private TextView labelCool;
    private TextView labelHeat;
    private String dialogTitle = "SetPoint";
    /**
     * Bounds in Celsius; they are converted for the sliders, and module values outside them are
     * clamped.
     */
    private float temperatureMin = 16f;
    private float temperatureMax = 30f;
    private com.lorbefen.homegenie.core.data.Module module;

    /**
     * Static forwarders to the private label updaters, so code outside the instance can refresh a
     * label.
     */
    public static void onHeatChanged(ThermostatSetPointFragment fragment, Slider slider, float value, boolean fromUser)
    {
        fragment.updateHeatLabel(slider, value, fromUser);
    }

    public static void onCoolChanged(ThermostatSetPointFragment fragment, Slider slider, float value, boolean fromUser)
    {
        fragment.updateCoolLabel(slider, value, fromUser);
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public ThermostatSetPointFragment()
    {
    }

    /**
     * Fahrenheit values are converted but not rounded; Celsius is rounded to the nearest half
     * degree, e.g. 21.3 → round(42.6)=43 → 21.5, and 21.2 → 42 → 21.0.
     */
    private double getLocaleTemperature(double temperature)
    {
        return PreferenceManager.getDefaultSharedPreferences(this.getContext()).getBoolean("pref_use_fahrenheit", false) ? Thermostat.toFahrenheit(temperature) : Math.round(temperature*2)/2.0;
    }

    /**
     * Clamps in Celsius before the conversion, e.g. 35 → 30 → 30.0, or 86.0 in Fahrenheit.
     */
    private float getSliderValue(double temperature)
    {
        if (temperature < temperatureMin) temperature = temperatureMin;
        if (temperature > temperatureMax) temperature = temperatureMax;
        return (float) getLocaleTemperature(temperature);
    }

    /**
     * 0.5 in Celsius matches the half-degree rounding in getLocaleTemperature.
     */
    private float getStepSize()
    {
        return PreferenceManager.getDefaultSharedPreferences(this.getContext()).getBoolean("pref_use_fahrenheit", false) ? 1f : 0.5f;
    }

    private void updateCoolLabel(Slider slider, float value, boolean fromUser)
    {
        // Java float concatenation, e.g. 21.5 shows as "Cool to 21.5" and 22 as "Cool to 22.0".
        labelCool.setText("Cool to " + value);
        Log.d("THERM_COOL", ""+value);
    }

    private void updateHeatLabel(Slider slider, float value, boolean fromUser)
    {
        labelHeat.setText("Heat to " + value);
        Log.d("THERM_HEAT", ""+value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.widget_thermostat_dialog, container, false);
        labelCool = rootView.findViewById(R.id.label_cool);
        sliderCool = rootView.findViewById(R.id.seekbar_cool);
        sliderCool.setValueFrom((float)getLocaleTemperature(temperatureMin));
        sliderCool.setValueTo((float)getLocaleTemperature(temperatureMax));
        sliderCool.setStepSize(getStepSize());
        sliderCool.addOnChangeListener(new CoolSetPointListener(this));

        labelHeat = rootView.findViewById(R.id.label_heat);
        sliderHeat = rootView.findViewById(R.id.seekbar_heat);
        sliderHeat.setValueFrom((float)getLocaleTemperature(temperatureMin));
        sliderHeat.setValueTo((float)getLocaleTemperature(temperatureMax));
        sliderHeat.setStepSize(getStepSize());
        sliderHeat.addOnChangeListener(new HeatSetPointListener(this));

        TextView title = rootView.findViewById(R.id.title);
        if (savedInstanceState != null) dialogTitle = savedInstanceState.getString("dialogTitle", dialogTitle);
        title.setText(this.dialogTitle);
        // Both containers start hidden; each is shown below only when its parameter exists.
        rootView.findViewById(R.id.container_cool).setVisibility(View.GONE);
        rootView.findViewById(R.id.container_heat).setVisibility(View.GONE);

        // A recreated dialog, e.g. after a rotation, looks up the saved module again in the
        // manager, by provider id, domain and address.
        if (savedInstanceState != null) {
            // The deserialized module only supplies the lookup keys.
            com.lorbefen.homegenie.core.data.Module sm = (com.lorbefen.homegenie.core.data.Module) savedInstanceState.getSerializable("module");
            module = HomeGenieManager.getInstance().getModule(sm.getProviderId(), sm.Domain, sm.Address);
        }

        ModuleParameter targetHeat, targetCool;
        targetHeat = module.getParameter("Thermostat.SetPoint.Heating");
        targetCool = module.getParameter("Thermostat.SetPoint.Cooling");

        if (targetCool != null) {
            // Module.getDoubleValue parses the value, then getSliderValue clamps and converts it
            // before it is set on the slider.
            double value = com.lorbefen.homegenie.core.data.Module.getDoubleValue(targetCool.Value);
            sliderCool.setValue(getSliderValue(value));
            rootView.findViewById(R.id.container_cool).setVisibility(View.VISIBLE);
        }
        if (targetHeat != null) {
            double value = com.lorbefen.homegenie.core.data.Module.getDoubleValue(targetHeat.Value);
            sliderHeat.setValue(getSliderValue(value));
            rootView.findViewById(R.id.container_heat).setVisibility(View.VISIBLE);
        }

        Button cancelBtn = rootView.findViewById(R.id.button_cancel);
        cancelBtn.setOnClickListener(v -> {
            this.dismissAllowingStateLoss();
        });
        Button okBtn = rootView.findViewById(R.id.button_ok);
        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Util.vibrateOnPrefs(v.getContext());
                // Each set point is sent on its own; a RuntimeException from one control call is
                // only logged, so the other command is still sent and the dialog still closes.
                if (module.getParameter("Thermostat.SetPoint.Cooling") != null) {
                    // Thermostat.SetPointSet/Cooling/24
                    double value = sliderCool.getValue();
                    // Sliders hold display units, so a Fahrenheit value is turned back to Celsius
                    // before it is sent.
                    if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pref_use_fahrenheit", false)) value = Thermostat.toCelsius(value);
                    try {
                        // %s of a double, e.g. 24.0 gives "Thermostat.SetPointSet/Cooling/24.0".
                        module.control(String.format("Thermostat.SetPointSet/Cooling/%s", value), new RequestCallback() {
                            // Both callbacks are empty, so success or failure of the request is
                            // not shown to the user.
                            @Override
                            public void onRequestSuccess(RequestResult requestResult)
                            {
                            }

                            @Override
                            public void onRequestError(RequestResult requestResult)
                            {
                            }
                        });
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                if (module.getParameter("Thermostat.SetPoint.Heating") != null) {
                    // Thermostat.SetPointSet/Heating/20
                    double value = sliderHeat.getValue();
                    if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pref_use_fahrenheit", false)) value = Thermostat.toCelsius(value);
                    try {
                        module.control(String.format("Thermostat.SetPointSet/Heating/%s", value), new RequestCallback() {
                            @Override
                            public void onRequestSuccess(RequestResult requestResult)
                            {
                            }

                            @Override
                            public void onRequestError(RequestResult requestResult)
                            {
                            }
                        });
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                // Dismisses right after sending, without waiting for the requests to finish.
                ThermostatSetPointFragment.this.dismissAllowingStateLoss();
            }
        });
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The module is saved so onCreateView can look up the live instance again after
        // recreation.
        outState.putSerializable("module", module);
        outState.putString("dialogTitle", dialogTitle);
    }

    public void setDialogTitle(String dialogTitle)
    {
        this.dialogTitle = dialogTitle;
    }

    /**
     * Must be called before the dialog's view is first created.
     */
    public void setModule(com.lorbefen.homegenie.core.data.Module module)
    {
        this.module = module;
    }
}
