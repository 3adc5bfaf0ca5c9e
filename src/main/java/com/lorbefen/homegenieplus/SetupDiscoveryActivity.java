/*
 * Finds home automation gateways and media devices on the local network over UPnP, and HG-Mini
 * boards nearby over Bluetooth, then saves the chosen ones as connectors. startDiscovery runs both
 * searches. UPnP devices arrive through the control point listener, are classified by
 * getUpnpSupportedType and are posted into the list adapter. A Bluetooth find arrives through a
 * broadcast receiver; on a name match it stops discovery and opens a configuration dialog, whose
 * answers start a classic or BLE serial connection. Once a serial service reports the connection,
 * the firmware settings are written as newline-ended text commands, ending with a reset. The Done
 * button turns each selected list row into connector settings and closes the activity.
 */
package com.lorbefen.homegenieplus;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.HomeGenieMini;
import com.lorbefen.homegenie.core.connectors.HomeGenieServer;
import com.lorbefen.homegenie.core.connectors.UpnpMediaController;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenie.core.utility.UpnpManager;
import com.lorbefen.homegenieplus.adapters.DiscoveryListAdapter;
import com.lorbefen.homegenieplus.fragments.HGMiniConfigureDialogFragment;
import com.lorbefen.homegenieplus.utility.Util;
import com.lorbefen.homegenieplus.utility.bluetooth.SerialListener;
import com.lorbefen.homegenieplus.utility.bluetooth.SerialService;
import com.lorbefen.homegenieplus.utility.bluetooth.SerialSocket;
import com.lorbefen.homegenieplus.utility.bluetooth.ble.BLESerialListener;
import com.lorbefen.homegenieplus.utility.bluetooth.ble.BLESerialService;
import com.lorbefen.homegenieplus.utility.bluetooth.ble.BLESerialSocket;
import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.threeten.bp.ZoneId;

/**
 * The activity is its own ServiceConnection for both serial services and also the listener for
 * classic and BLE serial events, so both services call back straight into this instance.
 */
public class SetupDiscoveryActivity extends AppCompatActivity implements ServiceConnection,
    SerialListener, BLESerialListener {

    /**
     * Compared with equals against the advertised Bluetooth name, so the match is exact and
     * case-sensitive; this name sends the device through connect.
     */
    private final String BLUETOOTH_CL_HG_MINI_NAME = "HG-Mini";
    /**
     * A device advertising this name is configured through connectBLE instead of connect.
     */
    private final String BLUETOOTH_LE_HG_MINI_NAME = "HG-Mini-LE";
    /**
     * Installed on the UpnpManager only while a discovery runs; stopDiscovery replaces it with
     * null.
     */
    private UpnpManager.ControlPointListener upnpDiscoveryListener;

    private AppCompatButton discoveryButton;
    private ProgressBar progressBar;
    private DiscoveryListAdapter servicesAdapter;

    /**
     * Created in init, from onCreate, so its posts run on the main thread; it carries the
     * discovery timeout and the UPnP list updates.
     */
    private Handler handyHandler;
    /**
     * Runs 15 seconds after startDiscovery and only restores the search button and hides the
     * spinner; the UPnP and Bluetooth searches are not stopped by it.
     */
    private Runnable discoveryTimeoutRunnable;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Must be final, so it is built in the constructor; it is registered for each discovery run
     * and unregistered by stopDiscovery.
     */
    private final BroadcastReceiver bluetoothReceiver;
    /**
     * True below API 31, or when both Bluetooth permissions were already granted; otherwise set
     * from the first grant result, and always false when the device has no Bluetooth adapter.
     */
    private boolean hasBluetoothPermissions = false;

    /**
     * Set in onServiceConnected and cleared to null in onServiceDisconnected.
     */
    private SerialService serialServiceBT;
    private BLESerialService serialServiceBLE;

    /**
     * Holds the last dialog answers; onSerialConnect and onBLESerialConnect read it to build the
     * #CONFIG commands, so it is stored before the socket is opened.
     */
    private HgMiniDeviceConfig hgMiniDeviceConfig;

    public enum Connected { False, Pending, True }
    /**
     * Pending from the start of a connect until a service reports the connection; send and sendBLE
     * write only when it is True.
     */
    private Connected connected = Connected.False;
    /**
     * Blocks a second connect while one is in progress; cleared only by disconnect, disconnectBLE
     * or a socket setup that throws.
     */
    private boolean isBluetoothPairingRunning = false;

    /**
     * The callbacks are built here because bluetoothReceiver is final, but they use views and the
     * handler that init creates, so none of them may fire before onCreate has run.
     */
    public SetupDiscoveryActivity() {

        discoveryTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Only the buttons change; the list keeps whatever was found so far.
                discoveryButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        };

        upnpDiscoveryListener = new UpnpManager.ControlPointListener() {
            @Override
                public void onDeviceUpdated(RemoteDevice device) { }

            @Override
            public void onDeviceAdded(final RemoteDevice device) {
                // Unsupported devices are listed too; the adapter dims them and offers a feature request.
                final DiscoveryListAdapter.ConnectionItem item = createUpnpConnectionItem(device);
                // The row is built on whatever thread the UpnpManager calls from; only the adapter
                // change is posted through handyHandler onto the main thread.
                handyHandler.post(() -> servicesAdapter.addServerItem(item));
            }

            @Override
            public void onDeviceRemoved(RemoteDevice device) { }
        };

        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only ACTION_FOUND is registered, yet the action is still checked before the
                // extra is read.
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.d("HG-BLUETOOTH", "FOUND " + device.getAddress() + " -- " + device.getName());
                    // Devices that report no name are skipped, and a name such as "HG-Mini-2" is
                    // ignored because the comparison is exact.
                    if (device.getName() != null && (
                            device.getName().equals(BLUETOOTH_CL_HG_MINI_NAME)
                            || device.getName().equals(BLUETOOTH_LE_HG_MINI_NAME) )) {
                        // Stopping first cancels the scan and unregisters this receiver, so a
                        // second found broadcast cannot open another dialog.
                        stopDiscovery();
                        HGMiniConfigureDialogFragment configDialog = new HGMiniConfigureDialogFragment();
                        configDialog.setDevice(device);
                        // The answer is moved onto the UI thread before connecting; the name seen
                        // at discovery time decides between classic and BLE.
                        configDialog.setListener((dialogInterface, deviceName, wifiSSID, wifiPassword) -> {
                            SetupDiscoveryActivity.this.runOnUiThread(() -> {
                                if (device.getName().equals(BLUETOOTH_CL_HG_MINI_NAME))
                                    connect(device, deviceName, wifiSSID, wifiPassword);
                                else
                                    connectBLE(device, deviceName, wifiSSID, wifiPassword);
                            });
                        });
                        configDialog.show(getSupportFragmentManager(), "hg-mini-config");
                    }
                }
            }
        };
    }

    /**
     * Stores the dialog answers, marks the connection Pending and hands a new socket to the
     * classic service; the outcome comes back through the SerialListener callbacks.
     */
    private void connect(BluetoothDevice device, String deviceName, String wifiSSID, String wifiPassword)
    {
        if (isBluetoothPairingRunning) return;
        isBluetoothPairingRunning = true;
        hgMiniDeviceConfig = new HgMiniDeviceConfig(device, deviceName, wifiSSID, wifiPassword);
        try {
            status("Connecting... " + device.getName() + " -- " + device.getAddress() + " - " + device.getType());
            connected = Connected.Pending;
            SerialSocket socket = new SerialSocket(getApplicationContext(), device);
            serialServiceBT.connect(socket);
        } catch (Exception e) {
            // The guard is cleared before the error handler runs, so the user can try again from a
            // new discovery.
            isBluetoothPairingRunning = false;
            onSerialConnectError(e);
        }
    }

    /**
     * Same flow as connect, with a BLE socket and the BLE service and callbacks.
     */
    private void connectBLE(BluetoothDevice device, String deviceName, String wifiSSID, String wifiPassword)
    {
        if (isBluetoothPairingRunning) return;
        isBluetoothPairingRunning = true;
        hgMiniDeviceConfig = new HgMiniDeviceConfig(device, deviceName, wifiSSID, wifiPassword);
        try {
            status("Connecting... " + device.getName() + " -- " + device.getAddress() + " - " + device.getType());
            connected = Connected.Pending;
            BLESerialSocket socket = new BLESerialSocket(getApplicationContext(), device);
            serialServiceBLE.connect(socket);
        } catch (Exception e) {
            isBluetoothPairingRunning = false;
            onBLESerialConnectError(e);
        }
    }

    /**
     * Builds one list row. The name falls back to the UDN. The address is the presentation URI as
     * text, else the host of the descriptor URL, else empty. The description is the model
     * description or empty. A null class type marks a device that none of the connectors supports.
     */
    private DiscoveryListAdapter.ConnectionItem createUpnpConnectionItem(RemoteDevice remoteDevice) {
        DeviceDetails details = remoteDevice.getDetails();
        String _udn = remoteDevice.getIdentity().getUdn().getIdentifierString();
        String _name = details.getFriendlyName() != null ? details.getFriendlyName() : _udn;
        String _address = details.getPresentationURI() != null ? details.getPresentationURI().toString()
                : (remoteDevice.getIdentity() != null && remoteDevice.getIdentity().getDescriptorURL() != null)
                ? remoteDevice.getIdentity().getDescriptorURL().getHost() : "";
        String _description = (
                remoteDevice.getDetails() != null
                        && remoteDevice.getDetails().getModelDetails() != null
                        && remoteDevice.getDetails().getModelDetails().getModelDescription() != null)
                ? remoteDevice.getDetails().getModelDetails().getModelDescription() : "";
        Type classType = getUpnpSupportedType(remoteDevice);
        return new DiscoveryListAdapter.ConnectionItem(_name, _address, _description, _udn, classType);
    }

    /**
     * Clears the pairing guard and the connection state before asking the service to drop the
     * link, so a later connect is accepted.
     */
    private void disconnect() {
        isBluetoothPairingRunning = false;
        connected = Connected.False;
        serialServiceBT.disconnect();
    }

    private void disconnectBLE() {
        isBluetoothPairingRunning = false;
        connected = Connected.False;
        serialServiceBLE.disconnect();
    }

    /**
     * Maps a device to the connector class that can drive it, or null when none fits; a device
     * without details is always null.
     */
    private Type getUpnpSupportedType(RemoteDevice remoteDevice) {
        remoteDevice.getType().toString();
        DeviceDetails details = remoteDevice.getDetails();
        if (details == null) return null;
        ModelDetails modelDetails = details.getModelDetails();
        String friendlyName = details.getFriendlyName() != null ? details.getFriendlyName() : "";
        String modelName = modelDetails != null && modelDetails.getModelName() != null ?
                modelDetails.getModelName() : "";
        // Order matters: a friendly name such as "HomeGenie:mini-kitchen" also starts with
        // "HomeGenie:", so swapping the two branches would file every Mini as a server.
        if (modelName.equals("HomeGenie Mini") || friendlyName.startsWith("HomeGenie:mini")) {
            return HomeGenieMini.class;
        } else if (modelName.equals("HomeGenie") || friendlyName.startsWith("HomeGenie:")) {
            return HomeGenieServer.class;
        } else if (remoteDevice.getServices().length > 0) {
            // Cling's ServiceType.getType returns the bare type name without namespace or version,
            // so any device offering one of these three services becomes a media controller.
            ArrayList<String> acceptedServices = new ArrayList<String>() {
                {
                    add("ContentDirectory");
                    add("AVTransport");
                    add("RenderingControl");
                }
            };
            for (RemoteService service : remoteDevice.getServices()) {
                if (acceptedServices.contains(service.getServiceType().getType())) {
                    return UpnpMediaController.class;
                }
            }
        }
        return null;
    }

    private void init() {
        // Shared by the adapter and the Done handler, so the handler sees the same rows and
        // selection flags the user set in the list.
        final ArrayList<DiscoveryListAdapter.ConnectionItem> gateways = new ArrayList<>();
        Button done = findViewById(R.id.done);
        done.setOnClickListener(view -> {
            // Each selected row becomes an enabled connector chosen by its class type; rows with a
            // null type are skipped, and the activity finishes whatever was selected.
            for (DiscoveryListAdapter.ConnectionItem connection : gateways) {
                if (connection.isSelected()) {
                    if (HomeGenieServer.class.equals(connection.getClassType())) {
                        Settings.ConnectorSettings connectionSettings = new Settings.ConnectorSettings();
                        connectionSettings.name = connection.getName();
                        connectionSettings.description = connection.getDescription();
                        String localAddress = connection.getAddress();
                        // Keeps the text after the last '/'; an address holding only a host has no
                        // '/', so lastIndexOf gives -1 and substring(0) keeps the whole string.
                        localAddress = localAddress.substring(localAddress.lastIndexOf('/') + 1);
                        connectionSettings.className = HomeGenieServer.class.getCanonicalName();
                        connectionSettings.serviceId = connection.getIdentifier();
                        connectionSettings.set("SERVER_ADDRESS", localAddress);
                        // New gateway connectors start with user name "admin" and websocket
                        // transport switched on.
                        connectionSettings.set("SERVER_USERNAME", "admin");
                        connectionSettings.set("SERVER_USE_WEBSOCKET", true);
                        HomeGenieManager.getInstance().addConnector(connectionSettings).setEnabled(true);
                    } else if (HomeGenieMini.class.equals(connection.getClassType())) {
                        Settings.ConnectorSettings connectionSettings = new Settings.ConnectorSettings();
                        connectionSettings.name = connection.getName();
                        connectionSettings.description = connection.getDescription();
                        String localAddress = connection.getAddress();
                        localAddress = localAddress.substring(localAddress.lastIndexOf('/') + 1);
                        connectionSettings.className = HomeGenieMini.class.getCanonicalName();
                        connectionSettings.serviceId = connection.getIdentifier();
                        connectionSettings.set("SERVER_ADDRESS", localAddress);
                        connectionSettings.set("SERVER_USERNAME", "admin");
                        connectionSettings.set("SERVER_USE_WEBSOCKET", true);
                        HomeGenieManager.getInstance().addConnector(connectionSettings).setEnabled(true);
                    } else if (UpnpMediaController.class.equals(connection.getClassType())) {
                        Settings.ConnectorSettings connectionSettings = new Settings.ConnectorSettings();
                        connectionSettings.name = connection.getName();
                        connectionSettings.description = connection.getDescription();
                        // The media controller keeps the full address, and the identifier goes in
                        // both serviceId and SERVICE_ID.
                        String localAddress = connection.getAddress();
                        connectionSettings.className = UpnpMediaController.class.getCanonicalName();
                        connectionSettings.serviceId = connection.getIdentifier();
                        connectionSettings.set("SERVICE_ADDRESS", localAddress);
                        connectionSettings.set("SERVICE_ID", connection.getIdentifier());
                        HomeGenieManager.getInstance().addConnector(connectionSettings).setEnabled(true);
                    }
                }
            }
            finish();
        });
        // Stays disabled until the adapter reports a selected row.
        done.setEnabled(false);
        discoveryButton = findViewById(R.id.button_search);
        discoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDiscovery();
            }
        });
        progressBar = findViewById(R.id.progress_search);
        ListView servicesList = findViewById(R.id.services);
        servicesAdapter = new DiscoveryListAdapter(this, R.layout.row_discovery_connection_select_item, gateways);
        servicesAdapter.setOnItemClickListener(new DiscoveryListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(DiscoveryListAdapter.ConnectionItem item) {
                // Checked again on every click, so clearing the last selection disables Done
                // again.
                if (servicesAdapter.hasSelectedItems()) {
                    done.setEnabled(true);
                } else {
                    done.setEnabled(false);
                }

            }
        });
        servicesList.setAdapter(servicesAdapter);

        // Handler() with no Looper binds to the calling thread's looper, the main thread here
        // since init runs from onCreate.
        handyHandler = new Handler();
        // From Android 12 the scan and connect permissions are granted at runtime; request code 2
        // is what onRequestPermissionsResult looks for, and the flag stays false until the answer
        // arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ArrayList<String> permissions = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (permissions.size() > 0) {
                String[] permArray = new String[permissions.size()];
                permissions.toArray(permArray);
                requestPermissions(permArray, 2);
            } else {
                hasBluetoothPermissions = true;
            }
        } else {
            hasBluetoothPermissions = true;
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // With no adapter every Bluetooth path is skipped, whatever the permissions say.
            hasBluetoothPermissions = false;
        }
    }

    /**
     * The BLE path sends the name, Wi-Fi settings and time, but not the zone ID or offset that the
     * classic path sends; the state becomes True first because sendBLE refuses to write otherwise.
     */
    @Override
    public void onBLESerialConnect() {
        status("connected");
        connected = Connected.True;
        // configure hg-mini firmware settings
        sendBLE("#CONFIG:device-name " + hgMiniDeviceConfig.deviceName + "\n");
        sendBLE("#CONFIG:wifi-ssid " + hgMiniDeviceConfig.wifiSSID + "\n");
        sendBLE("#CONFIG:wifi-password " + hgMiniDeviceConfig.wifiPassword + "\n");
        // Time is sent as epoch milliseconds.
        sendBLE("#CONFIG:system-time " + System.currentTimeMillis() + "\n");
        // The reset is sent after every setting line.
        sendBLE("#RESET\n");
    }

    @Override
    public void onBLESerialConnectError(Exception e) {
        status("connection failed: " + e.getMessage());
        disconnectBLE();
    }

    @Override
    public void onBLESerialIoError(Exception e) {
        status("connection lost: " + e.getMessage());
        disconnectBLE();
    }

    @Override
    public void onBLESerialRead(byte[] data) {
        // A single chunk is wrapped in a deque so it takes the same path as the batched overload.
        ArrayDeque<byte[]> datas = new ArrayDeque<>();
        datas.add(data);
        receiveBLE(datas);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init runs last, after the content view is set, because it looks up views and starts from
        // them.
        super.onCreate(savedInstanceState);
        Util.commonActivityInit(this);
        setContentView(R.layout.activity_setup_discovery);
        MainActivity.setupFresco(getApplicationContext());
        // hook-up custom toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        // load custom font
        Typeface myCustomFont = Typeface.createFromAsset(this.getAssets(), "fonts/Lobster-Regular.ttf");
        TextView appNameView = findViewById(R.id.toolbar_title);
        appNameView.setTypeface(myCustomFont);
        init();
    }

    @Override
    public void onDestroy() {
        // Only the classic service is told to disconnect here.
        if (connected != Connected.False)
            disconnect();
        // The services were started with startService in onStart, so unbinding alone would leave
        // them running; they are stopped explicitly.
        stopService(new Intent(this, SerialService.class));
        stopService(new Intent(this, BLESerialService.class));
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the scan, unregisters the receiver and detaches the UPnP listener while the
        // screen is hidden; onResume starts a fresh search.
        stopDiscovery();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            // Only the first grant result is consulted, and the flag stays false without an
            // adapter.
            hasBluetoothPermissions = bluetoothAdapter != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a new search, which clears the list and any selection made before.
        startDiscovery();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Toast.makeText(getApplicationContext(), "Enable Bluetooth in order to configure smart devices such as HG-Mini.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSerialConnect() {
        status("connected");
        // Set before writing because send drops every line while the state is not True.
        connected = Connected.True;
        // configure hg-mini firmware settings
        send("#CONFIG:device-name " + hgMiniDeviceConfig.deviceName + "\n");
        send("#CONFIG:wifi-ssid " + hgMiniDeviceConfig.wifiSSID + "\n");
        send("#CONFIG:wifi-password " + hgMiniDeviceConfig.wifiPassword + "\n");
        send("#CONFIG:system-time " + System.currentTimeMillis() + "\n");
        // The zone ID comes from the threetenbp backport.
        send("#CONFIG:system-zone-id " + ZoneId.systemDefault().getId() + "\n");
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = calendar.getTimeZone();
        // getOffset includes daylight saving at this moment; for UTC+5:30 it gives 19,800,000 ms,
        // which is 330 minutes; integer division truncates toward zero, so UTC-3:30 gives -210.
        long msOffset = timeZone.getOffset(System.currentTimeMillis());
        long minOffset = msOffset / 1000 / 60;
        send("#CONFIG:system-zone-offset " + minOffset + "\n");
        send("#RESET\n");
    }

    @Override
    public void onSerialConnectError(Exception e) {
        status("connection failed: " + e.getMessage());
        disconnect();
    }

    @Override
    public void onSerialIoError(Exception e) {
        status("connection lost: " + e.getMessage());
        disconnect();
    }

    @Override
    public void onSerialRead(byte[] data) {
        ArrayDeque<byte[]> datas = new ArrayDeque<>();
        datas.add(data);
        receive(datas);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // One connection object serves both services, so the component class name tells which
        // binder arrived and which service gets attached.
        if (name.getClassName().equals(SerialService.class.getCanonicalName())) {
            serialServiceBT = ((SerialService.SerialBinder) binder).getService();
            serialServiceBT.attach(this);
        }
        if (name.getClassName().equals(BLESerialService.class.getCanonicalName())) {
            serialServiceBLE = ((BLESerialService.SerialBinder) binder).getService();
            serialServiceBLE.attach(this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The matching service field is cleared so onStart starts and binds it again.
        if (name.getClassName().equals(SerialService.class.getCanonicalName())) {
            serialServiceBT = null;
        }

        if (name.getClassName().equals(BLESerialService.class.getCanonicalName())) {
            serialServiceBLE = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A service kept from an earlier start is re-attached; otherwise it is started first so it
        // outlives the binding, then bound in either case.
        if(serialServiceBT != null)
            serialServiceBT.attach(this);
        else
            startService(new Intent(this, SerialService.class));

        bindService(new Intent(this, SerialService.class), this, Context.BIND_AUTO_CREATE);

        if(serialServiceBLE != null)
            serialServiceBLE.attach(this);
        else
            startService(new Intent(this, BLESerialService.class));

        bindService(new Intent(this, BLESerialService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // Detaching is skipped during a configuration change, when the activity is recreated at
        // once.
        if(serialServiceBT != null && !this.isChangingConfigurations())
            serialServiceBT.detach();

        if(serialServiceBLE != null && !this.isChangingConfigurations())
            serialServiceBLE.detach();

        // A single unbind releases both bindings of this connection; it throws when nothing is
        // bound, which is ignored.
        try { unbindService(this); } catch(Exception ignored) {}
        super.onStop();
    }

    @Override
    public void onBLESerialRead(ArrayDeque<byte[]> datas) {
        receiveBLE(datas);
    }

    @Override
    public void onSerialRead(ArrayDeque<byte[]> datas) {
        receive(datas);
    }

    private void receive(ArrayDeque<byte[]> datas) {
        for (byte[] data: datas) {
            // Bytes are decoded with the platform default charset and only printed; no reply is
            // parsed.
            String receiveText = new String(data);
            System.out.println(receiveText);
        }
    }

    private void receiveBLE(ArrayDeque<byte[]> datas) {
        for (byte[] data: datas) {
            String receiveText = new String(data);
            System.out.println(receiveText);
        }
    }

    /**
     * Refuses to write unless connected, showing a short toast; a write failure goes to
     * onSerialIoError, which disconnects and clears the pairing guard.
     */
    private void send(String str) {
        if(connected != Connected.True) {
            Toast.makeText(getApplicationContext(), "not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            byte[] data = (str).getBytes();
            serialServiceBT.write(data);
        } catch (Exception e) {
            onSerialIoError(e);
        }
    }

    /**
     * BLE twin of send, routing write failures to onBLESerialIoError.
     */
    private void sendBLE(String str) {
        if(connected != Connected.True) {
            Toast.makeText(getApplicationContext(), "not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            byte[] data = (str).getBytes();
            serialServiceBLE.write(data);
        } catch (Exception e) {
            onBLESerialIoError(e);
        }
    }

    private void startDiscovery() {
        // Clears earlier results, then swaps the search button for the spinner until the timeout
        // runs.
        servicesAdapter.clear();
        discoveryButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // Removing first leaves a single pending timeout, so repeated searches each get the full
        // 15 seconds.
        handyHandler.removeCallbacks(discoveryTimeoutRunnable);
        handyHandler.postDelayed(discoveryTimeoutRunnable, 15000);

        UpnpManager upnpManager = HomeGenieManager.getUpnpManager();
        // UPnP search runs only when the manager exists; the listener is set before discovery
        // starts, so no device is missed.
        if (upnpManager != null) {
            upnpManager.setControlPointListener(upnpDiscoveryListener);
            HomeGenieManager.discovery(true);
        }

        if (hasBluetoothPermissions) {
            // stopDiscovery unregistered the receiver (on pause or when an HG-Mini was found)
            try { unregisterReceiver(bluetoothReceiver); } catch (Exception ignored) {}
            // Unregistering first leaves exactly one registration, so each find is delivered once.
            registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            // Logs the boolean that startDiscovery returns, telling whether the scan began.
            Log.d("HG-BLUETOOTH", "Started? -> " + bluetoothAdapter.startDiscovery());
        } else if (bluetoothAdapter != null) {
            // Shown only when an adapter exists but permission is missing; with no adapter nothing
            // is said.
            Snackbar warningBar = Snackbar.make(findViewById(R.id.fragment_container), "Give Bluetooth permission to the app if you want to enable discovery of Bluetooth devices like HG-Mini.", Snackbar.LENGTH_LONG);
            warningBar.show();
        }
    }

    private void status(String str) {
        // Status text goes only to standard output.
        System.out.println(str);
    }

    /**
     * Safe to call in any state: it runs from onPause, from the receiver and before discoveries.
     */
    private void stopDiscovery() {
        // The permission flag is false whenever the adapter is null, so isDiscovering is reached
        // only with an adapter.
        if (hasBluetoothPermissions && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
            Log.d("HG-BLUETOOTH", "Discovery canceled.");
        }

        if (bluetoothReceiver != null) {
            // unregisterReceiver throws when the receiver is not registered, which happens after a
            // find or a second stop.
            try { unregisterReceiver(bluetoothReceiver); } catch (Exception ignored) {}
        }

        // The handler may still be null if this runs before init.
        if (handyHandler != null) {
            handyHandler.removeCallbacks(discoveryTimeoutRunnable);
        }

        if (HomeGenieManager.getUpnpManager() != null) {
            // With the listener cleared, devices reported later are not added to the list.
            HomeGenieManager.getUpnpManager().setControlPointListener(null);
        }
    }

    /**
     * Inner class that holds one dialog's answers together with the device they apply to.
     */
    public class HgMiniDeviceConfig {

        public BluetoothDevice device;
        public String deviceName;
        public String wifiSSID;
        public String wifiPassword;

        public HgMiniDeviceConfig(BluetoothDevice device, String deviceName, String wifiSSID, String wifiPassword) {
            this.device = device;
            this.deviceName = deviceName;
            this.wifiSSID = wifiSSID;
            this.wifiPassword = wifiPassword;
        }
    }

}
