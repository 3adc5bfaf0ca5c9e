package com.lorbefen.homegenieplus.connectors.homegenie;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorbefen.homegenie.client.Control;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.connectors.homegenie.adapters.ServerModuleListAdapter;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.ArrayList;

/**
 * Hosts the two-step setup of a HomeGenie server connector. The connection fragment comes first,
 * then the module selection fragment is pushed on the back stack.
 */
public class ConfigureActivity extends AppCompatActivity {

    private static final String CONNECTION_FRAGMENT = "CONNECTION";
    private static final String MODULES_FRAGMENT = "MODULES";

    private ConfigureConnectionFragment connectionFragment;
    private ConfigureModulesFragment modulesFragment;
    private TextView stepTitle;

    // Add group module to current groups list,
    // Also adds module to current modules list, if not already included
    private void addGroupModule(
        ArrayList<Group> hgGroups,
        ArrayList<Module> hgModules,
        ServerModuleListAdapter.GroupModuleItem moduleItem
    ) {

        // Groups are matched by Name and modules by Domain plus Address. For example, one module
        // selected under both "Kitchen" and "Lights" gives two groups, each holding a link, and a
        // single definition in hgModules.
        boolean newGroup = true, newModule = true;

        Group group = null;

        // Add group if missing
        for (Group g : hgGroups) {
            if (g.Name.equals(moduleItem.getModuleGroup())) {
                // group already exists, use it
                group = g;
                newGroup = false;
                break;
            }
        }

        if (newGroup) {

            // create new group
            group = new Group();
            group.Name = moduleItem.getModuleGroup();
            hgGroups.add(group);
        }

        // add module (link) to group
        for (Module m : group.Modules) {
            if (
                m.Domain.equals(moduleItem.getModule().Domain) &&
                m.Address.equals(moduleItem.getModule().Address)
            ) {
                newModule = false;
                break;
            }
        }

        if (newModule) {
            // The group entry is only a link carrying Domain, Address and provider id. The full
            // module object goes into hgModules.
            Module newHgModule = new Module();
            newHgModule.Domain = moduleItem.getModule().Domain;
            newHgModule.Address = moduleItem.getModule().Address;
            newHgModule.setProviderId(moduleItem.getModule().getProviderId());
            group.Modules.add(newHgModule);
        }

        // Add module definition if missing,
        // so the modules list won't contain duplicated items
        boolean missingDefinition = true;
        for (Module hm : hgModules) {
            if (
                hm.Domain.equals(moduleItem.getModule().Domain) &&
                hm.Address.equals(moduleItem.getModule().Address)
            ) {
                missingDefinition = false;
                break;
            }
        }
        if (missingDefinition) hgModules.add(moduleItem.getModule());
    }

    /**
     * Only selected items are saved. With null or no selected items, empty group and module lists
     * are saved and the connector is still marked enabled. The activity finishes afterwards.
     */
    public void exitConfigure(Settings.ConnectorSettings settings, ArrayList<ServerModuleListAdapter.GroupModuleItem> moduleItems) {
        ArrayList<Group> hgGroups = new ArrayList<>();
        ArrayList<Module> hgModules = new ArrayList<>();

        if (moduleItems != null) {
            for (ServerModuleListAdapter.GroupModuleItem moduleItem : moduleItems) {
                if (moduleItem.getSelected()) {
                    addGroupModule(hgGroups, hgModules, moduleItem);
                }
            }
        }

        // ENABLED is set before saving so the stored settings carry it.
        settings.set("ENABLED", true);
        HomeGenieManager.getInstance().saveConnector(settings, hgGroups, hgModules);

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.commonActivityInit(this);
        setContentView(R.layout.activity_connector_homegenie_configure);

        MainActivity.setupFresco(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Lobster-Regular.ttf");
        TextView toolbarCaption = findViewById(R.id.toolbar_title);
        toolbarCaption.setTypeface(font);
        stepTitle = findViewById(R.id.toolbar_subtitle);

        if (findViewById(R.id.fragment_container) != null) {

            // If we're being restored from a previous state,
            // retrieve the existing fragments instead of creating new ones,
            // so we don't end up with overlapping fragments.
            if (savedInstanceState != null) {
                connectionFragment = (ConfigureConnectionFragment)getSupportFragmentManager().getFragment(savedInstanceState, CONNECTION_FRAGMENT);
                modulesFragment = (ConfigureModulesFragment)getSupportFragmentManager().getFragment(savedInstanceState, MODULES_FRAGMENT);
            }
            else {

                // Create a new Fragments
                connectionFragment = new ConfigureConnectionFragment();
                // The modules fragment is created here but added only in showConfigureModules.
                // Keeping the instance lets setSettings run before it is shown.
                modulesFragment = new ConfigureModulesFragment();

                // In case this activity was started with special instructions from an
                // Intent, pass the Intent's extras to the fragment as arguments
                connectionFragment.setArguments(getIntent().getExtras());

                // Add the fragment to the 'fragment_container' view
                getSupportFragmentManager().beginTransaction()
                                           .add(R.id.fragment_container, connectionFragment)
                                           .commit();
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up pops the modules step back to the connection step. With an empty back stack
                // it leaves like the back button.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    onBackPressed();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
                return true;
        }
        // Every menu item is reported as handled, not only Up.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restore the part of the UI state that we saved in onSaveInstanceState()

        if (savedInstanceState != null) {

            // Arguments are reset from the intent extras, so the restored fragment sees the same
            // "settings" extra as on first launch.
            connectionFragment = (ConfigureConnectionFragment)getSupportFragmentManager().getFragment(savedInstanceState, CONNECTION_FRAGMENT);
            // make configChange-surviving fragment to get back original arguments
            connectionFragment.setArguments(getIntent().getExtras());

            modulesFragment = (ConfigureModulesFragment)getSupportFragmentManager().getFragment(savedInstanceState, MODULES_FRAGMENT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        getSupportFragmentManager().putFragment(outState, CONNECTION_FRAGMENT, connectionFragment);
        // The modules fragment is saved only while its step is on the back stack, because
        // putFragment fails for a fragment the manager does not hold.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            getSupportFragmentManager().putFragment(outState, MODULES_FRAGMENT, modulesFragment);
        }

    }

    public void setStepTitle(int title) {
        stepTitle.setText(title);
    }

    public void showConfigureModules(Control hgControl, Settings.ConnectorSettings settings) {

        // Control and settings must be set before the transaction, since the fragment's view reads
        // them when it is created. After a recreation at the connection step the modules fragment
        // was not saved, so a new one is made.
        if (modulesFragment == null) modulesFragment = new ConfigureModulesFragment();
        modulesFragment.setSettings(hgControl, settings);

        // It is added with a tag and put on the back stack, so back or Up returns to the
        // connection step.
        getSupportFragmentManager().beginTransaction()
                                   .setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_in_back, R.anim.slide_out_back)
                                   .replace(R.id.fragment_container, modulesFragment, MODULES_FRAGMENT)
                                   .addToBackStack(MODULES_FRAGMENT)
                                   .commit();
    }
}
