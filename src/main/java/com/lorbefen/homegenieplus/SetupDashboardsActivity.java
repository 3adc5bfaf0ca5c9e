/*
 * Lets the user edit dashboards in a SetupDashboardsFragment placed in the frame layout, with a
 * shared floating action button tied to the app bar. The fragment is restored from saved state
 * under the "FRAGMENT" key or newly made. Each pause shows the progress indicator while
 * HomeGenieManager saves the configuration, and each resume re-enables the floating button and
 * marks the fragment active. Back and the toolbar's Up button both start MainActivity and finish
 * this activity.
 */
package com.lorbefen.homegenieplus;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenieplus.fragments.SetupDashboardsFragment;
import com.lorbefen.homegenieplus.utility.SharedActionButtonHelper;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Activity for editing Dashboards settings
 */

public class SetupDashboardsActivity extends AppCompatActivity {

    /**
     * updateFloatingButton casts this to SetupDashboardsFragment, so anything passed to
     * setFragment must be of that type.
     */
    private Fragment fragment;
    private SharedActionButtonHelper sharedActionButton;
    private View operationProgressIndicator;

    public SetupDashboardsActivity() { super(); }

    public void setFragment(Fragment fragment) { this.fragment = fragment; }


    private void hideProgressIndicator() {
        // Uses runOnUiThread so it can serve as the completion callback of saveConfiguration.
        runOnUiThread(() -> {operationProgressIndicator.setVisibility(View.GONE);});
    }

    private void showProgressIndicator() {
        runOnUiThread(() -> {operationProgressIndicator.setVisibility(View.VISIBLE);});
    }

    private void updateFloatingButton() {

        SharedActionButtonHelper actionButtonHelper = getSharedActionButton();
        actionButtonHelper.enable();
        actionButtonHelper.showFloatingButton();

        SetupDashboardsFragment fragment = (SetupDashboardsFragment)this.fragment;
        fragment.setActive();
    }

    public SharedActionButtonHelper getSharedActionButton() {
        return sharedActionButton;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // No request codes are handled here; results reach only the superclass.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {

        // Unlike the connections screen, leaving never asks for confirmation.
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.commonActivityInit(this);

        setContentView(R.layout.activity_setup_dashboards);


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

        // Reusing the saved fragment avoids creating a second instance when the activity is
        // recreated.
        if (savedInstanceState != null) {
            fragment = getSupportFragmentManager ().getFragment(savedInstanceState, "FRAGMENT");
        }
        if (fragment == null) {
            fragment = new SetupDashboardsFragment();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_layout, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();


        operationProgressIndicator = findViewById(R.id.operation_progress_indicator);
        // The indicator must be found before onPause or onResume run, as both paths use it.
        hideProgressIndicator();

    }

    @Override
    public void onPause() {
        super.onPause();
        showProgressIndicator();
        // The indicator stays visible until the save callback hides it.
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
        // putFragment throws IllegalStateException for a fragment not attached to the manager, so
        // it is saved only once added.
        if (fragment.isAdded()) {
            getSupportFragmentManager ().putFragment(outState, "FRAGMENT", fragment);
        }
    }

}
