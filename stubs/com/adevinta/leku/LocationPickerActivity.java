// Stand-in for the leku location picker (com.adevinta.leku), which no registry serves.
// Shows no map: it finishes at once with RESULT_OK and hands back the location it was started
// with. The address is left empty (there is no geocoder); with the time zone enabled, the
// device's own time zone is returned.
package com.adevinta.leku;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.TimeZone;

/**
 * Unlike leku, which lets the user pick and answers the back button with RESULT_CANCELED unless
 * shouldReturnOkOnBackPressed was set, this picker always answers RESULT_OK, so the caller never
 * sees a cancelled pick. A request built without withLocation comes back with latitude 0 and
 * longitude 0.
 */
public class LocationPickerActivity extends AppCompatActivity
{
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String LOCATION_ADDRESS = "location_address";
    private static final String TIME_ZONE_ID = "time_zone_id";
    private static final String TIME_ZONE_DISPLAY_NAME = "time_zone_display_name";
    private static final String ENABLE_GOOGLE_TIME_ZONE = "enable_google_time_zone";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent request = getIntent();
        Intent result = new Intent();
        result.putExtra(LATITUDE, request.getDoubleExtra(LATITUDE, 0));
        result.putExtra(LONGITUDE, request.getDoubleExtra(LONGITUDE, 0));
        result.putExtra(LOCATION_ADDRESS, "");
        if (request.getBooleanExtra(ENABLE_GOOGLE_TIME_ZONE, false)) {
            TimeZone timeZone = TimeZone.getDefault();
            result.putExtra(TIME_ZONE_ID, timeZone.getID());
            result.putExtra(TIME_ZONE_DISPLAY_NAME, timeZone.getDisplayName());
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Builds the intent that starts the picker. The options that only shape the map screen have
     * nothing to change here, since the stand-in shows none.
     */
    public static class Builder
    {
        private final Intent intent;

        public Builder(Context context)
        {
            intent = new Intent(context, LocationPickerActivity.class);
        }

        public Builder withLocation(double latitude, double longitude)
        {
            intent.putExtra(LATITUDE, latitude);
            intent.putExtra(LONGITUDE, longitude);
            return this;
        }

        public Builder withGoogleTimeZoneEnabled()
        {
            intent.putExtra(ENABLE_GOOGLE_TIME_ZONE, true);
            return this;
        }

        public Builder shouldReturnOkOnBackPressed()
        {
            return this;
        }

        public Builder withStreetHidden()
        {
            return this;
        }

        public Builder withZipCodeHidden()
        {
            return this;
        }

        public Builder withSatelliteViewHidden()
        {
            return this;
        }

        public Builder withGooglePlacesEnabled()
        {
            return this;
        }

        public Builder withVoiceSearchHidden()
        {
            return this;
        }

        public Builder withUnnamedRoadHidden()
        {
            return this;
        }

        public Intent build()
        {
            return intent;
        }
    }
}
