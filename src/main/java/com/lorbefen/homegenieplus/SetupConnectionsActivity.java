/*
 * Lets the user set up service connections: a fragment in the frame layout lists them, and a
 * slide-in popup offers discovery, backup, restore and adding a HomeGenie or HomeGenie Mini
 * connector. Popup item clicks close the popup and pass the item's view id to addConnection, which
 * starts the matching activity, file picker or backup. checkConnectors decides from
 * HomeGenieManager's connector map whether setup is complete; it shows the discovery banner or
 * opens the editor of an unconfigured connector, and when setup is already complete with the
 * banner showing, it leaves the screen. Each pause saves the configuration while the progress
 * indicator is shown, and each resume re-enables the shared floating button and the fragment.
 */
package com.lorbefen.homegenieplus;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.LocalServiceConnector;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.utility.StorageHelper;
import com.lorbefen.homegenieplus.fragments.SetupConnectorsFragment;
import com.lorbefen.homegenieplus.utility.SharedActionButtonHelper;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

/**
 * Activity for editing Connections settings
 */

public class SetupConnectionsActivity  extends AppCompatActivity {

    /**
     * Request code for the restore file picker; onActivityResult matches it to forward the picked
     * file to the fragment.
     */
    public static final int ACTION_CONFIGURATION_RESTORE = 100;

    /**
     * The hosted fragment; updateFloatingButton casts it to SetupConnectorsFragment, so anything
     * passed to setFragment must be of that type.
     */
    private Fragment fragment;
    private SharedActionButtonHelper sharedActionButton;
    private View discoveryBanner;
    private View connectionAddPopup;
    private View operationProgressIndicator;

    public SetupConnectionsActivity() { super(); }

    public void setFragment(Fragment fragment) { this.fragment = fragment; }

    /**
     * Dispatches on the id of the clicked popup item; an id with no case does nothing.
     */
    private void addConnection(int viewId) {
        switch (viewId) {
            case R.id.action_discovery:
                showDiscovery();
                break;
            case R.id.action_backup:
                // backup configuration
                if (StorageHelper.backupConfiguration(getApplicationContext())) {
                    Snackbar.make(findViewById(R.id.fragment_container), R.string.setup_configuration_backup_create_succeed_message, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(findViewById(R.id.fragment_container), R.string.setup_configuration_backup_create_error_message, Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.action_restore:
                // restore configuration
                Intent fileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                // One MIME type for the picker; application/* also covers application/homegenie.
                fileIntent.setType("application/*");
                startActivityForResult(fileIntent, ACTION_CONFIGURATION_RESTORE);
                break;
            case R.id.action_connector_homegenie:
                connectorAdd(com.lorbefen.homegenieplus.connectors.homegenie.ConfigureActivity.class);
                break;
            case R.id.action_connector_homegenie_mini:
                connectorAdd(com.lorbefen.homegenieplus.connectors.homegeniemini.ConfigureActivity.class);
                break;
        }
    }

    private void connectorAdd(Class<?> klass) {
        Intent intent = new Intent(getApplicationContext(), klass);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void hideProgressIndicator() {
        // runOnUiThread runs the change at once on the UI thread or posts it there, so this can
        // also serve as the completion callback of saveConfiguration in onPause.
        runOnUiThread(() -> {operationProgressIndicator.setVisibility(View.GONE);});
    }

    private void showProgressIndicator() {
        runOnUiThread(() -> {operationProgressIndicator.setVisibility(View.VISIBLE);});
    }

    private void updateFloatingButton() {

        SharedActionButtonHelper actionButtonHelper = getSharedActionButton();
        actionButtonHelper.enable();
        actionButtonHelper.showFloatingButton();
        SetupConnectorsFragment fragment = (SetupConnectorsFragment)this.fragment;
        fragment.setActive();
    }

    /**
     * Returns true only when there are at least two connectors and no enabled non-local connector
     * has zero modules. With one connector the banner fades in, Up navigation is turned off and
     * the backup item is disabled. With three connectors where one enabled remote connector has no
     * modules, that connector's editor is opened and false is returned.
     */
    public boolean checkConnectors() {

        boolean everythingSeemsReady = false;

        if (HomeGenieManager.getInstance().getConnectors().size() >= 2) {
            everythingSeemsReady = true;
            for (String key : HomeGenieManager.getInstance().getConnectors().keySet()) {

                ServiceConnector connector = HomeGenieManager.getInstance().getConnector(key);

                // an enabled remote connector without modules still needs to be configured
                if (!(connector instanceof LocalServiceConnector) && connector.isEnabled() && connector.getModules().size() == 0) {
                    // editConnection disables the connector, so a later check no longer counts it
                    // as enabled and does not open its editor again.
                    editConnection(connector);
                    everythingSeemsReady = false;
                    break;
                }
            }
            if (everythingSeemsReady && discoveryBanner.getVisibility() == View.VISIBLE) {
                Util.fadeOutView(discoveryBanner);
                // Setup has just become complete while the banner was showing, so this leaves the
                // screen through the usual back path.
                onBackPressed();
            }

            if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        } else {
            everythingSeemsReady = false;
            Util.fadeInView(discoveryBanner);
            if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        View v = findViewById(R.id.fab_menu_connectors_overlay);

        // Backup is offered only for a complete setup.
        if (everythingSeemsReady) {
            v.findViewById(R.id.action_backup).setEnabled(true);
        } else {
            v.findViewById(R.id.action_backup).setEnabled(false);
        }

        return everythingSeemsReady;
    }

    public void editConnection(ServiceConnector connector) {

        Intent editIntent = null;
        try {

            // The connector is disabled before its editor class is looked up, so it also stays
            // disabled when no class is found and the method returns.
            connector.setEnabled(false);

            // The editor class is found by name. A common name of "homegenie" resolves to
            // com.lorbefen.homegenieplus.connectors.homegenie.ConfigureActivity, the same class
            // addConnection opens for a new HomeGenie connector.
            Class<?> klass = Class.forName("com.lorbefen.homegenieplus.connectors." + connector.getCommonName() + ".ConfigureActivity");
            editIntent = new Intent(SetupConnectionsActivity.this, klass);
            Bundle bundle = new Bundle();
            // The editor activity receives the connector's settings under the "settings" extra.
            bundle.putSerializable("settings", connector.getSettings());
            editIntent.putExtras(bundle);

            startActivity(editIntent);
        } catch (ClassNotFoundException e) {
            return;
        }
    }

    public SharedActionButtonHelper getSharedActionButton() {
        return sharedActionButton;
    }

    public void hideConnectorsPopup() {

        sharedActionButton.showFloatingButton();

        // start popup animation
        connectionAddPopup.setAlpha(1.0f);
        connectionAddPopup.setTranslationX(0.0f);
        // Slides the popup 1000 px to the right while fading it out over 300 ms; the listener
        // hides it at the end or on cancel, so it stops taking touches.
        connectionAddPopup.animate()
                .setInterpolator(new DecelerateInterpolator())
                .alpha(0.0f)
                .translationX(1000.0f)
                .setDuration(300)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        connectionAddPopup.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        connectionAddPopup.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                })
                .start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // the popup's restore picker was started by this activity: the fragment reads the file
        if (requestCode == ACTION_CONFIGURATION_RESTORE) fragment.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        // Before the manager reports a configuration, leaving needs confirmation and only finishes
        // this activity; otherwise MainActivity is started in its place.
        if (!HomeGenieManager.getInstance().isConfigured()) {
            Util.showConfirmRequester(this, getString(R.string.connectors_popup_warning), getString(R.string.connectors_popup_not_configured_exit), new Util.ConfirmRequesterListener() {
                @Override
                public void onRequesterConfirm() {
                    finish();
                }
                @Override
                public void onRequesterCancel() {
                }
            });
        } else {
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.commonActivityInit(this);

        setContentView(R.layout.activity_setup_connections);


        MainActivity.setupFresco(getApplicationContext());

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener((v) -> onBackPressed());

        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/Lobster-Regular.ttf");
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setTypeface(type);

        sharedActionButton = new SharedActionButtonHelper(findViewById(R.id.setup_fab));

        AppBarLayout appBarLayoutLower = findViewById(R.id.app_bar);
        sharedActionButton.setUpWithAppBar(appBarLayoutLower);

        // A fragment saved under "FRAGMENT" is reused after recreation; a new one is made only
        // when none was restored.
        if (savedInstanceState != null) {
            fragment = getSupportFragmentManager ().getFragment(savedInstanceState, "FRAGMENT");
        }
        if (fragment == null) {
            fragment = new SetupConnectorsFragment();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        discoveryBanner = findViewById(R.id.connect_banner);
        discoveryBanner.setVisibility(View.GONE);

        connectionAddPopup = findViewById(R.id.connection_add_popup);
        connectionAddPopup.setVisibility(View.GONE);

        final View closeButton = connectionAddPopup.findViewById(R.id.button_popup_close);
        closeButton.setOnClickListener(view -> {
            hideConnectorsPopup();
        });


        final ViewGroup popup_items = connectionAddPopup.findViewById(R.id.popup_items);
        for (int i = 0; i < popup_items.getChildCount(); i++) {
            final View view = popup_items.getChildAt(i);

            view.setOnClickListener(clickedView -> {
                hideConnectorsPopup();
                addConnection(clickedView.getId());
            });
        }

        operationProgressIndicator = findViewById(R.id.operation_progress_indicator);
        // The indicator field must be assigned here, before onPause and onResume can use it.
        hideProgressIndicator();

    }

    @Override
    public void onPause() {
        super.onPause();
        showProgressIndicator();
        // The indicator stays visible until saveConfiguration calls back.
        HomeGenieManager.getInstance().saveConfiguration(this::hideProgressIndicator);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFloatingButton();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // FragmentManager.putFragment throws IllegalStateException for a fragment that is not
        // attached to it, hence the isAdded check.
        if (fragment.isAdded()) {
            getSupportFragmentManager ().putFragment(outState, "FRAGMENT", fragment);
        }
    }

    public void showConnectorsPopup() {

        sharedActionButton.hideFloatingButton();

        connectionAddPopup.setAlpha(0.0f);
        connectionAddPopup.setTranslationX(1000.0f);

        connectionAddPopup.animate()
                .setInterpolator(new DecelerateInterpolator())
                .alpha(1.0f)
                .translationX(0.0f)
                .setDuration(300)
                .setListener(null)
                .start();

        connectionAddPopup.setVisibility(View.VISIBLE);
    }

    public void showDiscovery() {
        // start discovery

        Intent serverDiscovery = new Intent(this, SetupDiscoveryActivity.class);
        startActivity(serverDiscovery);

    }
}
