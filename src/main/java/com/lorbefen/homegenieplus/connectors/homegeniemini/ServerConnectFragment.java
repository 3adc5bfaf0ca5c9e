/*
 * Shows a dialog that connects a Control to a server using connector settings and reports the
 * result once through a callback. The view is built once, in onCreateView, and its fields are
 * filled from the settings. Each onResume calls connectionCheck, which configures the Control and
 * connects asynchronously. On success the callback gets true and the dialog closes; a 401 shows
 * the login form for a retry; any other error, or the cancel button, reports false. Settings must
 * be supplied before the view is created, because onCreateView reads them directly.
 */
package com.lorbefen.homegenieplus.connectors.homegeniemini;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.lorbefen.homegenie.client.Control;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;

public class ServerConnectFragment
    extends AppCompatDialogFragment
{
    /**
     * Receives the Control that was used for the attempt and whether the connection succeeded.
     */
    public interface ServerConnectCallback
    {
        void onServerConnected(Control control, boolean isSuccessful );
    }

    private Settings.ConnectorSettings settings;
    private Control hgControl;
    private TextView titleText;
    private TextView usernameText;
    private TextView passwordText;
    private View rootView;
    /**
     * Cleared right after each report, so success, abort and onDismiss together deliver at most
     * one outcome per callback set.
     */
    private ServerConnectCallback connectCallback;

    /**
     * Reports failure, then closes the dialog; dismissAllowingStateLoss lets this run from an
     * asynchronous result even after the instance state has been saved.
     */
    private void connectionAbort()
    {
        if (connectCallback != null) {
            connectCallback.onServerConnected(hgControl, false);
            connectCallback = null;
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Catches any dismissal that has not reported yet; after a success or abort the callback
        // is already null, so nothing is reported twice.
        if (connectCallback != null) {
            connectCallback.onServerConnected(hgControl, false);
            connectCallback = null;
        }
    }

    /**
     * Hides the login form, pauses the main activity if one exists, then starts an asynchronous
     * connect whose outcome arrives in the callbacks below.
     */
    private void connectionCheck()
        throws InterruptedException
    {
        titleText.setText(R.string.common_connecting_title);
        rootView.findViewById(R.id.container_login).setVisibility(View.GONE);
        if (MainActivity.getInstance() != null)MainActivity.getInstance().setPaused();
        // The confirm button stores the typed username and password in settings before calling
        // this, so a retry uses the new credentials.
        hgControl.setServer(settings.getString("SERVER_ADDRESS"), settings.getString("SERVER_USERNAME"), settings.getString("SERVER_PASSWORD"), settings.getBool("SERVER_USE_SSL"), settings.getBool("SERVER_SSL_ACCEPT_ALL"));
        hgControl.connect(new Control.DataUpdatedCallback() {
            @Override
            public void onRequestError(Control.ApiRequestResult result) {
                Log.d("CONNECT ERROR", "CODE: " + result.StatusCode);
                // A 401 keeps the dialog open and shows the login form; any other code fails the
                // attempt, e.g. 500 leads to connectionAbort and onServerConnected(control,
                // false).
                switch (result.StatusCode) {
                case 401:
                    titleText.setText(R.string.connector_homegenie_server_popup_authentication_required);
                    rootView.findViewById(R.id.container_login).setVisibility(View.VISIBLE);
                    break;
                default:
                    connectionAbort();
                    break;
                }
            }
            @Override
            public void onRequestSuccess() {
                if (connectCallback != null) {
                    connectCallback.onServerConnected(hgControl, true);
                    connectCallback = null;
                }
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public ServerConnectFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Restores the settings saved in onSaveInstanceState, because fields are lost when the
        // fragment is re-created.
        if (savedInstanceState != null) {
            setSettings((Settings.ConnectorSettings) savedInstanceState.getSerializable("settings"));
        }
        // Inflating only when rootView is null keeps one view and one set of listeners across
        // repeated onCreateView calls.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_homegenie_server_connect, container, false);
            titleText = rootView.findViewById(R.id.title);
            Button confirmButton = rootView.findViewById(R.id.login_ok);
            Button cancelButton = rootView.findViewById(R.id.login_cancel);
            // Load login credentials from current settings
            usernameText = rootView.findViewById(R.id.username);
            usernameText.setText(settings.getString("SERVER_USERNAME"));
            passwordText = rootView.findViewById(R.id.password);
            passwordText.setText(settings.getString("SERVER_PASSWORD"));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    connectionAbort();
                }
            });
            confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Writes the edited credentials back into settings first, so connectionCheck
                    // reads them.
                    settings.set("SERVER_USERNAME", usernameText.getText().toString())
                            .set("SERVER_PASSWORD", passwordText.getText().toString());
                    try {
                        connectionCheck();
                    } catch (InterruptedException ignored) {
                    }
                }
            });
        }
        // Back presses and outside touches can't close the dialog; it closes only through cancel,
        // success or an error.
        setCancelable(false);

        // A fresh Control is created on every onCreateView, replacing any earlier one.
        hgControl = new Control();
        // Overrides the username filled in above: the saved name when it is non-empty, otherwise
        // the default "admin".
        if (settings != null && !settings.getString("SERVER_USERNAME").isEmpty()) {
            usernameText.setText(settings.getString("SERVER_USERNAME"));
        } else {
            // DEFAULT USERNAME
            usernameText.setText("admin");
        }

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try {
            // Any exception from pausing is ignored so the lifecycle call always completes.
            hgControl.pause();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Runs on every resume, so coming back to the dialog starts a new connection attempt.
            connectionCheck();
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets onCreateView restore the settings after the fragment is re-created.
        outState.putSerializable("settings", settings);
        // known issue workaround
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Must be set before the dialog is shown, or no outcome is reported.
     */
    public void setConnectCallback(ServerConnectCallback callback)
    {
        connectCallback = callback;
    }

    public void setSettings(Settings.ConnectorSettings settings)
    {
        this.settings = settings;
    }
}
