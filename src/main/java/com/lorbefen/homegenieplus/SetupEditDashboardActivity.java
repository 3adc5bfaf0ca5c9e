/*
 * Lets the user edit an existing dashboard group or create a new one. The launching intent's index
 * extra selects the group, and a missing or out-of-range index means a new group. A header name
 * field and a three-page pager (modules, programs, wallpaper) share one floating action button.
 * Name input goes through nameAlreadyExists, so the group's Name is only overwritten with a name
 * no other group uses, ignoring case. Back presses check the typed name, warn once with a
 * snackbar, and then commit or leave. Page changes pick the fragment to activate before the shared
 * button is shown again.
 */
package com.lorbefen.homegenieplus;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenieplus.adapters.GroupModulesRecyclerViewAdapter;
import com.lorbefen.homegenieplus.fragments.SetupEditDashboardModulesFragment;
import com.lorbefen.homegenieplus.fragments.SetupEditDashboardWallpaperFragment;
import com.lorbefen.homegenieplus.utility.SharedActionButtonHelper;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class SetupEditDashboardActivity extends AppCompatActivity {

	public static final  String INTENT_EXTRA_GROUP_INDEX = "GROUP_INDEX";
	public static final  String INTENT_EXTRA_RETURN_MAIN = "RETURN_MAIN";
	/**
	 * These values are pager positions, so they must stay in the same order as the addFragment
	 * calls in initViewPager.
	 */
	public static final  int    PAGE_MODULES             = 0;
	public static final  int    PAGE_PROGRAMS            = 1;
	public static final  int    PAGE_WALLPAPER           = 2;

	/**
	 * -1 means no page is known yet; onPageScrolled and onPageSelected replace it with the pager
	 * position.
	 */
	private int                                      currentPage              = -1;
	private Group                                    group                    = null;    // Current group being edited/added
	private ViewPager                                viewPager;
	private boolean                                  exitToMainPage           = false;
	private boolean                                  isNewGroup               = false;
	/**
	 * Latest raw text from the name input, set by setText; an empty string means the user left the
	 * name blank.
	 */
	private String                                   currentName              = "";
	/**
	 * Set after a snackbar warning so that the next back press goes through instead of warning
	 * again; each text change clears it, so an edited name gets a fresh warning.
	 */
	private boolean                                  inputErrorWarningShown   = false;
	private SharedActionButtonHelper                 sharedActionButton;

	private SetupEditDashboardModulesFragment        editModulesFragment;
	private SetupEditDashboardModulesFragment        editProgramsFragment;
	private SetupEditDashboardWallpaperFragment      editWallpaperFragment;
	// -------------------------------------
	// Constructor and Activity Data
	// -------------------------------------
	public SetupEditDashboardActivity() {
	}

	/**
	 * Fragments restored in onCreate are reused, and only missing ones are created, so saved
	 * fragment state is not lost. Both list fragments are the same class and differ only by the
	 * "filter" argument.
	 */
	private void initViewPager() {
		if (null == editModulesFragment) {
			editModulesFragment = new SetupEditDashboardModulesFragment();
			Bundle arguments = new Bundle();
			arguments.putSerializable("filter", GroupModulesRecyclerViewAdapter.FilterType.SHOW_MODULES);
			editModulesFragment.setArguments(arguments);
		}
		if (null == editProgramsFragment) {
			editProgramsFragment = new SetupEditDashboardModulesFragment();
			Bundle arguments = new Bundle();
			arguments.putSerializable("filter", GroupModulesRecyclerViewAdapter.FilterType.SHOW_PROGRAMS);
			editProgramsFragment.setArguments(arguments);
		}
		if (null == editWallpaperFragment) {
			editWallpaperFragment = new SetupEditDashboardWallpaperFragment();
		}

		SetupPagerAdapter adapter = new SetupPagerAdapter(getSupportFragmentManager());
		adapter.addFragment(editModulesFragment, this.getString(R.string.modules));
		adapter.addFragment(editProgramsFragment, this.getString(R.string.programs));
		adapter.addFragment(editWallpaperFragment, this.getString(R.string.wallpaper));
		viewPager.setAdapter(adapter);
	}

	// -------------------------------------
	// Private Methods
	// -------------------------------------

	/**
	 * Checks if current group Name already exists among HomeGenie groups
	 *
	 * @return boolean true if group is already in
	 */
	private boolean nameAlreadyExists() {
		return nameAlreadyExists(group.Name);
	}

	/**
	 * The group being edited is skipped by equals, so keeping its own name is never a clash. The
	 * match ignores case, so "Kitchen" clashes with an existing "kitchen". An empty group list
	 * gives false.
	 */
	private boolean nameAlreadyExists(String name) {
		boolean group_name_already_exists = false;
		for (Group g : HomeGenieManager.getInstance().getGroups()) {
			if (!g.equals(group) && g.Name.equalsIgnoreCase(name)) {
				group_name_already_exists = true;
				break;
			}
		}
		return group_name_already_exists;
	}

	private void updateFloatingButton() {
		// With currentPage still -1 no case matches and no fragment is activated, but the shared
		// button is still shown.
		switch (currentPage) {
			case PAGE_MODULES:
				editModulesFragment.setActive();
				break;
			case PAGE_PROGRAMS:
				editProgramsFragment.setActive();
				break;
			case PAGE_WALLPAPER:
				editWallpaperFragment.setActive();
				break;
		}
		sharedActionButton.showFloatingButton();
	}

	// -------------------------------------
	// Public Methods
	// -------------------------------------
	public int getCurrentPage() {
		return currentPage;
	}

	public Group getGroup() {
		return this.group;
	}

	public SharedActionButtonHelper getSharedActionButton() {
		return this.sharedActionButton;
	}

	// -------------------------------------
	// Event Handlers
	// -------------------------------------
	@Override
	public void onBackPressed() {

		// check name
		if (currentName.isEmpty()) {
			// With an empty name, the first back press only warns and stays. The second press
			// finds the flag set and goes on to the exit checks below.
			if (!inputErrorWarningShown) {
				Util.showSnackBar(
						viewPager,
						getString(R.string.edit_dashboard_enter_a_dashboard_name),
						Snackbar.LENGTH_LONG
				);
				inputErrorWarningShown = true;
				return;
			}
		} else if (!nameAlreadyExists(currentName)) {
			// A unique non-empty name is stored now, so it is kept whichever branch below handles
			// the press.
			group.Name = currentName;
		}

		// An open FAB menu or a hidden button takes the back press first, and the activity stays.
		if (sharedActionButton.isPopupMenuOpen()) {
			sharedActionButton.closeFabMenu();
		} else if (!sharedActionButton.isShowing()) {
			sharedActionButton.showFloatingButton();
		} else if (currentName.isEmpty()) {
			// cancel operation if name left empty
			if (exitToMainPage) {
				// Leaving with an empty name adds nothing to the manager; a new group is dropped
				// and an existing one keeps its old name.
				startActivity(new Intent(this, MainActivity.class));
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();
			} else
				super.onBackPressed();
		} else if (nameAlreadyExists(currentName) && !inputErrorWarningShown) {
			// if name already existing show warning and exit only if previous was going back
			Util.showSnackBar(
					viewPager,
					getString(R.string.edit_dashboard_enter_a_different_name),
					Snackbar.LENGTH_LONG
			);
			// Duplicate name: the first press warns and stays, and the next press takes the else
			// branch and leaves with group.Name unchanged.
			inputErrorWarningShown = true;
		} else {
			// A new group is added only when no warning is pending. For example, a new group typed
			// as "kitchen" when "Kitchen" exists is warned about once, and the second press leaves
			// without adding it.
			if (isNewGroup && !inputErrorWarningShown) {
				// if new dashboard add it to the list
				HomeGenieManager.getInstance().getGroups().add(group);
			}
			if (exitToMainPage) {
				startActivity(new Intent(this, MainActivity.class));
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();
			} else
				super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// UI initialization
	    Util.commonActivityInit(this);
		setContentView(R.layout.activity_setup_edit_dashboard);

		// Get page to exit to if Provided
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// getBoolean gives false when the extra is absent, so by default the activity returns
			// through the normal back path.
			exitToMainPage = extras.getBoolean(INTENT_EXTRA_RETURN_MAIN);
		}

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

		// Set custom font for TextView
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Lobster-Regular.ttf");
		TextView tv = findViewById(R.id.toolbar_title);
		tv.setTypeface(font);

		// if coming from MainActivity, get current group object to retrieve its info
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(INTENT_EXTRA_GROUP_INDEX)) {
			int groupIndex = getIntent().getExtras().getInt(INTENT_EXTRA_GROUP_INDEX);
			// An index at or past the list size leaves group null, and the activity then treats it
			// as a new group.
			if (groupIndex < HomeGenieManager.getInstance().getGroups().size()) {
				group = HomeGenieManager.getInstance().getGroups().get(groupIndex);
			}
		}

		// If this is a new group, create a new group object
		if (group == null) {
			isNewGroup = true;
			group = new Group();
		}

		// Define what to do when Name is being changed
		Util.CommonUiNameInputListener nameInputListener = new Util.CommonUiNameInputListener() {

			// Returns the stored name, so when the new name is rejected the caller gets the old
			// one back.
			@Override
			public String commitNameChange(String name) {
				// only keep the name if no other dashboard uses it
				if (!nameAlreadyExists(name)) {
					group.Name = name;
				}
				return group.Name;
			}

			@Override
			public CharSequence getError(String name) {
				return nameAlreadyExists(name) ? getString(R.string.edit_dashboard_enter_a_different_name) : null;
			}

			@Override
			public String getName() {
				return group.Name;
			}

			@Override
			public void setText(String text) {
				// Records text on every change, even before it is committed, so onBackPressed can
				// check the latest input.
				currentName = text;
				inputErrorWarningShown = false;
			}
		};
		Util.bindCommonUiNameInput(findViewById(R.id.container_header), nameInputListener);

		viewPager = findViewById(R.id.view_pager);
		// The adapter and old listeners are cleared before the new listener is attached, so only
		// one listener drives currentPage.
		viewPager.setAdapter(null);
		viewPager.clearOnPageChangeListeners();
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// The button is hidden while the pager drags or settles, and the new page's
				// fragment is activated once it is idle.
				switch (state) {
					case ViewPager.SCROLL_STATE_IDLE:
						updateFloatingButton();
						break;
					case ViewPager.SCROLL_STATE_DRAGGING:
						sharedActionButton.hideFloatingButton();
						break;
					case ViewPager.SCROLL_STATE_SETTLING:
						sharedActionButton.hideFloatingButton();
						break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// first scroll event sets the initial page
				if (currentPage == -1) {
					currentPage = position;
					updateFloatingButton();
				}
			}

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				updateFloatingButton();
			}
		});
		// A limit of 2 keeps all three pages around the current one, so every fragment field stays
		// attached while the user moves between tabs.
		viewPager.setOffscreenPageLimit(2);

		// Setup FAB
		sharedActionButton = new SharedActionButtonHelper(findViewById(R.id.group_fab));
		AppBarLayout appBarLayout = findViewById(R.id.app_bar);
		// The shared button must exist before initViewPager and onResume, because the page
		// listener and updateFloatingButton use it.
		sharedActionButton.setUpWithAppBar(appBarLayout);

		// If the activity is restarting after being destroyed, retrieve an instance of the fragment
		if (savedInstanceState != null) {
			// The keys must match those in onSaveInstanceState; fragments restored here are not
			// recreated by initViewPager.
			editModulesFragment = (SetupEditDashboardModulesFragment)getSupportFragmentManager().getFragment(savedInstanceState, "fragment0");
			editProgramsFragment = (SetupEditDashboardModulesFragment)getSupportFragmentManager().getFragment(savedInstanceState, "fragment1");
			editWallpaperFragment = (SetupEditDashboardWallpaperFragment)getSupportFragmentManager().getFragment(savedInstanceState, "fragment2");
		}
		initViewPager();

		TabLayout tabLayout = findViewById(R.id.tab_layout);
		// Tab labels come from the adapter's getPageTitle, in the order the fragments were added.
		tabLayout.setupWithViewPager(viewPager);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restore UI state
		updateFloatingButton();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// All three fragments are saved under index keys so onCreate can hand the same instances
		// back to the pager.
		getSupportFragmentManager().putFragment(outState, "fragment0", editModulesFragment);
		getSupportFragmentManager().putFragment(outState, "fragment1", editProgramsFragment);
		getSupportFragmentManager().putFragment(outState, "fragment2", editWallpaperFragment);

	}

	/**
	 * The two lists are kept index-aligned by addFragment, so a position gives both the fragment
	 * and its tab title.
	 */
	public class SetupPagerAdapter extends FragmentStatePagerAdapter {
		private final List<Fragment> fragmentList      = new ArrayList<>();
		private final List<String>   fragmentTitleList = new ArrayList<>();

		public SetupPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		private void addFragment(Fragment fragment, String title) {
			fragmentList.add(fragment);
			fragmentTitleList.add(title);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return fragmentTitleList.get(position);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
			// A null observer is ignored instead of being passed to the base class.
			if (dataSetObserver != null) {
				super.unregisterDataSetObserver(dataSetObserver);
			}
		}
	}
}
