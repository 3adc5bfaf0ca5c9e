/*
 * Static helpers shared by the app's screens: view animations and transitions, theme attribute
 * lookups, drawable tinting, colour maths, date and number parsing, dialogs, snackbars, and calls
 * into the HomeGenieManager singleton for programs, pausing and resuming. The methods hold no
 * state of their own; shared state lives in HomeGenieManager, default SharedPreferences and the
 * views passed in. Some methods call each other: isNumeric goes through parseDouble,
 * vibrateOnPrefs through vibrate, and both dialogs colour their buttons with getThemedColor.
 * Nested listener interfaces carry results back from the dialogs, the name-input binding and the
 * TextValidator base class. commonActivityInit must run before an activity loads its content so
 * that the stored theme takes effect.
 */
package com.lorbefen.homegenieplus.utility;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.LocalServiceConnector;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.google.android.libraries.places.api.Places;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.jakewharton.threetenabp.AndroidThreeTen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

@SuppressWarnings({"unused", "AnonymousHasLambdaAlternative"})
public class Util
{
    public static final int REQUEST_CODE_MEDIA_FILE = 100;

    // Merges incoming programs into the manager's list by id and returns how many were replaced.
    // The loop walks a snapshot copy, so removing and inserting on the live list never disturbs
    // it. A match is removed and the new program goes back in at the old index, so list order
    // stays the same. Unmatched programs are appended. Each incoming program gets config() either
    // way. Example: old [A, B], incoming [B', C] gives [A, B', C] and returns 1.
    public static int addOrReplacePrograms(ArrayList<ProgramScript> programs)
    {
        // replace if program id exists
        int replaced = 0;
        HomeGenieManager hg = HomeGenieManager.getInstance();
        ArrayList<ProgramScript> oldPrograms = new ArrayList<>(hg.getPrograms());
        for (ProgramScript p : programs)
        {
            boolean found = false;
            for (ProgramScript n : oldPrograms)
            {
                if (p.getId().equals(n.getId()))
                {
                    int oldIndex = hg.removeProgram(n);
                    hg.getPrograms().add(oldIndex, p);
                    replaced++;
                    found = true;
                    break;
                }
            }
            if (!found) hg.getPrograms().add(p);
            p.config();
        }
        oldPrograms.clear();
        return replaced;
    }

    // Counts the label from `from` to `to` over one second, formatting each frame's float with
    // numberFormat. The format must accept a float, such as "%.1f"; an integer conversion like
    // "%d" throws on the first update.
    public static void animateNumber(final TextView textView, final String numberFormat, float from, float to)
    {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(1000);
        animator.addUpdateListener(animation -> textView.setText(String.format(numberFormat, (float)animation.getAnimatedValue())));
        animator.start();
    }

    // Animates the container's next layout change with a 200 ms fade plus bounds change, both run
    // together as one set.
    public static void beginDefaultTransition(ViewGroup container)
    {
        Transition fade = new Fade();
        fade.setDuration(200);
        Transition changeBounds = new ChangeBounds();
        changeBounds.setDuration(200);
        TransitionSet transitionSet = new TransitionSet();
        transitionSet.addTransition(fade);
        transitionSet.addTransition(changeBounds);
        // Ends any transition still running on this container first, so the new one starts from
        // settled bounds and does not stack on a half-finished one.
        TransitionManager.endTransitions(container);
        TransitionManager.beginDelayedTransition(container, transitionSet);
    }

    // Wires the name field inside `container` to the listener. It seeds the text, reports every
    // edit, shows an error while the text is empty or the listener rejects it, and commits the
    // name when focus leaves a field with no error.
    public static void bindCommonUiNameInput(final View container, final CommonUiNameInputListener listener)
    {
        final View containerNameInput = container.findViewById(R.id.container_name_edit);

        final EditText nameInput = container.findViewById(R.id.edit_name);

        if (listener != null)
        {
            nameInput.setText(listener.getName());
            // The watcher is added only after this setText, so the initial text does not reach it;
            // the listener is told the starting value here instead.
            listener.setText(String.valueOf(nameInput.getText()));
        }
        else
        {
            nameInput.setText("");
        }
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (listener != null)
                {
                    listener.setText(String.valueOf(s));
                }
                if (s.toString().isEmpty())
                {
                    // An empty name always gets the required-field error, whatever the listener's
                    // getError would return.
                    nameInput.setError(containerNameInput.getContext().getString(R.string.common_this_field_is_required));
                }
                else
                {
                    // A null from getError clears any error shown earlier. With no listener, any
                    // non-empty text counts as valid.
                    nameInput.setError(listener != null ? listener.getError(String.valueOf(s)) : null);
                }
            }
        });
        nameInput.setOnFocusChangeListener((v, hasFocus) ->
        {
            // A field that still shows an error keeps the old name: no commit happens and the
            // keyboard is left as it is.
            if (!hasFocus && nameInput.getError() == null)
            {
                String nameText = nameInput.getText().toString();
                if (listener != null)
                {
                    listener.commitNameChange(nameText);
                }
                InputMethodManager imm = (InputMethodManager) container.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard state, so here it hides the keyboard that
                // editing had opened.
                if (imm != null) imm.toggleSoftInput(0, 0);
            }
        });
    }

    public static void bumpView(View view)
    {
        Animation bump = AnimationUtils.loadAnimation(view.getContext(), R.anim.bump);
        view.startAnimation(bump);
    }

    // Must be called before the activity inflates its layout, because setTheme has no effect on
    // views already created.
    public static void commonActivityInit(AppCompatActivity activity)
    {
        // set theme before loading contents
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int selectedTheme = prefs.getInt("pref_dark_theme", 0);
        // Only the stored value 1 switches to the dark theme; 0, the default, or any other value
        // keeps the theme from the manifest.
        if (selectedTheme == 1) activity.setTheme(R.style.AppTheme_Dark);

        try
        {
            // initialize google places API
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            // The Places key comes from the manifest meta-data entry. A missing package, bundle or
            // key is caught and only printed, so activity start-up goes on without Places.
            Places.initialize(activity.getApplicationContext(), bundle.getString("com.google.android.geo.API_KEY"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // Loads the time-zone data for the ThreeTen backport; any failure is printed and the
            // activity still starts.
            AndroidThreeTen.init(activity.getApplicationContext());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Scales dp by the screen's horizontal dots per inch over 160. Example: xdpi 320 and 10 dp
    // give round(10 * 2.0) = 20 px. pxToDp applies the inverse ratio.
    public static int dpToPx(Context context, int dp)
    {
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    // Returns true when reading storage can go ahead now. On API 33 and above it returns true with
    // no check. Below that, a missing grant triggers the system request with request code 0 and
    // returns false, and the outcome arrives later in the activity's onRequestPermissionsResult.
    public static boolean ensureExternalStoragePermissionGranted(Activity activity)
    {
        boolean ok = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                ok = false;
            }
        }
        return ok;
    }

    public static void fadeInView(View view)
    {
        // Only a GONE view is faded in; an INVISIBLE or already visible view is left untouched.
        // Alpha is set to 0 before the view becomes visible, so it never flashes at full opacity.
        if (view.getVisibility() == View.GONE)
        {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().setDuration(300).alpha(1f).start();
        }
    }

    public static void fadeOutView(View view)
    {
        // Only a VISIBLE view is faded out; it becomes GONE when the 300 ms animation ends.
        if (view.getVisibility() == View.VISIBLE)
        {
            view.setAlpha(1f);
            view.animate().setDuration(300).alpha(0f).setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animator)
                {

                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    view.setVisibility(View.GONE);
                    // view.animate() returns the same animator each time for this view, so the
                    // listener is removed here or it would hide the view again at the end of a
                    // later fadeInView.
                    view.animate().setListener(null);
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {

                }
            }).start();
        }
    }

    // Inverts each RGB channel and keeps alpha. Example: 0x80FF4000 becomes 0x8000BFFF, since 0xFF
    // goes to 0x00, 0x40 to 0xBF and 0x00 to 0xFF.
    public static int getComplimentColor(int color)
    {
        int a = Color.alpha(color);
        int r = 0xff & ~Color.red(color);
        int g = 0xff & ~Color.green(color);
        int b = 0xff & ~Color.blue(color);
        return Color.argb(a, r, g, b);
    }

    // Picks a display name in this order: a non-empty description, then a non-empty name, then
    // programAddress. A null connectorSettings returns programAddress unchanged.
    public static String getConnectorName(Settings.ConnectorSettings connectorSettings, String programAddress)
    {
        String name = programAddress;
        if (connectorSettings != null)
        {
            if (connectorSettings.description != null && !connectorSettings.description.isEmpty())
            {
                name = connectorSettings.description;
            }
            else if (connectorSettings.name != null && !connectorSettings.name.isEmpty())
            {
                name = connectorSettings.name;
            }
        }
        return name;
    }

    // perceived brightness: bright colors get black text, dark colors get white text
    public static int getContrastColor(int color)
    {
        // Weights the channels 0.299, 0.587 and 0.114. Pure red gives 76.2, so white text; pure
        // green gives 149.7, so black text.
        double brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000.0;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    public static String getElapsedTime(Date date)
    {
        // Gives a relative phrase such as "5 minutes ago" in the default locale.
        PrettyTime p = new PrettyTime();
        return p.format(date);
    }

    public static Intent getFileChooserIntent(String mimeType)
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType(mimeType);
        return intent;
    }

    public static int getSecondsSinceMidnight(Calendar c)
    {
        // Counts only the clock fields, so the date is ignored. Example: 13:05:30 gives 46800 +
        // 300 + 30 = 47130.
        return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
    }

    public static Drawable getSelectedItemDrawable(Context context)
    {
        final TypedArray attributes = context.obtainStyledAttributes(
                new int[]{R.attr.selectableItemBackground});
        Drawable d = attributes.getDrawable(0);
        // The TypedArray must be recycled once the drawable has been read from it.
        attributes.recycle();
        return d;
    }

    public static String getShortDate(Date date)
    {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        // A null date gives an empty string; otherwise the result is the locale's short date and
        // time.
        if (date == null) return "";
        return format.format(date);
    }

    // Looks up a static int field called `name` on resFields, usually a generated string-resource
    // class, and loads that string. A missing field or resource is printed and defaultValue is
    // returned.
    public static String getString(Context context, String name, String defaultValue, Class<?> resFields)
    {
        try
        {
            Field field = resFields.getDeclaredField(name);
            // The field is static, so the object passed to getInt is ignored.
            return context.getString(field.getInt(field));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static int getThemedColor(Context context, int styleAttr)
    {
        TypedValue typedValue = new TypedValue();
        // Follows attribute references down to the final value and returns its raw data; for a
        // colour attribute that is the ARGB int.
        context.getTheme().resolveAttribute(styleAttr, typedValue, true);
        return typedValue.data;
    }

    // Returns 0 when there is no context or theme, or when the attribute does not resolve to a
    // resource.
    public static int getThemedResourceId(Context context, int styleAttr)
    {
        int resourceId = 0;

        if (context != null && context.getTheme() != null)
        {
            int[] attribute = new int[]{styleAttr};
            TypedArray array = context.getTheme().obtainStyledAttributes(attribute);
            resourceId = array.getResourceId(0, 0);
            array.recycle();
        }

        return resourceId;
    }

    // Parses "yyyy-MM-dd HH:mm:ss" as UTC, after turning the ISO "T" separator into a space. A
    // parse failure returns null; a null argument fails inside the try and also returns null.
    // Trailing text after the seconds is not checked, so fractions or a zone suffix are dropped.
    public static Date getTimestampDate(String timeStamp)
    {
        Date d = null;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            d = dateFormat.parse(timeStamp.replace("T", " "));
        }
        catch (Exception ignore)
        {

        }
        return d;
    }

    // Loads the drawable and tints it with the colour the theme attribute resolves to. SRC_ATOP
    // paints the colour only where the drawable has pixels and keeps the drawable's own alpha.
    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawableResId, int colorStyleAttr)
    {
        Drawable d = ContextCompat.getDrawable(context, drawableResId);
        if (d != null)
        {
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(colorStyleAttr, typedValue, true);
            // With no mutate, the filter is set on a drawable that may share state with other
            // drawables from the same resource, so they can show the tint as well.
            d.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_ATOP);
        }
        return d;
    }

    public static Drawable getTintedDrawableMutate(Context context, @DrawableRes int drawableResId, int colorStyleAttr)
    {
        Drawable d = ContextCompat.getDrawable(context, drawableResId);
        if (d != null)
        {
            // mutate gives this drawable its own state, so the tint applied next does not reach
            // other users of the same resource.
            d.mutate();
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(colorStyleAttr, typedValue, true);
            // SRC_IN turns every visible pixel into the colour, scaled by the drawable's alpha.
            d.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_IN);
        }
        return d;
    }

    // Splits "h,s,v" into three floats, such as "120,0.5,1" giving [120, 0.5, 1]. Parsing stops at
    // the first bad part, so "120,0.5" gives [120, 0.5, 0] and the error is only printed.
    public static float[] hsvFromStatusColor(String statusColor)
    {
        String[] hsv = statusColor.split(",");
        float[] hsvFloat = new float[3];
        try
        {
            hsvFloat[0] = Float.parseFloat(hsv[0]);
            hsvFloat[1] = Float.parseFloat(hsv[1]);
            hsvFloat[2] = Float.parseFloat(hsv[2]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return hsvFloat;
    }

    public static boolean isNullOrWhiteSpace(String str)
    {
        boolean isNullOrEmpty = str == null || str.equals("");
        // trim removes spaces, tabs and line breaks, so "  \n" counts as whitespace-only.
        return isNullOrEmpty || str.trim().equals("");
    }

    // Goes through parseDouble, so a decimal comma is accepted: "3,5" is numeric.
    public static boolean isNumeric(String s)
    {
        try
        {
            parseDouble(s);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    // Resumes only a paused manager. The work runs on a new thread, so the caller is never blocked
    // by the 100 + delay ms wait before resume and discovery.
    public static void resumeHomeGenieManager(Context context, boolean forceRediscovery, int delay)
    {
        HomeGenieManager manager = HomeGenieManager.getInstance();

        if (manager != null && manager.isPaused())
        {
            new Thread(() ->
            {
                try
                {
                    Thread.sleep(100 + delay);
                    manager.resume(context);
                    HomeGenieManager.discovery(forceRediscovery);
                }
                catch (InterruptedException e)
                {
                    // The interrupt is rethrown on that worker thread, so the caller never
                    // receives it.
                    throw new RuntimeException(e);
                }
            }).start();
        }
    }

    public static void pauseHomeGenieManager()
    {
        HomeGenieManager manager = HomeGenieManager.getInstance();
        // Pauses only when no MainActivity instance is registered, so the manager keeps running
        // while the main screen exists.
        if (MainActivity.getInstance() == null && !manager.isPaused())
        {
            manager.pause();
        }
    }

    // Reads a text asset into one string, adding "\n" after every line, the last one included. A
    // missing file gives "", and a read error partway through returns what was read up to that
    // point.
    public static String loadAssetFile(Context context, String file)
    {
        String content = "";
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(file)));

            String line;
            while ((line = reader.readLine()) != null)
            {
                content += line + "\n";
            }

        }
        catch (IOException ignored)
        {
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    // Closing the reader also closes the asset stream under it.
                    reader.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
        return content;
    }

    public static void openWebUrl(Context context, String url)
    {
        Uri webUri = Uri.parse(url);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
        // With no app able to handle the URI, startActivity throws ActivityNotFoundException to
        // the caller.
        context.startActivity(webIntent);
    }

    public static double parseDouble(String value)
    {
        // Every comma becomes a dot before parsing: "1,5" gives 1.5, while "1,000.5" becomes
        // "1.000.5" and throws NumberFormatException.
        return Double.parseDouble(value.replace(",", "."));
    }

    // Splits "order: title" at the first colon and trims both sides; "3: Lights" gives order "3"
    // and title "Lights".
    public static IndexItem parseIndexItem(String title)
    {
        IndexItem indexItem = new IndexItem();
        int colonPos = title.indexOf(":");
        // A colon at index 0 or no colon at all leaves order empty and the whole string untrimmed
        // as the title, so ":x" keeps the title ":x".
        if (colonPos > 0)
        {
            indexItem.order = title.substring(0, colonPos).trim();
            indexItem.title = title.substring(colonPos + 1).trim();
        }
        else
        {
            indexItem.order = "";
            indexItem.title = title;
        }
        return indexItem;
    }

    // A trailing "Z" marks the string as UTC. Without it, the same pattern minus "Z" is read in
    // the given zone. Milliseconds are required in both patterns, and any failure returns null.
    public static Date parseUtcDateString(String utcDate, TimeZone tz)
    {
        Date d = null;
        DateFormat tzFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        try
        {
            if (utcDate.endsWith("Z"))
            {
                tzFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            else
            {
                tzFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                tzFormater.setTimeZone(tz);
            }
            d = tzFormater.parse(utcDate);
        }
        catch (Exception ignore)
        {
        }
        return d;
    }

    public static int pxToDp(Context context, int px)
    {
        return Math.round(px / (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    // Builds a URI with the "res" scheme whose path is the resource id written in decimal.
    public static Uri resourceToUri(int resourceId)
    {
        return new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(resourceId))
                .build();
    }

    // Deserialises the bundled default program list from a Java-serialised asset. Any error,
    // including a missing file or a class mismatch, returns an empty list.
    public static ArrayList<ProgramScript> restoreDefaultPrograms(Context context)
    {
        ArrayList<ProgramScript> homegenie_programs = new ArrayList<>();
        try
        {
            InputStream fis = context.getAssets().open("system/homegenie_programs.bin");
            ObjectInputStream ois = new ObjectInputStream(fis);
            homegenie_programs = (ArrayList<ProgramScript>) ois.readObject();
            ois.close();
        }
        catch (Exception ignored)
        {
        }
        return homegenie_programs;
    }

    // Sends a toggle for the program under the given group, but only when the program has a
    // connector and that connector is enabled.
    public static void runProgram(com.lorbefen.homegenie.core.data.Module program, Group group, RequestCallback callback)
    {
        if (program.getConnector() != null && program.getConnector().isEnabled())
        {
            // Address and group name are URL-encoded: address "1002" and group "Living Room" give
            // "Programs.Toggle/1002/Living%20Room".
            String command = String.format("%s/%s/%s", "Programs.Toggle", Uri.encode(program.Address), Uri.encode(group.Name));
            // Only connectors that are not a LocalServiceConnector report the command to the
            // manager first, using a blank module whose only field set is DeviceType "Program".
            if (!(program.getConnector() instanceof LocalServiceConnector))
            {
                // add virtual control request for gateway service update
                com.lorbefen.homegenie.core.data.Module hgProgram = new com.lorbefen.homegenie.core.data.Module();
                hgProgram.DeviceType = "Program";
                HomeGenieManager manager = HomeGenieManager.getInstance();
                if (manager != null)
                {
                    manager.notifyControlRequest(hgProgram, command);
                }
            }
            // The full call prefixes the command with "HomeAutomation.HomeGenie/Automation/", and
            // the connector delivers the reply to callback.
            String apicall = String.format("%s/Automation/%s", "HomeAutomation.HomeGenie", command);
            program.getConnector().apiRequest(apicall, callback);
        }
    }

    // Parses a JSON array into T[] with Gson, for example String[].class. Arrays.asList returns a
    // fixed-size list backed by that array, so add and remove throw UnsupportedOperationException.
    public static <T> List<T> stringToArray(String s, Class<T[]> clazz)
    {
        T[] arr = new Gson().fromJson(s, clazz);
        return Arrays.asList(arr);
    }

    public static void vibrate(Context context)
    {
        // Vibrates for 100 ms and plays the key-click sound at a quarter of full volume.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.25f);

    }

    public static void vibrateOnPrefs(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = prefs.getBoolean("pref_haptic_enable", false);
        if (enabled)
        {
            // Off unless "pref_haptic_enable" is set.
            vibrate(context);
        }
    }

    // Shows the dialog with both OK and Cancel buttons.
    public static void showConfirmRequester(Activity activity, String title, String msg, ConfirmRequesterListener listener)
    {
        showConfirmRequester(activity, title, msg, listener, false);
    }

    // Shows a confirm dialog that only its buttons can close. goBackOnly leaves out the Cancel
    // button, so only onRequesterConfirm can fire.
    public static void showConfirmRequester(Activity activity, String title, String msg, final ConfirmRequesterListener listener, boolean goBackOnly)
    {
        final AlertDialog.Builder confirmDialog = new AlertDialog.Builder(activity);
        confirmDialog.setCancelable(false);
        confirmDialog.setTitle(title);
        confirmDialog.setMessage(msg);
        confirmDialog.setPositiveButton(activity.getString(R.string.programs_popup_ok), (dialog, which) ->
        {
            if (listener != null) listener.onRequesterConfirm();
        });
        if (!goBackOnly)
        {
            confirmDialog.setNegativeButton(activity.getString(R.string.programs_popup_cancel), (dialog, which) ->
            {
                if (listener != null) listener.onRequesterCancel();
            });
        }

        AlertDialog dialog = confirmDialog.create();
        // Button colours are set in the show listener because getButton returns the buttons only
        // once the dialog has been shown.
        dialog.setOnShowListener(dialogInterface ->
        {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getThemedColor(activity, R.attr.colorButton));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getThemedColor(activity, R.attr.colorButton));
        });
        dialog.show();
    }

    // Shows a one-field text dialog and returns the typed value through listener. Nothing happens
    // when activity or its inflater is null.
    public static void showInputRequester(Activity activity, String message, String inputText, android.text.InputFilter[] filters, final InputRequesterListener listener)
    {
        if (activity != null && activity.getLayoutInflater() != null)
        {
            View dialogView = activity.getLayoutInflater().inflate(R.layout.fragment_common_user_input_dialog, null);

            // A null or empty message hides the message view instead of leaving an empty gap.
            if (message != null && !message.isEmpty())
            {
                ((TextView) dialogView.findViewById(R.id.message)).setText(message);
                dialogView.findViewById(R.id.message).setVisibility(View.VISIBLE);
            }
            else
            {
                dialogView.findViewById(R.id.message).setVisibility(View.GONE);
            }

            final AppCompatEditText input = dialogView.findViewById(R.id.input_text);
            if (filters != null)
            {
                // Filters are set before setText, so they also apply to the initial text.
                input.setFilters(filters);
            }
            else
            {
                // reject line breaks
                input.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) ->
                {
                    if (source.equals("")) return source;
                    if (source.toString().matches("[^\n\r]*")) return source;
                    return "";
                }});
            }
            input.setText(inputText);
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setView(dialogView);
            // The later setCancelable(false) overrides the earlier true, so back and outside taps
            // do not close the dialog and only the buttons do.
            AlertDialog alertDialog = alert
                    .setCancelable(true)
                    .setPositiveButton("OK", (dialogInterface, which) ->
                    {
                        String inputValue = input.getText().toString();
                        if (listener != null)
                        {
                            listener.onRequesterConfirm(inputValue);
                        }
                    })
                    .setNegativeButton("Cancel", (dialog, which) ->
                    {
                        if (listener != null)
                        {
                            listener.onRequesterCancel();
                        }
                    })
                    .setCancelable(false)
                    .setView(dialogView)
                    .create();
            alertDialog.setOnShowListener(dialogInterface ->
            {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getThemedColor(activity, R.attr.colorButton));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getThemedColor(activity, R.attr.colorButton));
            });
            alertDialog.show();
        }
    }

    // Finds the private "mPopup" helper through reflection and calls its setForceShowIcon(true),
    // so menu icons are drawn. getDeclaredFields sees only the exact runtime class. Any failure is
    // swallowed and the menu shows without icons.
    @SuppressLint("RestrictedApi")
    public static void setForceShowIcons(PopupMenu popupMenu)
    {
        try
        {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields)
            {
                if ("mPopup".equals(field.getName()))
                {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    // Does the same for the framework PopupMenu, whose helper is found the same way under the same
    // field name.
    public static void setForceShowIcons(android.widget.PopupMenu popupMenu)
    {
        try
        {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields)
            {
                if ("mPopup".equals(field.getName()))
                {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    // Anchors to the container by default.
    public static void showSnackBar(View container, CharSequence message, int duration)
    {
        showSnackBar(container, message, duration, true);
    }

    public static void showSnackBar(View container, CharSequence message, int duration, boolean anchoredToContainer)
    {
        Snackbar snackbar = Snackbar.make(container, message, duration);
        if (anchoredToContainer)
        {
            // Anchoring places the snackbar above the container rather than at the bottom of the
            // screen.
            snackbar.setAnchorView(container);
        }

        snackbar.show();
    }

    // Callbacks for showConfirmRequester, one per button.
    public interface ConfirmRequesterListener
    {
        void onRequesterConfirm();

        void onRequesterCancel();
    }

    // Callbacks for showInputRequester; the confirm callback receives the field text at the moment
    // OK is pressed.
    public interface InputRequesterListener
    {
        void onRequesterConfirm(String result);

        void onRequesterCancel();
    }

    // Contract for bindCommonUiNameInput: getName gives the starting text and setText gets every
    // edit. getError returns null to accept a name or a message to show, and commitNameChange runs
    // on focus loss when there is no error. Its return value is not read here.
    public interface CommonUiNameInputListener
    {
        void setText(String text);

        String getName();

        CharSequence getError(String name);

        String commitNameChange(String text);
    }

    // Result of parseIndexItem; order is empty when the title had no leading "order:" part.
    public static class IndexItem
    {
        public String order;
        public String title;
    }

    // Base class for field validators: each edit runs the subclass's validate and reports the
    // result to the listener through onValid or onInvalid.
    public static abstract class TextValidator implements TextWatcher
    {
        private final EditText textView;
        private TextValidatorListener listener;

        public TextValidator(EditText textView)
        {
            this.textView = textView;
            // Registers itself on construction, so creating a subclass instance is enough to start
            // validating.
            this.textView.addTextChangedListener(this);
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public final void afterTextChanged(Editable s)
        {
            // Reads the field's current text instead of the Editable argument; both hold the same
            // content after an edit.
            String text = textView.getText().toString();
            boolean isValid = validate(textView, text);
            if (listener != null)
            {
                if (isValid)
                {
                    listener.onValid();
                }
                else
                {
                    listener.onInvalid();
                }
            }
        }

        /**
         * The immediate validate() call runs only the subclass's own side effects, such as setting
         * an error; its result is not passed to the new listener.
         */
        public void setListener(TextValidatorListener listener)
        {
            this.listener = listener;
            // run validation now
            validate();
        }

        public abstract boolean validate(EditText textView, String text);

        /**
         * Validates the field's current text on demand, without waiting for an edit.
         */
        public final boolean validate()
        {
            return validate(textView, textView.getText().toString());
        }
    }

    // Receives the result of each TextValidator check after an edit.
    public interface TextValidatorListener
    {
        void onValid();
        void onInvalid();
    }
}
