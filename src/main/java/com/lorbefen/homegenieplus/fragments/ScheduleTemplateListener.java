/*
 * Binds one script template option, its template and a string to a slider listener, so that every
 * value change arrives at the static edit-dialog handler with that context attached.
 */
package com.lorbefen.homegenieplus.fragments;

import com.lorbefen.homegenieplus.data.ScheduleFormData;
import com.google.android.material.slider.Slider;

// Hands each value change of a script template option's slider to ModuleScheduleEditDialogFragment.applySliderValue.
public final class ScheduleTemplateListener implements Slider.OnChangeListener {
    public final ScheduleFormData.ScriptTemplateOption option;
    public final ScheduleFormData.ScriptTemplate template;
    /**
     * Captured at construction and passed through unchanged on every callback, just like option
     * and template.
     */
    public final String text;

    public ScheduleTemplateListener(ScheduleFormData.ScriptTemplateOption option, ScheduleFormData.ScriptTemplate template, String text) {
        this.option = option;
        this.template = template;
        this.text = text;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromTouch) {
        ModuleScheduleEditDialogFragment.applySliderValue(this.option, this.template, this.text, slider, value, fromTouch);
    }
}
