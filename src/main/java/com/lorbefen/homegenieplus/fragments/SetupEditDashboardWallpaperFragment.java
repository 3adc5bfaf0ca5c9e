/*
 * Lets the user pick or remove the wallpaper of the host activity's group and previews it. The
 * chosen image's content URI string is stored in group.Wallpaper. A null or empty value means no
 * wallpaper and shows a bundled asset instead. The shared action button toggles between the two:
 * with no wallpaper it opens the system photo picker, otherwise it clears the value. The picker
 * launcher and the group are both set up in onCreateView. The button is reskinned from
 * loadWallpaper or clearWallpaper only while the activity reports page 2 as current.
 */
package com.lorbefen.homegenieplus.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.SetupEditDashboardActivity;
import com.lorbefen.homegenieplus.utility.SharedActionButtonHelper;

public class SetupEditDashboardWallpaperFragment extends Fragment
{

    private SimpleDraweeView imageBackground;
    private Group group;
    /**
     * Registered in onCreateView and launched by setWallpaper. The result arrives in the callback
     * defined there.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> mediaPicker;

    public SetupEditDashboardWallpaperFragment()
    {
    }

    private SetupEditDashboardActivity getEditGroupActivity()
    {
        return ((SetupEditDashboardActivity) getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_setup_edit_dashboard_wallpaper, container, false);

        imageBackground = view.findViewById(R.id.group_background);
        // Taken once from the activity. The wallpaper changes below write straight into this Group
        // object.
        group = getEditGroupActivity().getGroup();
        mediaPicker = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            // The picker returns a null URI when the user backs out, and then the group is left
            // unchanged.
            if (uri != null)
            {
                if(getContext()!=null) {
                    // Persistable read access keeps the stored URI string loadable after the app
                    // restarts, not just during this picker result.
                    getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                group.Wallpaper = uri.toString();
                loadWallpaper();
                // The picker's result closes the shared button's menu, as clearing does in
                // toggleWallpaper.
                getEditGroupActivity().getSharedActionButton().closeFabMenu();
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads on each resume, so the preview shows whatever group.Wallpaper holds at that
        // moment.
        loadWallpaper();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Called when this page becomes current. It rebinds and reskins the shared button only while
     * an activity is attached.
     */
    public void setActive()
    {
        if (!this.isAdded())
        {
            Log.d("OK", "OK");
        }
        if (getEditGroupActivity() != null)
        {
            updateActionButton();
        }
    }

    private void loadWallpaper()
    {
        // Both fields are null until onCreateView has run, so an early call does nothing.
        if (imageBackground != null && group != null)
        {
            if (group.Wallpaper != null && !group.Wallpaper.isEmpty())
            {
                Uri imageUri = Uri.parse(group.Wallpaper);
                // The fragment is passed as the caller context for the image request.
                imageBackground.setImageURI(imageUri, this);

                if (getEditGroupActivity().getCurrentPage() == 2)
                {
                    updateActionButton();
                }
            }
            else
            {
                // A null value is normalised to "" here, because clearWallpaper writes the empty
                // string.
                clearWallpaper();
            }
        }
    }

    private void updateActionButton()
    {
        SharedActionButtonHelper sharedActionButton = getEditGroupActivity().getSharedActionButton();
        // With no wallpaper the button shows a photo icon on the accent colour; with one it shows
        // a clear icon on red. The listener is rebound each time, so the button works for this
        // page.
        if (group.Wallpaper == null || group.Wallpaper.isEmpty())
        {
            sharedActionButton.changeSkin(R.drawable.ic_photo_white_36dp, R.attr.colorAccent);
        }
        else
        {
            sharedActionButton.changeSkin(R.drawable.ic_clear_white_36dp, R.attr.colorRed);
        }
        sharedActionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleWallpaper();
            }
        });
    }


    /**
     * Chooses the action from group.Wallpaper. The picker path changes nothing until its result
     * arrives.
     */
    public void toggleWallpaper()
    {
        if (group.Wallpaper == null || group.Wallpaper.isEmpty())
        {
            setWallpaper();
        }
        else
        {
            clearWallpaper();
            getEditGroupActivity().getSharedActionButton().closeFabMenu();
        }
    }

    private void clearWallpaper()
    {
        group.Wallpaper = "";
        // The fallback image comes from a string resource that holds an asset path.
        imageBackground.setImageURI(Uri.parse(getString(R.string.asset_file_wallpapers_wallpaper_010_jpg)));
        // As in loadWallpaper, the shared button is reskinned only while this page is current.
        if (getEditGroupActivity().getCurrentPage() == 2)
        {
            updateActionButton();
        }
    }

    private void setWallpaper()
    {
        // Restricts the picker to images. Its result goes to the callback registered in
        // onCreateView.
        mediaPicker.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }
}
