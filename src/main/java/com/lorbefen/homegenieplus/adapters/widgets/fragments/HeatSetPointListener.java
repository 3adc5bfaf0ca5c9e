/*
 * Adapts value changes of the Material Slider to a static handler of ThermostatSetPointFragment,
 * passing along the fragment fixed at construction.
 */
package com.lorbefen.homegenieplus.adapters.widgets.fragments;

import com.google.android.material.slider.Slider;

// Hands each value change of the heating set-point slider to ThermostatSetPointFragment.onHeatChanged.
public final class HeatSetPointListener implements Slider.OnChangeListener {
    /**
     * The fragment handed to every callback, fixed at construction.
     */
    public final ThermostatSetPointFragment fragment;

    public HeatSetPointListener(ThermostatSetPointFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        // Material Slider also calls this for programmatic setValue calls, with fromUser false, so
        // the handler must tell user moves apart.
        ThermostatSetPointFragment.onHeatChanged(this.fragment, slider, value, fromUser);
    }
}
