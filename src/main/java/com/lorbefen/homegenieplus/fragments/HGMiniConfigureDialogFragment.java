/*
 * Dialog that collects a new name, Wi-Fi SSID and password for a Bluetooth device and hands them
 * to a listener. setDevice and setListener supply the device and the callback before the dialog is
 * shown. The SSID is prefilled from the current Wi-Fi connection when it can be read, and three
 * text validators gate the configure button through one shared listener. Pressing configure hides
 * the form, shows a spinner, calls the listener and dismisses the dialog five seconds later.
 */
package com.lorbefen.homegenieplus.fragments;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.Util;

public class HGMiniConfigureDialogFragment extends AppCompatDialogFragment {

    public interface HgMiniConfigureDialogListener {
        void onConfigure(BluetoothDevice selectedDevice, String newName, String ssid, String pass);
    }

    private View rootView;
    private BluetoothDevice device;
    private HgMiniConfigureDialogListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The device and listener are plain fields and are not kept in the saved state, so a
        // dialog recreated from saved state dismisses itself.
        if (savedInstanceState != null) dismiss();

        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_dialog_connect_hg_mini, container, false);

        // Hide Progress
        ProgressBar connectSpinner = rootView.findViewById(R.id.connect_spinner);
        connectSpinner.setVisibility(View.GONE);

        // Configuration Step, Device address and name

        EditText deviceName = rootView.findViewById(R.id.device_name);
        TextView deviceAddress = rootView.findViewById(R.id.device_address);

        if (device != null) {
            deviceAddress.setText(device.getAddress());
            deviceName.setText(device.getName());
        }

        // Configuration Step, Wifi SSID

        EditText wifiSsid = rootView.findViewById(R.id.wifi_ssid);
        WifiManager wifiManager = (WifiManager) rootView.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID();
        // Wi-Fi reports an SSID in double quotes when it decodes as UTF-8, and the quotes are
        // stripped, e.g. "Home" becomes Home. The length check stops a lone quote character from
        // being cut.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) ssid = ssid.substring(1, ssid.length() - 1);

        // Android reports <unknown ssid> when the SSID cannot be read, for example without
        // location permission. A known SSID fills the field and locks it. Otherwise the field
        // stays editable, location permission is requested with code 10 and a hint is shown.
        if (!ssid.equals("<unknown ssid>")) {
            wifiSsid.setText(ssid);
            wifiSsid.setEnabled(false);
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
            Toast.makeText(rootView.getContext(), "Enable Location in order to get SSID automatically.", Toast.LENGTH_LONG).show();
        }

        // Configuration Step, Wifi pass
        EditText wifiPass = rootView.findViewById(R.id.wifi_password);

        // Buttons
        Button cancelButton = rootView.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(v -> dismiss());
        Button connectButton = rootView.findViewById(R.id.button_configure);
        connectButton.setOnClickListener(v -> {
            connectSpinner.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.configuration_form).setVisibility(View.GONE);
            rootView.findViewById(R.id.buttons_container).setVisibility(View.GONE);
            // Dismissal is scheduled before the listener runs and allows state loss, so it still
            // runs if the state has already been saved. The listener must be set before this
            // button is pressed.
            rootView.postDelayed(() -> dismissAllowingStateLoss(), 5000);
            listener.onConfigure(device, deviceName.getText().toString(), wifiSsid.getText().toString(), wifiPass.getText().toString());
        });

        // Input validation

        Util.TextValidator deviceNameValidator = new Util.TextValidator(deviceName) {
            @Override
            public boolean validate(EditText field, String text) {
                boolean valid = false;
                // The pattern uses *, so it also matches an empty name, and emptiness is checked
                // separately. Example: Hall-1 passes, Hall#1 fails the pattern, and an empty name
                // fails the length check.
                if (!text.matches("^[a-zA-Z0-9 _.-]*$"))
                {
                    field.setError("Only letters, numbers, space, '-', '_' and '.' are allowed.");
                }
                else if (text.length() < 1)
                {
                    field.setError("Enter at least one character.");
                }
                else
                {
                    valid = true;
                    field.setError(null);
                }
                return valid;
            }
        };
        Util.TextValidator ssidValidator = new Util.TextValidator(wifiSsid) {
            @Override
            public boolean validate(EditText field, String text) {
                boolean valid = false;
                // Requires at least two characters, so a one-character SSID is rejected.
                if (text.length() < 2) {
                    field.setError("Enter at least two characters.");
                }else {
                    valid = true;
                    field.setError(null);
                }
                return valid;
            }
        };
        Util.TextValidator wifiPasswordValidator = new Util.TextValidator(wifiPass) {
            @Override
            public boolean validate(EditText field, String text) {
                boolean valid = false;
                if (text.length() < 1) {
                    field.setError("Enter at least one character.");
                }else {
                    valid = true;
                    field.setError(null);
                }
                return valid;
            }
        };

        // Shared by all three validators. Any invalid field disables the button, while a valid one
        // re-evaluates all three, so the button is enabled only when every field passes.
        validatorListener = new Util.TextValidatorListener() {
            @Override
            public void onInvalid() {
                connectButton.setEnabled(false);
            }

            @Override
            public void onValid() {
                connectButton.setEnabled(deviceNameValidator.validate() && ssidValidator.validate() && wifiPasswordValidator.validate());
            }
        };

        deviceNameValidator.setListener(validatorListener);
        ssidValidator.setListener(validatorListener);
        wifiPasswordValidator.setListener(validatorListener);

        return rootView;
    }

    @Override
    public void onResume() {
        // Sets the button's initial state from the current field contents before any typing.
        validatorListener.onValid();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adds a marker entry to the saved state; onCreateView dismisses the dialog whenever saved
        // state comes back.
        outState.putSerializable("savedState", true);
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setListener(HgMiniConfigureDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Assigned in onCreateView; onResume relies on that having run first.
     */
    private Util.TextValidatorListener validatorListener;
}
