/*
 * Shows the editor activity's resource list in a RecyclerView and changes the ProgramResource
 * objects in that list in place. Tag and description changes go through text requesters, and a new
 * file comes from the system document picker. A delete removes the item from the program and lets
 * the activity rebuild its pages. The only state kept between a picker launch and its result is
 * the resource being edited.
 */
package com.lorbefen.homegenieplus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbefen.homegenie.core.data.ProgramResource;
import com.lorbefen.homegenieplus.ProgramEditorActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ProgramResourceHolder;
import com.lorbefen.homegenieplus.adapters.ProgramResourceRecyclerViewAdapter;
import com.lorbefen.homegenieplus.utility.Util;

/**
 * "Resources" page of the program editor: lists the program's resources (sound files the script
 * refers to by tag). Each can be renamed, described, pointed at another file or deleted; deleting
 * the last one removes the page.
 */
public class ProgramsEditorResourcesFragment extends Fragment {

    /**
     * Null until onCreateView runs; refreshList checks it because it may be called earlier.
     */
    private ProgramResourceRecyclerViewAdapter resourceAdapter;
    /**
     * Registered in onCreate because result launchers must be registered before the fragment is
     * started.
     */
    private ActivityResultLauncher<String[]> filePicker;
    /**
     * The resource whose file is being picked. It is set just before the picker opens and cleared
     * whenever a result arrives, whether or not a file was chosen.
     */
    private ProgramResource editedResource;

    public ProgramsEditorResourcesFragment() {
        // Required empty public constructor
    }

    private ProgramEditorActivity getEditorActivity() {
        return (ProgramEditorActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null uri means the picker was cancelled, and the current file is kept.
        filePicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
            // This field is not saved with the instance state. If the fragment was recreated while
            // the picker was open, it is null and the picked file is dropped.
            if (uri != null && editedResource != null) {
                // A persistable read grant keeps the stored URI readable after the app restarts.
                requireContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The resource stores the picked document's content URI as text; its tag and
                // description stay as they were.
                editedResource.Data = uri.toString();
                refreshList();
            }
            editedResource = null;
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_programs_editor_resources, container, false);

        // The adapter gets the program's own list, not a copy. Edits and removals show after
        // notifyDataSetChanged.
        resourceAdapter = new ProgramResourceRecyclerViewAdapter(getEditorActivity().getProgram().getResources(), new ProgramResourceHolder.ResourceItemActionCallback() {
            @Override
            public void onResourceActionRename(ProgramResource resource) {
                Util.showInputRequester(getActivity(), null, resource.Tag, null, new Util.InputRequesterListener() {
                    @Override
                    public void onRequesterConfirm(String value) {
                        // An empty tag is refused and the old tag stays, since the script refers
                        // to resources by tag. An empty description, by contrast, is accepted
                        // below.
                        if (!value.isEmpty()) {
                            resource.Tag = value;
                            refreshList();
                        }
                    }

                    @Override
                    public void onRequesterCancel() {
                    }
                });
            }

            @Override
            public void onResourceActionEditDescription(ProgramResource resource) {
                Util.showInputRequester(getActivity(), null, resource.Description, null, new Util.InputRequesterListener() {
                    @Override
                    public void onRequesterConfirm(String value) {
                        resource.Description = value;
                        refreshList();
                    }

                    @Override
                    public void onRequesterCancel() {
                    }
                });
            }

            @Override
            public void onResourceActionEditData(ProgramResource resource) {
                editedResource = resource;
                // The picker offers only audio documents.
                filePicker.launch(new String[]{"audio/*"});
            }

            @Override
            public void onResourceActionDelete(ProgramResource resource) {
                Util.showConfirmRequester(getActivity(), resource.Tag, getString(R.string.programs_resource_confirm_delete), new Util.ConfirmRequesterListener() {
                    @Override
                    public void onRequesterConfirm() {
                        // The item is removed from the program itself, and the activity, not this
                        // adapter, is told to refresh. That is the path by which the page
                        // disappears when the last resource goes.
                        getEditorActivity().getProgram().getResources().remove(resource);
                        getEditorActivity().refreshResources();
                    }

                    @Override
                    public void onRequesterCancel() {
                    }
                });
            }
        });
        RecyclerView resourceList = view.findViewById(R.id.resource_list);
        resourceList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        resourceList.setAdapter(resourceAdapter);

        return view;
    }

    /**
     * Called when this page becomes current. Resources are only edited from their rows, so the
     * shared button is hidden.
     */
    public void setActive() {
        if (getEditorActivity() != null) {
            getEditorActivity().getSharedActionButton().hideFloatingButton();
        }
    }

    /**
     * May run before the view exists (the editor calls it while building its pages).
     */
    public void refreshList() {
        // notifyDataSetChanged redraws every row, because renames and description edits have no
        // position to pass.
        if (resourceAdapter != null) {
            resourceAdapter.notifyDataSetChanged();
        }
    }

}
