/*
 * Extends the light card with a round color swatch. refresh runs the parent's redraw and then
 * repaints the swatch from the module's Status.ColorHsb. The swatch tap opens a
 * ColorLightDialogFragment seeded with the module's address and current color, and the dialog's
 * listener forwards each picked color to the static setColor, which turns it into an h,s,v string.
 */
package com.lorbefen.homegenieplus.adapters.widgets;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.widgets.fragments.ColorLightDialogFragment;
import com.lorbefen.homegenieplus.utility.Util;

/**
 * Card for a color light: the light card plus a button showing the current color from
 * Status.ColorHsb. The button opens the color dialog, and every color picked there is sent at once
 * as "Control.ColorHsb/<h>,<s>,<v>,<transition seconds>".
 */
public class ColorLight extends Light {

    public static ColorLight getHolder(ViewGroup parent)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View holderView = layoutInflater.inflate(R.layout.widget_colorlight, parent, false);
        return new ColorLight(holderView);
    }

    private final ImageView colorButton;
    /**
     * One drawable kept for the life of the holder; refresh only changes its color.
     */
    private final GradientDrawable colorShape = new GradientDrawable();

    public ColorLight(@NonNull View itemView) {
        super(itemView);

        colorShape.setShape(GradientDrawable.OVAL);
        colorButton = itemView.findViewById(R.id.color_button);
        // The button draws this same drawable, so recoloring colorShape and invalidating the
        // button repaints it.
        colorButton.setImageDrawable(colorShape);
        colorButton.setOnClickListener(v -> {
            MainActivity mainActivity = MainActivity.getInstance();
            // getInstance() can return null, and then the tap does nothing.
            if (mainActivity != null) {
                ColorLightDialogFragment dialog = new ColorLightDialogFragment();
                dialog.setDialogTitle(String.format("%s - %s", data.module.getDisplayName(), "Color"));
                // The module read at tap time is the one the dialog controls, and its current
                // color is what Cancel sends back.
                dialog.setCurrentColor(data.module.Address, getModuleColor(false));
                final Module module = data.module;
                // contextTag is ignored; the captured module, not whatever data.module is later,
                // receives the colors.
                dialog.setListener((contextTag, color) -> setColor(module, color));
                mainActivity.showDialog(dialog);
            }
        });
    }

    @Override
    protected void refresh()
    {
        super.refresh();
        // Shown at full brightness so a dimmed color still reads as its hue.
        colorShape.setColor(getModuleColor(true));
        // Requests a redraw after the shared drawable has been recolored.
        colorButton.invalidate();
    }

    /**
     * The color in Status.ColorHsb ("h,s,v" with h as a 0..1 fraction), or white when the module
     * has none.
     */
    private int getModuleColor(boolean fullBrightness)
    {
        ModuleParameter parameter = data.module.getParameter("Status.ColorHsb");
        if (parameter != null && parameter.Value != null) {
            float[] hsv = Util.hsvFromStatusColor(parameter.Value);
            // HSVToColor wants the hue in degrees, so the fraction is scaled: 0.5 becomes 180°.
            hsv[0] *= 360;
            if (fullBrightness) hsv[2] = 1;
            return Color.HSVToColor(hsv);
        }
        return Color.WHITE;
    }

    /**
     * The module is the one bound when the dialog was opened, so colors still reach it after this
     * card has been recycled for another module.
     */
    private static void setColor(Module module, int colorInt)
    {
        // colorToHSV fills hue in 0..360 and saturation and value in 0..1.
        float[] hsv = new float[]{0, 0, 0};
        Color.colorToHSV(colorInt, hsv);
        // Hue is sent as a 0..1 fraction; for example, 180° becomes 0.5.
        final String h = String.valueOf(hsv[0] / 360).replace(',', '.');
        final String s = String.valueOf(hsv[1]).replace(',', '.');
        final String v = String.valueOf(hsv[2]).replace(',', '.');
        // Transition time goes from milliseconds to seconds; for example, 400 becomes "0.4".
        MainActivity mainActivity = MainActivity.getInstance();
        // Without a MainActivity instance the transition is 0, sent as "0.0".
        final double transTime = (mainActivity != null ? mainActivity.getDefaultTransitionTime() : 0) / 1000.0;
        // Colors arrive continuously while the picker is dragged, so they go out without the
        // haptic feedback of the other card commands. The results are ignored.
        module.control(String.format("%s/%s,%s,%s,%s",
                "Control.ColorHsb",
                Uri.encode(h),
                Uri.encode(s),
                Uri.encode(v),
                Uri.encode(String.valueOf(transTime))), new RequestCallback() {
            @Override
            public void onRequestSuccess(RequestResult result) {

            }

            @Override
            public void onRequestError(RequestResult result) {

            }
        });
    }
}
