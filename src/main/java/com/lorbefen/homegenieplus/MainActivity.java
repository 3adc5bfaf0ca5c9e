/*
 * Runs the main dashboard screen of the home-automation client. It hosts the dashboard fragment,
 * mirrors connector status in the toolbar and drawer, and turns HomeGenieManager events into UI
 * updates, launcher shortcuts and an optional script recorder. While recording, each accepted
 * control request is stored as a ScriptEntry whose timestamp is measured from the recording start
 * minus paused time. On stop, the entries become program script text that is either appended to an
 * existing program or saved as a new one. The static instance is set in onCreate and cleared in
 * onDestroy, which lets receivers and other classes reach the live activity. onResume rebinds the
 * manager listeners, restarts the screen-saver countdown and re-queries purchases, and those
 * purchases set the party-mode time limit in minutes.
 */
package com.lorbefen.homegenieplus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.common.internal.Supplier;
import com.facebook.common.soloader.SoLoaderShim;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.HttpUrlConnectionNetworkFetcher;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.LocalServiceConnector;
import com.lorbefen.homegenie.core.connectors.api.ConnectionStatus;
import com.lorbefen.homegenie.core.connectors.api.RawRequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenie.core.scripting.api.ProgramHelper;
import com.lorbefen.homegenie.core.utility.StorageHelper;
import com.lorbefen.homegenie.core.utility.VoiceControl;
import com.lorbefen.homegenieplus.fragments.BillingBottomSheetDialogFragment;
import com.lorbefen.homegenieplus.fragments.DashboardControlBottomSheetDialogFragment;
import com.lorbefen.homegenieplus.fragments.DashboardProgramsBottomSheetDialogFragment;
import com.lorbefen.homegenieplus.fragments.DashboardViewFragment;
import com.lorbefen.homegenieplus.fragments.MainFragment;
import com.lorbefen.homegenieplus.fragments.PartyModeStatusDialogFragment;
import com.lorbefen.homegenieplus.fragments.ProgramScriptDialogFragment;
import com.lorbefen.homegenieplus.fragments.ScreenSaverFragment;
import com.lorbefen.homegenieplus.utility.LocalDevicesManager;
import com.lorbefen.homegenieplus.utility.LocationPickerHelper;
import com.lorbefen.homegenieplus.utility.SharedActionButtonHelper;
import com.lorbefen.homegenieplus.utility.Util;
import com.lorbefen.homegenieplus.utility.audio.AudioProcessor;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Handles navigation drawer item selection and serves LocationPickerHelper. The location result
 * comes back through the launcher registered in onCreate and is delivered once to the callback set
 * by setLocationPickerCallback, which is then cleared.
 */
@SuppressWarnings("ALL")
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, LocationPickerHelper.LocationPickerLauncher {


    /**
     * Receives the same module updates the manager reports; bindHomeGenieManager forwards each one
     * to the single listener held in moduleUpdateListener, when one is set.
     */
    public interface ModuleUpdateListener {
        void onModuleUpdated(Module module, String updateDescription);
    }

    /**
     * Intent action set on the launcher shortcuts built by createShortcutForModule. The shortcut
     * targets StartupActivity and carries the module's provider, domain and address as extras.
     */
    public static final String ACTION_START_FROM_SHORTCUT = "com.lorbefen.homegenieplus.START_FROM_SHORTCUT";
    /**
     * Intent action handled in onNewIntent to start a recording session, optionally tied to the
     * program named by the PROGRAM_ID extra.
     */
    public static final String ACTION_RECORD_SCRIPT = "com.lorbefen.homegenieplus.RECORD_SCRIPT";
    /**
     * Request code of the overlay-permission settings screen; onActivityResult matches it to
     * decide whether to start MainService.
     */
    private static final int REQUEST_CODE = 5463;
    private static final int LOCATION_SEARCH_REQUEST_CODE = 7302;
    /**
     * Product ids of the party-mode purchases; queryBillingProducts maps them to limits of 60
     * minutes, 30 minutes and no limit.
     */
    public static final String PARTY_MODE_LIMIT_60 = "party_mode_limit_60";
    public static final String PARTY_MODE_LIMIT_30 = "party_mode_limit_30";
    public static final String PARTY_MODE_LIMIT_NONE = "party_mode_limit_none";

    /**
     * Guards setupFresco so the image pipeline is initialized once per process.
     */
    private static boolean frescoInitialized = false;
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final int DEFAULT_THREAD_POOL_SIZE = NUMBER_OF_CORES;
    private static MainActivity instance;
    /**
     * Last app-bar offset seen; starting at -1 makes the first reported offset count as a change.
     */
    private int coordinatorOffset = -1;

    static {
        // Loads the native WebP decoder for the image pipeline; if the library is missing, the
        // link error is swallowed and the class still loads.
        try {
            SoLoaderShim.loadLibrary("webp");
        } catch (UnsatisfiedLinkError e) {
        }
    }

    /**
     * Level transition time in milliseconds, used outside recording and as the starting value of
     * each recording session.
     */
    private static final int DEFAULT_LEVEL_TRANSITION_TIME = 400;
    /**
     * Party-mode values are minutes, because the countdown multiplies the limit by 60000; the base
     * of 10 gives a 600,000 ms timer. queryBillingProducts resets the limit to the base and raises
     * it according to purchases.
     */
    public static int PARTY_MODE_TIME_BASE = 10;
    public static int PARTY_MODE_TIME_LIMIT = 10;

    /**
     * Adds the screen-saver fragment when the delay posted by checkScreenSaver elapses; any
     * exception from the transaction is ignored.
     */
    private final Runnable screenSaverRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                screenSaverFragment = new ScreenSaverFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_screensaver, screenSaverFragment).commit();
            } catch (Exception e) {
                //
            }
        }
    };
    /**
     * Posted sixty seconds after the screen turns off. It pauses the manager, stops the local
     * device sensors and drops the sensor manager, so the next bindHomeGenieManager creates a new
     * one.
     */
    private final Runnable appPausedRunnable = new Runnable() {
        @Override
        public void run() {
            setPaused();
            if (localDevicesManager != null) {
                localDevicesManager.pause();
                localDevicesManager = null;
            }
        }
    };
    /**
     * Becomes false after the first onPause, so the configuration is saved on every pause except
     * the first.
     */
    private boolean firstRun = true;
    /**
     * Set in onResume and cleared in onPause; read by the static isForeground check.
     */
    private boolean isForeground = false;
    private boolean dragSortEnabled;
    private GestureDetector gestureScanner;
    private MainFragment mainFragment;
    private NavigationView navigationView;
    private LocalDevicesManager localDevicesManager;
    private SharedActionButtonHelper programsButtonHelper;
    private SharedActionButtonHelper controlButtonHelper;
    private Animation slideIn;
    private Animation slideOut;
    /**
     * Volatile because the recording timer thread polls it and leaves its loop once it turns
     * false.
     */
    private volatile boolean isRecordingScript = false;
    private ImageView statusImage;
    private ProgressBar statusProgress;
    private View bottomFabContainer;
    private View recordingToolbox;
    private View recordingToolboxPanel;
    private View operationProgressIndicator;
    private TextView recordingTimeLabel;
    private ArrayList<ScriptEntry> recordedScriptEntries;
    private MenuItem menuListenVoiceStart;
    private MenuItem menuListenVoiceStop;
    private MenuItem menuPartyModeEnable;
    private MenuItem menuPartyModeDisable;
    private MenuItem menuProgramRecordStart;
    private MenuItem menuProgramRecordStop;
    private boolean isRecordToolboxVisible = false;
    /**
     * Wall-clock time at which recording was paused, or 0 while not paused; other code treats 0 as
     * the running state.
     */
    private long recordedScriptPausedTs = 0;
    /**
     * Total milliseconds spent paused; it is subtracted from every entry timestamp.
     */
    private long recordedScriptPauseGap = 0;
    /**
     * Wall-clock start of the recording. The delay options lower it, so entries recorded
     * afterwards land that much later.
     */
    private long recordedScriptStartTs = 0;
    private CountDownTimer partyModeTimer;
    /**
     * Program id from a record-script intent. When set, stopping appends the script to that
     * program instead of offering the save dialog.
     */
    private String recordSessionToProgram;
    private BillingClient billingClient;
    /**
     * Party-mode products still offered to the user, handed to the billing sheet; products that
     * are purchased or pending are removed from it.
     */
    List<String> availablePurchases = new ArrayList<>();
    /**
     * Purchase updates only print a debug line; the limits are recomputed from queryPurchasesAsync
     * on the next resume.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        System.out.println("debug");
    };
    private BroadcastReceiver broadcastReceiver;
    public ModuleUpdateListener moduleUpdateListener;
    private final AudioProcessor audioProcessor = new AudioProcessor();
    private ScreenSaverFragment screenSaverFragment;
    private Handler screenSaverHandler;
    /**
     * Main-looper handler used for the delayed pause on screen-off and for the brief status-icon
     * flash.
     */
    private Handler handyHandler;
    private ActivityResultLauncher<Intent> locationPickerLauncher;
    private LocationPickerHelper.LocationPickerCallback locationPickerCallback;
    /**
     * Transition time returned by getDefaultTransitionTime while recording, chosen from the
     * toolbox popup.
     */
    private int recordingLevelTransitionTime;
    /**
     * One-shot flag: when set, addRecordedScriptCommand drops the next command and clears the
     * flag.
     */
    private boolean skipNextRecordingCommand;


    /**
     * Installs the manager's event and error listeners, replacing those of any earlier call, and
     * starts the local device sensors when the sensors preference is on. It runs on every
     * onResume, so the listeners refer to the resumed activity.
     */
    private void bindHomeGenieManager() {
        HomeGenieManager manager = HomeGenieManager.getInstance();
        manager.setEventListener(new HomeGenieManager.EventListener() {
            @Override
            public void onStatusChange(ServiceConnector connector, int status) {
                setStatus(connector, status);
            }

            @Override
            public void onModuleUpdated(Module module, String updateDescription) {
                if (moduleUpdateListener != null) {
                    moduleUpdateListener.onModuleUpdated(module, updateDescription);
                }
                // Raw data received by a module while recording is stored as a SendRaw command
                // that carries the data, with the trailing 1 and 100 fixed.
                if (isRecordingScript && updateDescription.equals("Receiver.RawData")) {
                    android.util.Log.d("HG", updateDescription);
                    String rawData = module.getParameter(updateDescription).getValue();
                    addRecordedScriptCommand(module, "Control.SendRaw/" + rawData + "/1/100", false);
                }
            }

            @Override
            public void onControlRequest(Module module, String option) {
                android.util.Log.d("COMMAND", "[" + module.getProviderId() + "] " + module.Domain + ":" + module.Address + " -> " + option);
                // Control requests are recorded only when canRecord accepts the command.
                if (isRecordingScript && canRecord(option)) {
                    addRecordedScriptCommand(module, option, false);
                }
                // Control actions made outside recording and party mode become launcher shortcuts.
                // Existing shortcuts are removed from the end of the list until at most three
                // remain, so at most four exist after the add. The shortcut id is
                // provider:domain:address; for example, provider P, domain D and address 5 give
                // P:D:5.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && !isRecordingScript && !audioProcessor.isEnabled.get() && (option.startsWith("Programs.Toggle") || option.startsWith("Control."))) {
                    String addressId = module.getProviderId() + ":" + module.Domain + ":" + module.Address;
                    ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                    List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
                    while (shortcuts.size() > 3) {
                        ShortcutInfo oldestShortcut = shortcuts.get(shortcuts.size() - 1);
                        shortcutManager.removeDynamicShortcuts(new ArrayList<String>() {
                            {
                                add(oldestShortcut.getId());
                            }
                        });
                        // The list is read again after each removal so the loop sees the updated
                        // count.
                        shortcuts = shortcutManager.getDynamicShortcuts();
                    }
                    List<ShortcutInfo> shortcutsAdd = new ArrayList<>();
                    shortcutsAdd.add(createShortcutForModule(shortcutManager, addressId, module));
                    shortcutManager.addDynamicShortcuts(shortcutsAdd);
                }
            }
        });
        // Program errors appear as a long snackbar showing the program name, a colon and the error
        // text.
        manager.setErrorListener(script -> Util.showSnackBar(bottomFabContainer, String.format("%s: %s", script.getProgramName(), script.getProgramError()), Snackbar.LENGTH_LONG));
        // Local sensors start only when the preference is on. The sensor manager is created on the
        // first call and reused until appPausedRunnable or onDestroy drops it.
        if (PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("Preferences.LocalService.SensorsModule", false)) {
            if (localDevicesManager == null) {
                localDevicesManager = new LocalDevicesManager(MainActivity.this);
            }
            localDevicesManager.resume();
        }
    }

    /**
     * Recordable commands are program run, break and toggle, any Control. command, and AvMedia.
     * commands except Browse and GetUri. For example, AvMedia.Play is recorded and AvMedia.Browse
     * is not.
     */
    private boolean canRecord(String command) {
        return command.startsWith("Programs.Break") || command.startsWith("Programs.Run") ||
               command.startsWith("Programs.Toggle") || command.startsWith("Control.") ||
               (command.startsWith("AvMedia.") && !command.equals("AvMedia.Browse") && !command.equals("AvMedia.GetUri"));
    }

    /**
     * Starts MainService when overlay drawing is already allowed. Otherwise it opens the system
     * overlay permission screen, and onActivityResult starts the service if the permission was
     * granted there.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkDrawOverlayPermission() {
        if (!Settings.canDrawOverlays(getApplicationContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            startService(new Intent(getApplicationContext(), MainService.class));
        }
    }

    /**
     * Cancels any pending or visible screen saver first. When both the wake-lock and screen-saver
     * preferences are on, it schedules the saver after the system screen-off timeout, using 60000
     * ms if that setting is missing; a timeout of zero or less schedules nothing. It runs on
     * resume, on configuration changes and on each user interaction, so every touch restarts the
     * delay.
     */
    private void checkScreenSaver() {
        disableScreenSaver();
        if ( PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("pref_wake_lock_enable", false)
                && PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("pref_screen_saver_enable", false)) {
            screenSaverHandler = new Handler();
            int screenOff = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 60000);
            if (screenOff > 0) {
                screenSaverHandler.postDelayed(screenSaverRunnable, screenOff);
            }
        }
    }

    /**
     * Builds a shortcut that opens StartupActivity with the module's identity as extras. The
     * shortcut is labelled with the module's display name and display address and uses a fixed
     * light icon.
     */
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private ShortcutInfo createShortcutForModule(ShortcutManager shortcutManager, String addressId, Module module) {
        Intent shortcutIntent = new Intent(getBaseContext(), StartupActivity.class);
        shortcutIntent.setAction(MainActivity.ACTION_START_FROM_SHORTCUT);
        shortcutIntent.putExtra("MODULE_PROVIDER_ID", module.getProviderId());
        shortcutIntent.putExtra("MODULE_DOMAIN", module.Domain);
        shortcutIntent.putExtra("MODULE_ADDRESS", module.Address);
        return ShortcutBuilders.create(this, addressId).setIntent(shortcutIntent)
               .setShortLabel(module.getDisplayName())
               .setLongLabel(module.getDisplayAddress())
               .setIcon(Icon.createWithResource(this, R.drawable.light_on)).build();
    }

    /**
     * Removes both the pending runnable and any visible screen-saver fragment, so the next
     * checkScreenSaver starts from a clean state.
     */
    private void disableScreenSaver() {
        if (screenSaverHandler != null) {
            screenSaverHandler.removeCallbacks(screenSaverRunnable);
            screenSaverHandler = null;
        }
        if (screenSaverFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(screenSaverFragment).commit();
            screenSaverFragment = null;
        }
    }

    /**
     * Turns the recorded entries into script text: one var line per distinct module, then one
     * script row per entry with its delay from the first entry. Each module's label is its
     * DeviceType with a lowercase first letter plus the first unused number, so two Light modules
     * become light1 and light2. Root-API entries get a $ prefix and are declared by provider id
     * only. The entry list is cleared at the end, so the text can be produced only once per
     * session.
     */
    private String generateRecordedScript() {
        StringBuilder scriptText = new StringBuilder("//----RECORDED-SCRIPT-BEGIN----//\n");
        LinkedHashMap<Module, String> labelsMap = new LinkedHashMap<>();
        for (ScriptEntry entry : recordedScriptEntries) {
            if (!labelsMap.containsKey(entry.Module)) {
                String objectTag = Character.toLowerCase(entry.Module.DeviceType.charAt(0)) + entry.Module.DeviceType.substring(1);
                if (entry.IsRootApi) {
                    objectTag = "$" + objectTag;
                }
                // first free numeric suffix for this label
                int index = 1;
                while (labelsMap.containsValue(objectTag + index)) {
                    index++;
                }
                labelsMap.put(entry.Module, objectTag + index);
            }
        }
        // Declarations come out in first-seen order because the map is a LinkedHashMap.
        for (Map.Entry<Module, String> labelEntry : labelsMap.entrySet()) {
            Module module = labelEntry.getKey();
            String moduleLabel = labelsMap.get(module);
            String moduleString = module.getProviderId();
            if (!moduleLabel.startsWith("$")) {
                moduleString += "/" + module.Domain + "/" + module.Address;
            }
            // Single quotes are escaped because the value is written inside a single-quoted
            // string.
            moduleString = moduleString.replace("'", "\\'");
            scriptText.append("// ").append(module.getDisplayName()).append("\n");
            scriptText.append("var ").append(moduleLabel).append(" = '").append(moduleString).append("';\n");
        }
        scriptText.append("// Script commands:\n");
        scriptText.append("//  <due_time>, <module_name_or_address>, <api_command>\n");
        scriptText.append("$$.program.script([\n");
        String script = scriptText.toString();
        // Delays are measured from the first entry, so the first row starts at zero. For example,
        // entries at 1200 ms and 3700 ms give 0 and 2.5 seconds before formatting.
        long initialTs = 0;
        for (ScriptEntry entry : recordedScriptEntries) {
            if (initialTs == 0) {
                initialTs = entry.Timestamp;
            }
            // Each row holds the due time, the unquoted module label (which refers to the var
            // declared above) and the quoted API command, matching the header comment.
            script += String.format(Locale.US, "  [ '%s', %s, '%s' ],\n", ProgramHelper.formatSeconds((float) (entry.Timestamp - initialTs) / 1000f), labelsMap.get(entry.Module), entry.Command);
        }
        script += "]);\n";
        script += "//-----RECORDED-SCRIPT-END-----//\n";
        recordedScriptEntries.clear();
        labelsMap.clear();
        return script;
    }

    /**
     * Returns the live activity, or null before onCreate and after onDestroy.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Slides the panel out; the slideOut listener hides the toolbox view when the animation ends.
     */
    private void hideRecordingToolbox() {
        if (isRecordToolboxVisible) {
            recordingToolbox.clearAnimation();
            recordingToolboxPanel.startAnimation(slideOut);
            isRecordToolboxVisible = false;
        }
    }

    /**
     * Returns false when no activity exists.
     */
    public static boolean isDragSortEnabled() {
        return (instance != null && instance.dragSortEnabled);
    }

    /**
     * True only when the activity is resumed, the manager is not paused and exactly one fragment
     * is attached. An open dialog fragment or a shown screen saver therefore makes it false.
     */
    public static boolean isForeground() {
        int activityFragmentsCount = (instance != null ? instance.getSupportFragmentManager().getFragments().size() : 0);
        return (activityFragmentsCount == 1 && instance != null && instance.isForeground && !HomeGenieManager.getInstance().isPaused());
    }

    /**
     * Opens the program list on the program that requested the recording, appending the generated
     * script to that program's text when entries exist. It then ends the link to that program.
     */
    private void returnToProgramEditor() {
        Intent result = new Intent(this, ProgramListActivity.class);
        result.putExtra("PROGRAM_ID", recordSessionToProgram);
        result.putExtra("SHOW_SCRIPT", true);
        if (recordedScriptEntries != null && recordedScriptEntries.size() > 0) {
            ProgramScript program = HomeGenieManager.getInstance().getProgram(recordSessionToProgram);
            String programData = program.getProgramText();
            program.setProgramText(programData + "\n" + generateRecordedScript());
        }
        startActivity(result);
        recordSessionToProgram = null;
    }

    /**
     * Creates a new enabled program named saveName holding the generated script; generating the
     * script also clears the recorded entries.
     */
    private ProgramScript saveRecordingScript(String saveName) {
        String script = generateRecordedScript();
        ProgramScript ps = HomeGenieManager.getInstance().addProgram(saveName);
        ps.getSettings().set("ENABLED", true);
        ps.setProgramText(script);
        return ps;
    }

    /**
     * Initializes the image pipeline once per process. Both memory caches get a fifth of the
     * maximum heap and up to 50 entries, so a 256 MB heap gives about 51 MB each. The custom
     * network fetcher loads URLs that carry a connectorId parameter through that connector; all
     * other URLs go to the default HttpURLConnection fetcher.
     */
    public static void setupFresco(Context context) {
        if (!frescoInitialized) {
            frescoInitialized = true;
            long maxMemory = Runtime.getRuntime().maxMemory();
            int memoryHeap = (int) maxMemory;
            Log.d("MEMORY HEAP", "use M:" + (memoryHeap/4)/1024/1024);

            final int MAX_MEM_CACHE_IMAGE = memoryHeap / 5;
            final MemoryCacheParams imagePipelineMemoryCacheParams = new MemoryCacheParams(
                          MAX_MEM_CACHE_IMAGE, 50, MAX_MEM_CACHE_IMAGE, 50, MAX_MEM_CACHE_IMAGE);

            // Create Fresco ImagePipelineConfig, setting the custom Network Fetcher
            //@formatter:off
            ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(context)
                    .setEncodedMemoryCacheParamsSupplier(new Supplier<MemoryCacheParams>() {
                        @Override
                        public MemoryCacheParams get() {
                            return imagePipelineMemoryCacheParams;
                        }})
                    .setBitmapMemoryCacheParamsSupplier(new Supplier<MemoryCacheParams>() {
                        @Override
                        public MemoryCacheParams get() {
                            return imagePipelineMemoryCacheParams;
                        }})
                    .setNetworkFetcher(new BaseNetworkFetcher() {
                        @Override
                        public FetchState createFetchState(Consumer consumer, ProducerContext context) {
                            return new FetchState(consumer, context);
                        }

                        @Override
                        public void fetch(final FetchState state, final NetworkFetcher.Callback callback) {
                            String imageUrl = state.getUri().toString();
                            // Only URLs where connectorId= appears after the first character are
                            // routed to a connector; 12 is the length of connectorId=. The path is
                            // the text before the parameter minus the separator before it, so
                            // /img/a.png?connectorId=c1 gives connector c1 and path /img/a.png.
                            if (imageUrl.indexOf("connectorId=") > 0) {
                                String imageConnectorId = imageUrl.substring(imageUrl.lastIndexOf("connectorId=") + 12);
                                String imagePath = imageUrl.substring(0, imageUrl.lastIndexOf("connectorId=") - 1);
                                ServiceConnector connector = HomeGenieManager.getInstance().getConnectors().get(imageConnectorId);
                                connector.getResource(imagePath, new RawRequestCallback() {
                                    @Override
                                    public void onRequestSuccess(InputStream rawData, int responseCode) {
                                        try {
                                            // onResponse reads the stream; read errors are
                                            // reported to the pipeline as failures.
                                            callback.onResponse(rawData, responseCode);
                                        } catch (IOException e) {
                                            callback.onFailure(e);
                                        }
                                    }

                                    @Override
                                    public void onRequestError(Throwable ex) {
                                        callback.onFailure(ex);
                                    }
                                });
                            } else {
                                Log.w("FRESCO", "IMAGE URL NOT SUPPORTED, trying default network fetcher.");
                                new HttpUrlConnectionNetworkFetcher().fetch(state, callback);
                            }
                        }
                    });
            //@formatter:on

            // Initialize Fresco with the ImagePipelineConfig
            Fresco.initialize(context, config.build());
        }
    }

    /**
     * Shows the toolbox only while recording. The pause button shows the pause icon while
     * recording runs and the record icon while it is paused.
     */
    private void showRecordingToolbox() {
        if (isRecordingScript && !isRecordToolboxVisible) {
            recordingToolbox.clearAnimation();
            recordingToolbox.setVisibility(View.VISIBLE);
            recordingToolboxPanel.startAnimation(slideIn);
            if (recordedScriptPausedTs == 0) {
                ((FloatingActionButton) findViewById(R.id.button_pause_recording)).setImageResource(R.drawable.ic_pause_black_36dp);
            } else {
                ((FloatingActionButton) findViewById(R.id.button_pause_recording)).setImageResource(R.drawable.ic_fiber_manual_record_red_700_24dp);
            }
            isRecordToolboxVisible = true;
        }
    }

    /**
     * Starts a session with an empty entry list, no pause state and the current time as start,
     * swaps the record menu items and starts a timer thread. It needs the options menu to exist,
     * because it sets those items' visibility. Every 25 ms until recording stops, the thread shows
     * the time since the first entry minus pauses. It blinks the label while there are no entries
     * or recording is paused, and shows --:--.-- before the first entry.
     */
    private void startRecordingScript() {
        if (!isRecordingScript) {
            isRecordingScript = true;
            recordedScriptEntries = new ArrayList<>();
            recordedScriptPausedTs = 0;
            recordedScriptPauseGap = 0;
            recordedScriptStartTs = new Date().getTime();
            menuProgramRecordStart.setVisible(false);
            menuProgramRecordStop.setVisible(true);
            recordingLevelTransitionTime = DEFAULT_LEVEL_TRANSITION_TIME;
            showRecordingToolbox();
            Util.showSnackBar(bottomFabContainer, getString(R.string.record_script_started_message), Snackbar.LENGTH_SHORT);
            Context context = recordingTimeLabel.getContext();
            final Animation blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink);
            // A one-element array, so the lambdas can change the blinking state.
            boolean[] blinking = new boolean[]{false};
            new Thread(() -> {
                while (isRecordingScript) {
                    if (recordedScriptEntries.size() > 0) {
                        long ts = recordedScriptPausedTs == 0 ? new Date().getTime() : recordedScriptPausedTs;
                        // Entry timestamps are already measured from the start minus pauses, so
                        // this value is the time since the first entry; while paused, the paused
                        // time freezes it. For example, a first entry at 1000, now 6000 ms after
                        // start and 500 ms paused give 6000 - 1000 - 500 = 4500.
                        final long ticks = ts - recordedScriptEntries.get(0).Timestamp - recordedScriptStartTs - recordedScriptPauseGap;
                        runOnUiThread(() -> {
                            recordingTimeLabel.setText(ProgramHelper.formatSeconds((float) ticks / 1000f));
                        });
                        // Blinking stops once recording runs again with at least one entry.
                        if (blinking[0] && recordedScriptPausedTs == 0) {
                            runOnUiThread(() -> {
                                recordingTimeLabel.clearAnimation();
                            });
                            blinking[0] = false;
                        }
                    }
                    if (!blinking[0] && (recordedScriptEntries.size() == 0 || recordedScriptPausedTs > 0)) {
                        if (recordedScriptEntries.size() == 0) {
                            runOnUiThread(() -> {
                                recordingTimeLabel.setText("--:--.--");
                            });
                        }
                        runOnUiThread(() -> {
                            recordingTimeLabel.startAnimation(blinkAnimation);
                        });
                        blinking[0] = true;
                    }
                    try {
                        Thread.sleep(25);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }).start();
        }
    }

    /**
     * Ends recording, restores the menu items and reports how many commands were stored. A session
     * tied to a program returns to that program. Otherwise an empty session, or a call with
     * showSaveProgramDialog false, keeps nothing, and any other case opens the save dialog.
     */
    private void stopRecordingScript(boolean showSaveProgramDialog) {
        if (isRecordingScript) {
            isRecordingScript = false;
            hideRecordingToolbox();
            updateBottomTools();
            menuProgramRecordStart.setVisible(true);
            menuProgramRecordStop.setVisible(false);
            if (recordedScriptEntries.size() == 0) {
                Util.showSnackBar(bottomFabContainer, getString(R.string.programs_record_script_is_empty), Snackbar.LENGTH_SHORT);
            } else {
                Util.showSnackBar(bottomFabContainer, String.format(Locale.getDefault(), "Stored %d commands.", recordedScriptEntries.size()), Snackbar.LENGTH_SHORT);
            }
            if (recordSessionToProgram != null && !recordSessionToProgram.isEmpty()) {
                returnToProgramEditor();
            } else if (recordedScriptEntries.size() == 0 || !showSaveProgramDialog) {
                // discard
            } else {
                ProgramScriptDialogFragment pm = new ProgramScriptDialogFragment();
                pm.setListener(new ProgramScriptDialogFragment.DialogActionListener() {
                    @Override
                    public void onSave(String programName) {
                        // Stores the script as a new program, adds its module to the current
                        // dashboard, redraws the dashboard and saves the configuration, showing
                        // the progress indicator until the save calls back.
                        ProgramScript ps = saveRecordingScript(programName);
                        // Add to current dashboard
                        int dashboardIndex = mainFragment.getCurrentDashboardIndex();
                        Group group = HomeGenieManager.getInstance().getActiveDashboards().get(dashboardIndex);
                        if (mainFragment != null) {
                            showProgressIndicator();
                            group.Modules.add(ps.getModule());
                            mainFragment.updateGroupView();
                            HomeGenieManager.getInstance().saveConfiguration(() -> hideProgressIndicator());
                        }
                    }

                    @Override
                    public void onEdit(String programName) {
                        // Stores the program, then opens the editor on it using its index in the
                        // program list.
                        ProgramScript ps = saveRecordingScript(programName);
                        Intent myIntent = new Intent(MainActivity.this, ProgramEditorActivity.class);
                        myIntent.putExtra("PROGRAM_INDEX", HomeGenieManager.getInstance().getPrograms().indexOf(ps));
                        myIntent.putExtra("SHOW_SCRIPT", true);
                        MainActivity.this.startActivity(myIntent);
                        MainActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }

                    @Override
                    public void onDiscard() {
                        updateBottomTools();
                    }
                });
                pm.show(getSupportFragmentManager(), null);
            }
        }
    }

    /**
     * Creates a billing client and, once it connects, recomputes the party-mode limit from owned
     * in-app purchases. The limit starts at the base, and each purchased product raises it to 30,
     * 60 or unlimited, with the highest value winning. Purchased and pending products leave the
     * offer list, and only the first product id of each purchase is read. A failed setup shows the
     * response code in a snackbar.
     */
    private void queryBillingProducts() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                    // Reset before the asynchronous query, so the limit reflects only current
                    // purchases.
                    PARTY_MODE_TIME_LIMIT = PARTY_MODE_TIME_BASE;
                    availablePurchases.clear();
                    availablePurchases.add(PARTY_MODE_LIMIT_30);
                    availablePurchases.add(PARTY_MODE_LIMIT_60);
                    availablePurchases.add(PARTY_MODE_LIMIT_NONE);
                    billingClient.queryPurchasesAsync(params, (queryResult, purchases) -> {
                        for (Purchase purchase : purchases) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                if (purchase.getProducts().get(0).equals(PARTY_MODE_LIMIT_30)) {
                                    PARTY_MODE_TIME_LIMIT = Math.max(PARTY_MODE_TIME_LIMIT, 30);
                                } else if (purchase.getProducts().get(0).equals(PARTY_MODE_LIMIT_60)) {
                                    PARTY_MODE_TIME_LIMIT = Math.max(PARTY_MODE_TIME_LIMIT, 60);
                                } else if (purchase.getProducts().get(0).equals(PARTY_MODE_LIMIT_NONE)) {
                                    PARTY_MODE_TIME_LIMIT = Integer.MAX_VALUE;
                                }
                            }
                            // purchased or pending products are no longer offered
                            if (purchase.getPurchaseState() != Purchase.PurchaseState.UNSPECIFIED_STATE) {
                                availablePurchases.remove(purchase.getProducts().get(0));
                            }
                        }
                    });
                } else {
                    Util.showSnackBar(mainFragment.getView(), "Error contacting Google Play. (" + billingResult.getResponseCode() + ")", Snackbar.LENGTH_SHORT);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Asks for microphone access if it is missing; otherwise it opens the party-mode status dialog
     * with the current limit and the shared audio processor. The dialog reports enable, extend,
     * disable and errors back through the listener below.
     */
    private void togglePartyMode() {
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        } else {
            PartyModeStatusDialogFragment dialog = new PartyModeStatusDialogFragment();
            dialog.setBindings(PARTY_MODE_TIME_LIMIT, audioProcessor, new PartyModeStatusDialogFragment.PartyModeStatusDialogListener() {
                @Override
                public void onPartyModeEnabled() {
                    runOnUiThread(() -> {
                        menuPartyModeEnable.setVisible(false);
                        menuPartyModeDisable.setVisible(true);
                    });
                    // An unlimited purchase starts no timer, and this check also keeps the
                    // minute-to-millisecond product within int range. The tick interval equals the
                    // total, so only onFinish matters; a limit of 30 gives 1,800,000 ms.
                    if (PARTY_MODE_TIME_LIMIT != Integer.MAX_VALUE) {
                        partyModeTimer = new CountDownTimer(PARTY_MODE_TIME_LIMIT * 60000, PARTY_MODE_TIME_LIMIT * 60000) {
                            public void onTick(long millisUntilFinished) {
                                // do nothing
                            }

                            public void onFinish() {
                                // toggle party mode off
                                togglePartyMode();
                            }
                        }.start();
                    }
                }

                @Override
                public void onPartyModeExtend() {
                    // Opens the billing sheet with the products still on offer, unless the
                    // fragment manager is destroyed.
                    FragmentManager fm = getSupportFragmentManager();
                    if (!fm.isDestroyed()) {
                        final String billingSheetText = getString(R.string.bottom_billing_sheet_party_mode_info);
                        BillingBottomSheetDialogFragment billingFragment = new BillingBottomSheetDialogFragment();
                        billingFragment.setData(billingSheetText, billingClient, availablePurchases);
                        billingFragment.show(fm, "billing_dialog");
                    }
                }

                @Override
                public void onPartyModeDisabled() {
                    runOnUiThread(() -> {
                        menuPartyModeEnable.setVisible(true);
                        menuPartyModeDisable.setVisible(false);
                    });
                    // Cancels the countdown so it cannot fire after party mode is turned off.
                    if (partyModeTimer != null) {
                        partyModeTimer.cancel();
                        partyModeTimer = null;
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    runOnUiThread(() -> {
                        Util.showSnackBar(bottomFabContainer, errorMessage, Snackbar.LENGTH_SHORT);
                        menuPartyModeEnable.setVisible(true);
                        menuPartyModeDisable.setVisible(false);
                    });
                }
            });
            if (!getSupportFragmentManager().isDestroyed()) {
                dialog.show(getSupportFragmentManager(), "partyModeStatus");
            }
        }
    }

    /**
     * Logs the horizontal and downward direction of a fling, then returns false so the fling is
     * not consumed.
     */
    public class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {


        private final String TAG = "SWIPE";

        private SwipeGestureDetector() {
        }

        @Override
        public boolean onFling(MotionEvent firstEvent, MotionEvent secondEvent, float velocityX, float velocityY) {
            if ((firstEvent != null) && (secondEvent != null)) {

                if (firstEvent.getX() < secondEvent.getX()) {
                    android.util.Log.d(TAG, "Left to Right swipe performed");
                }

                if (firstEvent.getX() > secondEvent.getX()) {
                    android.util.Log.d(TAG, "Right to Left swipe performed");
                }

                if (firstEvent.getY() < secondEvent.getY()) {
                    android.util.Log.d(TAG, "Up to Down swipe performed");
                }
            }

            return false;
        }
    }

    /**
     * Runs scheduled control actions. The action must read control:provider,domain,address,option;
     * control:P,D,5,Control.On sends Control.On to module 5 of domain D on provider P, and any
     * fields after the fourth are ignored. When no activity is live, it starts one and finishes it
     * again after the request is issued.
     */
    public static class ScheduledActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Changes in the exact-alarm permission need no action here.
            if (AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(intent.getAction())) {
                // Permission granted | denied
            } else {
                boolean mustFinishAppOnly = false;
                MainActivity hgApp = MainActivity.getInstance();
                if (hgApp == null) {
                    Intent mainActivityIntent = new Intent(context, MainActivity.class);
                    mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mainActivityIntent);
                    mustFinishAppOnly = true;
                }
                String action = intent.getAction();
                if (action.startsWith("control:")) {
                    action = action.substring("control:".length());
                    String[] fields = action.split(",");
                    String providerId = fields[0];
                    String domainId = fields[1];
                    String addressId = fields[2];
                    String option = fields[3];
                    HomeGenieManager manager = HomeGenieManager.getInstance();
                    // Started by the alarm while the app was not running: the saved configuration
                    // is loaded so the module and its connector can be found.
                    if (!manager.isConfigured()) {
                        manager.loadConfiguration(context.getApplicationContext());
                    }
                    Module targetModule = manager.getModule(providerId, domainId, addressId);
                    {
                        Util.vibrateOnPrefs(context);
                        // The callback results are ignored.
                        targetModule.control(option, new RequestCallback() {
                            @Override
                            public void onRequestSuccess(RequestResult rr) {

                            }

                            @Override
                            public void onRequestError(RequestResult rr) {

                            }
                        });
                    }
                }
                if (mustFinishAppOnly && (MainActivity.getInstance() != null)) {
                    MainActivity.getInstance().finish();
                }
            }
        }
    }

    /**
     * Registers itself in its constructor for screen and Wi-Fi supplicant events; onDestroy
     * unregisters it.
     */
    public class MainBroadcastReceiver extends BroadcastReceiver {
        public MainBroadcastReceiver(Context context) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);

            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            context.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen-off schedules the pause sixty seconds later and screen-on cancels it, so a
            // short screen-off period does not pause the manager.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                handyHandler.postDelayed(appPausedRunnable, 60000);
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                handyHandler.removeCallbacks(appPausedRunnable);
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            } else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                // A Wi-Fi connection resumes the manager, passing a delay of 500 to Util; losing
                // the connection pauses it at once.
                boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                if (connected) {
                    Util.resumeHomeGenieManager(getApplicationContext(), true, 500);
                } else {
                    setPaused();
                }
            } else {
                android.util.Log.d("BCAST", action);
            }
        }
    }

    /**
     * Static accessors for fragments that hold a MainActivity reference.
     */
    public static BillingClient getBillingClient(MainActivity mainActivity) {
        return mainActivity.billingClient;
    }

    public static MainFragment getMainFragment(MainActivity mainActivity) {
        return mainActivity.mainFragment;
    }

    /**
     * One recorded command. Timestamp is milliseconds since the recording start minus paused time;
     * IsRootApi marks entries that the script declares by provider id only.
     */
    public class ScriptEntry {

        public Module Module;
        public String Command = "";
        public boolean IsRootApi = false;
        private long Timestamp;

        public ScriptEntry(long timestamp) {
            this.Timestamp = timestamp;
        }
    }

    /**
     * Gives the location picker helper the application context.
     */
    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    public DashboardViewFragment getCurrentGroupFragment() {
        return mainFragment.getCurrentDashboardFragment();
    }

    /**
     * Returns the transition chosen in the recording toolbox while recording, and 400 ms
     * otherwise.
     */
    public int getDefaultTransitionTime() {
        return isRecordingScript
                ? recordingLevelTransitionTime
                : DEFAULT_LEVEL_TRANSITION_TIME;
    }

    @Override
    public ActivityResultLauncher<Intent> getLocationPickerLauncher() {
        return locationPickerLauncher;
    }

    public void hideBottomTools() {
        programsButtonHelper.disable();
        controlButtonHelper.disable();
    }

    /**
     * Posted to the UI thread, so it can be called from configuration-save callbacks.
     */
    public void hideProgressIndicator() {
        runOnUiThread(() -> {
            if (operationProgressIndicator != null) {
                operationProgressIndicator.setVisibility(View.GONE);
            }
        });
    }

    public boolean isRecordingScript() {
        return isRecordingScript;
    }

    /**
     * After the overlay settings screen, starts MainService if the permission is now granted; the
     * location search result is only logged.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            if (Settings.canDrawOverlays(this)) {
                startService(new Intent(getApplicationContext(), MainService.class));
            }
        } else if (requestCode == LOCATION_SEARCH_REQUEST_CODE) {
            Log.d("PLACE-API", String.valueOf(resultCode));
        }
    }

    /**
     * Closes the drawer first. While recording, it shows the toolbox and asks whether to stop.
     * Confirming stops without the save dialog and calls onBackPressed again, which now takes the
     * default path because recording is off.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (isRecordingScript) {
            showRecordingToolbox();
            Util.showConfirmRequester(MainActivity.this, "Recording in progress", "Stop recording and exit the application?",
                    new Util.ConfirmRequesterListener() {
                        @Override
                        public void onRequesterConfirm() {
                            stopRecordingScript(false);
                            MainActivity.this.onBackPressed();
                        }

                        @Override
                        public void onRequesterCancel() {
                        }
                    }
            );
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Restarts the screen-saver countdown after rotation or any other configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkScreenSaver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.commonActivityInit(this);

        // The receiver is registered before the layout is set; its screen-off path uses
        // handyHandler, which is created further down.
        broadcastReceiver = new MainBroadcastReceiver(this);

        setContentView(R.layout.activity_main_with_drawer);

        setupFresco(getApplicationContext());

        // Registered in onCreate because result launchers must be registered before the activity
        // starts. On RESULT_OK the picked location goes to the pending callback, using the
        // time-zone id as the name when the address is empty; otherwise the callback gets
        // onCancel. The callback is cleared after one use.
        locationPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        double latitude = result.getData().getDoubleExtra("latitude", 0.0);
                        double longitude = result.getData().getDoubleExtra("longitude", 0.0);
                        String timeZoneId = result.getData().getStringExtra("time_zone_id");
                        String timeZoneDisplayName = result.getData().getStringExtra("time_zone_display_name");
                        String locationName = result.getData().getStringExtra("location_address");
                        locationName = locationName.isEmpty() ? timeZoneId : locationName;
                        if (locationPickerCallback != null) {
                            locationPickerCallback.onLocationSelected(locationName, latitude, longitude, timeZoneId, timeZoneDisplayName);
                            locationPickerCallback = null;
                        }
                    } else {
                        if (locationPickerCallback != null) {
                            locationPickerCallback.onCancel();
                            locationPickerCallback = null;
                        }
                    }
                }
        );

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        Typeface lobsterFont = Typeface.createFromAsset(getAssets(), "fonts/Lobster-Regular.ttf");
        ((TextView) findViewById(R.id.toolbar_title)).setTypeface(lobsterFont);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        drawer.setFitsSystemWindows(false);
        toggle.syncState();

        this.gestureScanner = new GestureDetector(this, new SwipeGestureDetector());

        AppBarLayout appBar = findViewById(R.id.app_bar);

        recordingToolbox = findViewById(R.id.recording_toolbox);
        recordingToolboxPanel = recordingToolbox.findViewById(R.id.recording_toolbox_panel);
        recordingTimeLabel = findViewById(R.id.label_recording_time);
        FloatingActionButton btn = findViewById(R.id.button_stop_recording);
        // Stop asks whether to save the recording.
        btn.setOnClickListener(v -> stopRecordingScript(true));
        btn = findViewById(R.id.button_pause_recording);
        // Toggles between pause and resume, using the paused time as the state.
        btn.setOnClickListener(v -> {
            if (recordedScriptPausedTs == 0) {
                pauseRecordingScript();
            } else {
                resumeRecordingScript();
            }
        });
        final FloatingActionButton menuBtn = findViewById(R.id.button_inc_timestamp_menu);
        // Opens a popup of delay and transition options. Each delay lowers the start time by that
        // many milliseconds and pauses, so the next entries land that much later; paused at 2000
        // ms, choosing 500 records the next command at 2500 ms. Transition items set
        // recordingLevelTransitionTime. No item acts once recording has stopped.
        menuBtn.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(MainActivity.getInstance(), menuBtn);
            //Inflating the Popup using xml file
            popup.getMenuInflater().inflate(R.menu.menu_recording_options, popup.getMenu());
            popup.setGravity(Gravity.TOP);
            popup.setForceShowIcon(true);
            //registering popup with OnMenuItemClickListener
            popup.setOnMenuItemClickListener(item -> {
                if (!isRecordingScript) {
                    return false;
                }
                int itemId = item.getItemId();
                if (itemId == R.id.action_delay_50) {
                    recordedScriptStartTs -= 50;
                    pauseRecordingScript();
                } else if (itemId == R.id.action_delay_100) {
                    recordedScriptStartTs -= 100;
                    pauseRecordingScript();
                } else if (itemId == R.id.action_delay_250) {
                    recordedScriptStartTs -= 250;
                    pauseRecordingScript();
                } else if (itemId == R.id.action_delay_500) {
                    recordedScriptStartTs -= 500;
                    pauseRecordingScript();
                } else if (itemId == R.id.action_delay_750) {
                    recordedScriptStartTs -= 750;
                    pauseRecordingScript();
                } else if (itemId == R.id.action_delay_1000) {
                    recordedScriptStartTs -= 1000;
                    pauseRecordingScript();
                } else if (itemId == R.id.action_delay_1500) {
                    recordedScriptStartTs -= 1500;
                    pauseRecordingScript();
                } else if (itemId == R.id.action_delay_2000) {
                    recordedScriptStartTs -= 2000;
                    pauseRecordingScript();
                } else if (itemId == R.id.action_transition_100) {
                    recordingLevelTransitionTime = 100;
                } else if (itemId == R.id.action_transition_200) {
                    recordingLevelTransitionTime = 200;
                } else if (itemId == R.id.action_transition_300) {
                    recordingLevelTransitionTime = 300;
                } else if (itemId == R.id.action_transition_400) {
                    recordingLevelTransitionTime = 400;
                } else if (itemId == R.id.action_transition_500) {
                    recordingLevelTransitionTime = 500;
                } else if (itemId == R.id.action_transition_750) {
                    recordingLevelTransitionTime = 750;
                } else if (itemId == R.id.action_transition_1000) {
                    recordingLevelTransitionTime = 1000;
                } else if (itemId == R.id.action_transition_1500) {
                    recordingLevelTransitionTime = 1500;
                } else if (itemId == R.id.action_transition_2000) {
                    recordingLevelTransitionTime = 2000;
                } else if (itemId == R.id.action_transition_3000) {
                    recordingLevelTransitionTime = 3000;
                }
                return true;
            });
            // Checks the item matching the current transition; any other value leaves none
            // checked.
            if (recordingLevelTransitionTime == 100) {
                popup.getMenu().findItem(R.id.action_transition_100).setChecked(true);
            } else if (recordingLevelTransitionTime == 200) {
                popup.getMenu().findItem(R.id.action_transition_200).setChecked(true);
            } else if (recordingLevelTransitionTime == 300) {
                popup.getMenu().findItem(R.id.action_transition_300).setChecked(true);
            } else if (recordingLevelTransitionTime == 400) {
                popup.getMenu().findItem(R.id.action_transition_400).setChecked(true);
            } else if (recordingLevelTransitionTime == 500) {
                popup.getMenu().findItem(R.id.action_transition_500).setChecked(true);
            } else if (recordingLevelTransitionTime == 750) {
                popup.getMenu().findItem(R.id.action_transition_750).setChecked(true);
            } else if (recordingLevelTransitionTime == 1000) {
                popup.getMenu().findItem(R.id.action_transition_1000).setChecked(true);
            } else if (recordingLevelTransitionTime == 1500) {
                popup.getMenu().findItem(R.id.action_transition_1500).setChecked(true);
            } else if (recordingLevelTransitionTime == 2000) {
                popup.getMenu().findItem(R.id.action_transition_2000).setChecked(true);
            } else if (recordingLevelTransitionTime == 3000) {
                popup.getMenu().findItem(R.id.action_transition_3000).setChecked(true);
            }
            // Delay options stay disabled until the first command is recorded.
            if (recordedScriptEntries.size() == 0) {
                popup.getMenu().findItem(R.id.menu_delay_options).setEnabled(false);
            }

            popup.show(); //showing popup menu
        });

        // A falling offset hides the recording toolbox and a rising one shows it. The first call
        // counts as a change because coordinatorOffset starts at -1.
        appBar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, offset) -> {
            if (coordinatorOffset != offset) {
                if (offset < coordinatorOffset) {
                    hideRecordingToolbox();
                } else {
                    showRecordingToolbox();
                }
                coordinatorOffset = offset;
            }
        });

        FloatingActionButton fab = findViewById(R.id.button_dashboard_programs_fab);
        programsButtonHelper = new SharedActionButtonHelper(fab);
        programsButtonHelper.setUpWithAppBar(appBar);
        // Opens the programs sheet for the current dashboard; a negative index does nothing.
        programsButtonHelper.setOnClickListener(view -> {
            int dashboardIndex = mainFragment.getCurrentDashboardIndex();
            if (dashboardIndex >= 0) {
                Group group = HomeGenieManager.getInstance().getActiveDashboards().get(dashboardIndex);
                DashboardProgramsBottomSheetDialogFragment bottomSheetDialogFragment = new DashboardProgramsBottomSheetDialogFragment();
                bottomSheetDialogFragment.setGroup(group, dashboardIndex);
                bottomSheetDialogFragment.show(getSupportFragmentManager(), "bottomSheetPrograms");
            }
        });

        bottomFabContainer = findViewById(R.id.bottom_fab_container);
        fab = findViewById(R.id.button_lights_control_fab);
        controlButtonHelper = new SharedActionButtonHelper(fab);
        controlButtonHelper.setUpWithAppBar(appBar);
        // Opens the control sheet for the current dashboard; a negative index does nothing.
        controlButtonHelper.setOnClickListener(view -> {
            int dashboardIndex = mainFragment.getCurrentDashboardIndex();
            if (dashboardIndex >= 0) {
                Group group = HomeGenieManager.getInstance().getActiveDashboards().get(dashboardIndex);
                DashboardControlBottomSheetDialogFragment bottomSheetDialogFragment = new DashboardControlBottomSheetDialogFragment();
                bottomSheetDialogFragment.setGroup(group);
                bottomSheetDialogFragment.show(getSupportFragmentManager(), "bottomSheetControl");
            }
        });

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        handyHandler = new Handler(Looper.getMainLooper());
        MainActivity.instance = this;

        statusImage = findViewById(R.id.hgstatus);
        statusProgress = findViewById(R.id.hgstatus_progress);

        // The slide-out ends by hiding the toolbox view; slideIn needs no end action because
        // showRecordingToolbox has already made the view visible.
        slideOut = AnimationUtils.loadAnimation(recordingToolboxPanel.getContext(), R.anim.slide_out_down);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                recordingToolbox.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        slideIn = AnimationUtils.loadAnimation(recordingToolboxPanel.getContext(), R.anim.slide_in_up);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Adds the dashboard fragment only on a fresh start. On recreation this returns early,
        // skipping everything below, and onRestoreInstanceState builds the fragment instead.
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                return;
            }
            mainFragment = new MainFragment();
            mainFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mainFragment).commit();
        }

        // Runtime permissions differ by API level. API 23 to 29 request microphone and external
        // storage; API 33 and above request microphone, audio media and storage writes; API 30 to
        // 32 request nothing here. Results are left to the default handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            final int permissionRequestCode = 0;
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }

        // On API 31+, exact alarms for scheduled actions need a special access that only the
        // system's settings screen grants, not a runtime request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and above, if exact alarms cannot be scheduled, the system's exact-alarm
            // settings screen for this package is opened.
            if (!((AlarmManager) getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()) {
                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName())));
            }
        }

        // Starts hidden; showProgressIndicator and hideProgressIndicator toggle it around
        // configuration saves.
        operationProgressIndicator = findViewById(R.id.operation_progress_indicator);
        hideProgressIndicator();
    }

    // Create OptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate a menu to be displayed in the toolbar
        getMenuInflater().inflate(R.menu.menu_magic_tools, menu);

        // Keeps references to the record, party-mode and voice items so other methods can swap
        // their visibility. Each icon is tinted: the stop and disable items red, all others with
        // colorOnPrimary.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            int themeColor = R.attr.colorOnPrimary;
            if (item.getItemId() == R.id.action_program_record_start) {
                menuProgramRecordStart = item;
            } else if (item.getItemId() == R.id.action_program_record_stop) {
                menuProgramRecordStop = item;
                themeColor = R.attr.colorRed;
            } else if (item.getItemId() == R.id.action_party_mode_enable) {
                menuPartyModeEnable = item;
            } else if (item.getItemId() == R.id.action_party_mode_disable) {
                menuPartyModeDisable = item;
                themeColor = R.attr.colorRed;
            } else if (item.getItemId() == R.id.action_voice_control) {
                menuListenVoiceStart = item;
            } else if (item.getItemId() == R.id.action_voice_control_off) {
                menuListenVoiceStop = item;
                themeColor = R.attr.colorRed;
            }
            item.getIcon().setTint(Util.getThemedColor(this, themeColor));
        }

        return true;
    }

    /**
     * Pauses the manager, ends the recording timer thread by clearing the flag, stops audio
     * processing, clears the static instance, and releases the receiver and the local sensors.
     */
    @Override
    public void onDestroy() {
        setPaused();
        if (isRecordingScript) {
            isRecordingScript = false;
        }
        audioProcessor.disable();
        MainActivity.instance = null;
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (localDevicesManager != null) {
            localDevicesManager.pause();
            localDevicesManager = null;
        }
        super.onDestroy();
    }

    /**
     * The media play key starts voice listening.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                HomeGenieManager.getInstance().listenVoiceControl();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The setup screens replace this activity by finishing it, while the program editor opens on
     * top of it. Feedback returns before the drawer closes; every other item closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_setup) {
            startActivity(new Intent(this, SetupPreferencesActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        } else if (id == R.id.action_edit_dashboards) {
            startActivity(new Intent(this, SetupDashboardsActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        } else if (id == R.id.action_connections) {
            startActivity(new Intent(this, SetupConnectionsActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        } else if (id == R.id.action_homepage) {
            // call browser with the project homepage
            Util.openWebUrl(this, "https://project.example");
        } else if (id == R.id.action_feedback) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/email");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@project.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "HomeGenie Panel feedback");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            // Send the intent off to some app that can handle it (user gets to pick)
            startActivity(Intent.createChooser(intent, getString(R.string.send_feedback)));
            return true;
        } else if (id == R.id.action_rateapp) {
            // If no store app handles the market URI, the store web page is opened instead.
            Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // To count with Play market backstack, After pressing back button,
            // to taken back to our application, we need to add following flags to intent.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
            }
        } else if (id == R.id.action_editor) {
            startActivity(new Intent(this, ProgramListActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (id == R.id.action_quit) {
            finish();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Stores the intent and, on a record-script action, starts recording, tied to the program in
     * PROGRAM_ID when present. A session that is already running is not restarted.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            String action = intent.getAction();
            if (action != null && action.equals(MainActivity.ACTION_RECORD_SCRIPT)) {
                if (intent.getExtras() != null && intent.getExtras().containsKey("PROGRAM_ID")) {
                    recordSessionToProgram = intent.getExtras().getString("PROGRAM_ID");
                }
                startRecordingScript();
            }
        }
        super.onNewIntent(intent);
    }

    // Option menu events
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Record start and stop drive the recorder, and both party-mode items open the status
        // dialog. Voice control swaps its menu items while listening and swaps them back on
        // recognition or error.
        if (itemId == R.id.action_program_record_start) {
            startRecordingScript();
        } else if (itemId == R.id.action_program_record_stop) {
            stopRecordingScript(true);
        } else if (itemId == R.id.action_party_mode_enable
                || itemId == R.id.action_party_mode_disable) {
            togglePartyMode();
        } else if (itemId == R.id.action_voice_control) {
            HomeGenieManager.getInstance().listenVoiceControl(new VoiceControl.VoiceControlCallback() {
                @Override
                public void onRecognition(String text) {
                    menuListenVoiceStart.setVisible(true);
                    menuListenVoiceStop.setVisible(false);
                }

                @Override
                public void onError(String errorMessage) {
                    menuListenVoiceStart.setVisible(true);
                    menuListenVoiceStop.setVisible(false);
                }
            });
            menuListenVoiceStart.setVisible(false);
            menuListenVoiceStop.setVisible(true);
        } else if (itemId == R.id.action_voice_control_off) {
            HomeGenieManager.getInstance().stopListening();
            menuListenVoiceStart.setVisible(true);
            menuListenVoiceStop.setVisible(false);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Cancels the screen saver and saves the configuration, except on the first pause after
     * creation, showing the progress indicator until the save calls back.
     */
    @Override
    public void onPause() {
        disableScreenSaver();
        if (!firstRun) {
            showProgressIndicator();
            HomeGenieManager.getInstance().saveConfiguration(() -> hideProgressIndicator());
        }
        firstRun = false;
        isForeground = false;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Loads the configuration if it is not loaded yet, then replaces the dashboard fragment with a
     * new one built from the current intent's extras.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        if (!HomeGenieManager.getInstance().isConfigured()) {
            HomeGenieManager.getInstance().loadConfiguration(getApplicationContext());
        }
        mainFragment = new MainFragment();
        mainFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mainFragment).commit();
    }

    /**
     * Rebinds the listeners and resumes the manager, passing a delay of 500. It then applies the
     * keep-screen-on preference, restarts the screen-saver countdown, turns drag sorting off and
     * re-queries purchases.
     */
    @Override
    public void onResume() {
        super.onResume();
        bindHomeGenieManager();
        isForeground = true;
        Util.resumeHomeGenieManager(getApplicationContext(), false, 500);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_wake_lock_enable", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        checkScreenSaver();
        setDragSortEnabled(false);
        queryBillingProducts();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        checkScreenSaver();
    }

    /**
     * Records the current time as the pause start; a second pause keeps the first time.
     */
    public void pauseRecordingScript() {
        if (!isRecordingScript) {
            return;
        }
        long ts = new Date().getTime();
        if (recordedScriptPausedTs == 0) {
            recordedScriptPausedTs = ts;
            ((FloatingActionButton) findViewById(R.id.button_pause_recording)).setImageResource(R.drawable.ic_fiber_manual_record_red_700_24dp);
        }
    }

    /**
     * Adds the paused duration to the gap. Paused at 5000 and resumed at 8000 adds 3000, so a
     * command at 10000 is stored at 7000.
     */
    public void resumeRecordingScript() {
        if (!isRecordingScript) {
            return;
        }
        long ts = new Date().getTime();
        if (recordedScriptPausedTs != 0) {
            recordedScriptPauseGap += (ts - recordedScriptPausedTs);
            recordedScriptPausedTs = 0;
            ((FloatingActionButton) findViewById(R.id.button_pause_recording)).setImageResource(R.drawable.ic_pause_black_36dp);
        }
    }

    /**
     * Reorders the current dashboard's modules to match the drag-sorted view and saves all groups
     * in the background. The sorted modules are removed and reinserted at the front in their new
     * order, and modules not in the view keep their order after them: [A,B,C,D] sorted as [C,A]
     * becomes [C,A,B,D].
     */
    public void finishDragSort() {
        final ArrayList<Group> groups = HomeGenieManager.getInstance().getActiveDashboards();
        if (groups.size() > 0) {
            final ArrayList<Module> sortedGroupModules = mainFragment.getCurrentDashboardFragment().getGroupViewModules();
            if (sortedGroupModules != null) {
                final Group g = groups.get(mainFragment.getCurrentDashboardIndex());
                AsyncTask<Object, Void, Void> updateModulesTask = new AsyncTask<Object, Void, Void>() {
                    @SuppressLint("WrongThread")
                    @Override
                    public Void doInBackground(Object... params) {
                        g.Modules.removeAll(sortedGroupModules);
                        int i = 0;
                        for (Module m : sortedGroupModules) {
                            Log.d("Group Modules", i + ": " + m.getDisplayName());
                            g.Modules.add(i, m);
                            i++;
                        }
                        StorageHelper.saveGroups(MainActivity.this.getBaseContext(), groups);
                        return null;
                    }
                };
                updateModulesTask.execute();
            }
        }
        setDragSortEnabled(false);
    }

    /**
     * Enabling locks dashboard paging and turns it off; disabling unlocks paging and restores its
     * normal state. The adapter is notified so every item view is rebound with the new mode.
     */
    public void setDragSortEnabled(boolean enabled) {
        dragSortEnabled = enabled;
        if (!enabled) {
            mainFragment.setPagingLocked(false);
            mainFragment.resetPagingEnabled();
        } else {
            mainFragment.setPagingLocked(true);
            mainFragment.setPagingEnabled(false);
        }
        if (mainFragment.getCurrentDashboardFragment() != null && mainFragment.getCurrentDashboardFragment().getRecyclerAdapter() != null) {
            mainFragment.getCurrentDashboardFragment().getRecyclerAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void setLocationPickerCallback(LocationPickerHelper.LocationPickerCallback callback) {
        this.locationPickerCallback = callback;
    }

    public void setPaused() {
        HomeGenieManager.getInstance().pause();
    }

    /**
     * Maps a connection status to the toolbar icon and progress spinner, and shows snackbars on
     * connect and on errors; view changes are posted to the UI thread. The Activity status shows
     * its icon for 100 ms and then returns to idle. Afterwards the drawer header counts enabled
     * remote connectors, showing for example 2 of 3 connected, or not connected when none are;
     * local connectors are not counted.
     */
    public void setStatus(ServiceConnector connector, int status) {
        switch (status) {
            case ConnectionStatus.Offline: { // offline
                runOnUiThread(() -> {
                    statusProgress.setVisibility(View.VISIBLE);
                    statusImage.setImageResource(R.drawable.status_offline);
                });
                break;
            }
            case ConnectionStatus.Connected: { // connected
                Util.showSnackBar(bottomFabContainer, getString(R.string.status_notification_connected, connector.getName()), Snackbar.LENGTH_LONG);
                runOnUiThread(() -> {
                    statusProgress.setVisibility(View.INVISIBLE);
                    statusImage.setImageResource(R.drawable.status_idle);
                    updateBottomTools();
                });
                break;
            }
            case ConnectionStatus.WaitingAck: { // waiting for connection
                runOnUiThread(() -> {
                    statusProgress.setVisibility(View.VISIBLE);
                    statusImage.setImageResource(R.drawable.status_waiting);
                });
                break;
            }
            case ConnectionStatus.ConnectionError: { // connection error
                Util.showSnackBar(bottomFabContainer, getString(R.string.status_notification_connection_error, connector.getName()), Snackbar.LENGTH_LONG);
                break;
            }
            case ConnectionStatus.AuthorizationError: { // authorization error
                Util.showSnackBar(bottomFabContainer, getString(R.string.status_notification_authorization_error, connector.getName()), Snackbar.LENGTH_LONG);
                break;
            }
            case ConnectionStatus.Activity: { // command sent
                runOnUiThread(() -> {
                    statusImage.setImageResource(R.drawable.status_activity);
                });
                handyHandler.postDelayed(() -> {
                    statusImage.setImageResource(R.drawable.status_idle);
                }, 100);
                break;
            }
        }
        if (navigationView != null) {
            runOnUiThread(() -> {
                TextView serverAddress = navigationView.findViewById(R.id.server_address);
                TextView serverStatus = navigationView.findViewById(R.id.server_status);
                if (serverAddress != null && serverStatus != null) {
                    int enabledAndConnected = 0;
                    int enabledTotal = 0;
                    for (ServiceConnector connectorEntry : HomeGenieManager.getInstance().getConnectors().values()) {
                        if (!(connectorEntry instanceof LocalServiceConnector) && connectorEntry.isEnabled()) {
                            enabledTotal++;
                            if (connectorEntry.isConnected()) {
                                enabledAndConnected++;
                            }
                        }
                    }
                    if (enabledAndConnected == 0) {
                        serverStatus.setText(R.string.status_not_connected);
                    } else {
                        serverStatus.setText(getString(R.string.status_connections, enabledAndConnected, enabledTotal));
                    }
                }
            });
        }
    }

    public void showDialog(AppCompatDialogFragment fragment) {
        fragment.show(getSupportFragmentManager(), "MAIN_DIALOG");
    }

    public void showProgressIndicator() {
        runOnUiThread(() -> {
            if (operationProgressIndicator != null) {
                operationProgressIndicator.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Makes the recorder drop the next command; does nothing when not recording.
     */
    public void skipRecordingNextCommand(){
        if (!isRecordingScript) {
            return;
        }
        skipNextRecordingCommand = true;
    }

    /**
     * Shows the programs button when the current dashboard has programs. Shows the control button
     * when the dashboard has at least one Color, Light or Dimmer module on an enabled connector.
     * Without a main fragment both buttons are hidden, and a missing dashboard leaves them
     * unchanged.
     */
    public void updateBottomTools() {
        if (mainFragment == null) {
            hideBottomTools();
            return;
        }
        int dashboardIndex = mainFragment.getCurrentDashboardIndex();
        Group group = HomeGenieManager.getInstance().getDashboard(dashboardIndex);
        if (group != null) {
            if (HomeGenieManager.getInstance().getGroupPrograms(group).size() > 0) {
                programsButtonHelper.enable();
                programsButtonHelper.showFloatingButton();
            } else {
                programsButtonHelper.disable();
            }
            int count = 0;
            for (Module m : group.Modules) {
                if (m.getConnector() != null && m.getConnector().isEnabled()) {
                    if ("Color".equals(m.DeviceType) || "Light".equals(m.DeviceType) || "Dimmer".equals(m.DeviceType)) {
                        count++;
                    }
                }
            }
            if (count > 0) {
                controlButtonHelper.enable();
                controlButtonHelper.showFloatingButton();
            } else {
                controlButtonHelper.disable();
            }
        }
    }

    /**
     * Appends a command whose timestamp is measured from the start minus pauses. While paused, the
     * entry is stamped with the paused time, so all commands from one pause share a timestamp. An
     * earlier entry from the same pause on the same module, with the same text before the first
     * slash, is replaced; a second Control.Level on a dimmer replaces the first. A pending skip
     * drops this command instead.
     */
    public void addRecordedScriptCommand(Module module, String option, Boolean isRootApi) {
        if (!isRecordingScript) {
            return;
        }
        long ts = new Date().getTime();
        if (!skipNextRecordingCommand) {
            if (recordedScriptPausedTs > 0) {
                // while paused, a repeated command on the same module replaces the previous one
                for (ScriptEntry scriptEntry : recordedScriptEntries) {
                    if (scriptEntry.Module == module && scriptEntry.Timestamp == recordedScriptPausedTs - recordedScriptStartTs - recordedScriptPauseGap &&
                            scriptEntry.Command.split("/")[0].equals(option.split("/")[0])) {
                        recordedScriptEntries.remove(scriptEntry);
                        break;
                    }
                }
                ts = recordedScriptPausedTs;
            }
            ScriptEntry scriptEntry = new ScriptEntry(ts - recordedScriptStartTs - recordedScriptPauseGap);
            scriptEntry.Module = module;
            scriptEntry.Command = option;
            scriptEntry.IsRootApi = isRootApi;
            recordedScriptEntries.add(scriptEntry);
        } else {
            skipNextRecordingCommand = false;
        }
    }

}
