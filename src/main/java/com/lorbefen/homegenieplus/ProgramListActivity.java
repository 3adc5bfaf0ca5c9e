/*
 * Screen that lists programs in a ProgramsListFragment. Selecting a program opens
 * ProgramEditorActivity, passing the program's position in the manager's list. On first creation,
 * an intent carrying SHOW_SCRIPT is passed on unchanged to the editor. Back presses deal with the
 * shared floating button before leaving. The list fragment is saved and restored under the
 * "PROGRAM_LIST" key, and the manager is paused and resumed along with the activity.
 */
package com.lorbefen.homegenieplus;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenieplus.fragments.ProgramsListFragment;
import com.lorbefen.homegenieplus.utility.SharedActionButtonHelper;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.InstanceCreator;

import java.io.Serializable;
import java.lang.reflect.Type;

public class ProgramListActivity extends AppCompatActivity implements ProgramsListFragment.ProgramSelectedListener {

    private ProgramsListFragment programsListFragment;
    private SharedActionButtonHelper sharedActionButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Util.commonActivityInit(this);
        setContentView(R.layout.activity_program_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/Lobster-Regular.ttf");
        ((TextView)findViewById(R.id.toolbar_title)).setTypeface(customFont);

        if (savedInstanceState != null) {
            // Reuses the saved fragment instance; the replace below puts it back in the container
            // in both cases.
            programsListFragment = (ProgramsListFragment) getSupportFragmentManager().getFragment(savedInstanceState, "PROGRAM_LIST");
        } else {
            programsListFragment = new ProgramsListFragment();
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, programsListFragment)
                .commit();

        // forward to the program editor if the script should be shown (once: not again on recreation)
        if (savedInstanceState == null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("SHOW_SCRIPT")) {
            // The same intent is reused, so every extra, including any program index or id,
            // reaches the editor; setClass only changes the target.
            getIntent().setClass(this, ProgramEditorActivity.class);
            startActivity(getIntent());
        }

        FloatingActionButton fab = findViewById(R.id.fab_programs);

        sharedActionButton = new SharedActionButtonHelper(fab);

    }

    @Override
    public void onPause()
    {
        super.onPause();
        Util.pauseHomeGenieManager();
    }

    @Override
    public void onBackPressed() {

        // Order: close an open menu, else show a hidden button, else leave. Each press performs
        // only one of these.
        if (sharedActionButton.isPopupMenuOpen()) {
            sharedActionButton.closeFabMenu();
        } else {
            if (!sharedActionButton.isShowing()) {
                sharedActionButton.showFloatingButton();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Util.resumeHomeGenieManager(getApplicationContext(), false, 2000);
    }

    public SharedActionButtonHelper getSharedActionButton() {
        return sharedActionButton;
    }

    @Override
    public void onProgramItemSelected(ProgramScript program) {
        // The editor reads the program back from this same list by position.
        int programIndex = HomeGenieManager.getInstance().getPrograms().indexOf(program);
        Intent intent = new Intent(ProgramListActivity.this, ProgramEditorActivity.class);
        intent.putExtra(ProgramEditorActivity.INTENT_EXTRA_PROGRAM_INDEX, programIndex);
        startActivity(intent);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Load configuration if not already loaded
        if (!HomeGenieManager.getInstance().isConfigured()) HomeGenieManager.getInstance().loadConfiguration(getApplicationContext());
        if (savedInstanceState != null) {
            // Picks up the instance that the fragment manager restored under the key written in
            // onSaveInstanceState.
            programsListFragment = (ProgramsListFragment) getSupportFragmentManager().getFragment(savedInstanceState, "PROGRAM_LIST");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "PROGRAM_LIST", programsListFragment);
    }


    /**
     * Gson instance creator that supplies an empty String whenever a Serializable instance is
     * requested.
     */
    public class SerializableInstanceCreator implements InstanceCreator<Serializable> {
        @Override
        public Serializable createInstance(Type type) {
            return "";
        }
    }
}
