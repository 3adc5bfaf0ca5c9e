/*
 * Keeps the editor activity's ProgramScript in step with a script editor page in a web view. The
 * page reads the text through getProgramText, but sends edits back through setProgramText only
 * when setProgramText() is evaluated in it. That is why updateProgram, toggleProgram and
 * recordScript all trigger that push before they rely on the stored text. A run started here
 * refreshes the error line when it starts, stops or fails, and setActive sets up the shared
 * floating button each time the page becomes current.
 */
package com.lorbefen.homegenieplus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.ProgramEditorActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.NestedWebView;
import com.lorbefen.homegenieplus.utility.SharedActionButtonHelper;

/**
 * "Script" page of the program editor: the program text in the web editor page, which reads and
 * writes it through the JavaScript bridge object "program". The shared button records commands
 * from the dashboard into this program.
 */
public class ProgramsEditorCodeFragment extends Fragment {

    private static final String EDITOR_START_PAGE_URL = "file:///android_asset/html/editor/main.html";
    /**
     * Makes the page hand its text to the bridge's setProgramText.
     */
    private static final String EDITOR_SET_PROGRAM_TEXT = "setProgramText()";

    /**
     * Null until onCreateView runs, which is why toggleProgram, updateProgram and handleBackKey
     * check it first.
     */
    private NestedWebView editorView;
    private TextView errorText;

    public ProgramsEditorCodeFragment() {
        // Required empty public constructor
    }

    /**
     * Bridge object the page sees as "program". The WebView calls its methods on a background
     * thread rather than the UI thread, and each method looks up the program from the activity at
     * the moment of the call.
     */
    public class WebEditorInterface {
        @JavascriptInterface
        public void setProgramText(String text) {
            getProgram().setProgramText(text);
            // Runs after every text push from the page, including those triggered by
            // updateProgram, toggleProgram and recordScript.
            getProgram().config();
        }

        @JavascriptInterface
        public String getProgramText() {
            return getProgram().getProgramText();
        }
    }

    private ProgramEditorActivity getEditorActivity() {
        // Returns null once the fragment is detached. showProgramError and setActive check for
        // this; getProgram and the other callers assume an attached fragment.
        return (ProgramEditorActivity) getActivity();
    }

    private ProgramScript getProgram() {
        return getEditorActivity().getProgram();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_programs_editor_code, container, false);

        errorText = view.findViewById(R.id.text_program_error);
        // Called before the editor is set up, so an error stored by an earlier run shows as soon
        // as the page opens.
        showProgramError();
        editorView = view.findViewById(R.id.script_editor);
        editorView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl, because a WebView exposes an added interface only to pages
        // loaded after it was added.
        editorView.addJavascriptInterface(new WebEditorInterface(), "program");
        editorView.loadUrl(EDITOR_START_PAGE_URL);
        editorView.setNestedScrollingEnabled(true);

        return view;
    }

    /**
     * Stops the program when it runs; otherwise stores the edited text and then runs it.
     */
    public void toggleProgram(HomeGenieManager.ProgramScriptEventListener hostListener) {
        // Captured once, so the run, or the stop, acts on the program that was open when the
        // toggle was requested.
        ProgramScript program = getProgram();
        // The error line above the script follows the run.
        HomeGenieManager.ProgramScriptEventListener listener = new HomeGenieManager.ProgramScriptEventListener() {
            @Override
            public void onProgramStart(ProgramScript p) {
                hostListener.onProgramStart(p);
                showProgramError();
            }

            @Override
            public void onProgramStop(ProgramScript p, Object result) {
                hostListener.onProgramStop(p, result);
                showProgramError();
            }

            @Override
            public void onProgramError(ProgramScript p, Exception error) {
                hostListener.onProgramError(p, error);
                showProgramError();
            }
        };
        // isRunning picks the branch. A running program is only stopped; its edited text is not
        // pushed in this branch.
        if (program.isRunning) {
            HomeGenieManager.getInstance().stopProgram(program);
        } else if (editorView != null) {
            // The callback comes after the page has passed its text to the bridge.
            editorView.evaluateJavascript(EDITOR_SET_PROGRAM_TEXT, value -> HomeGenieManager.getInstance().runProgram(program, listener));
        } else {
            // Without a view there is no page text to collect, so the program runs with the text
            // it already stores.
            HomeGenieManager.getInstance().runProgram(program, listener);
        }
    }

    /**
     * Shows the program's last error above the script, or hides the line when there is none.
     */
    private void showProgramError() {
        if (errorText != null) {
            // Posted to the view's queue so that setText and setVisibility run on the UI thread,
            // whatever thread the run callbacks arrive on.
            errorText.post(() -> {
                // The activity is checked again inside the posted task, because the fragment can
                // be detached between the post and the run. In that case the line gets an empty
                // text and is hidden.
                String error = getEditorActivity() != null ? getProgram().getProgramError() : "";
                errorText.setText(error);
                errorText.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE);
            });
        }
    }

    /**
     * Asks the page for its text; the bridge stores it into the program shortly after.
     */
    public void updateProgram() {
        if (editorView != null) {
            // The text arrives asynchronously after this returns. Code that needs the new text
            // must wait for the evaluation callback, as toggleProgram does.
            editorView.evaluateJavascript(EDITOR_SET_PROGRAM_TEXT, null);
        }
    }

    /**
     * Back steps back inside the editor page first.
     */
    public boolean handleBackKey() {
        // Returns true only when the page has its own history to go back through; false leaves
        // Back to the activity.
        if (editorView != null && editorView.canGoBack()) {
            editorView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Called when this page becomes current. Recording needs the program in the manager's list
     * (a new program joins it only when the editor is left), so the button shows only then.
     */
    public void setActive() {
        if (getEditorActivity() != null) {
            SharedActionButtonHelper sharedActionButton = getEditorActivity().getSharedActionButton();
            // contains relies on the program's equals, so this checks membership in the manager's
            // list at the moment the page becomes current.
            if (HomeGenieManager.getInstance().getPrograms().contains(getProgram())) {
                sharedActionButton.changeSkin(R.drawable.ic_fiber_manual_record_red_700_24dp, R.attr.colorAccent);
                sharedActionButton.setOnClickListener(v -> recordScript());
                sharedActionButton.showFloatingButton();
            } else {
                sharedActionButton.hideFloatingButton();
            }
        }
    }

    /**
     * Goes to the dashboard and starts recording; when it stops, the recorded commands are
     * appended to this program and its editor opens again.
     */
    private void recordScript() {
        // Pushes the edited text first, so the latest edits are sent to the program before the
        // editor is left. The push is not awaited.
        updateProgram();
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.setAction(MainActivity.ACTION_RECORD_SCRIPT);
        intent.putExtra(ProgramEditorActivity.INTENT_EXTRA_PROGRAM_ID, getProgram().getId());
        // CLEAR_TOP with SINGLE_TOP reuses an existing dashboard instance and finishes the
        // activities above it, this editor included. The intent is delivered to that instance
        // instead of a new one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

}
