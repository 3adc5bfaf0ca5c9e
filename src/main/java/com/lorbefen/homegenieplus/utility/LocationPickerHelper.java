/*
 * Builds the Leku location picker intent and launches it through a launcher owned by the host
 * screen. launchLocationPicker centres the map on the given coordinates and hides the street, zip
 * code, satellite view, voice search and unnamed roads. It enables Google Places and time zone
 * lookup, and makes the back button return an OK result. The class only launches the picker; it
 * never reads a result or invokes the callback itself. None of the string constants is used inside
 * this class.
 */
package com.lorbefen.homegenieplus.utility;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import com.adevinta.leku.LocationPickerActivity;

public class LocationPickerHelper {
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ADDRESS = "address";
    public static final String TRANSITION_BUNDLE = "transition_bundle";
    public static final String LOCATION_ADDRESS = "location_address";
    public static final String LEKU_POI = "leku_poi";
    public static final String TIME_ZONE_ID = "time_zone_id";
    public static final String TIME_ZONE_DISPLAY_NAME = "time_zone_display_name";
    public static final String ZIPCODE = "zipcode";

    public static final String SEARCH_ZONE = "search_zone";
    public static final String SEARCH_ZONE_DEFAULT_LOCALE = "search_zone_default_locale";
    public static final String SEARCH_BAR_HIDDEN = "search_view_hidden";
    public static final String SEARCH_ZONE_RECT = "search_zone_rect";
    public static final String BACK_PRESSED_RETURN_OK = "back_pressed_return_ok";
    public static final String WITH_LEGACY_LAYOUT = "with_legacy_layout";
    public static final String MAP_STYLE = "map_style";
    public static final String POIS_LIST = "pois_list";
    public static final String ENABLE_LOCATION_PERMISSION_REQUEST = "enable_location_permission_request";
    public static final String LAYOUTS_TO_HIDE = "layouts_to_hide";
    public static final String ENABLE_SATELLITE_VIEW = "enable_satellite_view";
    public static final String ENABLE_GOOGLE_PLACES = "enable_google_places";
    public static final String ENABLE_GOOGLE_TIME_ZONE = "enable_google_time_zone";
    public static final String ENABLE_VOICE_SEARCH = "enable_voice_search";
    public static final String UNNAMED_ROAD_VISIBILITY = "unnamed_road_visibility";

    /**
     * Receives the outcome of a pick: the address text, the coordinates, and the time zone id and
     * display name, or onCancel.
     */
    public interface LocationPickerCallback {
        void onLocationSelected(
                final String address,
                double latitude,
                double longitude,
                String timeZoneId,
                String timeZoneDisplayName
        );
        void onCancel();
    }

    /**
     * Implemented by the host, which owns the registered ActivityResultLauncher and the context
     * the intent is built with, and which stores the callback for when the result arrives.
     */
    public interface LocationPickerLauncher {
        ActivityResultLauncher<Intent> getLocationPickerLauncher();
        Context getContext();
        void setLocationPickerCallback(LocationPickerCallback callback);
    }

    /**
     * The latitude and longitude only set the map's starting point. Because back returns OK, a
     * result handler cannot rely on the result code alone to tell a cancel apart.
     */
    public static void launchLocationPicker(double latitude, double longitude, LocationPickerLauncher launcher) {
        Intent intent = new LocationPickerActivity.Builder(launcher.getContext())
                .withLocation(latitude, longitude)
                .shouldReturnOkOnBackPressed()
                .withStreetHidden()
                .withZipCodeHidden()
                .withSatelliteViewHidden()
                .withGooglePlacesEnabled()
                .withGoogleTimeZoneEnabled()
                .withVoiceSearchHidden()
                .withUnnamedRoadHidden()
                .build();

        // The launcher must already be registered by its owner before this call.
        launcher.getLocationPickerLauncher().launch(intent);
    }
}
