/*
 * Runs the device step of the setup flow hosted by ConfigureActivity. The activity must call
 * setSettings before the view is created, because onCreateView reads settings.name and
 * readDeviceInfo uses hgControl. The view is built once; it fills the name field, wires the picker
 * and confirm button, and starts a System.Info read. The coordinates, location name and zone id
 * are shared by three paths: the System.Info reply, the picker callback and configureDevice. The
 * locationChanged flag decides which path wins and whether Location.Set is sent.
 */
package com.lorbefen.homegenieplus.connectors.homegeniemini;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.lorbefen.homegenie.client.Control;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.LocationPickerHelper;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device step. It shows the device name, location and time zone, lets the user change them
 * (location and time zone through the location picker hosted by ConfigureActivity), sends location,
 * time zone and time to the device as System.Configure calls and moves to the modules step.
 */
public class ConfigureDeviceFragment extends Fragment {

    /**
     * Each command name is appended to this prefix, as in ".../System.Configure/System.Info".
     */
    private static final String SYSTEM_CONFIGURE_API = "HomeAutomation.HomeGenie/Config/System.Configure/";

    /**
     * Kept across view re-creation of the retained instance, so onCreateView returns the same view
     * instead of inflating and requesting again.
     */
    private View rootView;
    private EditText deviceName;
    private TextView locationName;
    private TextView timeZoneName;
    /**
     * Posts work to the main thread, because the System.Info reply may arrive on another one.
     */
    private Handler handyHandler;
    private Settings.ConnectorSettings settings;
    private Control hgControl;

    // Picker start point until the device reports its own location.
    private double latitude = 51.477928;
    private double longitude = -0.001545;
    /**
     * These stay null until System.Info answers or the user picks a location. configureDevice
     * reads them only when locationChanged is true, which the picker sets together with both
     * fields.
     */
    private String location;
    private String timeZoneId;
    // Location.Set is sent only after the user picked a location.
    private boolean locationChanged = false;

    /**
     * Shared by the fire-and-forget configuration calls; it only logs failures.
     */
    private final Control.ApiRequestCallback logCallback = new Control.ApiRequestCallback() {
        @Override
        public void onRequestSuccess(Control.ApiRequestResult result) {
        }

        @Override
        public void onRequestError(Control.ApiRequestResult result) {
            Log.d("CfgDeviceFragment", "REQUEST ERROR: " + result.StatusCode);
        }
    };

    public ConfigureDeviceFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Restores settings after recreation. hgControl is set only through setSettings and
            // stays with the retained instance.
            settings = (Settings.ConnectorSettings) savedInstanceState.getSerializable("settings");
        }

        // Inflate and set up the view only once
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_configure_device, container, false);
            handyHandler = new Handler(Looper.getMainLooper());

            deviceName = rootView.findViewById(R.id.device_name);
            locationName = rootView.findViewById(R.id.location_name);
            timeZoneName = rootView.findViewById(R.id.time_zone);

            // Needs settings from setSettings or the saved state; without them this dereference
            // fails.
            deviceName.setText(settings.name);
            // Places the cursor at the end of the prefilled name.
            deviceName.setSelection(deviceName.getText().length());

            // Both fields open the same picker, because it returns the location and the time zone
            // together.
            locationName.setOnClickListener(view -> pickLocation());
            timeZoneName.setOnClickListener(view -> pickLocation());

            Button confirmButton = rootView.findViewById(R.id.button_confirm);
            confirmButton.setOnClickListener(view -> configureDevice());
            // As in the Bluetooth setup dialog, Next is enabled only while the trimmed name has a character.
            new Util.TextValidator(deviceName) {
                @Override
                public boolean validate(EditText field, String text) {
                    boolean valid = !text.trim().isEmpty();
                    field.setError(valid ? null : "Enter at least one character.");
                    confirmButton.setEnabled(valid);
                    return valid;
                }
            }.validate();

            // The request is made only on the first inflate, not on later view re-creations.
            readDeviceInfo();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ConfigureActivity)getActivity()).setStepTitle(R.string.connector_homegeniemini_device_setup_title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only settings is saved; the view state and picked location live on in the retained
        // instance.
        outState.putSerializable("settings", settings);
    }

    public void setSettings(Control hgControl, Settings.ConnectorSettings settings) {
        // The Control cannot go in the saved state, so the instance is kept when the activity is
        // recreated (e.g. on rotation).
        setRetainInstance(true);
        this.hgControl = hgControl;
        this.settings = settings;
    }

    /**
     * Reads the device's current location and time zone from System.Info. The reply may arrive off
     * the main thread, so the views are updated through the main looper. Missing nodes leave the
     * fields as they are.
     */
    private void readDeviceInfo() {
        hgControl.apiRequest(SYSTEM_CONFIGURE_API + "System.Info", new Control.ApiRequestCallback() {
            @Override
            public void onRequestSuccess(Control.ApiRequestResult result) {
                try {
                    JsonNode response = new JsonMapper().readTree(result.ResponseBody);
                    String deviceTimeZoneId = response.get("TimeZoneId").asText();
                    JsonNode locationNode = response.get("Configuration").get("Location");
                    // asDouble falls back to the current picker value when the node is not
                    // numeric.
                    double deviceLatitude = locationNode.get("latitude").asDouble(latitude);
                    double deviceLongitude = locationNode.get("longitude").asDouble(longitude);
                    // asText(default) returns the zone id only for a JSON null name. An empty name
                    // is handled below, so either case shows the zone id, such as "Europe/Rome".
                    String deviceLocation = locationNode.get("name").asText(deviceTimeZoneId);
                    handyHandler.post(() -> {
                        // A pick made while the request was pending is kept.
                        if (locationChanged) return;
                        latitude = deviceLatitude;
                        longitude = deviceLongitude;
                        showLocation(deviceLocation.isEmpty() ? deviceTimeZoneId : deviceLocation, deviceTimeZoneId,
                                TimeZone.getTimeZone(deviceTimeZoneId).getDisplayName(Locale.ENGLISH));
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestError(Control.ApiRequestResult result) {
                Log.d("CfgDeviceFragment", "SYSTEM INFO ERROR: " + result.StatusCode);
            }
        });
    }

    private void pickLocation() {
        ConfigureActivity activity = (ConfigureActivity) getActivity();
        // A new callback is registered each time just before the picker launches, so the reply
        // reaches this fragment.
        activity.setLocationPickerCallback(new LocationPickerHelper.LocationPickerCallback() {
            @Override
            public void onLocationSelected(String address, double lat, double lng, String zoneId, String zoneDisplayName) {
                latitude = lat;
                longitude = lng;
                // Setting the flag stops a late System.Info reply from overwriting the pick, and
                // makes configureDevice send Location.Set.
                locationChanged = true;
                showLocation(address, zoneId, zoneDisplayName);
            }

            @Override
            public void onCancel() {

            }
        });
        // The picker opens at the current coordinates: the device's own once System.Info has
        // answered, else the defaults above.
        LocationPickerHelper.launchLocationPicker(latitude, longitude, activity);
    }

    private void showLocation(String name, String zoneId, String zoneDisplayName) {
        location = name;
        timeZoneId = zoneId;
        locationName.setText(name);
        timeZoneName.setText(zoneDisplayName);
    }

    /**
     * Stores the name as the connector name (the code knows no HTTP call that renames the
     * device; over Bluetooth discovery sends it) and sends the location (when picked) and the phone's
     * current time to the device, then goes on to the modules step without waiting for the replies.
     */
    private void configureDevice() {
        String name = deviceName.getText().toString().trim();
        // A blank name keeps the old connector name. The validator normally disables the button in
        // that case anyway.
        if (!name.isEmpty()) {
            settings.name = name;
        }

        if (locationChanged) {
            try {
                ObjectMapper mapper = new JsonMapper();
                TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
                // Same body as the location option of the module settings: utcOffset in minutes.
                String locationJson = "{ \"name\": " + mapper.writeValueAsString(location)
                        + ", \"latitude\": " + latitude + ", \"longitude\": " + longitude
                        + ", \"utcOffset\": " + (timeZone.getOffset(new Date().getTime()) / 60000)
                        + ", \"timeZoneId\": " + mapper.writeValueAsString(timeZoneId)
                        + ", \"timeZone\": " + mapper.writeValueAsString(timeZone.getDisplayName(Locale.ENGLISH)) + " }";
                hgControl.apiRequest(SYSTEM_CONFIGURE_API + "Location.Set", locationJson, logCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The time is always sent, as epoch milliseconds in the path with an empty body.
        hgControl.apiRequest(SYSTEM_CONFIGURE_API + "System.TimeSet/" + System.currentTimeMillis(), "", logCallback);

        ((ConfigureActivity) getActivity()).showConfigureModules(hgControl, settings);
    }
}
