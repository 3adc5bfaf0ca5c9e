/*
 * A dialog that shows a title and body text given by the caller. setTitle and setText only store
 * the strings, and onCreateView copies them into the views each time it runs, reusing the layout
 * it inflated the first time.
 */
package com.lorbefen.homegenieplus.mediaserver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.lorbefen.homegenieplus.R;

public class MediaInfoDialogFragment extends AppCompatDialogFragment
{
    private String description;
    private String title;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_media_info_dialog, container, false);
        }

        TextView titleView = rootView.findViewById(R.id.title);
        titleView.setText(title);

        TextView infoView = rootView.findViewById(R.id.infotext);
        infoView.setText(description);

        return rootView;
    }

    /**
     * Takes effect the next time onCreateView runs; calling it while the dialog is already showing
     * does not change the displayed text.
     */
    public void setText(String text)
    {
        description = text;
    }

    public void setTitle(String text)
    {
        title = text;
    }
}
