/*
 * Binds a list of AvMediaItem rows and forwards taps on a row or its info button to a single
 * registered listener. Each row shows a title, a description, and either a cover image or a
 * fallback icon chosen by media class. onBindViewHolder hands the adapter and the item to the
 * holder, and the holder's click handlers call back into the adapter's private onFileClicked and
 * onFileInfoClicked. When TMDB lookup is on, binding a video row may start a MovieDbLoader, and
 * its completion rebinds that row through notifyItemChanged. The movieDbRequested set outlives
 * setFiles calls, so a replaced list does not start lookups again for items already in the set.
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
import com.lorbefen.homegenieplus.mediaserver.tasks.MovieDbLoader;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Lists media files in a RecyclerView. A row tap selects the file and the info button asks for its
 * details, both through the listener set with onMediaFileSelected. With TMDB enabled, each video
 * is looked up once, the first time its row is bound, for a cover and a description.
 */
public class MediaFileRecyclerViewAdapter extends RecyclerView.Adapter<MediaFileRecyclerViewAdapter.BaseHolder>
{
    /**
     * Null until onMediaFileSelected is called; the null checks in onFileClicked and
     * onFileInfoClicked drop any tap that comes before that.
     */
    private MediaFileSelectedListener fileSelectedListener;
    /**
     * Held by reference, not copied, so getItemCount and binding see the caller's later edits, but
     * the RecyclerView hears of them only through setFiles or the adapter's own notify calls.
     */
    private ArrayList<AvMediaItem> files;
    /**
     * Off by default; a change affects only rows bound afterwards, and the adapter cancels no
     * loader already started.
     */
    private boolean movieDbEnabled;
    /**
     * Items whose lookup has already been started; entries are never removed, so an item is looked
     * up at most once for the adapter's lifetime, even across setFiles.
     */
    private final HashSet<AvMediaItem> movieDbRequested = new HashSet<>();

    public MediaFileRecyclerViewAdapter(ArrayList<AvMediaItem> files)
    {
        this.files = files;
    }

    @NonNull
    @Override
    public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_media_file_item, parent, false);
        return new BaseHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseHolder holder, int position) {
        final AvMediaItem file = files.get(position);
        holder.setMediaFile(this, file);
        // add is the last test in the condition, so an item is recorded only when every other test
        // passes; it returns false on a repeat bind, which stops a row scrolled back into view
        // from starting a second lookup.
        if (movieDbEnabled && file.Class != null && file.Class.startsWith("object.item.videoItem") && movieDbRequested.add(file)) {
            MovieDbLoader loader = new MovieDbLoader(holder);
            loader.setOnCompleteListener(() -> {
                // The position is looked up again when the loader ends, because setFiles or list
                // edits may have moved or removed the file since the bind; -1 means it is gone and
                // nothing is refreshed.
                int index = files.indexOf(file);
                if (index >= 0) {
                    notifyItemChanged(index);
                }
            });
            loader.execute();
        }
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public void onMediaFileSelected(MediaFileSelectedListener listener)
    {
        fileSelectedListener = listener;
    }

    public void setMovieDbEnabled(boolean enabled)
    {
        movieDbEnabled = enabled;
    }

    public void setFiles(ArrayList<AvMediaItem> mediaFiles)
    {
        files = mediaFiles;
        // Every row is rebound, because no per-item diff is made between the old and new lists.
        notifyDataSetChanged();
    }

    private void onFileClicked(AvMediaItem file)
    {
        if (fileSelectedListener != null) {
            fileSelectedListener.onMediaFileSelected(file);
        }
    }

    private void onFileInfoClicked(AvMediaItem file)
    {
        if (fileSelectedListener != null) {
            fileSelectedListener.onMediaFileInfo(file);
        }
    }

    public static class BaseHolder extends RecyclerView.ViewHolder {

        private MediaFileRecyclerViewAdapter recyclerViewAdapter;
        private AvMediaItem mediaFile;

        public BaseHolder(@NonNull View itemView)
        {
            super(itemView);

            // The handlers read the fields each bind updates, so a recycled row reports the file
            // it shows now.
            itemView.setOnClickListener(v -> recyclerViewAdapter.onFileClicked(mediaFile));
            itemView.findViewById(R.id.file_info).setOnClickListener(v -> recyclerViewAdapter.onFileInfoClicked(mediaFile));
        }

        /**
         * The item of the most recent bind; because holders are recycled, this can differ from the
         * item the row showed when a reference to the holder was taken.
         */
        public AvMediaItem getMediaFile()
        {
            return mediaFile;
        }

        /**
         * Called from onBindViewHolder on every bind, so every view in the row is reset and a
         * recycled row keeps nothing of the previous item.
         */
        public void setMediaFile(MediaFileRecyclerViewAdapter adapter, AvMediaItem mediaItem)
        {
            this.recyclerViewAdapter = adapter;
            this.mediaFile = mediaItem;

            ImageView cover = itemView.findViewById(R.id.file_cover);
            TextView title = itemView.findViewById(R.id.file_title);
            TextView description = itemView.findViewById(R.id.file_description);

            title.setText(mediaFile.Title);
            // A null description becomes empty text, so the recycled row's old text is cleared.
            description.setText(mediaFile.Description != null ? mediaFile.Description : "");

            // The cover when there is one, else an icon for the kind of media.
            Uri icon;
            // Treating a null class as empty makes every startsWith test fail, so the row falls
            // through to the generic folder icon.
            String mediaClass = (mediaFile.Class != null ? mediaFile.Class : "");
            // A non-empty cover takes priority over the class icon, so a video whose lookup
            // supplied a cover shows it once the row is rebound.
            if (mediaFile.CoverImage != null && !mediaFile.CoverImage.isEmpty()) {
                icon = Uri.parse(mediaFile.CoverImage);
            } else if (mediaClass.startsWith("object.item.imageItem")) {
                icon = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.folder_picture_icon)).build();
            } else if (mediaClass.startsWith("object.item.audioItem")) {
                icon = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.folder_music_icon)).build();
            } else if (mediaClass.startsWith("object.item.videoItem")) {
                icon = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.folder_video_icon)).build();
            } else {
                icon = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.folder_icon)).build();
            }
            cover.setImageURI(icon);
        }
    }

    public interface MediaFileSelectedListener {
        void onMediaFileSelected(AvMediaItem file);

        void onMediaFileInfo(AvMediaItem file);
    }
}
