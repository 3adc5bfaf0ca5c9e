/*
 * Connects Android speech recognition to the phrase interpreter. startListening opens a recognizer
 * whose callbacks land in this object: once it is ready a three-second silence timer starts, the
 * start of speech cancels it, the first recognised phrase goes to the listener and any error or
 * timeout becomes a readable message, both delivered on the main thread. interpretInput separately
 * passes text to the Interpreter, which calls back with each module and command it matched.
 * initialize should run first so the interpreter has its phrase file; stopListening ends the timer
 * and recognizer, and the next start builds a fresh recognizer.
 */
package com.lorbefen.homegenie.core.utility;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.lingo.Interpreter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceControl implements RecognitionListener {

    /**
     * Receives results and errors, and supplies the Context used to build the recognizer and open
     * assets.
     */
    public interface VoiceControlListener {
        void onRecognition(String voiceInput);
        void onError(String reason);
        Context getContext();
    }

    public interface VoiceControlCallback {
        void onRecognition(String voiceInput);
        void onError(String reason);
    }

    private VoiceControlListener _listener;
    private SpeechRecognizer _recognizer;
    private Interpreter _interpreter;
    /**
     * Set only by initialize, so it stays false until initialize has run with a usable context.
     */
    private boolean _isSupported;

    public VoiceControl(VoiceControlListener listener, ArrayList<Group> vGroups, ArrayList<Module> vModules) {

        _listener = listener;

        _interpreter = new Interpreter();
        _interpreter.setData(vModules, vGroups);
    }

    /**
     * Created lazily, and again after stopListening clears it, with this object registered for all
     * recognition callbacks.
     */
    private SpeechRecognizer getSpeechRecognizer() {
        if (_recognizer == null) {
            _recognizer = SpeechRecognizer.createSpeechRecognizer(_listener.getContext());
            _recognizer.setRecognitionListener(this);
        }
        return _recognizer;
    }

    public boolean getIsSupported() {
        return _isSupported;
    }

    public boolean initialize() {

        // Without a listener, context or package manager there is nothing to load assets or build
        // a recognizer from.
        if (_listener == null || _listener.getContext() == null || _listener.getContext().getPackageManager() == null) {
            return false;
        }

        try {

            // Load the interpreter for the current locale's language
            _interpreter.loadLingo(_listener.getContext().getAssets().open("lingo/"+ Locale.getDefault().getLanguage() + ".lingo.json"));

        } catch (IOException e) {
            // A missing or unreadable file, such as lingo/en.lingo.json when the default language
            // is English, is only printed, and initialize still reports support.
            e.printStackTrace();
        }

        _isSupported = true;

        return true;
    }

    public void interpretInput(String speech) {

        // This Handler binds to the calling thread's Looper, so the caller's thread needs one; the
        // parse then runs on that thread after 100 ms.
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        }).postDelayed(
            () -> {
                // The interpreter calls back per matched module with a command; the arg value is
                // not passed on.
                _interpreter.parse(speech, (m, command, arg) -> {
                    try {

                        // Commands go only to modules with an enabled connector; request results
                        // are ignored and exceptions stay inside this callback, only printed.
                        if (m.getConnector() != null && m.getConnector().isEnabled()) {
                            m.control(command, new RequestCallback() {

                                @Override
                                public void onRequestSuccess(RequestResult result) {
                                }

                                @Override
                                public void onRequestError(RequestResult result) {
                                }
                            });

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }, 100);
    }

    /**
     * Replaced by a new Timer in each onReadyForSpeech.
     */
    private Timer speechTimeout;

    @Override
    public void onBeginningOfSpeech() {
        // Speech has begun, so the no-speech timeout must not fire.
        speechTimeout.cancel();
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onError(int error) {
    	
        String errorMsg;

        // Codes not listed fall through to the generic message.
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                errorMsg = "Audio recording error";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                errorMsg = "Client side error";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                errorMsg = "Insufficient permissions";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                errorMsg = "Network error";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                errorMsg = "Network timeout";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                errorMsg = "No match";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                errorMsg = "RecognitionService busy";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                errorMsg = "error from server";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                errorMsg = "No speech input";
                break;
            default:
                errorMsg = "Not recognised";
                break;
        }

        String finalErrorMsg = errorMsg;
        // Also called from SilenceTimer on the timer's own thread, so delivery is posted to the
        // main looper to reach the listener on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _listener.onError(finalErrorMsg);
            }
        });
    }

    /**
     * Runs on the Timer thread and reports a speech timeout through the same path as recognizer
     * errors.
     */
    public class SilenceTimer extends TimerTask {
        @Override
        public void run() {
            onError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        // A fresh Timer is needed each time because a cancelled Timer cannot schedule again. The
        // earlier one is ended first, or its thread would stay.
        if (speechTimeout != null) speechTimeout.cancel();
        speechTimeout = new Timer();
        // The user has 3000 ms from ready to the start of speech before the timeout error.
        speechTimeout.schedule(new SilenceTimer(), 3000);
    }

    @Override
    public void onResults(Bundle results) {

        if (results != null && results.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)) {

            List<String> recognised = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
            if (recognised != null) {
                // Only the first phrase is delivered, as the loop breaks after it; with
                // EXTRA_MAX_RESULTS at 1 the list normally holds one entry anyway.
                for (String r : recognised) {
                    // TODO: implements score, for now only the most accurate speech is taken into account
                    final String recognized = r;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            _listener.onRecognition(recognized);
                        }
                    });
                    break;
                }
            }
        }
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    public void startListening() {

        _recognizer = getSpeechRecognizer();

        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        _recognizer.startListening(intent);
    }

    public void stopListening() {

        if (speechTimeout != null) {
            try {
                speechTimeout.cancel();
            } catch (Exception e) {

            }
        }

        // Destroying and dropping the recognizer makes the next startListening build a new one
        // through getSpeechRecognizer.
        if (_recognizer != null) {
            try {
                _recognizer.destroy();
            } catch (Exception e) {
            }
            _recognizer = null;
        }
    }
}
