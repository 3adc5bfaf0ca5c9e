/*
 * Displays one weather module as a list item: current conditions, a three-day forecast and a
 * rotating ticker of date, summary and wind/rain boxes. A bind through setData, or a debounced run
 * of "Conditions." parameter notifications, calls refresh. refresh reads module parameters with
 * fallbacks, converts temperatures when Fahrenheit is chosen, maps icon codes or URLs to drawables
 * and then restarts the ticker. The ticker runnable reposts itself every five seconds, and dispose
 * is what stops it and any pending refresh.
 */
package com.lorbefen.homegenieplus.adapters.widgets;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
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
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.MainActivity;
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

/**
 * refresh reads data.module, so a holder must have data set before refresh or the ticker click
 * path can render anything, and dispose must be called when the holder is released because
 * tickerRunnable keeps rescheduling itself until tickerStop removes it.
 */
public class Weather extends ModuleRecyclerViewAdapter.BaseHolder {

    private final TextView location;
    private final TextView date;
    private final TextView update_date;
    private final TextView summary;
    private final TextView temperature;
    private final TextView temperatureDecimal;
    private final TextView wind_speed;
    private final TextView precipitation_mm;
    private final ImageView image;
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
    /**
     * These three boxes share one slot in the ticker, and each tick sets one visible and the other
     * two GONE, so changes to the ticker must keep all three branches in step.
     */
    private final View windrain_box;
    private final View date_box;
    private final View summary_box;

    /**
     * Every view is looked up once here and held in final fields, so refresh only sets text and
     * images and does no view lookups on each update.
     */
    public Weather(View view) {
        super(view);
        location = view.findViewById(R.id.location);
        date = view.findViewById(R.id.date);
        update_date = view.findViewById(R.id.update_date);
        summary = view.findViewById(R.id.summary);
        temperature = view.findViewById(R.id.temperature);
        temperatureDecimal = view.findViewById(R.id.temperature_decimal);
        wind_speed = view.findViewById(R.id.wind_speed);
        precipitation_mm = view.findViewById(R.id.precipitation_mm);
        image = view.findViewById(R.id.image);
        date_box = view.findViewById(R.id.date_box);
        summary_box = view.findViewById(R.id.summary_box);
        windrain_box = view.findViewById(R.id.windrain_box);
        // Tapping the ticker cancels the pending five-second tick and runs the next one at once,
        // so the user skips straight to the following box.
        view.findViewById(R.id.ticker_box).setOnClickListener((v) -> {
            tickerShowNext(0);
        });
        forecast1_title = view.findViewById(R.id.forecast1_title);
        forecast1_summary = view.findViewById(R.id.forecast1_summary);
        forecast1_info = view.findViewById(R.id.forecast1_info);
        forecast1_image = view.findViewById(R.id.forecast1_image);
        forecast2_title = view.findViewById(R.id.forecast2_title);
        forecast2_summary = view.findViewById(R.id.forecast2_summary);
        forecast2_info = view.findViewById(R.id.forecast2_info);
        forecast2_image = view.findViewById(R.id.forecast2_image);
        forecast3_title = view.findViewById(R.id.forecast3_title);
        forecast3_summary = view.findViewById(R.id.forecast3_summary);
        forecast3_info = view.findViewById(R.id.forecast3_info);
        forecast3_image = view.findViewById(R.id.forecast3_image);

        // Both static wind and rain icons take the theme's accent colour here, once per holder,
        // since refresh never touches them.
        Drawable drawable = Util.getTintedDrawableMutate(view.getContext(), R.drawable.ic_weather_windy, R.attr.colorAccent);
        ImageView iv = view.findViewById(R.id.theme_image_wind);
        iv.setImageDrawable(drawable);

        drawable = Util.getTintedDrawableMutate(view.getContext(), R.drawable.ic_weather_rainy, R.attr.colorAccent);
        iv = view.findViewById(R.id.theme_image_rain);
        iv.setImageDrawable(drawable);
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the item view itself; the parent is
     * passed only so the layout params resolve against it.
     */
    public static Weather getHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_wunderground, parent, false);
        return new Weather(view);
    }

    /**
     * Reads prefix + "Type" first, so for the prefix "Conditions.Icon" it looks up
     * "Conditions.IconType" and, only when that is empty, "Conditions.IconUrl".
     */
    private int getImage(String prefix) {
        String type = HomeGenieHelper.getParameterValueOrDefault(data.module, prefix + "Type", "");
        // An empty or absent type falls back to the URL mapping, which yields wu_unknown when the
        // URL is empty too.
        if (type.equals("")) {
            String url = HomeGenieHelper.getParameterValueOrDefault(data.module, prefix + "Url", "");
            return getImageResourceFromUrl(url);
        } else {
            Log.d(getClass().getSimpleName(), "### ICON TYPE " + type);
            switch (type) {
                case "01d":
                    return R.drawable.w_01d;
                case "01n":
                    return R.drawable.w_01n;
                case "02d":
                    return R.drawable.w_02d;
                case "02n":
                    return R.drawable.w_02n;
                case "03d":
                    return R.drawable.w_03d;
                case "03n":
                    return R.drawable.w_03n;
                case "04d":
                    return R.drawable.w_04d;
                case "04n":
                    return R.drawable.w_04n;
                case "09d":
                    return R.drawable.w_09d;
                case "09n":
                    return R.drawable.w_09n;
                case "10d":
                    return R.drawable.w_10d;
                case "10n":
                    return R.drawable.w_10n;
                case "11d":
                    return R.drawable.w_11d;
                case "11n":
                    return R.drawable.w_11n;
                case "13d":
                    return R.drawable.w_13d;
                case "13n":
                    return R.drawable.w_13n;
                case "50d":
                    return R.drawable.w_50d;
                case "50n":
                    return R.drawable.w_50n;
                // Any code outside the listed eighteen, including letter case that differs, gets
                // the same fallback icon as an unmatched URL.
                default:
                    return R.drawable.wu_unknown;
            }
        }
    }

    /**
     * Maps a URL by its bare file name: the text after the last slash, with the extension and
     * every "nt_" removed, matched exactly against the known names.
     */
    public static int getImageResourceFromUrl(String url) {
        // icon name is the file name without extension and night prefix
        String name = url.substring(url.lastIndexOf('/') + 1);
        // The extension and the "nt_" prefix are stripped only when a dot sits past index 0, so
        // "nt_cloudy" with no extension keeps its prefix and falls to wu_unknown.
        if (name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.')).replace("nt_", "");
        }
        // Starts from the unknown icon so any name not in the switch, including an empty one,
        // still returns a valid drawable.
        int rid = R.drawable.wu_unknown;
        switch (name) {
            case "cloudy":
                rid = R.drawable.wu_cloudy;
                break;
            case "clear_night":
                rid = R.drawable.wu_clear;
                break;
            case "cloudy_night":
                rid = R.drawable.wu_cloudy;
                break;
            case "snow_night":
                rid = R.drawable.wu_snow;
                break;
            case "scatteredclouds":
                rid = R.drawable.wu_cloudy;
                break;
            case "showerrain_night":
                rid = R.drawable.wu_flurries;
                break;
            case "partlysunny":
                rid = R.drawable.wu_partlysunny;
                break;
            case "hazy":
                rid = R.drawable.wu_hazy;
                break;
            case "rain":
                rid = R.drawable.wu_rain01;
                break;
            case "snow":
                rid = R.drawable.wu_snow;
                break;
            case "clear":
                rid = R.drawable.wu_clear;
                break;
            case "sleet":
                rid = R.drawable.wu_sleet;
                break;
            case "sunny":
                rid = R.drawable.wu_clear;
                break;
            case "mostlysunny":
                rid = R.drawable.wu_mostlysunny;
                break;
            case "partlycloudy":
                rid = R.drawable.wu_mostlysunny;
                break;
            case "mostlycloudy":
                rid = R.drawable.wu_partlysunny;
                break;
            case "showerrain":
                rid = R.drawable.wu_flurries;
                break;
            case "partlycloudy_night":
                rid = R.drawable.wu_mostlysunny;
                break;
            case "thunderstorms":
                rid = R.drawable.wu_thunderstorms01;
                break;
        }
        return rid;
    }

    /**
     * Each run shows the box for the current tickerIndex with the superimpose animation and hides
     * the other two, then advances the index.
     */
    private final Runnable tickerRunnable = new Runnable() {
        @Override
        public void run() {
            // While the holder is inactive the boxes are left alone and the index does not move,
            // but the runnable still reposts, so the rotation resumes from the same box once it
            // becomes active again.
            if (isActive()) {
                Animation animation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.superimpose_in_out);
                if (tickerIndex == 0) {
                    Weather.this.date_box.startAnimation(animation);
                    Weather.this.date_box.setVisibility(View.VISIBLE);
                    Weather.this.summary_box.setVisibility(View.GONE);
                    Weather.this.windrain_box.setVisibility(View.GONE);
                } else if (tickerIndex == 1) {
                    Weather.this.summary_box.startAnimation(animation);
                    Weather.this.summary_box.setVisibility(View.VISIBLE);
                    Weather.this.date_box.setVisibility(View.GONE);
                    Weather.this.windrain_box.setVisibility(View.GONE);
                } else {
                    Weather.this.windrain_box.startAnimation(animation);
                    Weather.this.windrain_box.setVisibility(View.VISIBLE);
                    Weather.this.date_box.setVisibility(View.GONE);
                    Weather.this.summary_box.setVisibility(View.GONE);
                }
                // The index cycles 0, 1, 2, 0, so the boxes show in the order date, summary,
                // wind/rain.
                tickerIndex++;
                if (tickerIndex > 2) tickerIndex = 0;
            }
            // The repost uses tickerHandler, which tickerStop sets to null; tickerStop also
            // removes the pending runnable first, so a run is not left waiting to hit the null
            // handler.
            tickerHandler.postDelayed(Weather.this.tickerRunnable, 5 * DateUtils.SECOND_IN_MILLIS);
        }
    };
    /**
     * Created lazily by tickerShowNext with the no-argument constructor, so it binds to the looper
     * of the thread that first shows a tick, which is the UI thread on the refresh and click
     * paths.
     */
    private Handler tickerHandler;
    /**
     * Starting at 1 makes the first tick after a bind show the summary box; refresh does not reset
     * it, so later refreshes continue from wherever the rotation stopped.
     */
    private int tickerIndex = 1;
    /**
     * Posted on the main-looper timeoutHandler, and it still goes through runOnUiThread before
     * refresh touches any views.
     */
    private final Runnable refreshCallback = () -> {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    };
    /**
     * Created on first need in update and kept afterwards, so every debounce reschedules on the
     * same handler and removeCallbacks can cancel the earlier post.
     */
    private Handler timeoutHandler;

    /**
     * Rebuilds every field from data.module in one pass, each read with a fallback string so an
     * absent parameter still leaves text in place, then restarts the ticker from its current
     * index.
     */
    private void refresh() {
        location.setText(HomeGenieHelper.getParameterValueOrDefault(data.module, "Conditions.DisplayLocation", "Rome"));
        summary.setText(HomeGenieHelper.getParameterValueOrDefault(data.module, "Conditions.Description", "Mostly sunny"));
        // The module stores Celsius; conversion happens only for display, so the stored value is
        // never changed.
        double mCelsius = com.lorbefen.homegenie.core.data.Module.getDoubleValue(HomeGenieHelper.getParameterValueOrDefault(data.module, "Sensor.Temperature", "21.5"));
        boolean isFahrenheit = false;
        // Without a running MainActivity the preference cannot be read and Celsius is shown.
        if (MainActivity.getInstance() != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getBaseContext());
            isFahrenheit = sp.getBoolean("pref_use_fahrenheit", false);
        }
        // Rounds to one decimal: 21.5 °C in Fahrenheit is 21.5 × 1.8 + 32 = 70.7,
        // Math.round(707.0) = 707 and 707 / 10.0 = 70.7, shown as "70°" with ".7".
        double temperatureValue = Math.round((isFahrenheit ? mCelsius * 1.8 + 32 : mCelsius) * 10.0) / 10.0;
        int floorTemperatureValue = (int) Math.floor(Math.abs(temperatureValue));
        temperature.setText(String.format("%s%d°", temperatureValue < 0 ? "-" : "", floorTemperatureValue));
        // Java's % keeps the sign of the dividend, so the magnitude is split and the sign goes
        // before the whole part: 21.5 gives "21°" and the fraction 0.5, which "#.0" prints as
        // ".5" with no leading zero, and -3.5 gives "-3°" and ".5".
        double decimalTemp = Math.abs(temperatureValue) % 1.0;
        // Whole values such as 18.0 clear the decimal view instead of leaving an older fraction on
        // screen.
        if (decimalTemp != 0) {
            DecimalFormat decimalFormat = new DecimalFormat("#.0");
            String decimalPlaces = decimalFormat.format(decimalTemp);
            temperatureDecimal.setText(decimalPlaces);
        } else {
            temperatureDecimal.setText("");
        }
        update_date.setText(HomeGenieHelper.getParameterValueOrDefault(data.module, "Conditions.LastUpdated", "Mon, 12:30 PM"));
        // Icon resolution uses "Conditions.IconType" first and "Conditions.IconUrl" only when the
        // type is empty, as getImage lays out.
        image.setImageResource(getImage("Conditions.Icon"));

        wind_speed.setText(String.format("%s km/h", HomeGenieHelper.getParameterValueOrDefault(data.module, "Sensor.Wind.Speed", "23")));
        precipitation_mm.setText(String.format("%s mm", HomeGenieHelper.getParameterValueOrDefault(data.module, "Sensor.Precipitation.Rain", "16")));

        forecast1_title.setText(HomeGenieHelper.getParameterValueOrDefault(data.module, "Conditions.Forecast.1.Weekday", "Tuesday"));
        forecast1_summary.setText(HomeGenieHelper.getParameterValueOrDefault(data.module, "Conditions.Forecast.1.Description", "Chance of rain"));
        // Each forecast day repeats the same Celsius-to-display conversion and rounding as the
        // current temperature; the info line shows only the max value, for example "18.0°".
        double maxCelsius = com.lorbefen.homegenie.core.data.Module.getDoubleValue(HomeGenieHelper.getParameterValueOrDefault(data.module, "Conditions.Forecast.1.Temperature.Max", "18"));
        String max = String.valueOf(Math.round((isFahrenheit ? maxCelsius * 1.8 + 32 : maxCelsius) * 10.0) / 10.0);
        double minCelsius = com.lorbefen.homegenie.core.data.Module.getDoubleValue(HomeGenieHelper.getParameterValueOrDefault(data.module, "Conditions.Forecast.1.Temperature.Low", "10"));
        String min = String.valueOf(Math.round((isFahrenheit ? minCelsius * 1.8 + 32 : minCelsius) * 10.0) / 10.0);
        forecast1_info.setText(String.format("%s°", max));
        forecast1_image.setImageResource(getImage("Conditions.Forecast.1.Icon"));

        forecast2_title.setText(HomeGenieHelper.getParameterValueOrDefault(data.module, "Conditions.Forecast.2.Weekday", "Wednesday"));
        forecast2_summary.setText(HomeGenieHelper.getParameterValueOrDefault(data.module, "Conditions.Forecast.2.Description", "Sunny"));
        maxCelsius = com.lorbefen.homegenie.core.data.Module.getDoubleValue(HomeGenieHelper.getParameterValueOrDefault(data.module, "Conditions.Forecast.2.Temperature.Max", "18"));
        max = String.valueOf(Math.round((isFahrenheit ? maxCelsius * 1.8 + 32 : maxCelsius) * 10.0) / 10.0);
        minCelsius = com.lorbefen.homegenie.core.data.Module.getDoubleValue(HomeGenieHelper.getParameterValueOrDefault(data.module, "Conditions.Forecast.2.Temperature.Low", "10"));
        min = String.valueOf(Math.round((isFahrenheit ? minCelsius * 1.8 + 32 : minCelsius) * 10.0) / 10.0);
        forecast2_info.setText(String.format("%s°", max));
        forecast2_image.setImageResource(getImage("Conditions.Forecast.2.Icon"));

        forecast3_title.setText(HomeGenieHelper.getParameterValueOrDefault(data.module, "Conditions.Forecast.3.Weekday", "Thursday"));
        forecast3_summary.setText(HomeGenieHelper.getParameterValueOrDefault(data.module, "Conditions.Forecast.3.Description", "Possible thunderstorm"));
        maxCelsius = com.lorbefen.homegenie.core.data.Module.getDoubleValue(HomeGenieHelper.getParameterValueOrDefault(data.module, "Conditions.Forecast.3.Temperature.Max", "18"));
        max = String.valueOf(Math.round((isFahrenheit ? maxCelsius * 1.8 + 32 : maxCelsius) * 10.0) / 10.0);
        minCelsius = com.lorbefen.homegenie.core.data.Module.getDoubleValue(HomeGenieHelper.getParameterValueOrDefault(data.module, "Conditions.Forecast.3.Temperature.Low", "10"));
        min = String.valueOf(Math.round((isFahrenheit ? minCelsius * 1.8 + 32 : minCelsius) * 10.0) / 10.0);
        forecast3_info.setText(String.format("%s°", max));
        forecast3_image.setImageResource(getImage("Conditions.Forecast.3.Icon"));

        // The date line joins the full weekday name with the long date in the device locale, taken
        // from the clock at refresh time rather than from module data.
        java.text.DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        Date today = new Date();
        String dateText = df.format(today);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        String weekDay = simpleDateFormat.format(today);
        date.setText(String.format("%s, %s", weekDay, dateText));

        // A zero delay makes the ticker show its next box right after the new values are set,
        // replacing any tick already pending.
        tickerShowNext(0);
    }

    /**
     * Clears any running animation on all three boxes so a box hidden mid-animation does not keep
     * drawing or finish in a stale state.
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
     * Removing the pending runnable before posting ensures only one tick chain exists per handler,
     * so repeated refreshes or taps never speed up the rotation.
     */
    private void tickerShowNext(int show_delay) {
        if (tickerHandler != null) {
            tickerHandler.removeCallbacks(tickerRunnable);
        } else {
            tickerHandler = new Handler();
        }
        tickerReset();
        tickerHandler.postDelayed(tickerRunnable, show_delay);
    }

    /**
     * Nulling the handler after removing callbacks means the next tickerShowNext creates a fresh
     * handler rather than reusing a stopped chain.
     */
    private void tickerStop() {
        if (tickerHandler != null)  {
            tickerHandler.removeCallbacks(tickerRunnable);
        }
        tickerHandler = null;
        tickerReset();
    }

    /**
     * Stops the ticker chain and cancels any debounced refresh so neither keeps running against a
     * released holder.
     */
    @Override
    public void dispose() {
        super.dispose();
        tickerStop();
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(refreshCallback);
        }
    }

    /**
     * Only two parameter kinds trigger work: "Conditions." names schedule a debounced refresh, and
     * "Program.UiRefresh" fetches the module again before refreshing; every other name is only
     * logged.
     */
    @Override
    public void update(Observable obs, Object arg) {
        super.update(obs, arg);
        // The cast assumes every notification argument is a ModuleParameter; any other type throws
        // ClassCastException here.
        ModuleParameter mp = (ModuleParameter) arg;
        Log.d(getClass().getSimpleName(), mp.Name + " -> " + mp.Value);
        // Each condition parameter cancels the pending refresh and reschedules it, so a burst of,
        // say, thirty parameters arriving within a second yields one refresh five seconds after
        // the last.
        if (mp.Name.startsWith("Conditions.")) {
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(refreshCallback);
            } else {
                // update may arrive on a thread without a running looper, so the refresh is
                // posted to the main looper, which always runs.
                timeoutHandler = new Handler(Looper.getMainLooper());
            }
            timeoutHandler.postDelayed(refreshCallback, 5 * DateUtils.SECOND_IN_MILLIS);

        } else if (mp.Name.equals("Program.UiRefresh")) {
            // Refresh runs only after the module update succeeds; on error the displayed values
            // are left unchanged.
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

    /**
     * Binding renders immediately, so a recycled holder shows the new module's values before any
     * update notifications arrive.
     */
    @Override
    public void setData(ModuleRecyclerViewAdapter.HolderData data) {
        super.setData(data);
        refresh();
    }
}
