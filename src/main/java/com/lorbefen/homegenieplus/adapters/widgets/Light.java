/*
 * Builds and drives the card for a dimmable light inside the module list. The card reuses the
 * switch behaviour inherited from Appliance and adds a level slider. Releasing the slider updates
 * the level text at once and sends a Control.Level command. A status refresh first runs the
 * inherited refresh, then moves the slider from Status.Level and shows or hides the audio-light
 * icon. Mini mode hides or shows the media container from a flag stored per size group, with a
 * transition only when refreshMiniMode is asked to animate.
 */
package com.lorbefen.homegenieplus.adapters.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ModuleRecyclerViewAdapter;
import com.lorbefen.homegenieplus.data.ParameterContext;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.android.material.slider.Slider;

/**
 * Card for a light, dimmer or siren: the switch card plus a slider that sets the level, the level
 * shown in percent and the audio-light icon. Mini mode hides the controls.
 */
public class Light extends Appliance implements ModuleRecyclerViewAdapter.WidgetMiniMode {

    /**
     * Inflates widget_light without attaching it to parent, because the RecyclerView attaches
     * holder views itself.
     */
    public static Light getHolder(ViewGroup parent)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View holderView = layoutInflater.inflate(R.layout.widget_light, parent, false);
        return new Light(holderView);
    }

    private final View audioLight;
    private final Slider slider;

    public Light(@NonNull View itemView) {
        super(itemView);

        audioLight = itemView.findViewById(R.id.icon_audio_light);
        slider = itemView.findViewById(R.id.sliderBar);

        // Only the release of the thumb is handled, so one drag sends a single command. A setValue
        // from refreshStatus is not a touch, so it never echoes back to the server.
        slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener(){
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) { }
            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                // The slider works in whole percent while levels are fractions: 40 is displayed
                // from "0.4" and sent as "Control.Level/40".
                int newlevel = Math.round(slider.getValue());
                // The text changes before the server confirms, so a rejected command leaves it
                // showing the new level until the next status update.
                level.setText(Module.getDisplayLevel(data.module, String.valueOf(newlevel / 100f)));
                sendCommand(String.format("%s/%s", "Control.Level", newlevel));
            }
        });
    }

    /**
     * The off and on buttons keep the icons of the layout; the controls follow the mini mode.
     */
    @Override
    protected void refreshControls()
    {
        // Passes false so that rebinding a recycled card applies the mini mode without a
        // transition.
        refreshMiniMode(false);
    }

    @Override
    protected String getLevelText(ParameterContext pc, String value)
    {
        // Both the widget text and the slider release use Module.getDisplayLevel, so they show a
        // level the same way.
        return Module.getDisplayLevel(data.module, value);
    }

    /**
     * Any level above zero plays the accent animation once, not in a loop.
     */
    @Override
    protected boolean isActive(ParameterContext pc, String value)
    {
        // For example "0" is inactive, while "0.01" or "1" is active.
        return Module.getDoubleValue(value) > 0;
    }

    @Override
    protected void refreshStatus(final boolean bumpWhenActive)
    {
        // The base refresh runs first, so the switch state is set before the slider and icon are
        // touched.
        super.refreshStatus(bumpWhenActive);
        ModuleParameter mp = data.module.getParameter("Status.Level");
        // Incoming values do not move the thumb while the user is touching the slider.
        if (mp != null && mp.Value != null && !slider.isPressed()) {
            // The fraction becomes percent and is clamped to 0–100.
            int value = (int)Math.round(Module.getDoubleValue(mp.Value) * 100);
            // Example: "0.456" gives 45.6, rounded to 46. "1.2" gives 120, which is clamped to 100
            // before setValue.
            slider.setValue(Math.max(0, Math.min(value, 100)));
        }

        // This is evaluated on every status refresh, so the icon follows the module without a
        // rebind.
        if (isAudioLight()) {
            audioLight.setVisibility(View.VISIBLE);
        } else {
            audioLight.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshMiniMode(boolean playAnimation)
    {
        final ViewGroup container = itemView.findViewById(R.id.container_media);
        if (playAnimation) {
            // The transition root is the item's grandparent, so animating requires the item to be
            // attached.
            ViewGroup transitionRoot = (ViewGroup) itemView.getParent().getParent();
            Util.beginDefaultTransition(transitionRoot);
        }
        // The mini mode flag is stored per size group, so different sizes can differ.
        if (getParameterAsBoolean(getSizeGroupPrefix(), "MiniMode", false)) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }
}
