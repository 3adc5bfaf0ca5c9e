/*
 * Shows a weather module as a list card with current conditions and a three-day forecast, all read
 * from the module's parameters. The constructor looks up every view once. setData stores the
 * module and calls refresh, which fills the views, picks icons through getImageResourceFromUrl and
 * restarts the ticker. The ticker is a Runnable that reposts itself on a Handler to cycle three
 * panels. tickerShowNext creates that Handler when needed, and dispose stops it through
 * tickerStop. update calls refresh again when a "Conditions." parameter changes, or after a module
 * update requested on "Program.UiRefresh".
 */
package com.lorbefen.homegenieplus.adapters.widgets;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ModuleRecyclerViewAdapter;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.Util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;

public class Wunderground extends ModuleRecyclerViewAdapter.BaseHolder {

    private final TextView location;
    private final TextView date;
    private final TextView update_date;
    private final TextView summary;
    private final TextView temperature;
    private final TextView temperatureDecimal;
    private final TextView wind_speed;
    private final TextView precipitation_mm;
    private final ImageView image;
    /**
     * The three ticker panels (date, summary, wind and rain). After each tick of tickerRunnable
     * only one of them is VISIBLE and the other two are GONE.
     */
    private final View date_box;
    private final View summary_box;
    private final View windrain_box;

    private final TextView forecast1_title;
    private final TextView forecast1_summary;
    private final TextView forecast1_info;
    private final ImageView forecast1_image;

    private final TextView forecast2_title;
    private final TextView forecast2_summary;
    private final TextView forecast2_info;
    private final ImageView forecast2_image;

    private final TextView forecast3_title;
    private final TextView forecast3_summary;
    private final TextView forecast3_info;
    private final ImageView forecast3_image;

    public Wunderground(View itemView) {
        super(itemView);

        location = itemView.findViewById(R.id.location);
        date = itemView.findViewById(R.id.date);
        update_date = itemView.findViewById(R.id.update_date);
        summary = itemView.findViewById(R.id.summary);

        temperature = itemView.findViewById(R.id.temperature);
        temperatureDecimal = itemView.findViewById(R.id.temperature_decimal);
        wind_speed = itemView.findViewById(R.id.wind_speed);
        precipitation_mm = itemView.findViewById(R.id.precipitation_mm);
        image = itemView.findViewById(R.id.image);

        date_box = itemView.findViewById(R.id.date_box);
        summary_box = itemView.findViewById(R.id.summary_box);
        windrain_box = itemView.findViewById(R.id.windrain_box);

        // A tap runs the ticker at once. tickerShowNext(0) cancels the pending run and posts a new
        // one, so the next panel appears and the 5 s cycle restarts from the tap.
        View.OnClickListener clickToNext = view -> tickerShowNext(0);

        View ticker = itemView.findViewById(R.id.ticker_box);
        ticker.setOnClickListener(clickToNext);

        forecast1_title = itemView.findViewById(R.id.forecast1_title);
        forecast1_summary = itemView.findViewById(R.id.forecast1_summary);
        forecast1_info = itemView.findViewById(R.id.forecast1_info);
        forecast1_image = itemView.findViewById(R.id.forecast1_image);

        forecast2_title = itemView.findViewById(R.id.forecast2_title);
        forecast2_summary = itemView.findViewById(R.id.forecast2_summary);
        forecast2_info = itemView.findViewById(R.id.forecast2_info);
        forecast2_image = itemView.findViewById(R.id.forecast2_image);

        forecast3_title = itemView.findViewById(R.id.forecast3_title);
        forecast3_summary = itemView.findViewById(R.id.forecast3_summary);
        forecast3_info = itemView.findViewById(R.id.forecast3_info);
        forecast3_image = itemView.findViewById(R.id.forecast3_image);

        // The wind and rain icons don't depend on module data, so they are tinted and set once
        // here, not on every refresh.
        Drawable theme_wind_drawable = Util.getTintedDrawableMutate(itemView.getContext(), R.drawable.ic_weather_windy, R.attr.colorAccent);
        ((ImageView) itemView.findViewById(R.id.theme_image_wind)).setImageDrawable(theme_wind_drawable);

        Drawable theme_rain_drawable = Util.getTintedDrawableMutate(itemView.getContext(), R.drawable.ic_weather_rainy, R.attr.colorAccent);
        ((ImageView) itemView.findViewById(R.id.theme_image_rain)).setImageDrawable(theme_rain_drawable);
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the item view itself.
     */
    public static Wunderground getHolder(ViewGroup parent) {
        View widgetBoxView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.widget_wunderground, parent, false);
        return new Wunderground(widgetBoxView);
    }

    /**
     * Maps an icon URL to a bundled drawable by its file name. The name is the text after the last
     * '/', the extension is cut off and every "nt_" is removed. For example,
     * "icons/nt_chancerain.gif" becomes "nt_chancerain", then "chancerain", which gives
     * wu_chancerain. An empty string gives wu_unknown, and a null argument throws
     * NullPointerException at lastIndexOf.
     */
    public static int getImageResourceFromUrl(String iconUrl) {
        int imageResId = R.drawable.wu_unknown;
        String imageId;
        int lastPosition = iconUrl.lastIndexOf('/');
        imageId = iconUrl.substring(lastPosition + 1);
        int extPosition = imageId.lastIndexOf('.');
        // A name needs a '.' after its first character. Names without an extension, or like
        // ".gif", keep wu_unknown.
        if (extPosition > 0) {
            imageId = imageId.substring(0, imageId.lastIndexOf('.'));

            // night icons share the day icon
            imageId = imageId.replace("nt_", "");

            // Names not listed keep wu_unknown. Some pairs share a drawable: "partlycloudy" uses
            // wu_mostlysunny and "mostlycloudy" uses wu_partlysunny.
            switch (imageId) {
                // WU conditions: chanceflurries chancerain chancesleet chancesnow chancetstorms clear cloudy flurries fog hazy mostlycloudy mostlysunny partlycloudy partlysunny sleet rain snow sunny tstorms
                case "clear":
                case "sunny":
                    imageResId = R.drawable.wu_clear;
                    break;
                case "mostlysunny":
                case "partlycloudy":
                    imageResId = R.drawable.wu_mostlysunny;
                    break;
                case "partlysunny":
                case "mostlycloudy":
                    imageResId = R.drawable.wu_partlysunny;
                    break;
                case "cloudy":
                    imageResId = R.drawable.wu_cloudy;
                    break;
                case "hazy":
                    imageResId = R.drawable.wu_hazy;
                    break;
                case "fog":
                    imageResId = R.drawable.wu_fog;
                    break;
                case "snow":
                    imageResId = R.drawable.wu_snow;
                    break;
                case "sleet":
                    imageResId = R.drawable.wu_sleet;
                    break;
                case "rain":
                    imageResId = R.drawable.wu_rain01;
                    break;
                case "flurries":
                    imageResId = R.drawable.wu_flurries;
                    break;
                case "tstorms":
                    imageResId = R.drawable.wu_thunderstorms01;
                    break;
                case "chancesnow":
                    imageResId = R.drawable.wu_chancesnow;
                    break;
                case "chancerain":
                    imageResId = R.drawable.wu_chancerain;
                    break;
                case "chancesleet":
                    imageResId = R.drawable.wu_chancesleet;
                    break;
                case "chanceflurries":
                    imageResId = R.drawable.wu_chanceflurries;
                    break;
                case "chancetstorms":
                    imageResId = R.drawable.wu_chancestorm;
                    break;
            }
        }
        return imageResId;
    }

    /**
     * Picks the panel for the next tick: 0 is the date, 1 the summary, 2 wind and rain.
     * tickerShowNext doesn't reset it, so a tap or a refresh moves on from the current panel
     * instead of going back to the date.
     */
    private int tickerIndex = 0;
    /**
     * Reposts itself every 5000 ms even when isActive() is false. In that case it only skips the
     * panel change, so the loop keeps running until tickerStop or tickerShowNext removes it.
     */
    private final Runnable tickerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isActive()) {
                // A new Animation is loaded for each tick and started on the panel about to show,
                // so each panel gets its own animation instance.
                Animation animFadeInOut = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.superimpose_in_out);
                if (tickerIndex == 0) {
                    date_box.startAnimation(animFadeInOut);
                    date_box.setVisibility(View.VISIBLE);
                    summary_box.setVisibility(View.GONE);
                    windrain_box.setVisibility(View.GONE);
                } else if (tickerIndex == 1) {
                    summary_box.startAnimation(animFadeInOut);
                    summary_box.setVisibility(View.VISIBLE);
                    date_box.setVisibility(View.GONE);
                    windrain_box.setVisibility(View.GONE);
                } else {
                    windrain_box.startAnimation(animFadeInOut);
                    windrain_box.setVisibility(View.VISIBLE);
                    date_box.setVisibility(View.GONE);
                    summary_box.setVisibility(View.GONE);
                }
                // Pre-increment, then wrap: index 2 becomes 3 and goes back to 0, so the cycle is
                // 0, 1, 2, 0, and so on.
                if (++tickerIndex > 2) tickerIndex = 0;
            }
            tickerHandler.postDelayed(tickerRunnable, 5000);
        }
    };
    /**
     * Null until the first tickerShowNext, and null again after tickerStop. The no-arg Handler
     * constructor binds it to the Looper of the thread that creates it.
     */
    private Handler tickerHandler;

    /**
     * The temperature-unit preference is read on every call, so a change takes effect at the next
     * refresh. The unit letter is added to parameter names, for example "Conditions.TemperatureF"
     * instead of "Conditions.TemperatureC". Each lookup passes a literal fallback as its third
     * argument.
     */
    private void refresh() {
        boolean fahrenheit = PreferenceManager.getDefaultSharedPreferences(itemView.getContext())
                .getBoolean("pref_use_fahrenheit", false);
        String temperatureUnit = fahrenheit ? "F" : "C";

        location.setText(
                HomeGenieHelper.getParameterValueOrDefault(
                        data.module,
                        "Conditions.DisplayLocation",
                        "Rome"
                )
        );
        summary.setText(
                HomeGenieHelper.getParameterValueOrDefault(
                        data.module,
                        "Conditions.Description",
                        "Mostly sunny"
                )
        );

        double temp = Module.getDoubleValue(HomeGenieHelper.getParameterValueOrDefault(
                data.module,
                "Conditions.Temperature" + temperatureUnit,
                "21.5"
        ));

        // Rounded to one decimal first, so 21.96 gives "22°" and no fraction.
        temp = Math.round(temp * 10) / 10.0;
        // The sign is handled apart from the digits: the floor of the absolute value truncates
        // toward zero. For example, -0.4 gives intPart 0, and since temp < 0 the text is "-0°",
        // with ".4" in the decimal view.
        int intPart = (int) Math.floor(Math.abs(temp));
        temperature.setText(String.format("%s%d\u00b0", temp < 0 ? "-" : "", intPart));

        // Worked example: 21.5 gives intPart 21 and decimals 0.5, which the "#.0" pattern renders
        // as ".5" beside "21°"; -3.5 gives "-3°" and ".5". A whole value such as 21.0 leaves the
        // decimal view empty.
        double decimals = Math.abs(temp) % 1;
        // The remainder can carry floating-point noise, such as 0.4999… for 0.5. The "#.0" pattern
        // rounds it to one digit. DecimalFormat uses the default locale, so the separator may be a
        // comma.
        if (decimals != 0) {
            DecimalFormat decimalFormat = new DecimalFormat("#.0");
            temperatureDecimal.setText(decimalFormat.format(decimals));
        } else {
            temperatureDecimal.setText("");
        }
        update_date.setText(
                HomeGenieHelper.getParameterValueOrDefault(
                        data.module,
                        "Conditions.LastUpdated",
                        "Mon, 12:30 PM"
                )
        );
        // If no IconUrl parameter exists, the empty fallback string maps to wu_unknown.
        image.setImageResource(getImageResourceFromUrl(HomeGenieHelper.getParameterValueOrDefault(
                data.module,
                "Conditions.IconUrl",
                ""
        )));

        // Wind is always shown in km/h and precipitation in mm. Only the temperatures follow the
        // Fahrenheit preference.
        wind_speed.setText(String.format(
                "%s km/h",
                HomeGenieHelper.getParameterValueOrDefault(
                        data.module,
                        "Conditions.WindKph",
                        "23"
                )
        ));
        precipitation_mm.setText(String.format(
                "%s mm",
                HomeGenieHelper.getParameterValueOrDefault(
                        data.module,
                        "Conditions.PrecipitationHourMetric",
                        "16"
                )
        ));


        // The three forecast blocks repeat one pattern with indexes 1 to 3: weekday, description,
        // high and low for the chosen unit, and an icon.
        forecast1_title.setText(
                HomeGenieHelper.getParameterValueOrDefault(
                        data.module,
                        "Conditions.Forecast.1.Weekday",
                        "Tuesday"
                )
        );
        forecast1_summary.setText(
                HomeGenieHelper.getParameterValueOrDefault(
                        data.module,
                        "Conditions.Forecast.1.Description",
                        "Chance of rain"
                )
        );
        String maxTemperature1 = HomeGenieHelper.getParameterValueOrDefault(
                data.module,
                "Conditions.Forecast.1.Temperature" + temperatureUnit + ".High",
                "75"
        );
        String minTemperature1 = HomeGenieHelper.getParameterValueOrDefault(
                data.module,
                "Conditions.Forecast.1.Temperature" + temperatureUnit + ".Low",
                "52"
        );
        // Puts the high on the first line and the low on the second, each followed by a degree
        // sign.
        forecast1_info.setText(String.format("%s\u00b0\n%s\u00b0", maxTemperature1, minTemperature1));
        forecast1_image.setImageResource(getImageResourceFromUrl(HomeGenieHelper.getParameterValueOrDefault(
                data.module,
                "Conditions.Forecast.1.IconUrl",
                ""
        )));

        forecast2_title.setText(
                HomeGenieHelper.getParameterValueOrDefault(
                        data.module,
                        "Conditions.Forecast.2.Weekday",
                        "Wednesday"
                )
        );
        forecast2_summary.setText(
                HomeGenieHelper.getParameterValueOrDefault(
                        data.module,
                        "Conditions.Forecast.2.Description",
                        "Sunny"
                )
        );
        String maxTemperature2 = HomeGenieHelper.getParameterValueOrDefault(
                data.module,
                "Conditions.Forecast.2.Temperature" + temperatureUnit + ".High",
                "73"
        );
        String minTemperature2 = HomeGenieHelper.getParameterValueOrDefault(
                data.module,
                "Conditions.Forecast.2.Temperature" + temperatureUnit + ".Low",
                "50"
        );
        forecast2_info.setText(String.format("%s\u00b0\n%s\u00b0", maxTemperature2, minTemperature2));
        forecast2_image.setImageResource(getImageResourceFromUrl(HomeGenieHelper.getParameterValueOrDefault(
                data.module,
                "Conditions.Forecast.2.IconUrl",
                ""
        )));

        forecast3_title.setText(
                HomeGenieHelper.getParameterValueOrDefault(
                        data.module,
                        "Conditions.Forecast.3.Weekday",
                        "Thursday"
                )
        );
        forecast3_summary.setText(
                HomeGenieHelper.getParameterValueOrDefault(
                        data.module,
                        "Conditions.Forecast.3.Description",
                        "Possible thunderstorm"
                )
        );
        String maxTemperature3 = HomeGenieHelper.getParameterValueOrDefault(
                data.module,
                "Conditions.Forecast.3.Temperature" + temperatureUnit + ".High",
                "64"
        );
        String minTemperature3 = HomeGenieHelper.getParameterValueOrDefault(
                data.module,
                "Conditions.Forecast.3.Temperature" + temperatureUnit + ".Low",
                "49"
        );
        forecast3_info.setText(String.format("%s\u00b0\n%s\u00b0", maxTemperature3, minTemperature3));
        forecast3_image.setImageResource(getImageResourceFromUrl(HomeGenieHelper.getParameterValueOrDefault(
                data.module,
                "Conditions.Forecast.3.IconUrl",
                ""
        )));

        // The date panel shows the device's current date, the weekday name plus the long date in
        // the default locale, not a value from the module.
        DateFormat dfDate = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        Date currentDate = new Date();
        String nowDate = dfDate.format(currentDate);
        String nowDay = new SimpleDateFormat("EEEE", Locale.getDefault()).format(currentDate);
        date.setText(String.format("%s, %s", nowDay, nowDate));

        // Restarts the ticker with no delay, so each refresh also moves on to the next panel at
        // once.
        tickerShowNext(0);
    }

    /**
     * Removes any pending tickerRunnable before posting, so only one self-reposting chain exists.
     * Without this, each call would add another 5 s loop and the panels would change faster and
     * faster.
     */
    private void tickerShowNext(int delay) {
        if (tickerHandler != null) {
            tickerHandler.removeCallbacks(tickerRunnable);
        } else {
            tickerHandler = new Handler();
        }
        tickerReset();
        tickerHandler.postDelayed(tickerRunnable, delay);
    }

    /**
     * Cancels and detaches any animation on the three panels so the next tick starts from a clean
     * state. Panel visibility is left as it is.
     */
    private void tickerReset() {
        if (date_box.getAnimation() != null) {
            date_box.getAnimation().reset();
            date_box.setAnimation(null);
        }
        if (summary_box.getAnimation() != null) {
            summary_box.getAnimation().reset();
            summary_box.setAnimation(null);
        }
        if (windrain_box.getAnimation() != null) {
            windrain_box.getAnimation().reset();
            windrain_box.setAnimation(null);
        }
    }

    /**
     * After this the handler is null, so a later tickerShowNext creates a new Handler.
     */
    private void tickerStop() {
        if (tickerHandler != null) {
            tickerHandler.removeCallbacks(tickerRunnable);
        }
        tickerHandler = null;
        tickerReset();
    }

    /**
     * Stops the ticker so tickerRunnable no longer reposts itself after the holder is disposed.
     */
    @Override
    public void dispose() {
        super.dispose();
        tickerStop();
    }

    /**
     * super.setData runs first so that data.module refers to the new module before refresh reads
     * its parameters.
     */
    @Override
    public void setData(ModuleRecyclerViewAdapter.HolderData data) {
        super.setData(data);
        refresh();
    }

    /**
     * Expects arg to be a ModuleParameter; any other type throws ClassCastException at the cast.
     * Every change is logged. "Conditions." changes are refreshed through runOnUiThread because
     * refresh touches views. "Program.UiRefresh" first asks updateModule for fresh data and
     * refreshes only on success. On error the callback does nothing and the card keeps its current
     * values. Other parameter names cause no redraw.
     */
    @Override
    public void update(Observable observable, Object arg) {
        super.update(observable, arg);
        ModuleParameter parameter = (ModuleParameter) arg;
        Log.d(getClass().getSimpleName(), parameter.Name + " -> " + parameter.Value);
        if (parameter.Name.startsWith("Conditions.")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        } else if (parameter.Name.equals("Program.UiRefresh")) {
            HomeGenieHelper.updateModule(data.module, new RequestCallback() {
                @Override
                public void onRequestSuccess(RequestResult result) {
                    refresh();
                }

                @Override
                public void onRequestError(RequestResult result) {

                }
            });
        }
    }
}
