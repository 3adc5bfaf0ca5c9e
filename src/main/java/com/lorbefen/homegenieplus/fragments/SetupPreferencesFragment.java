/*
 * Edits app settings kept in the default SharedPreferences. onCreateView loads each stored value
 * into its control and links the controls that depend on each other. Nothing is written until
 * onPause, which saves every control in one apply. Screen-saver pictures picked in between are
 * held in selectedPictures as URI strings. The "Pictures (n)" label is refreshed on resume and
 * after each pick.
 */
package com.lorbefen.homegenieplus.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.HashSet;
import java.util.Set;

public class SetupPreferencesFragment extends Fragment
{
    public static final String PREF_USE_FAHRENHEIT = "pref_use_fahrenheit";
    public static final String PREF_WAKELOCK_ENABLE = "pref_wake_lock_enable";
    public static final String PREF_SCREEN_SAVER_ENABLE = "pref_screen_saver_enable";
    /**
     * Holds a string set of content URI strings, not a boolean like the other keys.
     */
    public static final String PREF_SCREEN_SAVER_IMAGES = "Preferences.ScreenSaver.Pictures";
    public static final String PREF_SWIPE_ENABLE = "pref_swipe_enable";
    public static final String PREF_HAPTIC_ENABLE = "pref_haptic_enable";
    public static final String PREF_DISABLE_TMDB = "pref_widget_media_disable_tmdb";
    /**
     * Stored as an int, 0 or 1, despite the boolean-sounding name.
     */
    public static final String PREF_DARK_THEME = "pref_dark_theme";

    private RadioButton unitFahrenheit;
    private CheckBox keepScreenOn, enableScreenSaver, enableSwipeGesture, enableHapticFeedback, disableTheMovieDb, useDarkTheme, enableDeviceSensorsModule;
    private ActivityResultLauncher<PickVisualMediaRequest> mediaPicker;
    /**
     * Null when no set is stored and nothing has been picked. While null, onPause leaves the
     * stored set as it is.
     */
    private Set<String> selectedPictures;
    // 0 = light theme, 1 = dark theme
    private int currentTheme = 0;

    public SetupPreferencesFragment()
    {}

    /**
     * Does nothing without a view. Otherwise it writes the count, for example "Pictures (0)" with
     * a warning icon, or "Pictures (3)" with no icon.
     */
    private void updateScreenSaverView()
    {
        View rootView = getView();

        if (rootView != null)
        {
            int imagesCount = selectedPictures == null ? 0 : selectedPictures.size();
            TextView lpPictureSlideShow = rootView.findViewById(R.id.label_select_screen_saver_pictures);
            lpPictureSlideShow.setText("Pictures (" + imagesCount + ")");
            if (imagesCount == 0)
            {
                lpPictureSlideShow.setCompoundDrawablesWithIntrinsicBounds
                        (0, 0, R.drawable.ic_warning_yellow_800_24dp, 0);
            }
            else
            {
                lpPictureSlideShow.setCompoundDrawablesWithIntrinsicBounds
                        (0, 0, 0, 0);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_setup_preferences, container, false);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Read with getInt to match the putInt in onPause.
        currentTheme = sp.getInt(PREF_DARK_THEME, 0);

        RadioButton unitCelsius = view.findViewById(R.id.temperature_unit_c);
        unitFahrenheit = view.findViewById(R.id.temperature_unit_f);
        // Only the Fahrenheit choice is saved, so Celsius is simply the unchecked default.
        if (sp.getBoolean(PREF_USE_FAHRENHEIT, false))
            unitFahrenheit.setChecked(true);
        else
            unitCelsius.setChecked(true);


        keepScreenOn = view.findViewById(R.id.keep_screen_on);
        keepScreenOn.setChecked(sp.getBoolean(PREF_WAKELOCK_ENABLE, false));

        View containerSelectScreenPictures = view.findViewById(R.id.container_select_screen_sasver_pictures);
        enableScreenSaver = view.findViewById(R.id.enable_screen_saver);
        // The listener is attached before the setChecked below. A stored true therefore fires it
        // with a transition, while a stored false does not, which is why visibility is also set
        // directly afterwards.
        enableScreenSaver.setOnCheckedChangeListener((compoundButton, b) -> {
            ViewGroup root = (ViewGroup) containerSelectScreenPictures.getParent();
            Util.beginDefaultTransition(root);
            if (b)
                containerSelectScreenPictures.setVisibility(View.VISIBLE);
            else
                containerSelectScreenPictures.setVisibility(View.GONE);
        });
        boolean isScreenSaverEnabled = sp.getBoolean(PREF_SCREEN_SAVER_ENABLE, false);
        enableScreenSaver.setChecked(isScreenSaverEnabled);
        if (isScreenSaverEnabled)
            containerSelectScreenPictures.setVisibility(View.VISIBLE);
        else containerSelectScreenPictures.setVisibility(View.GONE);

        // The set returned here is never modified in place. A new pick replaces it with a fresh
        // HashSet.
        selectedPictures = sp.getStringSet(PREF_SCREEN_SAVER_IMAGES, null);

        AppCompatButton selectScreenSaverPicturesButton = view.findViewById(R.id.select_screen_saver_pictures);
        selectScreenSaverPicturesButton.setOnClickListener(v -> {
            mediaPicker.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        });

        // The screen-saver box is usable only while keep-screen-on is checked. Its checked state
        // is still saved when it is disabled.
        if (keepScreenOn.isChecked())
            enableScreenSaver.setEnabled(true);
        else enableScreenSaver.setEnabled(false);
        keepScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                    enableScreenSaver.setEnabled(true);
                else enableScreenSaver.setEnabled(false);
            }
        });

        enableSwipeGesture = view.findViewById(R.id.enable_swipe_gesture);
        enableSwipeGesture.setChecked(sp.getBoolean(PREF_SWIPE_ENABLE, false));

        enableHapticFeedback = view.findViewById(R.id.enable_haptic_feedaback);
        enableHapticFeedback.setChecked(sp.getBoolean(PREF_HAPTIC_ENABLE, false));

        useDarkTheme = view.findViewById(R.id.enable_theme_dark);
        useDarkTheme.setChecked(currentTheme == 1);

        disableTheMovieDb = view.findViewById(R.id.disable_media_tmdb);
        if (sp.getBoolean(PREF_DISABLE_TMDB, false))
        {
            disableTheMovieDb.setChecked(true);
        }
        else
        {
            disableTheMovieDb.setChecked(false);
        }

        enableDeviceSensorsModule = view.findViewById(R.id.enable_device_sensors_module);
        // This key is written as a literal here and in onPause, with no constant for it.
        if (sp.getBoolean("Preferences.LocalService.SensorsModule", false))
        {
            enableDeviceSensorsModule.setChecked(true);
        }
        else
        {
            enableDeviceSensorsModule.setChecked(false);
        }

        // Registered in onCreateView, before the fragment is started. An empty result, such as a
        // cancelled picker, keeps the old selection. A non-empty result replaces the whole set
        // rather than adding to it.
        mediaPicker = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), uris -> {
            if (!uris.isEmpty()) {
                selectedPictures = new HashSet<>() ;
                for (int i = 0 ; i < uris.size() ; i++)
                {
                    Uri imageUri = uris.get(i);
                    if(getContext()!=null) {
                        // Persistable read access lets the saved URIs be opened later, outside
                        // this picker result.
                        getContext().getContentResolver().takePersistableUriPermission(imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    selectedPictures.add(imageUri.toString());
                }
            }
            // Runs even for an empty result, so the label always matches selectedPictures.
            updateScreenSaverView();
        });


        return view;
    }

    @Override
    public void onPause()
    {
        // All controls are saved together on pause, before super.onPause. This covers leaving the
        // page as well as leaving the app.
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        sp.putBoolean(PREF_USE_FAHRENHEIT, unitFahrenheit.isChecked());
        sp.putBoolean(PREF_WAKELOCK_ENABLE, keepScreenOn.isChecked());
        sp.putBoolean(PREF_SCREEN_SAVER_ENABLE, enableScreenSaver.isChecked());
        sp.putBoolean(PREF_SWIPE_ENABLE, enableSwipeGesture.isChecked());
        sp.putBoolean(PREF_HAPTIC_ENABLE, enableHapticFeedback.isChecked());
        sp.putBoolean(PREF_DISABLE_TMDB, disableTheMovieDb.isChecked());
        sp.putBoolean("Preferences.LocalService.SensorsModule", enableDeviceSensorsModule.isChecked());

        if (selectedPictures != null)
            sp.putStringSet(PREF_SCREEN_SAVER_IMAGES, selectedPictures);
        // Maps the checkbox to 1 for dark and 0 for light, as currentTheme reads it.
        sp.putInt(PREF_DARK_THEME, useDarkTheme.isChecked() ? 1 : 0);
        sp.apply();

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs here because getView() is still null inside onCreateView, so the label cannot be
        // filled in there.
        updateScreenSaverView();
    }
}
