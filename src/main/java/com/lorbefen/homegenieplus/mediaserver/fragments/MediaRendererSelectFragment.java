/*
 * A dialog that lets the user pick a renderer from a list and then confirm it or open its
 * controls, reporting the choice through a listener. Callers create it with newInstance and must
 * call setData before it is shown, because onCreateView needs the list and the initial selection.
 * After that the list adapter holds the current selection. Tapping a row moves the selection and
 * shows the control button only for rows other than 0. Confirm reports the change, control reports
 * the change and then asks for control, and all three buttons close the dialog.
 */
package com.lorbefen.homegenieplus.mediaserver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.mediaserver.adapters.MediaRendererListAdapter;

import java.util.ArrayList;

public class MediaRendererSelectFragment extends AppCompatDialogFragment
{
    private View rootView;
    private ListView rendererList;
    private ArrayList<Module> renderers;
    private Button confirmButton;
    private Button cancelButton;
    private Button controlButton;
    private int selectedIndex;

    /**
     * Set only through newInstance and may be null; every use checks it first.
     */
    private MediaRendererChangeListener listener;

    public static MediaRendererSelectFragment newInstance(MediaRendererChangeListener listener)
    {
        MediaRendererSelectFragment instance = new MediaRendererSelectFragment();
        instance.listener = listener;

        return instance;
    }

    /**
     * Must be called before the view is built, because the adapter receives the list and selection
     * only once, on the first onCreateView.
     */
    public void setData(ArrayList<Module> data, int selection)
    {
        renderers = data;
        selectedIndex = selection;

    }

    /**
     * Event Listener interface
     */
    public interface MediaRendererChangeListener {
        /**
         * Sent by both the confirm and control buttons with the selected module.
         */
        void onMediaRendererChanged(Module renderer);
        /**
         * Sent only by the control button, immediately after onMediaRendererChanged for the same
         * module.
         */
        void onMediaRendererControl(Module renderer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Recreated by the system (e.g. on rotation) without setData and listener: nothing to pick.
        if (renderers == null) {
            dismissAllowingStateLoss();
            return null;
        }
        // Views, adapter and click handlers are built once; a later onCreateView returns the same
        // root with the adapter's current selection intact.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_media_renderer_select, container, false);

            rendererList = rootView.findViewById(R.id.renderer_select_list);

            MediaRendererListAdapter adapter = new MediaRendererListAdapter(getContext(), R.layout.row_media_renderer_item);
            adapter.setData(renderers);
            adapter.setSelected(selectedIndex);
            rendererList.setAdapter(adapter);

            rendererList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    adapter.setSelected(position);

                    // Row 0 has no control action, matching the adapter, which also shows no
                    // status for row 0.
                    if (position == 0) {
                        getControlButton().setVisibility(Button.GONE);
                    } else {
                        getControlButton().setVisibility(Button.VISIBLE);
                    }
                }
            });

            controlButton = rootView.findViewById(R.id.button_control);
            controlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getListener() != null) {
                        // Order matters: the listener first learns about the new renderer and is
                        // then asked to control that same module.
                        getListener().onMediaRendererChanged(adapter.getItem(adapter.getSelected()));
                    }
                    if (getListener() != null) {
                        getListener().onMediaRendererControl(adapter.getItem(adapter.getSelected()));
                    }
                    dismissAllowingStateLoss();
                }
            });
            // The starting visibility follows the same rule as a row tap, applied to the
            // preselected index.
            controlButton.setVisibility(Button.GONE);
            if (selectedIndex != 0) {
                controlButton.setVisibility(Button.VISIBLE);
            }

            cancelButton = rootView.findViewById(R.id.button_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissAllowingStateLoss();
                }
            });

            confirmButton = rootView.findViewById(R.id.button_ok);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getListener() != null) {
                        // Reports the row currently selected in the adapter, which is still the
                        // initial selectedIndex if the user tapped nothing.
                        getListener().onMediaRendererChanged(adapter.getItem(adapter.getSelected()));
                    }
                    dismissAllowingStateLoss();
                }
            });
        }

        // Set again each time the view is created, including when the cached root is reused.
        getDialog().setTitle("Play media to...");

        return rootView;
    }

    private Button getControlButton() {
        return controlButton;
    }

    private MediaRendererChangeListener getListener() {
        return listener;
    }
}
