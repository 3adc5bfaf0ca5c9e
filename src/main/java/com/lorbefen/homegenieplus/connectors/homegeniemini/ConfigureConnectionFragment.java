/*
 * Provides the first wizard step, where the user enters the server address and the websocket
 * option. If a "settings" argument is present its values prefill the form and a connection starts
 * at once; otherwise defaults are used. connectServer copies the fields into the settings and
 * shows a ServerConnectFragment dialog. On success its callback registers the connector and asks
 * ConfigureActivity to show the device step; on failure it offers a retry snackbar.
 */
package com.lorbefen.homegenieplus.connectors.homegeniemini;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lorbefen.homegenie.client.Control;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.HomeGenieMini;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenieplus.R;
import com.google.android.material.snackbar.Snackbar;

public class ConfigureConnectionFragment extends Fragment {

    private View rootView;
    private EditText ipAddress;
    private CheckBox useWebSocket;
    private Button confirmButton;
    private Handler handyHandler;
    private Settings.ConnectorSettings settings;

    public ConfigureConnectionFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built only once and then reused. When the fragment returns from the back
        // stack, its fields and settings are kept and the auto-connect does not run again.
        if (rootView == null) {
            boolean autoConnect = false;
            rootView = inflater.inflate(R.layout.fragment_homegenie_configure_connection, container, false);
            handyHandler = new Handler(Looper.getMainLooper());

            ipAddress = rootView.findViewById(R.id.ip_address);
            useWebSocket = rootView.findViewById(R.id.use_websocket);
            confirmButton = rootView.findViewById(R.id.button_confirm);

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectServer(false);
                }
            });

            // The button starts disabled. The setText on the address below triggers the watcher,
            // so a prefilled non-empty address enables it.
            confirmButton.setEnabled(false);
            TextView versionTxt = rootView.findViewById(R.id.homegenie_logo_version);
            versionTxt.setText("\u00b7 mini");

            ipAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().isEmpty()) {
                        confirmButton.setEnabled(false);
                    } else {
                        confirmButton.setEnabled(true);
                    }
                }
            });

            Bundle args = getArguments();
            // Arguments carrying settings mean an existing connector is being reconfigured, so the
            // connection starts without a click.
            if (args != null && args.containsKey("settings")) {
                settings = (Settings.ConnectorSettings)args.getSerializable("settings");
                autoConnect = true;
            } else {
                // defaults
                settings = new Settings.ConnectorSettings();
                // New connectors default to using a websocket.
                settings.set("SERVER_USE_WEBSOCKET", true);
            }

            ipAddress.setText(settings.getString("SERVER_ADDRESS"));
            // Puts the cursor after the prefilled address.
            ipAddress.setSelection(ipAddress.getText().length());
            useWebSocket.setChecked(settings.getBool("SERVER_USE_WEBSOCKET"));

            if (autoConnect) {
                // Forced, so the attempt runs even if the button stayed disabled because the saved
                // address was empty.
                connectServer(true);
            }
        }

        return rootView;
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        ((ConfigureActivity)getActivity()).setStepTitle(R.string.connector_homegenie_server_setup_title);
        // Every time this step becomes visible, including when the user comes back from the device
        // step, the stored password is emptied.
        settings.set("SERVER_PASSWORD", "");

    }

    private void connectServer(boolean force) {
        // An unforced call does nothing while the button is disabled. That happens both when the
        // address is empty and while an attempt is running, since the next line disables it.
        if (!confirmButton.isEnabled() && !force) return;

        confirmButton.setEnabled(false);

        settings.set("SERVER_ADDRESS", ipAddress.getText().toString())
                .set("SERVER_USE_WEBSOCKET", useWebSocket.isChecked());

        ServerConnectFragment serverConnectFragment = new ServerConnectFragment();
        serverConnectFragment.setSettings(settings);
        serverConnectFragment.setConnectCallback(new ServerConnectFragment.ServerConnectCallback() {
            @Override
            public void onServerConnected(Control controlInterface, boolean result) {
                // The button is re-enabled through the main-looper handler whatever the result,
                // which allows a new attempt.
                handyHandler.post(() -> confirmButton.setEnabled(true) );
                if (result) {
                    // On success the settings are tagged with the HomeGenieMini class name and
                    // registered. The wizard then moves to the device step with the connected
                    // control.
                    settings.className = HomeGenieMini.class.getCanonicalName();
                    HomeGenieManager.getInstance().addConnector(settings);
                    ((ConfigureActivity)getContext()).showConfigureDevice(controlInterface, settings);
                } else {
                    handyHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(rootView, "Connection failed!", Snackbar.LENGTH_LONG)
                                    .setAction("Retry", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Retry is not forced, so it only reconnects if the
                                            // address is still non-empty.
                                            connectServer(false);
                                        }
                                    }).show();
                        }
                    });
                }
            }
        });
        serverConnectFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        // Using the child fragment manager ties the connect dialog to this fragment.
        serverConnectFragment.show(getChildFragmentManager(), "connect");
    }
}
