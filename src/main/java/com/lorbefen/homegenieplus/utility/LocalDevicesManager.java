/*
 * Mirrors the phone's own sensors and Wi-Fi state into two HomeGenie modules, "Sensors" and "WiFi"
 * in the "HomeGenie.Local" domain, so they can be read like any other service module. The
 * constructor finds or creates both modules on the local service connector. resume() then
 * registers raw SensorManager listeners, Sensey gesture detectors and a Wi-Fi broadcast receiver,
 * and pause() releases them again, so the two calls are meant to be paired. Sensor callbacks write
 * through updateIfDifferent, which posts an update only when the stored value changes. The Wi-Fi
 * receiver posts its parameters on every matching broadcast.
 */
package com.lorbefen.homegenieplus.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.github.nisrulz.sensey.FlipDetector;
import com.github.nisrulz.sensey.LightDetector;
import com.github.nisrulz.sensey.MovementDetector;
import com.github.nisrulz.sensey.OrientationDetector;
import com.github.nisrulz.sensey.ProximityDetector;
import com.github.nisrulz.sensey.Sensey;
import com.github.nisrulz.sensey.ShakeDetector;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.R;

import java.util.Date;

/**
 * Registered with SensorManager as the listener for the four raw sensors. onSensorChanged tells
 * them apart by comparing the event's sensor with the cached fields, so those fields must hold the
 * instances that were registered.
 */
public class LocalDevicesManager implements SensorEventListener {

    /**
     * Values written to the shake and movement parameters: Detected when the gesture starts and
     * Idle when it stops.
     */
    public static final String GESTURE_VALUE_DETECTED = "Detected";
    public static final String GESTURE_VALUE_IDLE = "Idle";
    /**
     * Parameter names on the sensors module. The luminance, humidity, pressure, temperature and
     * proximity names are written as literals further down.
     */
    public static final String SENSOR_AMBIENT_LIGHT = "Sensor.AmbientLight";
    public static final String SENSOR_MOVEMENT_GESTURE = "Sensor.MovementGesture";
    public static final String SENSOR_SHAKE_GESTURE = "Sensor.ShakeGesture";
    public static final String SENSOR_FLIP_GESTURE = "Sensor.FlipGesture";
    public static final String SENSOR_DEVICE_ORIENTATION = "Sensor.DeviceOrientation";

    /**
     * Used to register and unregister the Wi-Fi receiver and to initialise Sensey, so pause() must
     * run against the same context that resume() used.
     */
    private Context context;

    private FlipDetector.FlipListener flipListener;
    private LightDetector.LightListener lightListener;
    private ProximityDetector.ProximityListener proximityListener;
    private OrientationDetector.OrientationListener orientationListener;
    private MovementDetector.MovementListener movementListener;
    private ShakeDetector.ShakeListener shakeListener;
    /**
     * Looked up lazily in resume() and kept across pause(), which only unregisters this listener
     * from it.
     */
    private SensorManager sensorManager;
    /**
     * Cached default sensors. pause() nulls them so the next resume() looks them up and registers
     * them again.
     */
    private Sensor lightSensor;
    private Sensor humiditySensor;
    private Sensor temperatureSensor;
    private Sensor pressureSensor;
    /**
     * Non-null exactly while its receiver is registered: its constructor registers it, and pause()
     * unregisters and clears it.
     */
    private WifiBroadcastReceiver wifiBroadcastReceiver;

    /**
     * Set once in init(), held in HomeGenieManager's module list, and written by every callback
     * below.
     */
    private Module sensorModule;
    private Module wifiModule;

    /**
     * Builds the modules at once, so HomeGenieManager must already provide a local service
     * connector. No sensor is listened to until resume().
     */
    public LocalDevicesManager(Context context) {
        this.context = context;
        init();
    }

    /**
     * Looks up each module by domain and address on the local connector. When it is absent, a new
     * module is built, bound to that connector and its service id, and added to the manager's
     * module list.
     */
    private void init() {

        HomeGenieManager hgManager = HomeGenieManager.getInstance();

        ServiceConnector connector = hgManager.getLocalServiceConnector();

        // local sensors module
        sensorModule = connector.getModule("HomeGenie.Local", "Sensors");
        if (sensorModule == null) {
            sensorModule = new Module();
            sensorModule.setConnector(connector);
            sensorModule.setProviderId(connector.getSettings().serviceId);
            sensorModule.Domain = "HomeGenie.Local";
            sensorModule.Address = "Sensors";
            sensorModule.Name = "Local Sensors";
            sensorModule.DeviceType = "Sensor";
            hgManager.getModules().add(sensorModule);
        }
        // Set whether the module was found or newly created. The value is the drawable's resource
        // id after a res:/ prefix.
        sensorModule.setParameter("Widget.DisplayIcon", "res:/" + R.drawable.sensors_module_icon);

        // local wifi module
        wifiModule = connector.getModule("HomeGenie.Local", "WiFi");
        if (wifiModule == null) {
            wifiModule = new Module();
            wifiModule.setConnector(connector);
            wifiModule.setProviderId(connector.getSettings().serviceId);
            wifiModule.Domain = "HomeGenie.Local";
            wifiModule.Address = "WiFi";
            wifiModule.Name = "Wi-Fi Sensor";
            wifiModule.DeviceType = "Sensor";
            hgManager.getModules().add(wifiModule);
        }
        wifiModule.setParameter("Widget.DisplayIcon", "res:/" + R.drawable.wifi_module_icon);
    }

    /**
     * Posts an update stamped with the current time only when the parameter is missing or its
     * Value differs as text. For example, a light reading of 120.0 arriving twice in a row
     * produces one update, not two.
     */
    private void updateIfDifferent(Module m, String propertyName, @NonNull String newValue) {
        if (m.getParameter(propertyName) == null || !newValue.equals(m.getParameter(propertyName).Value)) {
            HomeGenieManager.getInstance().updateServiceModule(m, propertyName, newValue, new Date());
        }
    }

    /**
     * Accuracy changes are ignored; only readings are forwarded.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Each reading is the event's first value, turned to text with String.valueOf, so a float
        // 21.5 is stored as "21.5". An event whose sensor matches none of the cached fields falls
        // through with no update. This includes events that arrive after pause() has nulled them.
        if (sensorEvent.sensor.equals(lightSensor))
            updateIfDifferent(sensorModule, "Sensor.Luminance", String.valueOf(sensorEvent.values[0]));
        else if (sensorEvent.sensor.equals(humiditySensor))
            updateIfDifferent(sensorModule, "Sensor.Humidity", String.valueOf(sensorEvent.values[0]));
        else if (sensorEvent.sensor.equals(pressureSensor))
            updateIfDifferent(sensorModule, "Sensor.Pressure", String.valueOf(sensorEvent.values[0]));
        else if (sensorEvent.sensor.equals(temperatureSensor))
            updateIfDifferent(sensorModule, "Sensor.Temperature", String.valueOf(sensorEvent.values[0]));
    }

    /**
     * Undoes resume(). Each resource is released only when its field shows it is held, and the
     * field is then cleared so that resume() will recreate it. A second call only repeats the
     * final Sensey stop.
     */
    public void pause() {

        if (wifiBroadcastReceiver != null) {
            // Unregistering needs the very instance the constructor registered, which is why the
            // field keeps it until now.
            context.unregisterReceiver(wifiBroadcastReceiver);
            wifiBroadcastReceiver = null;
        }

        if (sensorManager != null) {
            lightSensor = null;
            humiditySensor = null;
            pressureSensor = null;
            temperatureSensor = null;
            // One call removes this listener from all four sensors at once.
            sensorManager.unregisterListener(this);
        }

        if (shakeListener != null) {
            Sensey.getInstance().stopShakeDetection(shakeListener);
            shakeListener = null;
        }

        if (movementListener != null) {
            Sensey.getInstance().stopMovementDetection(movementListener);
            movementListener = null;
        }

        if (orientationListener != null) {
            Sensey.getInstance().stopOrientationDetection(orientationListener);
            orientationListener = null;
        }

        if (proximityListener != null) {
            Sensey.getInstance().stopProximityDetection(proximityListener);
            proximityListener = null;
        }

        if (lightListener != null) {
            Sensey.getInstance().stopLightDetection(lightListener);
            lightListener = null;
        }

        if (flipListener != null) {
            Sensey.getInstance().stopFlipDetection(flipListener);
            flipListener = null;
        }

        // Runs after every detector has been stopped individually.
        Sensey.getInstance().stop();
    }

    /**
     * Each branch starts only what is not already running, so calling resume() twice without
     * pause() does not register duplicate listeners or a second receiver.
     */
    public void resume() {

        // Constructing the receiver also registers it with the context.
        if (wifiBroadcastReceiver == null)
            wifiBroadcastReceiver = new WifiBroadcastReceiver(context);

        if (sensorManager == null)
            sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {

            // The raw light sensor is looked up while no Sensey light listener exists. pause()
            // clears both, so they are started together on the next resume().
            if (lightListener == null) {
                lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                if (lightSensor != null) {
                    // All four raw sensors use SENSOR_DELAY_NORMAL. A device lacking a given
                    // sensor never gets a parameter for it.
                    sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }

            if (humiditySensor == null) {
                humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
                if (humiditySensor != null) {
                    sensorManager.registerListener(this, humiditySensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }

            if (temperatureSensor == null) {
                temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                if (temperatureSensor != null) {
                    sensorManager.registerListener(this, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }

            if (pressureSensor == null) {
                pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                if (pressureSensor != null) {
                    sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
                }
            }

        }

        // Sensey must be initialised with the context before any detector below is started.
        Sensey.getInstance().init(context);

        if (shakeListener == null) {
            shakeListener = new ShakeDetector.ShakeListener() {
                @Override
                public void onShakeDetected() {
                    updateIfDifferent(sensorModule, SENSOR_SHAKE_GESTURE, GESTURE_VALUE_DETECTED);
                }

                @Override
                public void onShakeStopped() {
                    updateIfDifferent(sensorModule, SENSOR_SHAKE_GESTURE, GESTURE_VALUE_IDLE);
                }
            };
            Sensey.getInstance().startShakeDetection(shakeListener);
        }

        if (movementListener == null) {
            movementListener = new MovementDetector.MovementListener() {
                @Override
                public void onMovement() {
                    updateIfDifferent(sensorModule, SENSOR_MOVEMENT_GESTURE, GESTURE_VALUE_DETECTED);
                }

                @Override
                public void onStationary() {
                    updateIfDifferent(sensorModule, SENSOR_MOVEMENT_GESTURE, GESTURE_VALUE_IDLE);
                }
            };
            Sensey.getInstance().startMovementDetection(movementListener);
        }

        // Writes which side of the device is up as one of four literal strings.
        if (orientationListener == null) {
            orientationListener = new OrientationDetector.OrientationListener() {
                @Override
                public void onBottomSideUp() {
                    updateIfDifferent(sensorModule, SENSOR_DEVICE_ORIENTATION, "BottomSideUp");
                }

                @Override
                public void onLeftSideUp() {
                    updateIfDifferent(sensorModule, SENSOR_DEVICE_ORIENTATION, "LeftSideUp");
                }

                @Override
                public void onRightSideUp() {
                    updateIfDifferent(sensorModule, SENSOR_DEVICE_ORIENTATION, "RightSideUp");
                }

                @Override
                public void onTopSideUp() {
                    updateIfDifferent(sensorModule, SENSOR_DEVICE_ORIENTATION, "TopSideUp");
                }
            };
            Sensey.getInstance().startOrientationDetection(orientationListener);
        }

        // Writes Near or Far under Sensor.Proximity.
        if (proximityListener == null) {
            proximityListener = new ProximityDetector.ProximityListener() {
                @Override
                public void onFar() {
                    updateIfDifferent(sensorModule, "Sensor.Proximity", "Far");
                }

                @Override
                public void onNear() {
                    updateIfDifferent(sensorModule, "Sensor.Proximity", "Near");
                }
            };
            Sensey.getInstance().startProximityDetection(proximityListener);
        }

        // Reports a Dark or Light state under Sensor.AmbientLight. onSensorChanged writes the
        // measured value separately, under Sensor.Luminance.
        if (lightListener == null) {
            lightListener = new LightDetector.LightListener() {
                @Override
                public void onDark() {
                    updateIfDifferent(sensorModule, SENSOR_AMBIENT_LIGHT, "Dark");
                }

                @Override
                public void onLight() {
                    updateIfDifferent(sensorModule, SENSOR_AMBIENT_LIGHT, "Light");
                }
            };
            Sensey.getInstance().startLightDetection(lightListener);
        }

        if (flipListener == null) {
            // Flip state is stored as 1 when face down and 0 when face up.
            flipListener = new FlipDetector.FlipListener() {
                @Override
                public void onFaceDown() {
                    updateIfDifferent(sensorModule, SENSOR_FLIP_GESTURE, "1");
                }

                @Override
                public void onFaceUp() {
                    updateIfDifferent(sensorModule, SENSOR_FLIP_GESTURE, "0");
                }
            };
            Sensey.getInstance().startFlipDetection(flipListener);
        }
    }

    /**
     * Inner, non-static class so that onReceive can reach the outer wifiModule.
     */
    public class WifiBroadcastReceiver extends BroadcastReceiver {

        /**
         * Registers itself for supplicant connection and supplicant state changes, so creating an
         * instance starts delivery at once.
         */
        public WifiBroadcastReceiver(Context context) {
            final IntentFilter filters = new IntentFilter();
            filters.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            filters.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            context.registerReceiver(this, filters);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final HomeGenieManager hgManager = HomeGenieManager.getInstance();

            String action = intent.getAction();

            // The registered filter admits only the two handled actions; anything else that
            // reaches here is only logged.
            switch (action) {

                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION: {

                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {

                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        // Only an associated or completed supplicant counts as connected. Other
                        // states, such as scanning, leave the module untouched, and disconnection
                        // is reported through the other action.
                        if (wifiInfo.getSupplicantState().equals(SupplicantState.ASSOCIATED)
                                || wifiInfo.getSupplicantState().equals(SupplicantState.COMPLETED)
                        ) {
                            String ssid = wifiInfo.getSSID();
                            // The platform wraps a UTF-8 SSID in double quotes, so they are
                            // stripped: "\"Home\"" becomes Home.
                            ssid = ssid.replace("\"", "");
                            // These writes bypass updateIfDifferent, so every broadcast posts
                            // updates even when nothing changed. Status.Level mirrors the
                            // connection as 1 or 0.
                            hgManager.updateServiceModule(wifiModule, "Status.Connection.Status", "CONNECTED", new Date());
                            hgManager.updateServiceModule(wifiModule, "Status.Connection.Id", ssid, new Date());
                            hgManager.updateServiceModule(wifiModule, "Status.Level", "1", new Date());
                        }
                    }
                    break;
                }

                case WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION: {
                    // The extra defaults to false, so a broadcast lacking it is recorded as
                    // DISCONNECTED with level 0.
                    boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                    if (connected) {
                        hgManager.updateServiceModule(wifiModule, "Status.Connection.Status", "CONNECTED", new Date());
                        hgManager.updateServiceModule(wifiModule, "Status.Level", "1", new Date());
                    } else {
                        hgManager.updateServiceModule(wifiModule, "Status.Connection.Status", "DISCONNECTED", new Date());
                        hgManager.updateServiceModule(wifiModule, "Status.Level", "0", new Date());
                    }
                    break;
                }

                default:
                    Log.d("BCAST", action);
            }
        }
    }
}
