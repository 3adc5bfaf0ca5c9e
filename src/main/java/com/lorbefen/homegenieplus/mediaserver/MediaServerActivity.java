/*
 * Resolves the live module first and finishes if there is none. It then builds the folder and file
 * lists, the renderer chooser and the play, pause and stop buttons before the first browse.
 * Navigation state is the path list: opening a folder pushes it and browses, Back pops it and
 * browses, and currentFolderId always derives from the last entry. selectedRenderer indexes into
 * renderers and changes only through the selection dialog's callbacks. Browse answers touch views
 * only through runOnUiThread.
 */
package com.lorbefen.homegenieplus.mediaserver;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.api.CommonApi;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleType;
import com.lorbefen.homegenie.core.data.ParameterType;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.mediaserver.adapters.MediaFileRecyclerViewAdapter;
import com.lorbefen.homegenieplus.mediaserver.adapters.MediaFolderRecyclerViewAdapter;
import com.lorbefen.homegenieplus.mediaserver.fragments.MediaInfoDialogFragment;
import com.lorbefen.homegenieplus.mediaserver.fragments.MediaRendererSelectFragment;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;

/**
 * Browses the media server module passed in the "module" extra, one folder at a time. Folders and
 * files come from AvMedia.Browse. A tapped file plays on the selected renderer: row 0 of the
 * renderer list is this device (the file is handed to an app that views it), the other rows are
 * the MediaReceiver modules, which get AvMedia.SetUri and AvMedia.Play. Back goes up one folder.
 */
public class MediaServerActivity extends AppCompatActivity implements MediaRendererSelectFragment.MediaRendererChangeListener
{
    /**
     * Folder id browsed when path is empty.
     */
    private static final String ROOT_ID = "0";

    private Module module;
    /**
     * The folders opened from the root down; empty at the root.
     */
    private final ArrayList<AvMediaItem> path = new ArrayList<>();
    /**
     * Index 0 is always the placeholder for this device. The modules are collected once in
     * onCreate, so a receiver added later appears only when the activity is recreated.
     */
    private final ArrayList<Module> renderers = new ArrayList<>();
    /**
     * 0 selects this device; any higher value indexes a renderer module.
     */
    private int selectedRenderer = 0;

    private TextView folderTitle;
    private View progress;
    private Button rendererButton;
    private View controls;
    private MediaFolderRecyclerViewAdapter folderAdapter;
    private MediaFileRecyclerViewAdapter fileAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Util.commonActivityInit(this);

        setContentView(R.layout.activity_media_server);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            module = (Module) extras.getSerializable("module");
        }
        // The passed copy has no connector, so the manager's live instance is used.
        if (module != null) {
            // The lookup by provider, domain and address may return null, which the next check
            // turns into finish().
            module = HomeGenieManager.getInstance().getModule(module.getProviderId(), module.Domain, module.Address);
        }
        if (module == null) {
            finish();
            // Returning right after finish() skips the view setup, all of which needs the module.
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(module.getDisplayName());
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        folderTitle = findViewById(R.id.folder_title);
        progress = findViewById(R.id.progress);
        controls = findViewById(R.id.container_controls);

        RecyclerView folderList = findViewById(R.id.folder_list);
        folderList.setLayoutManager(new LinearLayoutManager(this));
        folderAdapter = new MediaFolderRecyclerViewAdapter(new ArrayList<>());
        // Opening a folder pushes it onto path before browsing, so currentFolderId picks it up.
        folderAdapter.onMediaFolderSelected(folder -> {
            path.add(folder);
            browse();
        });
        folderList.setAdapter(folderAdapter);

        RecyclerView fileList = findViewById(R.id.file_list);
        fileList.setLayoutManager(new LinearLayoutManager(this));
        fileAdapter = new MediaFileRecyclerViewAdapter(new ArrayList<>());
        // The preference defaults to false, so movie database lookups stay on unless the user
        // turned them off.
        fileAdapter.setMovieDbEnabled(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_widget_media_disable_tmdb", false));
        fileAdapter.onMediaFileSelected(new MediaFileRecyclerViewAdapter.MediaFileSelectedListener() {
            @Override
            public void onMediaFileSelected(AvMediaItem file) {
                play(file);
            }

            @Override
            public void onMediaFileInfo(AvMediaItem file) {
                MediaInfoDialogFragment info = new MediaInfoDialogFragment();
                info.setTitle(file.Title);
                info.setText(file.Description);
                info.show(getSupportFragmentManager(), "mediaInfo");
            }
        });
        fileList.setAdapter(fileAdapter);

        // Row 0 stands for this device; the renderers are all media receiver modules.
        Module thisDevice = new Module();
        thisDevice.Name = "This device";
        renderers.add(thisDevice);
        for (Module m : HomeGenieManager.getInstance().getModules()) {
            // A MediaReceiver module without a connector is left out of the list.
            if (ModuleType.MediaReceiver.equals(m.DeviceType) && m.getConnector() != null) {
                renderers.add(m);
            }
        }
        rendererButton = findViewById(R.id.button_renderer);
        // The button starts on row 0, matching the initial selectedRenderer of 0.
        rendererButton.setText(thisDevice.Name);
        rendererButton.setOnClickListener(v -> {
            MediaRendererSelectFragment selectFragment = MediaRendererSelectFragment.newInstance(this);
            // The dialog gets the current index to mark the selection; the choice comes back
            // through onMediaRendererChanged.
            selectFragment.setData(renderers, selectedRenderer);
            selectFragment.show(getSupportFragmentManager(), "mediaRenderer");
        });

        // These buttons act only on a renderer module; while this device is selected,
        // controlRenderer ignores them.
        findViewById(R.id.button_play).setOnClickListener(v -> controlRenderer(CommonApi.AvMedia_Play));
        findViewById(R.id.button_pause).setOnClickListener(v -> controlRenderer(CommonApi.AvMedia_Pause));
        findViewById(R.id.button_stop).setOnClickListener(v -> controlRenderer(CommonApi.AvMedia_Stop));

        browse();
    }

    private String currentFolderId() {
        return (path.isEmpty() ? ROOT_ID : path.get(path.size() - 1).Id);
    }

    /**
     * Lists the current folder. An answer that arrives after the user moved to another folder is
     * dropped.
     */
    private void browse() {
        final String folderId = currentFolderId();
        // The title is the last opened folder's title, or the module name at the root.
        folderTitle.setText(path.isEmpty() ? module.getDisplayName() : path.get(path.size() - 1).Title);
        progress.setVisibility(View.VISIBLE);
        // The folder id is URL-encoded so that ids with slashes or spaces stay a single path
        // segment. At the root the command is AvMedia.Browse/0.
        module.control(CommonApi.AvMedia_Browse + "/" + Uri.encode(folderId), new RequestCallback() {
            @Override
            public void onRequestSuccess(RequestResult requestResult) {
                final ArrayList<AvMediaItem> folders = new ArrayList<>();
                final ArrayList<AvMediaItem> files = new ArrayList<>();
                try {
                    for (AvMediaItem item : new Gson().fromJson(requestResult.ResponseBody, AvMediaItem[].class)) {
                        // Any class starting with object.container is a folder. An item with no
                        // class, or with any other class, is listed as a file.
                        if (item.Class != null && item.Class.startsWith("object.container")) {
                            folders.add(item);
                        } else {
                            files.add(item);
                        }
                    }
                } catch (Exception e) {
                    // A body that does not parse, or parses to null, leaves both lists empty, so
                    // the folder is shown as empty rather than as an error.
                    e.printStackTrace();
                }
                runOnUiThread(() -> {
                    // Compares against the folder the request was made for. For example, if A is
                    // opened and Back is pressed before A answers, A's answer no longer matches
                    // the root id and is ignored, and the progress stays up for the root request.
                    if (!folderId.equals(currentFolderId())) return;
                    progress.setVisibility(View.GONE);
                    folderAdapter.setFolders(folders);
                    fileAdapter.setFiles(files);
                });
            }

            @Override
            public void onRequestError(final RequestResult requestResult) {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    // Shows the server's response body as the message; String.valueOf prints null
                    // when there is no body.
                    Toast.makeText(MediaServerActivity.this, String.valueOf(requestResult.ResponseBody), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * On this device the file goes to an app that can show it. On a renderer its address is set
     * and played, and the renderer's Widget.State.MediaItem is set to the file.
     */
    private void play(final AvMediaItem file) {
        // Row 0 needs no server call; the file's own Uri is opened locally.
        if (selectedRenderer == 0) {
            String mediaClass = (file.Class != null ? file.Class : "");
            String type = mediaClass.startsWith("object.item.audioItem") ? "audio/*"
                    : mediaClass.startsWith("object.item.videoItem") ? "video/*"
                    : mediaClass.startsWith("object.item.imageItem") ? "image/*" : "*/*";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(file.Uri), type);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No app can play this media.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        final Module renderer = renderers.get(selectedRenderer);
        // Play is sent only inside the success callback, so it never reaches a renderer whose
        // SetUri failed. The Uri is encoded so it travels as a single path segment.
        renderer.control(CommonApi.AvMedia_SetUri + "/" + Uri.encode(file.Uri), new RequestCallback() {
            @Override
            public void onRequestSuccess(RequestResult requestResult) {
                // Stores the file's JSON as the renderer's MediaItem parameter, stamped with the
                // current time.
                HomeGenieManager.getInstance().updateServiceModule(renderer, ParameterType.UPnP_RendererState_MediaItem, new Gson().toJson(file), new Date());
                // Goes to whichever renderer selectedRenderer points at when the callback runs,
                // which is not necessarily the renderer captured above if the user switched in the
                // meantime.
                controlRenderer(CommonApi.AvMedia_Play);
            }

            @Override
            public void onRequestError(final RequestResult requestResult) {
                runOnUiThread(() -> Toast.makeText(MediaServerActivity.this, String.valueOf(requestResult.ResponseBody), Toast.LENGTH_LONG).show());
            }
        });
    }

    private void controlRenderer(String command) {
        // Nothing is sent for row 0, and the null callback means results are not reported.
        if (selectedRenderer > 0) {
            renderers.get(selectedRenderer).control(command, null);
        }
    }

    @Override
    public void onMediaRendererChanged(Module renderer) {
        // indexOf returns -1 for a renderer not in the list, and max turns that into 0, this
        // device.
        selectedRenderer = Math.max(0, renderers.indexOf(renderer));
        rendererButton.setText(renderers.get(selectedRenderer).getDisplayName());
        // The controls hide for this device. Choosing a module leaves them as they were until
        // onMediaRendererControl shows them.
        if (selectedRenderer == 0) {
            controls.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMediaRendererControl(Module renderer) {
        controls.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back pops one folder and browses its parent; it leaves the activity only at the root.
        if (!path.isEmpty()) {
            path.remove(path.size() - 1);
            browse();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves the activity at once, whatever folder is open, unlike Back.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu item reaches the default handling.
        return true;
    }
}
