/*
 * Splash screen that decides where the app starts. If HomeGenieManager is not configured, it loads
 * the configuration and, only on the first run tracked by a preference flag, installs the default
 * programs. After 200 ms it opens MainActivity or SetupConnectionsActivity, depending on
 * isConfigured at that moment. A shortcut-action intent on a configured app instead toggles the
 * module named in the extras and finishes without showing the dashboard. onCreate brings the home
 * screen forward for shortcut intents before start runs.
 */
package com.lorbefen.homegenieplus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.ArrayList;
import java.util.Locale;

public class StartupActivity extends AppCompatActivity {

	public static final int STARTUP_DELAY = 0;
	public static final int ANIM_ITEM_DURATION = 600;

	private boolean animationStarted = false;

	// -------------------------------------
	// Constructor and Activity Data
	// -------------------------------------

	public StartupActivity() {
	}

	// -------------------------------------
	// Private Methods
	// -------------------------------------

	private void animate() {
		ViewGroup container = findViewById(R.id.container);
		// Fades the container to full opacity over ANIM_ITEM_DURATION (600 ms), using a
		// decelerating curve.
		ViewCompat.animate(container)
				.alpha(1)
				.setStartDelay(0)
				.setDuration(ANIM_ITEM_DURATION).setInterpolator(
				new DecelerateInterpolator(1.2f)).start();
	}

	private void start() {

		// if the application is already configured, skip the setup
		//  activity and go directly to home genie dashboard

		HomeGenieManager homeGenieManager = HomeGenieManager.getInstance();

		// Configuration is loaded only when the manager is not yet configured, so a configured
		// manager is reused as it is.
		if (!homeGenieManager.isConfigured()) {

			// Initializing HomeGenie on first time startup

			// Load or initialize new configuration data into HomeGenie Manager
			homeGenieManager.loadConfiguration(getApplicationContext());

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The flag defaults to true, so the first launch runs this block. It is written false
            // before the programs are added, so the block runs once even if adding fails.
            boolean runFirstTime = sharedPreferences.getBoolean("Preferences.ProgramFirstSetup.93", true);
            if (runFirstTime) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("Preferences.ProgramFirstSetup.93", false);
                editor.apply();
                // adding default programs when it's first time HomeGenie starts
				ArrayList<ProgramScript> programs = Util.restoreDefaultPrograms(this);
				// changes is treated as the count of replaced programs. For example, 10 restored
				// programs with 3 changes shows "7 programs added, 3 replaced"; nothing is shown
				// when changes is 0.
				int changes = Util.addOrReplacePrograms(programs);
                if (changes > 0)
                    Toast.makeText(getApplicationContext(), String.format(Locale.US, "%d programs added, %d replaced", programs.size() - changes, changes),
                                   Toast.LENGTH_SHORT).show();
            }
		} else {
			// app is already configured but maybe has started from shortcut
			String action = getIntent().getAction();
			if (action != null && action.equals("com.lorbefen.homegenieplus.START_FROM_SHORTCUT")) {
				// The task goes to the background so a shortcut tap only toggles the module and
				// leaves the user where they were.
				this.moveTaskToBack(true);
				String providerId = getIntent().getStringExtra("MODULE_PROVIDER_ID");
				String domain = getIntent().getStringExtra("MODULE_DOMAIN");
				String address = getIntent().getStringExtra("MODULE_ADDRESS");
				try {
					homeGenieManager.getModule(providerId, domain, address)
							.control("Control.Toggle", new RequestCallback() {
						@Override
						public void onRequestSuccess(RequestResult result) { }
						@Override
						public void onRequestError(RequestResult result) {
							// The error callback may come from another thread, so the toast is
							// posted to the UI thread.
							runOnUiThread(() -> Toast.makeText(getApplicationContext(), "The module could not be toggled.", Toast.LENGTH_SHORT).show());
						}
					});
				} catch (Exception e) {
					// e.g. the shortcut's module no longer exists
					Toast.makeText(getApplicationContext(), "The module could not be toggled.", Toast.LENGTH_SHORT).show();
				}
				// Finishing and returning here skips the delayed start of MainActivity.
				finish();
				// skip the rest and avoid starting the main activity
				return;
			}
		}

        // Wait for small delay, then start the home genie dashboard
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent;
            // isConfigured is checked again when the delayed task runs, because loadConfiguration
            // above may have changed it.
            if (homeGenieManager.isConfigured())
                intent = new Intent(StartupActivity.this, MainActivity.class);
            else
                intent = new Intent(StartupActivity.this, SetupConnectionsActivity.class);
			StartupActivity.this.startActivity(intent);
			StartupActivity.this.finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}, 200);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lays the content out full screen behind hidden navigation and system bars for the
		// splash.
		int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		getWindow().getDecorView().setSystemUiVisibility(flags);

		setContentView(R.layout.activity_startup);
		// permitAll turns off StrictMode thread checks for the main thread, so disk or network
		// work there is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Set custom font for TextView
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Lobster-Regular.ttf");
		TextView titleText = findViewById(R.id.title);
		titleText.setTypeface(font);

		if (getIntent() != null) {
			String action = getIntent().getAction();
			// For shortcut intents the home screen is started first, so the splash does not stay
			// in view while start handles the toggle.
			if (action != null && action.equals("com.lorbefen.homegenieplus.START_FROM_SHORTCUT")) {
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(homeIntent);
			}
		}

		// start runs after the home-screen check, so shortcut handling and normal startup both go
		// through it.
		start();
	}
}
