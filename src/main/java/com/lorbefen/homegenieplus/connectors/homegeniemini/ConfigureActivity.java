/*
 * Runs a three-step connector setup wizard (connection, device, modules) in which each step is a
 * fragment swapped into one container. The connection step is added at start, and
 * showConfigureDevice and showConfigureModules replace it while pushing onto the back stack, so
 * the stack depth equals the step. The up button pops one step, and the step fragments are saved
 * and restored under fixed keys. exitConfigure turns the selected modules into groups and a flat
 * module list, enables the settings, saves them through HomeGenieManager and finishes. The
 * activity also serves as a location picker launcher that hands each result to a one-shot
 * callback.
 */
package com.lorbefen.homegenieplus.connectors.homegeniemini;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorbefen.homegenie.client.Control;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.connectors.homegeniemini.adapters.ServerModuleListAdapter;
import com.lorbefen.homegenieplus.utility.LocationPickerHelper;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.ArrayList;

public class ConfigureActivity extends AppCompatActivity implements LocationPickerHelper.LocationPickerLauncher {

    /**
     * The device and modules fragments are built up front but only attached when their step is
     * shown. After recreation they can be null if their step was not saved.
     */
    private ConfigureConnectionFragment connectionFragment;
    private ConfigureDeviceFragment deviceFragment;
    private ConfigureModulesFragment modulesFragment;

    /**
     * These keys name entries in the saved state bundle. The device and modules keys also serve as
     * fragment tags and back stack entry names.
     */
    private static final String CONNECTION_FRAGMENT = "CONNECTION";
    private static final String DEVICE_FRAGMENT = "DEVICE";
    private static final String MODULES_FRAGMENT = "MODULES";

    private TextView stepTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Util.commonActivityInit(this);

        setContentView(R.layout.activity_connector_homegenie_configure);

        MainActivity.setupFresco(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            //Setup for up navigation
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Typeface fontLogoTitle = Typeface.createFromAsset(getAssets(), "fonts/Lobster-Regular.ttf");
        TextView textView = findViewById(R.id.toolbar_title);
        textView.setTypeface(fontLogoTitle);

        stepTitle = findViewById(R.id.toolbar_subtitle);

        // On recreation the fragment manager has already restored the attached fragments, so they
        // are looked up by key rather than rebuilt. Only a fresh start adds the connection step,
        // and it receives the intent extras as its arguments.
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                connectionFragment = (ConfigureConnectionFragment) getSupportFragmentManager().getFragment(savedInstanceState, CONNECTION_FRAGMENT);
                deviceFragment = (ConfigureDeviceFragment) getSupportFragmentManager().getFragment(savedInstanceState, DEVICE_FRAGMENT);
                modulesFragment = (ConfigureModulesFragment) getSupportFragmentManager().getFragment(savedInstanceState, MODULES_FRAGMENT);
            } else {
                connectionFragment = new ConfigureConnectionFragment();
                deviceFragment = new ConfigureDeviceFragment();
                modulesFragment = new ConfigureModulesFragment();
                connectionFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, connectionFragment).commit();
            }
        }

        //Initialize Location Picker Activity result launcher
        locationPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (ActivityResult result) -> {
                    // Only an OK result is delivered as a location; a missing coordinate reads as
                    // 0. The callback is cleared after one use, so each pick reaches only the
                    // caller that set it.
                    if (result.getResultCode() == RESULT_OK) {
                        double lat = result.getData().getDoubleExtra("latitude", 0);
                        double lng = result.getData().getDoubleExtra("longitude", 0);
                        String timeZoneId = result.getData().getStringExtra("time_zone_id");
                        String timeZoneDisplayName = result.getData().getStringExtra("time_zone_display_name");
                        String address = result.getData().getStringExtra("location_address");
                        // An empty address falls back to the time zone id. For example, an empty
                        // address with zone id "Europe/Rome" is reported as "Europe/Rome".
                        if (address.isEmpty()) {
                            address = timeZoneId;
                        }
                        if (locationPickerCallback != null) {
                            locationPickerCallback.onLocationSelected(address, lat, lng, timeZoneId, timeZoneDisplayName);
                            locationPickerCallback = null;
                        }
                    } else {
                        // Any result other than OK, such as a cancelled picker, is reported as a
                        // cancel.
                        if (locationPickerCallback != null) {
                            locationPickerCallback.onCancel();
                            locationPickerCallback = null;
                        }
                    }
                });

    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // The connection fragment gets the intent extras again. getFragment gives null for a
            // key that was not saved, and the show methods then create that step anew.
            connectionFragment = (ConfigureConnectionFragment) getSupportFragmentManager().getFragment(savedInstanceState, CONNECTION_FRAGMENT);
            connectionFragment.setArguments(getIntent().getExtras());
            deviceFragment = (ConfigureDeviceFragment) getSupportFragmentManager().getFragment(savedInstanceState, DEVICE_FRAGMENT);
            modulesFragment = (ConfigureModulesFragment) getSupportFragmentManager().getFragment(savedInstanceState, MODULES_FRAGMENT);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The connection fragment is saved at every depth because it is either showing or held by
        // the back stack.
        getSupportFragmentManager().putFragment(outState, CONNECTION_FRAGMENT, connectionFragment);
        // The back stack depth matches the wizard step. At 0 only the connection step is showing,
        // 1 means device is on top, and 2 means modules. The step fragments on the back stack are
        // saved alongside the connection one.
        switch (getSupportFragmentManager().getBackStackEntryCount()) {
            case 1:
                getSupportFragmentManager().putFragment(outState, DEVICE_FRAGMENT, deviceFragment);
                break;
            case 2:
                getSupportFragmentManager().putFragment(outState, DEVICE_FRAGMENT, deviceFragment);
                getSupportFragmentManager().putFragment(outState, MODULES_FRAGMENT, modulesFragment);
                break;
        }
    }

    public void showConfigureDevice(Control hgControl, Settings.ConnectorSettings settings) {
        // Settings are handed over before the transaction so the fragment has them when its view
        // is created. A step that was not saved when the activity was recreated is made anew.
        if (deviceFragment == null) deviceFragment = new ConfigureDeviceFragment();
        deviceFragment.setSettings(hgControl, settings);
        // The four animations cover enter and exit on push and enter and exit on pop. Each push
        // adds one back stack entry, which the up button and onSaveInstanceState count as the
        // step.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_in_back, R.anim.slide_out_back)
                .replace(R.id.fragment_container, deviceFragment, DEVICE_FRAGMENT)
                .addToBackStack(DEVICE_FRAGMENT)
                .commit();

    }

    /**
     * The modules step mirrors the device step, and pushing it makes the depth 2. At that depth
     * both the device and modules fragments are saved.
     */
    public void showConfigureModules(Control hgControl, Settings.ConnectorSettings settings) {
        if (modulesFragment == null) modulesFragment = new ConfigureModulesFragment();
        modulesFragment.setSettings(hgControl, settings);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_in_back, R.anim.slide_out_back)
                .replace(R.id.fragment_container, modulesFragment, MODULES_FRAGMENT)
                .addToBackStack(MODULES_FRAGMENT)
                .commit();
    }

    /**
     * Steps call this from onResume to show their own title in the toolbar subtitle.
     */
    public void setStepTitle(int titleResourceId) {
        stepTitle.setText(titleResourceId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // At depth 0 (the connection step) up behaves like back and leaves the activity; otherwise
        // it pops one step. Returning true marks every selected item as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    onBackPressed();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
                break;
        }

        return true;
    }

    /**
     * Merges one selected item into the two output lists, matching modules by their domain and
     * address pair. For example, two items in group "Kitchen" with the same domain and address
     * yield one group, one group entry and one flat entry.
     */
    private void addGroupModule(ArrayList<Group> realGroups, ArrayList<com.lorbefen.homegenie.core.data.Module> realModules, ServerModuleListAdapter.GroupModuleItem moduleItem) {
        boolean found = false;
        //Add to groups
        Group theGroup = null;
        for (Group g : realGroups) {
            if (g.Name.equals(moduleItem.getModuleGroup())) {
                found = true;
                theGroup = g;
                break;
            }
        }
        // Groups are matched by name, and a new one is appended, so groups keep the order in which
        // they first appear.
        if (!found) {
            theGroup = new Group();
            theGroup.Name = moduleItem.getModuleGroup();
            realGroups.add(theGroup);
        }
        found = false;
        // theGroup is non-null here because it was either found or just created.
        for (com.lorbefen.homegenie.core.data.Module m : theGroup.Modules) {
            if (m.Domain.equals(moduleItem.getModule().Domain) && m.Address.equals(moduleItem.getModule().Address)) {
                found = true;
                break;
            }
        }
        if (!found) {
            // The group entry is a new module that carries only domain, address and provider id.
            // The flat list below receives the item's own module object.
            com.lorbefen.homegenie.core.data.Module group_module = new com.lorbefen.homegenie.core.data.Module();
            group_module.Domain = moduleItem.getModule().Domain;
            group_module.Address = moduleItem.getModule().Address;
            group_module.setProviderId(moduleItem.getModule().getProviderId());
            theGroup.Modules.add(group_module);
        }

        //Add to modules
        found = false;
        for (com.lorbefen.homegenie.core.data.Module m : realModules) {
            if (m.Domain.equals(moduleItem.getModule().Domain) && m.Address.equals(moduleItem.getModule().Address)) {
                found = true;
                break;
            }
        }
        if (!found) {
            realModules.add(moduleItem.getModule());
        }
    }

    /**
     * Only selected items are used. An empty or all-unselected list still saves the connector,
     * with empty groups and modules.
     */
    public void exitConfigure(Settings.ConnectorSettings settings, ArrayList<ServerModuleListAdapter.GroupModuleItem> modulesList) {

        ArrayList<Group> realGroups = new ArrayList<>();
        ArrayList<com.lorbefen.homegenie.core.data.Module> realModules = new ArrayList<>();

        for (ServerModuleListAdapter.GroupModuleItem moduleItem : modulesList) {
            if (moduleItem.getSelected()) {
                addGroupModule(realGroups, realModules, moduleItem);
            }
        }

        // The enabled flag is set before saving so the stored connector is enabled.
        settings.set("ENABLED", true);

        HomeGenieManager.getInstance().saveConnector(settings, realGroups, realModules);

        finish();
    }

    /**
     * Set by the location picker helper before it launches the picker, and cleared by the result
     * handler in onCreate.
     */
    private LocationPickerHelper.LocationPickerCallback locationPickerCallback;
    private ActivityResultLauncher<Intent> locationPickerLauncher;

    @Override
    public Context getContext() {
        // Returns the application context rather than the activity.
        return getApplicationContext();
    }

    @Override
    public ActivityResultLauncher<Intent> getLocationPickerLauncher() {
        return locationPickerLauncher;
    }

    @Override
    public void setLocationPickerCallback(LocationPickerHelper.LocationPickerCallback callback) {
        this.locationPickerCallback = callback;
    }


}
