/*
 * Shows a non-cancelable dialog that connects a Control client to the server described by the
 * connector settings, then reports the outcome through ServerConnectCallback. Each resume runs
 * connectionCheck with the stored address, credentials and SSL flags. A 401 reveals the login
 * form, whose OK button writes the typed username and password back into settings and retries,
 * while any other error or the cancel button aborts. Success, abort and dismissal all report
 * through the same callback field, which is cleared after the first report so later paths stay
 * silent. Settings must be set before the view is built and are carried across recreation through
 * the saved state bundle.
 */
package com.lorbefen.homegenieplus.connectors.homegenie;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.lorbefen.homegenie.client.Control;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;

public class ServerConnectFragment extends AppCompatDialogFragment {

    private ServerConnectCallback connectCallback;
    private View rootView;
    private Control hgControl;
    private TextView titleText, usernameText, passwordText;

    /**
     * Connection parameters read by key; the login form's OK button edits them in place with the
     * typed credentials.
     */
    private Settings.ConnectorSettings settings;

    public ServerConnectFragment() {

    }

    public interface ServerConnectCallback {
        void onServerConnected(Control hgControl, boolean success);
    }

    public void setSettings(Settings.ConnectorSettings opts) {
        settings = opts;
    }

    public void setConnectCallback(ServerConnectCallback connectCallback) {

        this.connectCallback = connectCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After recreation the settings come back from the bundle written in onSaveInstanceState
        // under the same "settings" key, replacing any value set earlier.
        if (savedInstanceState != null) {
            Settings.ConnectorSettings settings = (Settings.ConnectorSettings) savedInstanceState.getSerializable("settings");
            setSettings(settings);
        }

        // Views and listeners are built only once per fragment instance; a later call reuses the
        // existing root view.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_homegenie_server_connect, container, false);

            titleText = rootView.findViewById(R.id.title);

            Button login_ok, login_cancel;
            login_ok = rootView.findViewById(R.id.login_ok);
            login_cancel = rootView.findViewById(R.id.login_cancel);

            usernameText = rootView.findViewById( R.id.username );
            usernameText.setText(settings.getString("SERVER_USERNAME"));
            passwordText = rootView.findViewById( R.id.password );
            passwordText.setText(settings.getString("SERVER_PASSWORD"));

            login_cancel.setOnClickListener((View loginView) -> {
                connectionAbort();
            });
            login_ok.setOnClickListener((View loginView) -> {
                settings.set("SERVER_USERNAME", usernameText.getText().toString())
                        .set("SERVER_PASSWORD", passwordText.getText().toString());
                connectionCheck();

            });
        }

        // Back presses and outside taps can't close the dialog, so it only ends through the cancel
        // button or a connection result.
        setCancelable(false);

        // A fresh client is created on each view creation, and this instance is the one handed to
        // the callback.
        hgControl = new Control();

        // An empty stored username is shown as "admin". For example, SERVER_USERNAME "" puts
        // "admin" in the field, while settings keep "" until OK is pressed.
        if (settings != null && !settings.getString("SERVER_USERNAME").isEmpty()) usernameText.setText(settings.getString("SERVER_USERNAME"));
        else usernameText.setText("admin");

        return rootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // Reports failure only if no result has been reported yet, since success and abort both
        // clear the callback first.
        if (connectCallback != null) {
            connectCallback.onServerConnected(hgControl, false);
            connectCallback = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Any exception from pausing the client is swallowed so the lifecycle call completes.
            hgControl.pause();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume, including the first, retries the connection with the current settings.
        connectionCheck();
    }

    private void connectionCheck() {

        titleText.setText(R.string.common_connecting_title);
        // The login form stays hidden while a request is in progress and reappears only on a 401.
        rootView.findViewById(R.id.container_login).setVisibility(View.GONE);

        if (MainActivity.getInstance() != null)
            MainActivity.getInstance().setPaused();

        hgControl.setServer(settings.getString("SERVER_ADDRESS"),
                settings.getString("SERVER_USERNAME"),
                settings.getString("SERVER_PASSWORD"),
                settings.getBool("SERVER_USE_SSL"),
                settings.getBool("SERVER_SSL_ACCEPT_ALL"));

        hgControl.connect(new Control.DataUpdatedCallback() {
            @Override
            public void onRequestError(Control.ApiRequestResult result) {
                Log.d("CONNECT ERROR", "CODE: "+result.StatusCode);
                // 401 means the credentials were rejected, so the user is asked for new ones
                // instead of the dialog aborting.
                if (result.StatusCode == 401) {

                    titleText.setText(R.string.connector_homegenie_server_popup_authentication_required);
                    rootView.findViewById(R.id.container_login).setVisibility(View.VISIBLE);

                } else {
                    // any other error...
                    connectionAbort();

                }
            }

            @Override
            public void onRequestSuccess() {
                // Clearing the callback before dismissing keeps onDismiss from reporting a second,
                // failed result.
                if (connectCallback != null) {
                    connectCallback.onServerConnected(hgControl, true);
                    connectCallback = null;
                }
                dismissAllowingStateLoss();
            }
        });
    }

    private void connectionAbort() {

        if (connectCallback != null) {
            connectCallback.onServerConnected(hgControl, false);
            connectCallback = null;
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putSerializable("settings", settings);
        // workaround for a framework bug
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
