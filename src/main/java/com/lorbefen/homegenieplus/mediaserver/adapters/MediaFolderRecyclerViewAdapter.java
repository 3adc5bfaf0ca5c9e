/*
 * Shows media folders in a RecyclerView, one inflated row per AvMediaItem, and passes row taps to
 * one optional listener. Each holder is rebound through setMediaFolder, which stores the adapter
 * and item that the holder's click handler reads later, and picks the row icon from the item's Id.
 * setFolders swaps in a new list and redraws every row.
 */
package com.lorbefen.homegenieplus.mediaserver.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.mediaserver.AvMediaItem;

import java.util.ArrayList;

public class MediaFolderRecyclerViewAdapter extends RecyclerView.Adapter<MediaFolderRecyclerViewAdapter.BaseHolder>
{
    private MediaFolderSelectedListener folderSelectedListener;
    private ArrayList<AvMediaItem> folders;

    public MediaFolderRecyclerViewAdapter(ArrayList<AvMediaItem> folders)
    {
        this.folders = folders;
    }

    /**
     * Reached from a holder's click handler; taps are ignored while no listener is registered.
     */
    private void onFolderClicked(AvMediaItem folder)
    {
        if (folderSelectedListener != null) {
            folderSelectedListener.onMediaFolderSelected(folder);
        }
    }

    @NonNull
    @Override
    public MediaFolderRecyclerViewAdapter.BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_media_folder_item, parent, false);
        return new MediaFolderRecyclerViewAdapter.BaseHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaFolderRecyclerViewAdapter.BaseHolder holder, int position) {
        // The adapter is passed on every bind, so a recycled holder reports clicks through the
        // adapter and item it was last bound to.
        holder.setMediaFolder(this, folders.get(position));
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    /**
     * Despite the event-like name, this registers the single listener, or clears it when given
     * null; each call replaces the previous one.
     */
    public void onMediaFolderSelected(MediaFolderSelectedListener listener)
    {
        folderSelectedListener = listener;
    }

    public void setFolders(ArrayList<AvMediaItem> mediaFolders)
    {
        folders = mediaFolders;
        // Full refresh: every visible row is rebound, with no per-item change animations.
        notifyDataSetChanged();
    }

    public static class BaseHolder extends RecyclerView.ViewHolder {

        private MediaFolderRecyclerViewAdapter recyclerViewAdapter;
        private AvMediaItem folderItem;

        public BaseHolder(@NonNull View itemView)
        {
            super(itemView);

            // Attached once when the holder is created, but the fields are read at click time, so
            // it follows whatever setMediaFolder stored most recently.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    recyclerViewAdapter.onFolderClicked(folderItem);
                }
            });
        }

        public void setMediaFolder(MediaFolderRecyclerViewAdapter adapter, AvMediaItem mediaItem) {
            this.recyclerViewAdapter = adapter;
            this.folderItem = mediaItem;

            ImageView folderIcon = itemView.findViewById(R.id.folder_icon);
            TextView title = itemView.findViewById(R.id.folder_title);

            title.setText(folderItem.Title);

            Uri icon = null;
            // The Id is matched by substring, checked in the order image, audio, video, and the
            // first match wins. An Id containing "object.item.audioItem" gets the music icon. Any
            // Id with none of the three markers gets the generic folder icon.
            if (folderItem.Id.contains("object.item.imageItem")) {
                // The drawable's numeric resource id becomes the path of a URI with the res
                // scheme.
                icon = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.folder_picture_icon))
                        .build();
            } else if (folderItem.Id.contains("object.item.audioItem")) {
                icon = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.folder_music_icon))
                        .build();
            } else if (folderItem.Id.contains("object.item.videoItem")) {
                icon = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.folder_video_icon))
                        .build();
            } else {
                icon = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.folder_icon))
                        .build();
            }

            folderIcon.setImageURI(icon);
        }
    }

    /**
     * Receives the tapped item; registered through the adapter's onMediaFolderSelected.
     */
    public interface MediaFolderSelectedListener {
        public void onMediaFolderSelected(AvMediaItem folder);

    }

}
