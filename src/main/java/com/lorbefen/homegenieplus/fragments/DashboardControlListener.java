/*
 * Forwards Material Slider change callbacks into a static handler of the bottom-sheet fragment,
 * passing the stored fragment along because the handler is static and has no instance of its own.
 */
package com.lorbefen.homegenieplus.fragments;

import com.google.android.material.slider.Slider;

// Hands each value change of the level slider to DashboardControlBottomSheetDialogFragment.onSliderValueChanged.
public final class DashboardControlListener implements Slider.OnChangeListener {
    public final DashboardControlBottomSheetDialogFragment fragment;

    public DashboardControlListener(DashboardControlBottomSheetDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromTouch) {
        // fromTouch is Material's fromUser flag: true when the user moved the thumb, false when
        // code set the value.
        DashboardControlBottomSheetDialogFragment.onSliderValueChanged(this.fragment, slider, value, fromTouch);
    }
}
