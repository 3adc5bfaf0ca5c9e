/*
 * Shows a ModuleFragment inside a dialog. setFragment stores the child fragment and copies its
 * module. The first onCreateView inflates the layout, puts the child's dialog title in the header
 * and adds the child to frame_layout, or dismisses the dialog if no child was set. On phones, each
 * onResume stretches the window to full screen with a themed background, and every resume hands
 * the current dialog to the child. Closing the dialog reaches the listener given to
 * setDismissListener through onDismiss. The module is saved with instance state and looked up
 * again in HomeGenieManager when the view is recreated.
 */
package com.lorbefen.homegenieplus.fragments;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.Util;

public class ModuleInfoDialogFragment extends AppCompatDialogFragment {

    /**
     * The child fragment shown in the dialog body. It is set only through setFragment, which also
     * copies its module into module.
     */
    private ModuleFragment fragment;
    private Module module;

    private TextView headerTitle;
    private AppCompatImageButton buttonClose;

    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Cached root view. Layout inflation, wiring and adding the child happen only while this is
     * null, so a second onCreateView returns the same view without adding the child again.
     */
    private View rootView;

    public ModuleInfoDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The animation style is applied here, after the dialog and its window have been created.
        getDialog().getWindow().setWindowAnimations(R.style.DialogAnimation);
    }

    /**
     * The dialog's own dismiss listener is this fragment, which passes the dismissal on to the
     * listener set with setDismissListener.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) dismissListener.onDismiss(dialog);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // The deserialized module is used only as a key. The field is pointed at the module
            // held by HomeGenieManager, looked up by provider id, domain and address, rather than
            // at the copy.
            Module sm = (Module)savedInstanceState.getSerializable("module");
            module = HomeGenieManager.getInstance().getModule(sm.getProviderId(), sm.Domain, sm.Address);
        }

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dialog_module_info, container, false);

            // --- EVENTS --- //

            buttonClose = rootView.findViewById(R.id.close_button);
            // Dismissing the dialog calls the dismiss listener through onDismiss.
            buttonClose.setOnClickListener(view -> {
                // Allowing state loss lets the close button work even after the fragment's state
                // has been saved.
                dismissAllowingStateLoss();
            });

            // If no child was set by the time the view is first built, the dialog closes itself
            // right away instead of showing an empty body.
            if (fragment != null) {

                headerTitle = rootView.findViewById(R.id.header_title);
                headerTitle.setText(fragment.getDialogTitle());

                FragmentTransaction childFragmentTransaction = getChildFragmentManager().beginTransaction();
                // The child goes through the child fragment manager into frame_layout and is put
                // on the back stack.
                childFragmentTransaction.add(R.id.frame_layout, fragment);
                childFragmentTransaction.addToBackStack(null);
                childFragmentTransaction.commit();

            } else dismissAllowingStateLoss();
        }

        return rootView;
    }

    @Override
    public void onResume() {

        // Only phone layouts (isTablet false) are stretched to full screen, and only when the
        // window exists. Tablets keep the default dialog size.
        if (!getResources().getBoolean(R.bool.isTablet) && getDialog().getWindow() != null) {

            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;

            getDialog().getWindow().setAttributes(params);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Util.getThemedColor(this.getContext(), R.attr.colorWindowBackground)));

            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
        }

        // The dialog is passed on every resume, so the child always holds the dialog that is
        // currently showing.
        if (fragment != null) fragment.setDialog(getDialog());

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateView reads this back as the lookup key for the module.
        outState.putSerializable("module", module);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    // --- SETTERS --- //

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setFragment(ModuleFragment fragment) {
        // The child gets the dialog as it is at the time of this call. onResume passes it again
        // once the dialog is showing.
        fragment.setDialog(getDialog());
        this.fragment = fragment;
        this.module = fragment.module;
    }

}
