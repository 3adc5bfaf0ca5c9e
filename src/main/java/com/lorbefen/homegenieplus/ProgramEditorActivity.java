/*
 * Editing screen for one ProgramScript. onCreate resolves the program from the intent extras,
 * either by its position in the manager's program list or by its id, and otherwise creates a new
 * program with ENABLED set. A view pager shows the code and schedule fragments, plus a resources
 * fragment only while the program has resources. Leaving the code page pushes its edits into the
 * program, and each page change hands the shared floating button to the fragment now shown.
 * onBackPressed checks the name and settles the floating button, then commits the fragments'
 * edits, adds a new program to the manager's list, saves the configuration and finishes. The
 * listeners and onBackPressed share currentPage, currentName and inputErrorWarningShown.
 */
package com.lorbefen.homegenieplus;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenieplus.fragments.ProgramsEditorCodeFragment;
import com.lorbefen.homegenieplus.fragments.ProgramsEditorResourcesFragment;
import com.lorbefen.homegenieplus.fragments.ProgramsEditorScheduleFragment;
import com.lorbefen.homegenieplus.utility.CustomViewPager;
import com.lorbefen.homegenieplus.utility.SharedActionButtonHelper;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ProgramEditorActivity extends AppCompatActivity {

    /**
     * Pager positions. initViewPager and refreshResources add the fragments in exactly this order,
     * so each constant equals its fragment's adapter position.
     */
    public static final int TAB_PAGE_EDITOR = 0;
    public static final int TAB_SCHEDULES   = 1;
    public static final int TAB_RESOURCES   = 2;
    public static final int TAB_HELP        = 3;

    /**
     * Keys read in onCreate. PROGRAM_INDEX is checked before PROGRAM_ID, and SHOW_SCRIPT only has
     * an effect when its value is true.
     */
    public static final String INTENT_EXTRA_SHOW_SCRIPT = "SHOW_SCRIPT";
    public static final String INTENT_EXTRA_PROGRAM_INDEX = "PROGRAM_INDEX";
    public static final String INTENT_EXTRA_PROGRAM_ID = "PROGRAM_ID";

    /**
     * The fragments are kept in fields so onSaveInstanceState can store them and onCreate can
     * reuse them, and so the activity can call updateProgram and setActive on them directly.
     */
    private ProgramsEditorCodeFragment      editCodeFragment;
    private ProgramsEditorScheduleFragment  editScheduleFragment;
    private ProgramsEditorResourcesFragment resourcesFragment;

    private CustomViewPager viewPager;
    private SharedActionButtonHelper sharedActionButton;

    private View operationProgressIndicator;

    private ProgramScript program;
    /**
     * -1 means no page has been reported yet; the first onPageScrolled call then records the
     * starting page and activates its fragment.
     */
    private int currentPage = -1;
    /**
     * Set by the first back press with an empty name. A second back press then leaves without
     * committing any edits. Any change to the name text clears it again.
     */
    private boolean inputErrorWarningShown = false;
    /**
     * Last text reported by the name input; onBackPressed writes it into the program when it is
     * not empty.
     */
    private String currentName = "";
    /**
     * True when no existing program was found; onBackPressed then appends the program to the
     * manager's list.
     */
    private boolean isNewProgram = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Util.commonActivityInit(this);
        setContentView(R.layout.activity_program_editor);
        MainActivity.setupFresco(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener( view -> onBackPressed() );

        Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/Lobster-Regular.ttf");
        ((TextView)findViewById(R.id.toolbar_title)).setTypeface(customFont);

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(INTENT_EXTRA_PROGRAM_INDEX)) {
                int programIndex = getIntent().getExtras().getInt(INTENT_EXTRA_PROGRAM_INDEX);
                // The index is a position in the manager's current program list;
                // ProgramListActivity computes it with indexOf.
                program = HomeGenieManager.getInstance().getPrograms().get(programIndex);

            } else if (getIntent().getExtras().containsKey(INTENT_EXTRA_PROGRAM_ID)) {
                String programId = getIntent().getExtras().getString(INTENT_EXTRA_PROGRAM_ID);
                program = HomeGenieManager.getInstance().getProgram(programId);
            }
        }

        // Covers missing extras, an id the manager does not return, and a null list entry.
        if (program == null) {
            isNewProgram = true;
            program = new ProgramScript();
            program.getSettings().set("ENABLED", true);
        }

        // bind program name
        Util.CommonUiNameInputListener inputListener = new Util.CommonUiNameInputListener() {
            @Override
            public String getName() {
                return program.getProgramName();
            }

            @Override
            public void setText(String text) {
                // Only records the text; nothing is committed until back is pressed. Clearing the
                // flag means an empty name gets a fresh warning.
                currentName = text;
                inputErrorWarningShown = false;
            }

            @Override
            public String commitNameChange(String name) {
                // An empty name is ignored. Returning the stored name lets the input show the name
                // that is still in effect.
                if (!name.isEmpty()) {
                    program.setProgramName(name);
                }
                return program.getProgramName();
            }

            @Override
            public CharSequence getError(String name) {
                // No validation happens here; onBackPressed is where an empty name is handled.
                return null;
            }
        };
        Util.bindCommonUiNameInput(findViewById(R.id.container_header), inputListener);

        // bind program run button at top
        AppCompatImageButton button = findViewById(R.id.button_program_run);
        // Start and stop are delegated to the code fragment. Its callbacks may not run on the UI
        // thread, so every icon change goes through runOnUiThread.
        button.setOnClickListener( view -> editCodeFragment.toggleProgram(new HomeGenieManager.ProgramScriptEventListener() {
            @Override
            public void onProgramError(ProgramScript program, Exception moduleError) {
                runOnUiThread( ()-> {
                    button.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                });
                // The error text is stored on the program, which feeds the warning icon on the
                // code tab.
                program.setProgramError(moduleError.getLocalizedMessage());
            }

            @Override
            public void onProgramStart(ProgramScript program) {
                runOnUiThread( ()-> {
                    button.setImageResource(R.drawable.ic_stop_white_36dp);
                });
            }

            @Override
            public void onProgramStop(ProgramScript program, Object returnValue) {
                runOnUiThread( ()-> {
                    button.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                });
            }

        }));

        // bind view pager
        viewPager = findViewById(R.id.view_pager);
        // The adapter and listeners are cleared before new ones are attached, so old bindings are
        // not kept.
        viewPager.setAdapter(null);
        // With at most three pages, a limit of 3 keeps every page's fragment loaded while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(3);
        // Swiping stays off while the code page is shown; onPageSelected turns it on only for the
        // other pages.
        viewPager.setPagingEnabled(false);
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (currentPage == -1) {
                    currentPage = position;
                    updateFloatingButton();
                }
            }
            @Override
            public void onPageSelected(int position) {
                // update edited code when going from script editor to other pages
                if (currentPage == TAB_PAGE_EDITOR && editCodeFragment != null) {
                    editCodeFragment.updateProgram();
                }
                currentPage = position;
                // Example: moving from page 0 to page 1 first commits the script through
                // updateProgram, then sets currentPage to 1 and enables swiping.
                if (currentPage == TAB_PAGE_EDITOR) {
                    viewPager.setPagingEnabled(false);
                } else {
                    viewPager.setPagingEnabled(true);
                }
                updateFloatingButton();
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                // The shared button is hidden while a page is being dragged or is settling, and is
                // handed to the current page's fragment once the pager is idle.
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                    case ViewPager.SCROLL_STATE_SETTLING:
                        sharedActionButton.hideFloatingButton();
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        updateFloatingButton();
                }
            }
        });

        // bind shared add button
        FloatingActionButton fab = findViewById(R.id.fab_menu);
        sharedActionButton = new SharedActionButtonHelper(fab);
        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        sharedActionButton.setUpWithAppBar(appBarLayout);

        // resume activity state
        if (savedInstanceState != null) {
            // These keys match onSaveInstanceState. "fragment2" is stored only when the resources
            // fragment was added, so it can come back null; initViewPager then creates a new one.
            editCodeFragment = (ProgramsEditorCodeFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragment0");
            editScheduleFragment = (ProgramsEditorScheduleFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragment1");
            resourcesFragment = (ProgramsEditorResourcesFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragment2");
        }

        // Must run after the restore above, so restored fragments are reused instead of being
        // replaced by new instances.
        initViewPager();

        // bind tab layout
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // warning icon on tab, if errors
        TabLayout.Tab tabCode = tabLayout.getTabAt(TAB_PAGE_EDITOR);
        if (tabCode != null) {
            // The code tab gets a warning icon when the program has a stored error or an empty
            // script.
            if (!program.getProgramError().isEmpty() || program.getProgramText().isEmpty()) {
                TextView textView = new TextView(tabLayout.getContext());
                textView.setText(tabCode.getText().toString().toUpperCase());
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_yellow_800_24dp, 0, 0, 0);
                textView.setCompoundDrawablePadding(8);
                tabCode.setCustomView(textView);
            }
        }

        // show script tab directly if intent extra is set
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(INTENT_EXTRA_SHOW_SCRIPT)
                && getIntent().getExtras().getBoolean(INTENT_EXTRA_SHOW_SCRIPT)) {
            showCodeEditor();
        }

        operationProgressIndicator = findViewById(R.id.operation_progress_indicator);
        // The indicator stays hidden until onBackPressed starts saving.
        hideProgressIndicator();
    }

    @Override
    public void onBackPressed() {

        // don't save empty name input
        if (currentName.isEmpty()) {
            if (!inputErrorWarningShown) {
                Util.showSnackBar(viewPager, getString(R.string.common_this_field_is_required), Snackbar.LENGTH_LONG);
                inputErrorWarningShown = true;
                return;
            }
        } else {
            program.setProgramName(currentName);
        }

        // On every page except resources, a press is first used to close the floating button's
        // menu, or to show the button if it is hidden. Only when neither applies does the activity
        // go on to leave.
        if (currentPage != TAB_RESOURCES) {
            if (sharedActionButton.isPopupMenuOpen()) {
                // close shared add button menu
                sharedActionButton.closeFabMenu();
                return;
            } else if (!sharedActionButton.isShowing()) {
                // show shared options
                sharedActionButton.showFloatingButton();
                return;
            }
        }

        // show operation progress indicator
        showProgressIndicator();

        // be sure to prevent saving incomplete/incongruent data
        if (!inputErrorWarningShown) {
            // A new program enters the manager's list only here, so backing out with the warning
            // shown never adds it.
            if (isNewProgram) {
                // add new program
                HomeGenieManager.getInstance().getPrograms().add(program);
            }
            if (editCodeFragment != null) {
                editCodeFragment.updateProgram();
            }
            if (editScheduleFragment != null) {
                editScheduleFragment.updateProgram();
            }
        }

        // The save callback hides the indicator. super.onBackPressed runs right away and does not
        // wait for the save to finish.
        HomeGenieManager.getInstance().saveConfiguration( this::hideProgressIndicator );

        // quit
        super.onBackPressed();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateFloatingButton();
        Util.resumeHomeGenieManager(getApplicationContext(), false, 2000);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Util.pauseHomeGenieManager();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putFragment requires a fragment that is in the fragment manager, so the resources
        // fragment is stored only when it has been added.
        getSupportFragmentManager().putFragment(outState, "fragment0", editCodeFragment);
        getSupportFragmentManager().putFragment(outState, "fragment1", editScheduleFragment);
        if (resourcesFragment.isAdded()) {
            getSupportFragmentManager().putFragment(outState, "fragment2", resourcesFragment);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the code page, a back key press goes first to the code fragment. If that fragment
        // handles it, the press is consumed and onBackPressed is never reached.
        if (currentPage == TAB_PAGE_EDITOR) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                if (editCodeFragment.handleBackKey()) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public ProgramScript getProgram() {
        return program;
    }

    public SharedActionButtonHelper getSharedActionButton() {
        return sharedActionButton;
    }

    private void initViewPager() {
        // create fragments not restored from saved state
        if (editCodeFragment == null) {
            // A fragment is created only when none was restored in onCreate.
            editCodeFragment = new ProgramsEditorCodeFragment();
        }
        if (editScheduleFragment == null) {
            editScheduleFragment = new ProgramsEditorScheduleFragment();
        }
        if (resourcesFragment == null) {
            resourcesFragment = new ProgramsEditorResourcesFragment();
        }
        // Page positions follow the order in which fragments are added. refreshResources then adds
        // the resources page when the program has resources.
        EditProgramPagerAdapter adapter = new EditProgramPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(editCodeFragment, getString(R.string.programs_editor_tab_script), TAB_PAGE_EDITOR);
        adapter.addFragment(editScheduleFragment, getString(R.string.programs_editor_tab_schedule), TAB_SCHEDULES);
        viewPager.setAdapter(adapter);
        refreshResources();
    }

    private void updateFloatingButton() {
        // Gives the shared button to the fragment of the current page. While currentPage is still
        // -1, nothing happens.
        switch (currentPage) {
            case TAB_PAGE_EDITOR:
                editCodeFragment.setActive();
                break;
            case TAB_SCHEDULES:
                editScheduleFragment.setActive();
                break;
            case TAB_RESOURCES:
                resourcesFragment.setActive();
                break;
        }
    }

    private void showProgressIndicator() {
        // Posted to the UI thread because hideProgressIndicator is also the callback of
        // saveConfiguration.
        runOnUiThread( ()-> {
            operationProgressIndicator.setVisibility(View.VISIBLE);
        });
    }

    private void hideProgressIndicator() {
        runOnUiThread( ()-> {
            operationProgressIndicator.setVisibility(View.GONE);
        });
    }

    /**
     * Backed by two parallel lists, fragments and titles. addFragment and removeItemAt keep them
     * the same length and notify the pager after each change.
     */
    public class EditProgramPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        public EditProgramPagerAdapter(FragmentManager manager) {
            super(manager);
        }
        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }
        @Override
        public int getCount() {
            return fragmentList.size();
        }
        private void addFragment(Fragment fragment, String title, int position) {
            fragmentList.add(fragment);
            fragmentTitleList.add(title);
            notifyDataSetChanged();
        }
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // A null observer is not passed on to the superclass.
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitleList.get(position);
        }
        private void removeItemAt(int position)
        {
            // A position past the end is ignored. For example, removing position 2 while only two
            // pages exist does nothing.
            if (position < fragmentList.size()) {
                fragmentList.remove(position);
                fragmentTitleList.remove(position);
                notifyDataSetChanged();
            }
        }
    }

    public void showCodeEditor() {
        // Selects page 0. The page listener then sets currentPage, turns swiping off and activates
        // the code fragment.
        viewPager.setCurrentItem(TAB_PAGE_EDITOR);
    }

    public void refreshResources() {
        EditProgramPagerAdapter adapter = (EditProgramPagerAdapter) viewPager.getAdapter();
        if (adapter != null) {
            // Example: with two resources and two pages, the count equals TAB_SCHEDULES + 1, so
            // resources become page 2. With three pages, only the list is refreshed. With zero
            // resources, page 2 is removed if it is there.
            if (program.getResources().size() > 0) {
                if (adapter.getCount() == TAB_SCHEDULES + 1) {
                    adapter.addFragment(resourcesFragment, getString(R.string.programs_editor_tab_resources), TAB_RESOURCES);
                }
                resourcesFragment.refreshList();
            } else {
                adapter.removeItemAt(TAB_RESOURCES);
            }
        }
    }

}
