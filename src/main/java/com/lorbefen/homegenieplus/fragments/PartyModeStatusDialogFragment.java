/*
 * Toggles an AudioProcessor and shows party-mode state. setBindings must run before the dialog is
 * shown; onCreateView then toggles the processor once and shows its state. audioListener receives
 * the processor's callbacks: enabling records the start time, every colour goes to emitColor,
 * which sends a control command to each flagged light, and an error disables processing. While the
 * dialog is resumed, a main-thread handler refreshes the time left every second from enabledTime
 * and timeLimitMinutes. Integer.MAX_VALUE means no limit.
 */
package com.lorbefen.homegenieplus.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.audio.AudioProcessor;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Toggles party mode each time it is shown: the bound AudioProcessor is enabled when idle and
 * disabled when running. While it runs, every light flagged "Widget.Preference.AudioLight" follows
 * the colour of the sound. The dialog shows the state and, with a time limit, the time left and an
 * "extend" button. Changes are reported through the PartyModeStatusDialogListener, whose calls may
 * come from a background thread.
 */
public class PartyModeStatusDialogFragment extends AppCompatDialogFragment {

    public interface PartyModeStatusDialogListener {
        void onPartyModeEnabled();
        void onPartyModeExtend();
        void onPartyModeDisabled();
        void onError(String errorMessage);
    }

    private static final String AUDIO_LIGHT_PARAMETER = "Widget.Preference.AudioLight";
    /**
     * Colours are emitted at most every 250 ms, so each one fades in over that time (seconds).
     */
    private static final String AUDIO_LIGHT_TRANSITION = "0.25";

    /**
     * Integer.MAX_VALUE means no limit: the extend button is hidden and the no-limit text is shown
     * instead of a countdown.
     */
    private int timeLimitMinutes;
    private AudioProcessor audioProcessor;
    private PartyModeStatusDialogListener listener;

    /**
     * Ensures that a repeated onCreateView on the same instance does not toggle the processor a
     * second time.
     */
    private boolean toggled;
    /**
     * Set from SystemClock.elapsedRealtime when processing starts; refreshTimeLeft measures the
     * remaining time from it.
     */
    private long enabledTime;
    private TextView statusText;
    private TextView timeLeftText;
    private View extendButton;
    private Handler handler;

    /**
     * Reposts itself every second; onPause removes it, so the loop runs only while the dialog is
     * resumed.
     */
    private final Runnable timeLeftRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTimeLeft();
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Light commands are sent without waiting for a result, and failures are dropped.
     */
    private final RequestCallback ignoreResult = new RequestCallback() {
        @Override
        public void onRequestSuccess(RequestResult result) {
        }

        @Override
        public void onRequestError(RequestResult result) {
        }
    };

    /**
     * Outlives the dialog: the processor keeps it until it is disabled.
     */
    private final AudioProcessor.AudioProcessorListener audioListener = new AudioProcessor.AudioProcessorListener() {
        @Override
        public void onSoundColorEmit(float[] hsv) {
            emitColor(hsv);
        }

        @Override
        public void onProcessingEnable() {
            enabledTime = SystemClock.elapsedRealtime();
            listener.onPartyModeEnabled();
        }

        @Override
        public void onProcessingDisable() {
            listener.onPartyModeDisabled();
        }

        @Override
        public void onError(Exception e) {
            listener.onError(e.getLocalizedMessage());
            // After reporting, processing is stopped so the error does not repeat on every colour.
            audioProcessor.disable();
        }
    };

    public PartyModeStatusDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Without this call audioProcessor stays null and onCreateView dismisses the dialog.
     */
    public void setBindings(int timeLimitMinutes, AudioProcessor audioProcessor, PartyModeStatusDialogListener listener) {
        this.timeLimitMinutes = timeLimitMinutes;
        this.audioProcessor = audioProcessor;
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_party_mode_status, container, false);

        statusText = rootView.findViewById(R.id.party_mode_status);
        timeLeftText = rootView.findViewById(R.id.party_mode_time_left);
        extendButton = rootView.findViewById(R.id.button_extend);
        // Extend only notifies the listener and closes; the dialog itself changes neither the
        // limit nor enabledTime.
        extendButton.setOnClickListener(v -> {
            listener.onPartyModeExtend();
            dismiss();
        });
        rootView.findViewById(R.id.button_close).setOnClickListener(v -> dismiss());

        // The bindings are not kept across recreation, and the toggle must happen only once.
        if (audioProcessor == null) {
            // Posted so the dismissal runs after view creation; state loss is allowed because it
            // can run after the state has been saved.
            rootView.post(this::dismissAllowingStateLoss);
        } else if (!toggled) {
            toggled = true;
            togglePartyMode();
        }
        // Runs after the toggle, so it shows the new state; a failed enable has reset isEnabled
        // and shows as disabled.
        refreshStatus();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is created once on the main looper and reused across resumes.
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        handler.post(timeLeftRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) handler.removeCallbacks(timeLeftRunnable);
    }

    private void togglePartyMode() {
        if (audioProcessor.isEnabled.get()) {
            audioProcessor.disable();
        } else {
            try {
                audioProcessor.enable(audioListener);
            } catch (Exception e) {
                // The processor marks itself enabled before opening the microphone.
                audioProcessor.disable();
                audioProcessor.isEnabled.set(false);
                listener.onError(e.getLocalizedMessage());
            }
        }
    }

    private void refreshStatus() {
        boolean enabled = audioProcessor != null && audioProcessor.isEnabled.get();
        statusText.setText(enabled ? R.string.party_mode_status_enabled : R.string.party_mode_status_disabled);
        // The extend button appears only when a finite time limit is set.
        extendButton.setVisibility(timeLimitMinutes != Integer.MAX_VALUE ? View.VISIBLE : View.GONE);
        refreshTimeLeft();
    }

    private void refreshTimeLeft() {
        if (audioProcessor == null || !audioProcessor.isEnabled.get()) {
            timeLeftText.setVisibility(View.GONE);
        } else if (timeLimitMinutes == Integer.MAX_VALUE) {
            timeLeftText.setText(R.string.party_mode_no_time_limit);
            timeLeftText.setVisibility(View.VISIBLE);
        } else {
            // With a 30-minute limit enabled 100 s ago: 1,800,000 − 100,000 = 1,700,000 ms, giving
            // 1700 s and "28:20". The long constant keeps the product from overflowing int, and
            // the clamp shows "0:00" once the time is up.
            long left = Math.max(0, enabledTime + timeLimitMinutes * 60000L - SystemClock.elapsedRealtime()) / 1000;
            timeLeftText.setText(getString(R.string.party_mode_time_left, String.format(Locale.US, "%d:%02d", left / 60, left % 60)));
            timeLeftText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the sound colour to every enabled audio light: colour lights get Control.ColorHsb
     * (hue as a 0..1 fraction), the others Control.Level with the brightness.
     */
    private void emitColor(float[] hsv) {
        // Called for every emitted colour, and all modules are scanned each time.
        ArrayList<Module> modules = HomeGenieManager.getInstance().getModules();
        for (int i = 0; i < modules.size(); i++) {
            Module m = modules.get(i);
            ModuleParameter audioLight = m.getParameter(AUDIO_LIGHT_PARAMETER);
            // A module takes part only when its parameter value is exactly "true" and it has an
            // enabled connector.
            if (audioLight == null || !"true".equals(audioLight.Value) || m.getConnector() == null || !m.getConnector().isEnabled()) {
                continue;
            }
            if (isColorLight(m)) {
                // Hue is sent as a fraction: hsv[0] = 180 gives 0.5, so the command reads
                // "Control.ColorHsb/0.5,1.0,0.8,0.25". Any comma in a number is replaced by a dot.
                m.control(String.format(Locale.US, "Control.ColorHsb/%s,%s,%s,%s",
                        String.valueOf(hsv[0] / 360).replace(',', '.'),
                        String.valueOf(hsv[1]).replace(',', '.'),
                        String.valueOf(hsv[2]).replace(',', '.'),
                        AUDIO_LIGHT_TRANSITION), ignoreResult);
            } else {
                // Brightness in 0..1 becomes a percentage: 0.8 gives "Control.Level/80".
                m.control(String.format(Locale.US, "Control.Level/%d", Math.round(hsv[2] * 100)), ignoreResult);
            }
        }
    }

    private boolean isColorLight(Module m) {
        // A module counts as a colour light by its device type or by the
        // "homegenie/generic/colorlight" display widget.
        if (m.DeviceType.equals(Module.DeviceTypes.Color.toString())) return true;
        ModuleParameter displayModule = m.getParameter("Widget.DisplayModule");
        return displayModule != null && "homegenie/generic/colorlight".equals(displayModule.Value);
    }

}
