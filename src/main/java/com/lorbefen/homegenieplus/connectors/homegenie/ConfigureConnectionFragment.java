/*
 * Collects the server address and the WebSocket and SSL options, writes them into a
 * ConnectorSettings and opens a ServerConnectFragment dialog that tries the connection. On success
 * the settings are registered with HomeGenieManager and the hosting ConfigureActivity moves on to
 * module selection with the connected Control; on failure a snackbar offers a retry. When the
 * arguments carry a "settings" entry, the fields are prefilled and a connection starts without a
 * click. The fragment casts its host to ConfigureActivity, so it works only inside that activity.
 */
package com.lorbefen.homegenieplus.connectors.homegenie;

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
import com.lorbefen.homegenie.core.connectors.HomeGenieServer;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenieplus.R;
import com.google.android.material.snackbar.Snackbar;

public class ConfigureConnectionFragment extends Fragment {

    private Handler handyHandler;
    private View rootView;
    private Button confirmButton;
    private EditText ipAddress;
    private CheckBox useWebSocket;
    private CheckBox useSsl;
    private CheckBox acceptAllSsl;

    private Settings.ConnectorSettings settings;

    /**
     * The confirm button doubles as a busy flag: it is disabled while a connect dialog is pending,
     * so further clicks return early. The landing flag (true only for the automatic connect) skips
     * this guard, so the automatic attempt runs even when the button is disabled.
     */
    private void connectServer(boolean landing) {

        if (!confirmButton.isEnabled() && !landing) return;
        confirmButton.setEnabled(false);

        settings
            .set("SERVER_ADDRESS", ipAddress.getText().toString())
            .set("SERVER_USE_WEBSOCKET", useWebSocket.isChecked())
            .set("SERVER_USE_SSL", useSsl.isChecked())
            .set("SERVER_SSL_ACCEPT_ALL", acceptAllSsl.isChecked());

        ServerConnectFragment frag = new ServerConnectFragment();
        frag.setSettings(settings);
        frag.setConnectCallback((Control hgControl, boolean connected) -> {

            // Re-enabling is posted to the main-looper handler, so the widget is touched on the UI
            // thread whichever thread runs the callback.
            handyHandler.post(() -> confirmButton.setEnabled(true));

            // The connector must be registered before the next step, because
            // ConfigureModulesFragment looks it up by settings.serviceId while building its list.
            if (connected) {

                // set connector class name
                settings.className = HomeGenieServer.class.getCanonicalName();
                // Register the connector with its settings
                HomeGenieManager.getInstance().addConnector(settings);
                // Proceed on next step, module list
                ((ConfigureActivity)getContext()).showConfigureModules(hgControl, settings);

            } else {

                // Notify connection failure with a snackbar offering a retry
                handyHandler.post(() -> {
                    // Retry goes through the same button guard; the re-enable posted above is
                    // queued first, so the retry is not ignored.
                    Snackbar.make(rootView, "Connection failed!", Snackbar.LENGTH_LONG)
                            .setAction("Retry", view -> connectServer(false))
                            .show();
                });
            }
        });
        frag.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        // Uses the child fragment manager, so the dialog belongs to this fragment rather than to
        // the activity.
        frag.show(getChildFragmentManager(), "connect");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate and set up the view only once
        if (rootView == null) {

            // The view is built once and kept, so coming back from the modules step reuses the
            // same widgets and values, and the automatic connect does not run again.
            rootView = inflater.inflate(R.layout.fragment_homegenie_configure_connection, container, false);

            handyHandler = new Handler(Looper.getMainLooper());
            ipAddress = rootView.findViewById(R.id.ip_address);
            useWebSocket = rootView.findViewById(R.id.use_websocket);
            useSsl = rootView.findViewById(R.id.use_ssl);
            acceptAllSsl = rootView.findViewById(R.id.accept_all_ssl);
            // confirm (connect to server)
            confirmButton = rootView.findViewById(R.id.button_confirm);
            confirmButton.setOnClickListener((View v) -> {
                connectServer(false);
            });
            // Starts disabled; filling in a non-empty stored address below fires afterTextChanged,
            // which enables it again.
            confirmButton.setEnabled(false);
            TextView versionTextView = rootView.findViewById(R.id.homegenie_logo_version);
            versionTextView.setText("\u00b7 server");

            ipAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The button is enabled exactly when the address field holds some text.
                    if (s.toString().isEmpty()) confirmButton.setEnabled(false);
                    else confirmButton.setEnabled(true);
                }
            });

            // Trigger automatic connection if "settings" are passed as argument
            boolean silentAutoConnect = false;
            Bundle extras = getArguments();
            // ConfigureActivity passes its intent extras as this fragment's arguments, so this key
            // comes from the launching intent.
            if (extras != null && extras.containsKey("settings")) {
                settings = (Settings.ConnectorSettings) extras.getSerializable("settings");
                silentAutoConnect = true;
            } else {
                settings = new Settings.ConnectorSettings();
                // A new connection defaults to WebSocket on and every other option unchecked.
                settings.set("SERVER_USE_WEBSOCKET", true);
            }

            // Restore previous settings and state
            ipAddress.setText( settings.getString("SERVER_ADDRESS") );
            // Moves the cursor to the end of the prefilled address.
            ipAddress.setSelection(ipAddress.getText().length());
            useWebSocket.setChecked( settings.getBool("SERVER_USE_WEBSOCKET") );
            useSsl.setChecked( settings.getBool("SERVER_USE_SSL") );
            acceptAllSsl.setChecked( settings.getBool("SERVER_SSL_ACCEPT_ALL") );

            if (silentAutoConnect) {
                // configured connection, trigger silent connect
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
        // Overwrites the stored password every time the fragment resumes, including after a return
        // from the modules step.
        settings.set("SERVER_PASSWORD", "");
    }

}
