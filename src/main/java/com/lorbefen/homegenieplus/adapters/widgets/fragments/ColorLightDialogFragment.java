/*
 * Shows a color picker dialog that reports each picked color to a listener as it changes, tagged
 * with a caller-supplied context tag. The caller calls setCurrentColor and setListener before
 * showing the dialog; the picker starts at that original color. Cancel sends the original color
 * back to undo the live changes, and OK just closes the dialog. A picture button lets the user
 * pick an image as the palette, and a palette button switches back to the HSV wheel. When the
 * dialog is recreated from saved state, it restores the tag and color but dismisses itself on
 * resume.
 */
package com.lorbefen.homegenieplus.adapters.widgets.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatImageButton;

import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.Util;
import com.skydoves.colorpickerview.ActionMode;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;
import com.skydoves.colorpickerview.sliders.BrightnessSlideBar;

import java.io.IOException;
import java.io.InputStream;

public class ColorLightDialogFragment extends AppCompatDialogFragment
{
    /**
     * Request code that onActivityResult checks to tell the image picker's reply apart from other
     * results.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    private View rootView;
    private ColorPickerView pickerView;
    private String dialogTitle = "Set color";
    /**
     * Seeds the picker's initial color and is sent back on cancel; kept across recreation through
     * the saved state.
     */
    private int originalColor;
    private String contextTag;
    private ColorDialogListener listener;
    /**
     * Set by updateColor so the color listener ignores the one event that the programmatic change
     * raises; that event clears it again.
     */
    private boolean isInternalEvent;
    /**
     * Only true when the view was built from saved state; onResume then closes the dialog, because
     * the listener is not saved and cannot be restored.
     */
    private boolean wasSavedInstance;
    /**
     * Last color reported to the listener, used to drop repeated events with the same color;
     * starts at 0.
     */
    private int currentColor;

    /**
     * The document picker is launched only when Util.ensureExternalStoragePermissionGranted
     * returns true; otherwise this call does nothing.
     */
    private void setPickerImage()
    {
        if (Util.ensureExternalStoragePermissionGranted(getActivity())) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            // Persistable grant requested here so onActivityResult can call
            // takePersistableUriPermission on the returned URI.
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_IMAGE_REQUEST);
        }
    }

    public void setDialogTitle(String dialogTitle)
    {
        this.dialogTitle = dialogTitle;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setWindowAnimations(
                R.style.DialogAnimation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful reply to this request that carries a URI changes the palette; a
        // cancelled pick leaves the current palette as it is.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            if (getContext() != null) getContext().getContentResolver().takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                Bitmap picture = BitmapFactory.decodeStream(in);
                BitmapDrawable drawable = new BitmapDrawable(this.getResources(), picture);
                pickerView.setPaletteDrawable(drawable);
                AppCompatImageButton pictureBtn = rootView.findViewById(R.id.button_picture);
                AppCompatImageButton paletteBtn = rootView.findViewById(R.id.button_palette);
                // Hides the picture button and shows the palette button, so the user can switch
                // back to the HSV wheel.
                pictureBtn.setVisibility(View.GONE);
                paletteBtn.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // On recreation the tag and original color come from the bundle; the flag makes onResume
        // dismiss the dialog.
        if (savedInstanceState != null) {
            wasSavedInstance = true;
            contextTag = savedInstanceState.getString("contextTag");
            originalColor = savedInstanceState.getInt("originalColor");
        }

        // The inflated view is kept and reused, so the listeners and picker setup run only once
        // for each fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.widget_colorlight_dialog, container, false);
            AppCompatImageButton pictureBtn = rootView.findViewById(R.id.button_picture);
            pictureBtn.setOnClickListener(view -> setPickerImage());
            AppCompatImageButton paletteBtn = rootView.findViewById(R.id.button_palette);
            paletteBtn.setOnClickListener(view -> {
                pickerView.setHsvPaletteDrawable();
                paletteBtn.setVisibility(View.GONE);
                pictureBtn.setVisibility(View.VISIBLE);
            });Button okBtn = rootView.findViewById(R.id.button_ok);
            // Leaves the last live color applied; clearing the listener stops any later picker
            // events from reaching the caller.
            okBtn.setOnClickListener(v -> {
                this.dismissAllowingStateLoss();
                listener = null;
            });
            Button cancelBtn = rootView.findViewById(R.id.button_cancel);
            // Undoes the live previews, e.g. with tag "A" and original red, the listener gets
            // onColorChanged("A", red) before the dialog closes.
            cancelBtn.setOnClickListener(v -> {
                if (listener != null) listener.onColorChanged(contextTag, originalColor);
                this.dismissAllowingStateLoss();
            });
            pickerView = rootView.findViewById(R.id.colorPickerView);
            BrightnessSlideBar bsb = rootView.findViewById(R.id.brightnessSlideBar);
            pickerView.attachBrightnessSlider(bsb);
            pickerView.setActionMode(ActionMode.ALWAYS);
            pickerView.setInitialColor(originalColor);
            pickerView.setColorListener((ColorEnvelopeListener)(envelope, fromUser) -> {
                // skip the event raised by updateColor()
                if (isInternalEvent) {
                    isInternalEvent = false;
                    return;
                }
                // Reports only a non-white color that differs from the last one reported; e.g. two
                // events in a row with the same color send one notification.
                if (pickerView.getColor() != Color.WHITE && listener != null && currentColor != pickerView.getColor()) {
                    currentColor = pickerView.getColor();
                    listener.onColorChanged(contextTag, currentColor);
                }
            });
            TextView title = rootView.findViewById(R.id.title);
            title.setText(dialogTitle);
        }
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (wasSavedInstance) {
            this.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored with putSerializable but read back with getString, which works because a String
        // is stored.
        outState.putSerializable("contextTag", contextTag);
        outState.putInt("originalColor", originalColor);
    }

    /**
     * Stores the address as the context tag sent with every callback; it must run before
     * onCreateView, which seeds the picker with originalColor.
     */
    public void setCurrentColor(String moduleAddress, int currentColor)
    {
        this.contextTag = moduleAddress;
        this.originalColor = currentColor;
    }

    public void setListener(ColorDialogListener listener)
    {
        this.listener = listener;
    }

    /**
     * Moves the picker without echoing the change back to the listener; before the view exists it
     * does nothing.
     */
    public void updateColor(int color)
    {
        if (pickerView != null) {
            isInternalEvent = true;
            pickerView.setInitialColor(color);
        }
    }

    public interface ColorDialogListener {
        void onColorChanged(String contextTag, int value);
    }

}
