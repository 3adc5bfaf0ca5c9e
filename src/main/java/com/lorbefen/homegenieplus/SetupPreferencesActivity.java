/*
 * Hosts a SetupPreferencesFragment in a frame layout under a toolbar with a styled title. Leaving
 * always restarts MainActivity with a fade. Every pause shows a progress indicator and asks
 * HomeGenieManager to save the configuration, and the save callback hides the indicator. The
 * hosted fragment is stored under the "FRAGMENT" key and reused on recreation, and setFragment
 * lets other code change which instance is tracked.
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
import androidx.fragment.app.FragmentTransaction;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenieplus.fragments.SetupPreferencesFragment;
import com.lorbefen.homegenieplus.utility.Util;

public class SetupPreferencesActivity extends AppCompatActivity {

    private Fragment fragment;
    private View     operationProgressIndicator;

    /**
     * runOnUiThread lets this run as the saveConfiguration callback, which may come from another
     * thread.
     */
    private void hideProgressIndicator() {
        this.runOnUiThread(() -> operationProgressIndicator.setVisibility(View.GONE));
    }

    private void showProgressIndicator() {
        this.runOnUiThread(() -> operationProgressIndicator.setVisibility(View.VISIBLE));
    }

    // -------------------------------------
    // Event Handlers
    // -------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back never pops the fragment back stack; it always starts MainActivity and finishes this
        // activity.
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.commonActivityInit(this);

        setContentView(R.layout.activity_setup_preferences);

        MainActivity.setupFresco(getApplicationContext());

        // Set this Toolbar object as the ActionBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Set custom font for TextView in Toolbar
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Lobster-Regular.ttf");
        TextView tv = findViewById(R.id.toolbar_title);
        tv.setTypeface(font);

        // If the activity is restarting after being destroyed,
        // retrieve an instance of the fragment
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState; if nothing was saved, a
            // new fragment is created below.
            fragment = getSupportFragmentManager().getFragment(savedInstanceState, "FRAGMENT");
        }
    
        // make sure there's a fragment to display
        if (null == fragment) {
            fragment = new SetupPreferencesFragment();
        }
        
        // add the fragment to the frame_layout
        // this will replace any existing fragments
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace drops any fragment already in the frame, such as one restored by the fragment
        // manager.
        transaction.replace(R.id.frame_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();

        operationProgressIndicator = findViewById(R.id.operation_progress_indicator);
        // The indicator starts hidden and only appears while a save started in onPause is running.
        hideProgressIndicator();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The indicator is shown before the save starts, so it stays visible until the save
        // callback hides it.
        showProgressIndicator();
        HomeGenieManager.getInstance().saveConfiguration(this::hideProgressIndicator);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the fragment instance
        // if it's currently added to the activity
        if (fragment.isAdded())
            getSupportFragmentManager().putFragment(outState, "FRAGMENT", fragment);
    }

    // -------------------------------------
    // Public Methods
    // -------------------------------------

    public void setFragment(Fragment fragment) {
        // Only changes which instance is saved on recreation; the fragment shown in the frame is
        // not changed.
        this.fragment = fragment;
    }

}
