/*
 * Static helpers for the core: deep copies through Java serialization, filtering and lookup of
 * modules, splitting command arguments, listing condition parameters for an event type, parsing
 * timestamps and numbers, playing a sound and making short random ids. No method keeps state
 * between calls, and only the three-argument getModule and isNumeric call another member.
 */
package com.lorbefen.homegenie.core.utility;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.scheduler.ModuleEventInstance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class Util {

    /**
     * The object is written to an in-memory byte array and read back, so the copy shares no
     * objects with the source; every object in its graph must be serializable or writeObject
     * throws.
     */
    public static <T extends Serializable> T deepClone(T object) throws IOException, ClassNotFoundException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);

        oos.writeObject(object);
        oos.flush();

        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));

        // The cast goes through the source's runtime class, so a stream that yields some other
        // type fails here with ClassCastException.
        return (T) object.getClass().cast(ois.readObject());
    }

    /**
     * Builds a new list of the modules whose connector is present and enabled, in input order,
     * leaving the input list unchanged.
     */
    public static ArrayList<Module> getActiveModules(ArrayList<Module> modules) {

        ArrayList<Module> activeList = new ArrayList<>();

        for (Module m : modules) {
            if (m.getConnector() != null && m.getConnector().isEnabled()) {
                activeList.add(m);
            }
        }

        return activeList;
    }

    public static ArrayList<String> getArgumentList(String command) {

        ArrayList<String> argl;

        // A '|' anywhere after the first character selects pipe splitting, so "On|50" gives [On,
        // 50]; with no pipe, or one only at the very start, the text is split on commas, so
        // "On,50" gives the same list.
        if (command.indexOf('|') > 0) {
            argl = new ArrayList<>(Arrays.asList(command.split("\\|")));
        } else {
            argl = new ArrayList<>(Arrays.asList(command.split(",")));
        }

        return argl;
    }

    // Get List of possible paramters for the given Event, this comes handy for selecting the parameter list for conditions
    public static ArrayList<String> getEventParameters(ModuleEventInstance eventWrapper) {

        ArrayList<String> params = new ArrayList<>();

        // Event types not listed here give an empty list.
        switch (eventWrapper.EventType) {

            case "Event.Any" :
                params.add("*");
                break;

            case "Event.Sensor.Triggered" :
                params.add("Sensor.Generic");
                params.add("Sensor.Alarm");
                params.add("Sensor.DoorWindow");
                params.add("Sensor.Smoke");
                params.add("Sensor.Heat");
                params.add("Sensor.Flood");
                params.add("Sensor.Tamper");
                params.add("Status.Level");
                params.add("Status.Tamper");
                break;

            case "Event.Dimmer.Level" :
            case "Event.Switch.On" :
            case "Event.Switch.Off" :
                params.add("Status.Level");
                break;

            case "Event.Sensor.DoorWindow.Open" :
            case "Event.Sensor.DoorWindow.Close" :
                params.add("Status.Level");
                params.add("Sensor.Generic");
                params.add("Sensor.DoorWindow");
                params.add("Status.DoorLock");
                break;

            case "Event.Other" :
                params.add(eventWrapper.EventParameter);
                break;

        }

        return params;
    }

    public static Module getModule(ArrayList<Module> modules, String domain, String address) {
        return getModule(modules, "", domain, address);
    }

    public static Module getModule(ArrayList<Module> modules, String providerId, String domain, String address) {

        if (modules != null) {

            for (Module m : modules) {
                // A null or empty providerId matches any provider, which is how the three-argument
                // overload searches. The first match in list order wins.
                if (providerId == null || providerId.isEmpty() || m.getProviderId().equals(providerId)) {
                    if (m.Domain.equals(domain) && m.Address.equals(address))
                        return m;
                }
            }
        }

        return null;
    }

    public static Date getTimestampDate(String hgTimestamp) {

        Date theDate;

        // SimpleDateFormat is not thread-safe, so each call builds its own formatter.
        DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {

            // Replacing 'T' lets text such as "...T12:30:00" match the space-separated pattern;
            // parse stops after the seconds, so a trailing fraction or zone suffix is ignored, and
            // any failure, null input included, yields null.
            String mTimestamp = hgTimestamp.replace("T", " ");

            theDate = utcFormat.parse(mTimestamp);

        } catch (Exception e) {
            theDate = null;
        }

        return theDate;
    }

    public static boolean isNullOrWhiteSpace(String s) {

        // trim drops every character up to the space, so tabs and newlines count as blank too.
        return (s == null) || s.equals("") || s.trim().equals("");
    }

    public static boolean isNumeric(String s) {

        try {
            parseDouble(s);
            return true;
        } catch(NumberFormatException e) {
            return false;
        }
    }

    // @exception   NumberFormatException   if this string cannot be parsed as a double value
    public static double parseDouble(String value) {

        // Every comma becomes a dot, so "3,5" gives 3.5, but "1,234.5" becomes "1.234.5" and
        // throws.
        return Double.parseDouble(value.replace(",", "."));
    }

    public static void playSound(Context context, String soundUri) throws IOException {
        final MediaPlayer mp = MediaPlayer.create(context, Uri.parse(soundUri));
        // create returns null when the URI cannot be opened or prepared; that is reported to the
        // caller as an IOException.
        if (mp == null) {
            throw new IOException("Media Player I/O error.");
        }
        mp.setLooping(false);
        // The player is released only once playback completes; the caller gets no handle to stop
        // it early.
        mp.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mp.stop();
                        mp.release();
                    }
                }
        );
        mp.start();
    }

    public static String shortUUID() {
        UUID uuid = UUID.randomUUID();
        // The first eight characters of the UUID string are hex digits whose ASCII codes are all
        // below 0x80, so the big-endian long is always positive; a string starting "00000000"
        // gives 0x3030303030303030, printed in base 36 upper case.
        long l = ByteBuffer.wrap(uuid.toString().getBytes()).getLong();
        return Long.toString(l, 36).toUpperCase();
    }
}
