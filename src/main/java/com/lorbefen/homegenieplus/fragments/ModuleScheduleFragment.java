/*
 * Shows and edits the server schedules for the module held by ModuleFragment. On first inflate it
 * builds the list adapter over scheduleList and requests the templates. It then asks for the
 * server's time zone and loads the schedules only after that answer or its failure. scheduleList
 * and templates are final and shared with the adapter and the editor dialog, so they are changed
 * in place, and network replies change them only through rootView.post on the UI thread. Schedules
 * are read with Gson but written with Jackson. Saving and deleting address a schedule by its
 * URL-encoded name.
 */
package com.lorbefen.homegenieplus.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleReference;
import com.lorbefen.homegenie.core.data.Schedule;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ModuleScheduleListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Lists the server's schedules, each with a checkbox that binds the module to it. Schedules are
 * added and edited with ModuleScheduleEditDialogFragment and saved to the server when confirmed;
 * binding, unbinding and deleting are sent to the server at once.
 */
public class ModuleScheduleFragment extends ModuleFragment {

    /**
     * Command names such as Templates, List, Update/<name> and Delete/<name> are appended to this
     * prefix.
     */
    private static final String API_SCHEDULING = "HomeAutomation.HomeGenie/Automation/Scheduling.";
    private static final String API_SYSTEM_INFO = "HomeAutomation.HomeGenie/Config/System.Configure/System.Info";

    /**
     * An action template offered by the schedule editor: config holds one option object keyed by
     * the option name, and script is the JavaScript with "$key$" placeholders. position is set by
     * the editor.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ScheduleTemplate implements java.io.Serializable {
        public String id;
        public JsonNode config;
        public String script;
        public int position;
    }

    private View rootView;
    private View progress;
    private ModuleScheduleListAdapter scheduleListAdapter;
    /**
     * The same instance goes to the adapter and the editor, so it is cleared and refilled, never
     * replaced.
     */
    private final ArrayList<Schedule> scheduleList = new ArrayList<>();
    private final ArrayList<ScheduleTemplate> templates = new ArrayList<>();

    public ModuleScheduleFragment() {
        // The title is set only when a MainActivity instance exists at construction.
        if (MainActivity.getInstance() != null)
            setDialogTitle(MainActivity.getInstance().getString(R.string.module_schedule));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On recreation, the module is fetched again from HomeGenieManager using the saved copy's
        // provider id, domain and address.
        if (savedInstanceState != null) {
            Module sm = (Module) savedInstanceState.getSerializable("module");
            // The module is looked up again so the fragment works on the manager's live instance
            // rather than the deserialized copy.
            module = HomeGenieManager.getInstance().getModule(sm.getProviderId(), sm.Domain, sm.Address);
        }

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_module_schedule, container, false);
            progress = rootView.findViewById(R.id.progress);

            scheduleListAdapter = new ModuleScheduleListAdapter(rootView.getContext(), R.layout.row_module_schedule_item, scheduleList);
            scheduleListAdapter.setModule(module);
            // The phone's zone is used until the server zone arrives, or for good if that request
            // fails.
            scheduleListAdapter.setTimeZone(TimeZone.getDefault());
            scheduleListAdapter.setListener(new ModuleScheduleListAdapter.AdapterListener() {
                @Override
                public void onDelete(Schedule schedule) {
                    deleteSchedule(schedule);
                }

                @Override
                public void onEdit(Schedule schedule) {
                    editSchedule(schedule);
                }

                @Override
                public void onModuleIncluded(Schedule schedule) {
                    // Binding and unbinding both resend the whole schedule through saveSchedule.
                    saveSchedule(schedule);
                }

                @Override
                public void onModuleExcluded(Schedule schedule) {
                    saveSchedule(schedule);
                }
            });
            ListView listView = rootView.findViewById(R.id.schedule_list);
            listView.setAdapter(scheduleListAdapter);

            rootView.findViewById(R.id.button_add_schedule).setOnClickListener(v -> {
                // A new schedule starts bound to this module.
                Schedule schedule = new Schedule();
                // The new schedule is not in scheduleList yet; editSchedule adds it only if the
                // editor is confirmed.
                schedule.BoundModules.add(new ModuleReference(module));
                editSchedule(schedule);
            });

            // Templates load in parallel with the time-zone request; the two do not wait for each
            // other.
            loadTemplates();
            // The occurrence bars need the server's time zone, so the list is loaded after it.
            module.getConnector().apiRequest(API_SYSTEM_INFO, new RequestCallback() {
                @Override
                public void onRequestSuccess(RequestResult result) {
                    try {
                        JsonNode response = new ObjectMapper().readTree(result.ResponseBody);
                        // A missing TimeZoneId is caught here and the schedules still load. An
                        // unknown id falls back to GMT.
                        scheduleListAdapter.setTimeZone(TimeZone.getTimeZone(response.get("TimeZoneId").asText()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    loadSchedules();
                }

                @Override
                public void onRequestError(RequestResult result) {
                    // On error the schedules load with the phone's time zone.
                    loadSchedules();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("module", module);
    }

    private void loadTemplates() {
        module.getConnector().apiRequest(API_SCHEDULING + "Templates", new RequestCallback() {
            @Override
            public void onRequestSuccess(RequestResult result) {
                try {
                    ArrayList<ScheduleTemplate> loaded = new ObjectMapper().readValue(result.ResponseBody, new TypeReference<ArrayList<ScheduleTemplate>>() {
                    });
                    // Posted, so the list the editor holds never changes while it is shown.
                    rootView.post(() -> templates.addAll(loaded));
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestError(RequestResult result) {
            }
        });
    }

    /**
     * Schedules are read with Gson because ModuleReference has no no-arg constructor. The server
     * does not send ServiceId, so every bound module is taken to belong to this module's
     * connector.
     */
    private void loadSchedules() {
        module.getConnector().apiRequest(API_SCHEDULING + "List", new RequestCallback() {
            @Override
            public void onRequestSuccess(RequestResult result) {
                // If parsing throws, this empty list is shown, which clears any rows already
                // there.
                List<Schedule> schedules = new ArrayList<>();
                try {
                    schedules = new Gson().fromJson(result.ResponseBody, new TypeToken<ArrayList<Schedule>>() {
                    }.getType());
                    for (Schedule schedule : schedules) {
                        for (ModuleReference reference : schedule.BoundModules) {
                            // The service id is set on each reference after parsing, overwriting
                            // whatever Gson left in it.
                            reference.ServiceId = module.getProviderId();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final List<Schedule> loaded = schedules;
                // The callback may run off the main thread, so the list and the adapter are
                // changed on the UI thread.
                rootView.post(() -> {
                    progress.setVisibility(View.GONE);
                    scheduleList.clear();
                    scheduleList.addAll(loaded);
                    scheduleListAdapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onRequestError(RequestResult result) {
                // On error only the progress indicator goes away; rows already shown stay.
                rootView.post(() -> progress.setVisibility(View.GONE));
            }
        });
    }

    /**
     * Opens the editor on schedule; when it closes with OK the schedule is saved, and a new one
     * is added to the list.
     */
    private void editSchedule(Schedule schedule) {
        ModuleScheduleEditDialogFragment editDialog = new ModuleScheduleEditDialogFragment();
        editDialog.setData(module, schedule, templates, scheduleList);
        // ON_DESTROY fires when the dialog closes. Only a confirmed close saves, and the contains
        // check keeps an edited existing schedule from being listed twice.
        editDialog.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && editDialog.confirmed) {
                if (!scheduleList.contains(schedule)) {
                    scheduleList.add(schedule);
                }
                scheduleListAdapter.notifyDataSetChanged();
                saveSchedule(schedule);
            }
        });
        // The child fragment manager ties the dialog to this fragment's lifecycle.
        editDialog.show(getChildFragmentManager(), "scheduleEdit");
    }

    private void saveSchedule(Schedule schedule) {
        try {
            String scheduleJson = new ObjectMapper().writeValueAsString(schedule);
            // The name is encoded into the path, for example "Night lights" becomes
            // "Night%20lights". The null callback means the reply is not read, so the list is not
            // re-synced after a save.
            module.getConnector().apiRequest(API_SCHEDULING + "Update/" + Uri.encode(schedule.Name), scheduleJson, null);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    private void deleteSchedule(Schedule schedule) {
        // The row is removed only after the server reports success; on error it stays.
        module.getConnector().apiRequest(API_SCHEDULING + "Delete/" + Uri.encode(schedule.Name), new RequestCallback() {
            @Override
            public void onRequestSuccess(RequestResult result) {
                // The callback may run off the main thread, so the removal happens on the UI
                // thread.
                rootView.post(() -> {
                    scheduleList.remove(schedule);
                    scheduleListAdapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onRequestError(RequestResult result) {
            }
        });
    }

}
