/*
 * Row holder for one program resource: it shows the tag, the description and the file name of the
 * resource's content URI, plays the resource as a sound when the row is tapped, and offers a popup
 * menu whose rename, description, file-change and delete choices go to the callback given in
 * setItem. While binding it takes persistable read permission on the URI and opens it once. When
 * either step throws, it shows "Missing resource." with a warning icon. getInstance inflates the
 * row layout the adapter uses.
 */
package com.lorbefen.homegenieplus.adapters;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbefen.homegenie.core.data.ProgramResource;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.Sounds;
import com.lorbefen.homegenieplus.utility.Util;

public class ProgramResourceHolder extends RecyclerView.ViewHolder
{
    /**
     * Menu choices are forwarded through these; action_change_file maps to
     * onResourceActionEditData.
     */
    public interface ResourceItemActionCallback
    {
        void onResourceActionRename(ProgramResource resource);
        void onResourceActionEditDescription(ProgramResource resource);
        void onResourceActionEditData(ProgramResource resource);
        void onResourceActionDelete(ProgramResource resource);
    }

    private ProgramResource resource;
    private ResourceItemActionCallback actionCallback;

    private TextView itemTitle;
    private int itemPosition;

    // Constructor --------------------------------------------------------------------------------

    public ProgramResourceHolder(View view)
    {
        super(view);
        itemTitle = view.findViewById(R.id.schedule_description);
    }

    // Public Interface ---------------------------------------------------------------------------

    public void setItem(int position, ProgramResource resource, ResourceItemActionCallback actionCallback)
    {
        this.itemPosition = position;
        this.resource = resource;
        this.actionCallback = actionCallback;

        // Set on each bind; it plays the resource passed to this call, and a null resource does
        // nothing.
        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (resource != null)
                    Sounds.playSound(itemView.getContext(), resource.Data);
            }
        });

        itemTitle = itemView.findViewById(R.id.title);
        itemTitle.setText(resource.Tag);
        TextView desc = itemView.findViewById(R.id.description);
        desc.setText(resource.Description);
        TextView data = itemView.findViewById(R.id.data);
        // Uri.parse does not validate the string, so a bad or unreachable URI only fails inside
        // the try below.
        Uri resourceDataUri = Uri.parse(resource.Data);
        try
        {
            ContentResolver resolver = itemView.getContext().getContentResolver();
            // Throws SecurityException when no persistable grant exists for the URI, which lands
            // in the catch and marks the resource missing.
            resolver.takePersistableUriPermission(resourceDataUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // opened only to check that the resource is still readable
            ParcelFileDescriptor pfd = resolver.openFileDescriptor(resourceDataUri, "r");
            if (pfd != null)
                pfd.close();
            // On success the warning icon from an earlier bind is cleared as well.
            data.setText(resourceDataUri.getLastPathSegment());
            data.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }
        catch (Exception e)
        {
            // Any failure, such as a lost grant or a deleted file, shows this text with a warning
            // icon on the left.
            data.setText("Missing resource.");
            data.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_yellow_800_24dp,0, 0, 0);
        }

        AppCompatImageButton menuButton = itemView.findViewById(R.id.button_menu);
        menuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showMenu(view);
            }
        });
    }

    // Accessories --------------------------------------------------------------------------------

    public void dispose()
    {
    }

    // Media File Resource Instance ---------------------------------------------------------------
    public static ProgramResourceHolder getInstance(ViewGroup viewGroup)
    {
        // Inflated against the parent but not attached, as RecyclerView requires.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_programs_resource_edit_item, viewGroup, false);
        return new ProgramResourceHolder(view);
    }

    // Item Menu ----------------------------------------------------------------------------------

    private void showMenu(View view)
    {
        PopupMenu menu = new PopupMenu(view.getContext(), view);
        // Lets the menu items' icons show.
        Util.setForceShowIcons(menu);
        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.program_resource_item_menu, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Choices are ignored when no callback was given.
                if (actionCallback != null)
                    switch (item.getItemId())
                    {
                        case R.id.action_rename:
                            if (actionCallback != null)
                                actionCallback.onResourceActionRename(resource);
                            break;
                        case R.id.action_edit_description:
                            if (actionCallback != null)
                                actionCallback.onResourceActionEditDescription(resource);
                            break;
                        case R.id.action_delete:
                            if (actionCallback != null)
                                actionCallback.onResourceActionDelete(resource);
                            break;
                        case R.id.action_change_file:
                            if (actionCallback != null)
                                actionCallback.onResourceActionEditData(resource);
                            break;
                    }
                // Returning true marks every menu click as handled.
                return true;
            }
        });
        menu.show();
    }
}
