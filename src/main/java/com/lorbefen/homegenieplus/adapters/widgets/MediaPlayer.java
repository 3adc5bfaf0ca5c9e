/*
 * Binds a media renderer module to a list card. setData sets the holder data, redraws the title,
 * icon and current media item, and asks the renderer for its volume once. The holder also observes
 * the module: each parameter change is logged and a redraw is posted to the view. That redraw
 * covers the title, icon and media item but not the volume, so the slider only moves again on the
 * next setData. Commands go through the inherited sendCommand, and only the GetVolume request
 * reads the reply.
 */
package com.lorbefen.homegenieplus.adapters.widgets;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorbefen.homegenie.core.connectors.api.CommonApi;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ModuleRecyclerViewAdapter;
import com.lorbefen.homegenieplus.data.MigResponseText;
import com.lorbefen.homegenieplus.mediaserver.AvMediaItem;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.google.android.material.slider.Slider;
import com.google.gson.Gson;

import java.util.Observable;

/**
 * Card for a media renderer. It shows the item in Widget.State.MediaItem, the play, pause and stop
 * buttons send the matching AvMedia commands, and releasing the volume slider sends
 * "AvMedia.SetVolume/<0-100>". The slider starts from the renderer's AvMedia.GetVolume answer.
 */
public class MediaPlayer extends ModuleRecyclerViewAdapter.BaseHolder {

    /**
     * Inflates without attaching to parent, as RecyclerView holders require.
     */
    public static MediaPlayer getHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_media_player, parent, false);
        return new MediaPlayer(v);
    }

    private final ImageView image;
    private final TextView title;
    private final TextView status;
    private final TextView mediaTitle;
    private final Slider volume;

    public MediaPlayer(View base) {
        super(base);

        image = base.findViewById(R.id.widget_image);
        title = base.findViewById(R.id.title);
        status = base.findViewById(R.id.status);
        mediaTitle = base.findViewById(R.id.media_title);
        volume = base.findViewById(R.id.volume_slider);

        // The three buttons send fixed commands and ignore the reply, so the card changes only
        // when the module reports new parameters.
        base.findViewById(R.id.button_play).setOnClickListener(v -> sendCommand(CommonApi.AvMedia_Play));
        base.findViewById(R.id.button_pause).setOnClickListener(v -> sendCommand(CommonApi.AvMedia_Pause));
        base.findViewById(R.id.button_stop).setOnClickListener(v -> sendCommand(CommonApi.AvMedia_Stop));

        volume.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) { }
            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                // The volume is sent as a whole number taken when the thumb is released. For
                // example 37.6 becomes 38, giving "<SetVolume command>/38".
                sendCommand(String.format("%s/%s", CommonApi.AvMedia_SetVolume, Math.round(slider.getValue())));
            }
        });
    }

    private void refresh() {
        // Redraws everything except the volume. The volume is fetched only in setData.
        title.setText(data.module.getDisplayName());
        if (data.module.getConnector() != null) {
            // The icon is skipped while the module has no connector.
            image.setImageURI(data.module.getIconUri(itemView.getContext()));
        }
        refreshMediaItem();
    }

    private void refreshMediaItem() {
        ModuleParameter param = data.module.getParameter("Widget.State.MediaItem");
        // The status line shows the activity time of the media item parameter.
        refreshActivityTime(status, param);
        String currentItemJson = HomeGenieHelper.getParameterValueOrDefault(data.module, "Widget.State.MediaItem", "");
        try {
            // A missing parameter gives "", which Gson turns into null, so reading Title throws
            // and the card shows "No media present".
            AvMediaItem mediaItem = new Gson().fromJson(currentItemJson, AvMediaItem.class);
            mediaTitle.setText(mediaItem.Title);
        } catch (Exception e) {
            mediaTitle.setText("No media present");
        }
    }

    private void refreshVolume() {
        // The module is captured now so the asynchronous answer can be matched against the module
        // the card shows when it arrives.
        final Module module = data.module;
        sendCommand(CommonApi.AvMedia_GetVolume, new RequestCallback() {
            @Override
            public void onRequestSuccess(RequestResult result) {
                final MigResponseText response = HomeGenieHelper.getMigResponse(result.ResponseBody);
                // An answer with no value leaves the slider where it is.
                if (response == null || response.ResponseValue == null) return;
                // The request callback may arrive off the main thread, so the slider is set on the
                // UI thread.
                runOnUiThread(() -> {
                    // The answer is dropped when the card shows another module by now, or while
                    // the user holds the thumb.
                    if (data == null || data.module != module || volume.isPressed()) return;
                    int value = (int) Math.round(Module.getDoubleValue(response.ResponseValue));
                    // The answer is clamped like a level. For example "150" becomes 100 and "-5"
                    // becomes 0.
                    volume.setValue(Math.max(0, Math.min(value, 100)));
                });
            }

            @Override
            public void onRequestError(RequestResult result) {
            }
        });
    }

    @Override
    public void setData(ModuleRecyclerViewAdapter.HolderData data) {
        // The base class must store data first, because refresh and refreshVolume read
        // data.module.
        super.setData(data);
        refresh();
        refreshVolume();
    }

    @Override
    public void update(Observable o, Object arg) {
        super.update(o, arg);
        // The observer argument must be a ModuleParameter; any other type makes this cast throw.
        ModuleParameter updatedParam = (ModuleParameter)arg;
        Log.d(this.getClass().getSimpleName(), updatedParam.Name + " -> " + updatedParam.Value);
        // Posted to the view's queue so the redraw runs on the UI thread.
        itemView.post(this::refresh);
    }
}
