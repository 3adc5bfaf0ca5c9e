/*
 * Hosts the setup screen for a UPnP media connector. onCreate styles the toolbar and shows the
 * connector's name from the "settings" intent extra. On a fresh start it adds a
 * ConfigureModulesFragment, which gets the same extras, into fragment_container, and the fragment
 * reference is kept across recreation under the MODULES key of the saved state. When a fragment
 * calls exitConfigure with the user's choices, the selected items are merged into group and module
 * lists without duplicates, the connector is marked enabled, everything is saved through
 * HomeGenieManager and the activity finishes.
 */
package com.lorbefen.homegenieplus.connectors.upnp.mediaserver;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.connectors.homegenie.adapters.ServerModuleListAdapter;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.ArrayList;

public class ConfigureActivity extends AppCompatActivity {

    /**
     * Key for putting the fragment into the saved state and reading it back; onSaveInstanceState,
     * onCreate and onRestoreInstanceState must all use the same key.
     */
    private static final String MODULES_FRAGMENT = "MODULES";

    private ConfigureModulesFragment startFragment;
    private TextView subTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.commonActivityInit(this);
        setContentView(R.layout.activity_connector_upnpmediaserver_configure);
        MainActivity.setupFresco(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Typeface tp = Typeface.createFromAsset(this.getAssets(), "fonts/Lobster-Regular.ttf");
        ((TextView) findViewById(R.id.toolbar_title)).setTypeface(tp);
        subTitle = findViewById(R.id.toolbar_subtitle);

        // Default subtitle, passed to Util.getConnectorName as its fallback and shown as is when
        // no "settings" extra is present.
        String displayName = "UPnP Media Services";
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("settings"))
        {
            Settings.ConnectorSettings conSettings = (Settings.ConnectorSettings) extras.getSerializable("settings");
            displayName = Util.getConnectorName(conSettings, displayName);
        }
        subTitle.setText(displayName);

        // startFragment is only set when the inflated layout has the container view.
        if (findViewById(R.id.fragment_container) != null)
        {
            // On recreation the fragment manager re-adds the saved fragment by itself, so only the
            // reference is fetched here; adding a new one would put a second copy in the
            // container.
            if (savedInstanceState != null)
            {
                // Restore saved layout
                startFragment = (ConfigureModulesFragment) getSupportFragmentManager().getFragment(savedInstanceState, MODULES_FRAGMENT);
            }
            else
            {
                // Create the configure fragment view
                startFragment = new ConfigureModulesFragment();

                // Set fragment arguments
                Bundle fragmentBundle = getIntent().getExtras();
                // The whole extras bundle, including "settings", becomes the fragment's arguments,
                // which the fragment reads in onCreateView.
                startFragment.setArguments(fragmentBundle);

                // Add the fragment to the 'fragment_container' FrameLayout
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, startFragment).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow resets the subtitle, then closes the activity when no fragment is on the
        // back stack, or otherwise pops one fragment.
        if (item.getItemId() == android.R.id.home)
        {
            subTitle.setText("UPnP/DLNA Setup");
            if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                onBackPressed();
            else
                getSupportFragmentManager().popBackStack();
        }
        // Returns true for every item, so no selection is passed on to the superclass.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        if (inState != null)
        {
            // Re-fetches the fragment reference and gives it the intent extras again as arguments.
            startFragment = (ConfigureModulesFragment)getSupportFragmentManager().getFragment(inState, MODULES_FRAGMENT);
            startFragment.setArguments(getIntent().getExtras());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, MODULES_FRAGMENT, startFragment );
    }

    /**
     * Merges one item into the output lists, matching groups by Name and modules by Domain plus
     * Address. Example: two items in group "UPnP/DLNA" with equal Domain and Address produce one
     * group that holds one module, and one entry in outputModules. The group receives a new
     * Module, while outputModules receives the item's own Module object.
     */
    private void addGroupModule(ArrayList<Group> outputGroups, ArrayList<Module> outputModules, ServerModuleListAdapter.GroupModuleItem gmItem)
    {
        boolean groupFound = false;
        Group parent = null;

        // Look for group in current group list
        for (Group grp : outputGroups)
        {
            if (grp.Name.equals(gmItem.getModuleGroup()))
            {
                parent = grp;
                groupFound = true;
                break;
            }
        }

        // Group not found, add it
        if (!groupFound)
        {
            parent = new Group();
            parent.Name = gmItem.getModuleGroup();
            outputGroups.add(parent);
        }

        // Look for module in current group
        boolean moduleFound = false;
        for (Module modInGroup : parent.Modules)
        {
            if (modInGroup.Domain.equals(gmItem.getModule().Domain) && modInGroup.Address.equals(gmItem.getModule().Address))
            {
                moduleFound = true;
                break;
            }
        }
        // Module not found, add it
        if (!moduleFound)
        {
            // The group's copy carries only Domain, Address and provider id; Name and parameters
            // are not copied.
            Module mod = new Module();
            mod.Domain = gmItem.getModule().Domain;
            mod.Address = gmItem.getModule().Address;
            mod.setProviderId(gmItem.getModule().getProviderId());
            parent.Modules.add(mod);
        }

        // Look for module in modules to save list
        moduleFound = false;
        for (Module modInList : outputModules)
        {
            if (modInList.Domain.equals(gmItem.getModule().Domain) && modInList.Address.equals(gmItem.getModule().Address))
            {
                moduleFound = true;
                break;
            }
        }
        if (!moduleFound)
        {
            // Add module to output list
            outputModules.add(gmItem.getModule());
        }
    }

    /**
     * Only items whose getSelected is true reach addGroupModule, so an empty selection saves empty
     * group and module lists.
     */
    public void exitConfigure(Settings.ConnectorSettings settings, ArrayList<ServerModuleListAdapter.GroupModuleItem> items)
    {
        // User modules
        ArrayList<Group> userGroups = new ArrayList<>();
        ArrayList<Module> userModules = new ArrayList<>();
        for (ServerModuleListAdapter.GroupModuleItem gmItem : items) {
            if (gmItem.getSelected()) {
                addGroupModule(userGroups, userModules, gmItem);
            }
        }

        // Set this connector as enabled
        settings.set("ENABLED", true);

        // Save modules, groups and connector settings
        HomeGenieManager.getInstance().saveConnector(settings, userGroups, userModules);

        // Closes the activity only after the save call returns.
        finish();
    }

    /**
     * Takes a String, so it overloads Activity.setTitle(CharSequence) instead of overriding it,
     * and writes to the toolbar subtitle instead of the hidden action-bar title.
     */
    public void setTitle(String title)
    {
        subTitle.setText(title);
    }
}
