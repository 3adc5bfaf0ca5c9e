/*
 * Robolectric tests that drive the dashboard UI against the server Dash starts: every test gets a
 * fresh Dash in setUp, and tearDown closes it. Each test presses, drags or swipes with synthetic
 * MotionEvents or clicks, then checks the result in the app's HomeGenieManager modules
 * (waitValue), and where it matters on the server itself (serverValue). Helpers reach into
 * framework internals by reflection: pending counts callbacks still queued on the main looper by
 * their class, and popup finds the newest window root to get at a popup's list. findView and swipe
 * are generic view utilities shared by the tests.
 */
package com.lorbefen.homegenieplus.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import android.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import co.paulburke.android.itemtouchhelperdemo.helper.ItemTouchHelperAdapter;

import com.google.android.material.tabs.TabLayout;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.DashboardViewAdapter;
import com.lorbefen.homegenieplus.fragments.DashboardControlBottomSheetDialogFragment;
import com.lorbefen.homegenieplus.fragments.ModuleSelectDialogFragment;
import com.lorbefen.homegenieplus.server.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** Dashboard pages, the card options popup and option rows, the lights and programs sheets, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	private static final String CONFIG = "HomeAutomation.HomeGenie/Config/";
	private Dash dash;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server, saved connection and activity.
		dash = Dash.open();
	}

	@After
	public void tearDown() throws Exception {
		// dash stays null when open threw, so there is nothing to close.
		if (dash != null) dash.close();
	}

	@Test
	public void pagesTabsSwipeWallpaperAndDragOrder() throws Exception {
		TabLayout tabs = dash.main.findViewById(R.id.sliding_tabs);
		assertEquals("Living Room", tabs.getTabAt(0).getText().toString());
		assertEquals("Utilities", tabs.getTabAt(1).getText().toString());
		// The wallpaper view sits beside the grid inside the grid's parent.
		SimpleDraweeView wallpaper = (SimpleDraweeView) ((View) dash.grid().getParent()).findViewById(R.id.group_background);
		assertNotNull(wallpaper.getController());
		ViewPager pager = dash.main.findViewById(R.id.pager);
		swipe(pager);
		assertEquals("swipe off by default", 0, pager.getCurrentItem());
		// commit writes synchronously, so the recreated activity reads the new preference.
		PreferenceManager.getDefaultSharedPreferences(dash.main).edit().putBoolean("pref_swipe_enable", true).commit();
		dash.reopen();
		// reopen built a new activity, so the pager is looked up again.
		pager = dash.main.findViewById(R.id.pager);
		swipe(pager);
		final ViewPager shown = pager;
		StandIn.waitFor("second page", () -> shown.getCurrentItem() == 1);

		// long-press a card's header, drag it onto the next card, release
		dash.page(0);
		RecyclerView grid = dash.grid();
		View first = dash.card("Sofa Lamp");
		View second = grid.findViewHolderForAdapterPosition(2).itemView;
		String secondName = Dash.moduleOf(grid.findViewHolderForAdapterPosition(2)).Name;
		long t = SystemClock.uptimeMillis();
		// The press lands 10 px below the card's top, horizontally centred, where the header the
		// long click targets is.
		float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + 10;
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		first.findViewById(R.id.container_header).performLongClick();
		assertTrue(MainActivity.isDragSortEnabled());
		float toX = second.getLeft() + second.getWidth() / 2f, toY = second.getTop() + second.getHeight() / 2f;
		for (int step = 1; step <= 10; step++) {
			// Ten moves from the press point to the second card's centre, each advancing a tenth
			// of the way; step 5 is halfway.
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
			StandIn.waitFor("move", () -> true);
		}
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, toX, toY, 0));
		System.out.println("Dragged: " + first.getTop() + "/" + first.getLeft() + " to " + toX + "," + toY);
		// Releasing ends drag-sort mode, and that is taken as the point the new order is saved.
		StandIn.waitFor("order saved", () -> !MainActivity.isDragSortEnabled());
		Group living = HomeGenieManager.getInstance().getActiveDashboards().get(0);
		// After the drop, the group's module at index 1 is the card that sat at grid position 2,
		// and Sofa Lamp follows at index 2.
		StandIn.waitFor("group order", () -> secondName.equals(living.Modules.get(1).Name));
		assertEquals("Sofa Lamp", living.Modules.get(2).Name);

		// a move reported over several cards at once puts the card there and shifts those between
		List<Module> cards = MainActivity.getMainFragment(dash.main).getCurrentDashboardFragment().getGroupViewModules();
		List<Module> expected = new ArrayList<>(cards);
		// Remove index 0 and insert it at 3: for example [A,B,C,D,E] becomes [B,C,D,A,E].
		expected.add(3, expected.remove(0));
		((ItemTouchHelperAdapter) grid.getAdapter()).onItemMove(0, 3);
		// cards is the fragment's live list, so onItemMove must have reordered it in place.
		assertEquals(expected, cards);

		// a new dashboard list given to the pages shown: they show its dashboards
		DashboardViewAdapter pages = (DashboardViewAdapter) pager.getAdapter();
		// A reversed copy, so the adapter's own list is not modified before setData.
		ArrayList<Group> reversed = new ArrayList<>(pages.getGroups());
		java.util.Collections.reverse(reversed);
		pages.setData(reversed, null);
		StandIn.waitFor("pages", () -> true);
		// The first page's fragment must be attached after the data change, not left detached.
		assertTrue(pages.getItem(0).isAdded());
	}

	@Test
	public void optionsPopupPanelsAndOptionRows() throws Exception {
		View card = dash.card("Hall Light");
		// the option rows once laid out: the spinner shows its choice, and its first selection callback,
		// which the app swallows, has run (a pick before it would be swallowed)
		androidx.appcompat.widget.AppCompatSpinner spinner = card.findViewById(R.id.option_spinner);
		StandIn.waitFor("option rows laid out", () -> spinner.getTag() == null);
		// option rows show their values; acting on them sets the module parameter on the server
		List<String> texts = Dash.texts(card.findViewById(R.id.container_options));
		assertTrue(texts.toString(), texts.contains("Dims the hall") && texts.contains("Follow motion") && texts.contains("Home"));
		((android.widget.CompoundButton) card.findViewById(R.id.option_checkbox)).performClick();
		dash.waitValue("Hall Light", "Light.FollowMotion", "true");
		spinner.setSelection(1);
		dash.waitValue("Hall Light", "Light.Mode", "night");
		((View) card.findViewById(R.id.option_number).getParent()).performClick();
		// The number row opens an AlertDialog holding a NumberPicker, which the lookup below
		// finds.
		Dialog picker = ShadowDialog.getLatestDialog();
		NumberPicker number = findView(picker.getWindow().getDecorView(), NumberPicker.class);
		number.setValue(12);
		((androidx.appcompat.app.AlertDialog) picker).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		dash.waitValue("Hall Light", "Light.OffDelay", "12");
		StandIn.waitFor("number row", () -> Dash.text(card, R.id.option_number).equals("12"));
		// Also read from the server, so the value did not stay local to the app.
		assertEquals("12", dash.serverValue("HomeAutomation.ZWave", "3", "Light.OffDelay"));

		// the popup: every item opens its panel or toggles its view
		List<String> opened = new ArrayList<>();
		// Read once, because each item click closes the popup and it is reopened at the top of
		// every iteration.
		int count = popup(card).getCount();
		for (int i = 0; i < count; i++) {
			ListView items = popup(card);
			String title = String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle());
			// Clicks through the list's child at i, so every item must be laid out as a visible
			// child.
			items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
			StandIn.waitFor("item " + title, () -> true);
			Fragment dialog = dash.main.getSupportFragmentManager().findFragmentByTag("MAIN_DIALOG");
			if (dialog != null) {
				// The panel is the dialog's first child fragment; "?" is recorded when none is
				// attached yet.
				Fragment panel = dialog.getChildFragmentManager().getFragments().isEmpty() ? null : dialog.getChildFragmentManager().getFragments().get(0);
				opened.add(title + "=" + (panel != null ? panel.getClass().getSimpleName() : "?"));
				((DialogFragment) dialog).dismissNow();
			} else {
				opened.add(title);
			}
		}
		System.out.println("Popup: " + opened);
		assertTrue(opened.toString(), opened.toString().contains("ModuleStatisticsFragment") && opened.toString().contains("ModuleOptionsFragment"));
		// compact mode was toggled: the controls are hidden
		assertEquals(View.GONE, dash.card("Hall Light").findViewById(R.id.container_media).getVisibility());
	}

	@Test
	public void modulePickerOfAnOptionRowIsRecreated() throws Exception {
		ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
		// The theme is set before setup so the dialog inflates with the app's styles.
		host.get().setTheme(R.style.AppTheme);
		host.setup();
		ModuleSelectDialogFragment picker = new ModuleSelectDialogFragment();
		picker.setModules(new ArrayList<>(HomeGenieManager.getInstance().getModules()));
		picker.show(host.get().getSupportFragmentManager(), "MAIN_DIALOG");
		StandIn.waitFor("picker", () -> picker.getDialog() != null && picker.getDialog().isShowing());
		// recreate replaces the activity, and the fragment manager restores a new picker instance,
		// so it is found by tag instead of through picker.
		host.recreate(); // e.g. the phone turned
		StandIn.waitFor("picker back, its list loaded", () -> {
			DialogFragment back = (DialogFragment) host.get().getSupportFragmentManager().findFragmentByTag("MAIN_DIALOG");
			// The progress view gone means the restored picker has loaded its module list again.
			return back != null && back.getDialog().findViewById(R.id.progress).getVisibility() == View.GONE;
		});
	}

	@Test
	public void lightsSheetSwitchesTheDashboardLights() throws Exception {
		dash.main.findViewById(R.id.button_lights_control_fab).performClick();
		StandIn.waitFor("lights sheet", () -> dash.main.getSupportFragmentManager().findFragmentByTag("bottomSheetControl") != null);
		Dialog sheet = ((DialogFragment) dash.main.getSupportFragmentManager().findFragmentByTag("bottomSheetControl")).getDialog();
		assertEquals("Living Room", Dash.text(sheet.getWindow().getDecorView(), R.id.dashboard_name));
		sheet.findViewById(R.id.button_all_off).performClick();
		// All off drives every light on the shown dashboard to level 0, and all on drives them to
		// 1.
		dash.waitValue("Hall Light", "Status.Level", "0");
		dash.waitValue("Sofa Lamp", "Status.Level", "0");
		sheet.findViewById(R.id.button_all_on).performClick();
		dash.waitValue("Hall Light", "Status.Level", "1");
		dash.waitValue("Sofa Lamp", "Status.Level", "1");
		// the sheet reads the lights' state every 2 s
		StandIn.waitFor("active lights", () -> {
			// The main looper is advanced 500 ms per poll, so the 2 s refresh runs after about
			// four polls.
			org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
			return Dash.text(sheet.getWindow().getDecorView(), R.id.active_lights).equals("Active lights 2 / 2");
		});

		// a level that lands after the sheet closed: no refresh runs on, and the sheet's threads end
		DashboardControlBottomSheetDialogFragment control = (DashboardControlBottomSheetDialogFragment) dash.main.getSupportFragmentManager().findFragmentByTag("bottomSheetControl");
		synchronized (control) { // a command waits for the sheet's lock
			// Holding the fragment's lock, the level command cannot proceed until dismissNow has
			// closed the sheet, so the level arrives after close; level 40 reaches the module as
			// 0.4.
			DashboardControlBottomSheetDialogFragment.applyLevel(control, 40, null);
			control.dismissNow();
		}
		dash.waitValue("Hall Light", "Status.Level", "0.4");
		Field pool = DashboardControlBottomSheetDialogFragment.class.getDeclaredField("executor");
		pool.setAccessible(true);
		// The sheet's private command executor, read by reflection.
		ExecutorService commands = (ExecutorService) pool.get(control);
		// Waits up to 10 s; the result of the wait is not checked, and isShutdown is asserted
		// below instead.
		commands.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
		// Runs 5 s of main-looper time, so any delayed refresh still posted would either run or
		// stay counted.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(0, pending(DashboardControlBottomSheetDialogFragment.class));
		assertTrue(commands.isShutdown());
	}

	/** Callbacks of the given class waiting on the main looper. */
	private static int pending(Class<?> owner) throws Exception {
		// mMessages is the head of the queue's linked list and next links each message to the
		// following one.
		Field messages = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
		messages.setAccessible(true);
		next.setAccessible(true);
		int count = 0;
		for (Message m = (Message) messages.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m))
			if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(owner.getName())) count++;
		return count;
	}

	@Test
	public void programsSheetRunsAProgram() throws Exception {
		// Taken before the sheet opens, so after dismiss the count must be back to this value.
		int observers = dash.module("Good Night").countObservers();
		dash.main.findViewById(R.id.button_dashboard_programs_fab).performClick();
		StandIn.waitFor("programs sheet", () -> dash.main.getSupportFragmentManager().findFragmentByTag("bottomSheetPrograms") != null);
		Dialog sheet = ((DialogFragment) dash.main.getSupportFragmentManager().findFragmentByTag("bottomSheetPrograms")).getDialog();
		RecyclerView list = sheet.findViewById(R.id.dashboard_programs);
		// The dashboard has exactly one program, so one row is expected.
		StandIn.waitFor("program row", () -> list.getChildCount() == 1);
		assertTrue(Dash.texts(list).toString(), Dash.texts(list).contains("Good Night"));
		list.getChildAt(0).findViewById(R.id.container_item_button).performClick();
		dash.waitValue("Good Night", "Program.Status", "Running");
		StandIn.waitFor("row shows running", () -> Dash.texts(list).contains("Running"));
		// closed, the sheet's rows no longer follow the program
		((DialogFragment) dash.main.getSupportFragmentManager().findFragmentByTag("bottomSheetPrograms")).dismissNow();
		assertEquals(observers, dash.module("Good Night").countObservers());
	}

	/** Taps the card's options button; returns the list of the popup it opens. */
	private ListView popup(View card) throws Exception {
		// Clicking the actions area opens the popup in a window of its own.
		card.findViewById(R.id.container_actions).performClick();
		StandIn.waitFor("popup", () -> true);
		Field views = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("mViews");
		views.setAccessible(true);
		Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		@SuppressWarnings("unchecked") List<View> roots = (List<View>) views.get(global);
		// The last root added to WindowManagerGlobal is taken as the popup just opened.
		ListView list = findView(roots.get(roots.size() - 1), ListView.class);
		assertNotNull("popup list", list);
		return list;
	}

	static <T extends View> T findView(View view, Class<T> type) {
		// Depth-first, the view itself first; returns the first match, or null when none matches.
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = findView(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	/** A quick finger swipe from right to left across the pager. */
	private static void swipe(ViewPager pager) throws Exception {
		long t = SystemClock.uptimeMillis();
		// From 90 % to 10 % of the width: on a 1000 px pager the moves land at 740, 580, 420, 260
		// and 100.
		float y = pager.getHeight() / 2f, from = pager.getWidth() * 0.9f, to = pager.getWidth() * 0.1f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int step = 1; step <= 5; step++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, from + (to - from) * step / 5, y, 0));
		// The whole gesture takes 60 ms, fast enough to count as a fling to the next page.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
		StandIn.waitFor("settle", () -> true);
		// A real-time pause between two drains gives the pager's scroll time to finish.
		Thread.sleep(300);
		StandIn.waitFor("settle", () -> true);
	}
}
