/*
 * Builds and refreshes one slider row of a program's option list. createView inflates the layout,
 * sets the range from the component's configuration and wires the listeners; updateView must come
 * after it, since it reads the range back from the slider. The value handler owns the stored
 * value, while the component supplies the label, the display text and the change hook.
 */
package com.lorbefen.homegenieplus.adapters.holders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.android.material.slider.Slider;

import java.io.Serializable;

/**
 * Row for a program option of type Slider. The range comes from the component's "min", "max" and
 * "step" settings (0, 100 and 1 when missing), the start value from the handler, or from the
 * "default" setting while the option is unset. The value is handed to the handler and to the
 * script's "change" function when the thumb is released, and shown as the script's "display"
 * text when it has one.
 */
public class ProgramSliderViewHolder extends BaseHolder {

    private final Context context;
    private final ProgramScript.ProgramComponent component;
    /**
     * Read in updateView and written only when a drag ends.
     */
    private final ProgramComponentValueHandler valueHandler;

    private TextView label;
    private TextView valueText;
    private Slider slider;

    public ProgramSliderViewHolder(Context context, ProgramScript.ProgramComponent component, ProgramComponentValueHandler valueHandler) {
        this.context = context;
        this.component = component;
        this.valueHandler = valueHandler;
    }

    public View getView() {
        return getItemView();
    }

    @Override
    public View createView() {
        View view = LayoutInflater.from(context).inflate(R.layout.holder_program_slider, null);
        label = view.findViewById(R.id.program_option_label);
        valueText = view.findViewById(R.id.program_option_value);
        slider = view.findViewById(R.id.program_option_slider);

        // Settings may be numbers or numeric strings; anything else falls back to the default, so
        // a "max" of "abc" gives 100.
        float min = (float) getNumberSetting(component, "min", 0);
        float max = (float) getNumberSetting(component, "max", 100);
        float step = (float) getNumberSetting(component, "step", 1);
        slider.setValueFrom(min);
        slider.setValueTo(max);
        // The slider only accepts a step that divides the range; any other step leaves it
        // continuous.
        if (step > 0 && Math.abs((max - min) / step - Math.round((max - min) / step)) < 0.0001) {
            slider.setStepSize(step);
        }

        // Runs for every value change, including the setValue in updateView, so the text follows
        // the thumb during a drag as well as after a refresh.
        slider.addOnChangeListener((s, value, fromUser) -> valueText.setText(displayText(value)));
        slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider s) { }
            @Override
            public void onStopTrackingTouch(@NonNull Slider s) {
                // Stored only on release, so values passed through while dragging neither get
                // saved nor reach the script; the handler is written before the script's change
                // function runs.
                valueHandler.setValue((double) s.getValue());
                component.change((double) s.getValue());
            }
        });

        // A title like "10: Speed" shows as "Speed" and sorts by "10", as schedule rows do.
        Util.IndexItem indexItem = Util.parseIndexItem(getLabel(component));
        label.setText(indexItem.title);
        view.setTag(indexItem.order);
        return view;
    }

    @Override
    public void updateView() {
        Serializable current = valueHandler.getValue();
        // A stored value arrives as a Serializable and is parsed from its string form; with
        // nothing stored, the "default" setting is used, and failing that the range minimum.
        double value = current != null ? Module.getDoubleValue(String.valueOf(current)) : getNumberSetting(component, "default", slider.getValueFrom());
        // The value is kept inside the range and on a step, otherwise the slider refuses it.
        float from = slider.getValueFrom();
        float to = slider.getValueTo();
        // Example: range 0..10 with step 2 and a stored 7.3: clamping keeps 7.3, 7.3 / 2 = 3.65
        // rounds to 4, giving 8. A stored 15 clamps to 10, and the outer min keeps a rounded value
        // from landing past the top.
        float v = (float) Math.max(from, Math.min(value, to));
        if (slider.getStepSize() > 0) {
            v = Math.min(to, from + Math.round((v - from) / slider.getStepSize()) * slider.getStepSize());
        }
        slider.setValue(v);
        valueText.setText(displayText(v));
    }

    /**
     * The script's "display" text for the value, or the number itself.
     */
    private String displayText(float value) {
        String text = component.display((double) value);
        // Falls back to the formatted number whenever the script returns null.
        return text != null ? text : Module.getFormattedNumber(String.valueOf(value));
    }

    /**
     * The component's "label" setting, or its tag when there is none.
     */
    static String getLabel(ProgramScript.ProgramComponent component) {
        // Also used by ProgramTextViewHolder, so both row types label their options the same way.
        Object label = component.getConfiguration().get("label");
        return label != null ? String.valueOf(label) : component.tag;
    }

    private static double getNumberSetting(ProgramScript.ProgramComponent component, String name, double defaultValue) {
        Object setting = component.getConfiguration().get(name);
        // Numbers are taken directly; other values are checked with isNumeric first, so a
        // non-numeric setting never reaches getDoubleValue.
        if (setting instanceof Number) {
            return ((Number) setting).doubleValue();
        } else if (setting != null && Util.isNumeric(String.valueOf(setting))) {
            return Module.getDoubleValue(String.valueOf(setting));
        }
        return defaultValue;
    }

    /**
     * Reads and stores the option's value for the owner, which decides where it is kept.
     * getValue returns null while the option is unset.
     */
    public interface ProgramComponentValueHandler {
        void setValue(Serializable value);
        Serializable getValue();
    }
}
