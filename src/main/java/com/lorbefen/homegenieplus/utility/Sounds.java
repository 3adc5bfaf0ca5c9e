/*
 * Builds per-parameter module preference keys for spoken messages, in Nz and Ez variants, and for
 * ring-tone paths. It reads and writes these keys on a Module and plays a tone URI with
 * MediaPlayer. playSoundForParameter ties them together by playing a parameter's stored tone when
 * that parameter exists and either forTransition is set or its value is nonzero.
 */
package com.lorbefen.homegenieplus.utility;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;

public class Sounds {
    /**
     * The parameter name is appended as is. For example, "Status.Level" becomes
     * "Module.Preference.SayMessageNz.Status.Level".
     */
    public static String getSayFieldForParameterNz(String parameter) {
        return String.format("Module.Preference.SayMessageNz.%s", parameter);
    }

    public static String getSayFieldForParameterEz(String parameter) {
        return String.format("Module.Preference.SayMessageEz.%s", parameter);
    }

    public static String getToneFieldForParameter(String parameter) {
        return String.format("Module.Preference.RingTone.%s", parameter);
    }

    public static String getSayMessageForParameterNz(Module module, String parameter) {
        // Returns an empty string when the module has no such preference.
        return HomeGenieHelper.getParameterValueOrDefault(module, getSayFieldForParameterNz(parameter), "");
    }

    public static String getSayMessageForParameterEz(Module module, String parameter) {
        return HomeGenieHelper.getParameterValueOrDefault(module, getSayFieldForParameterEz(parameter), "");
    }

    public static String getTonePathForParameter(Module module, String parameter) {
        return HomeGenieHelper.getParameterValueOrDefault(module, getToneFieldForParameter(parameter), "");
    }

    public static void setSayMessageForParameterNz(Module module, String parameter, String sayMessage) {
        module.setParameter(getSayFieldForParameterNz(parameter), sayMessage);
    }

    public static void setSayMessageForParameterEz(Module module, String parameter, String sayMessage) {
        module.setParameter(getSayFieldForParameterEz(parameter), sayMessage);
    }

    public static void setTonePathForParameter(Module module, String parameter, String tonePath) {
        module.setParameter(getToneFieldForParameter(parameter), tonePath);
    }

    /**
     * MediaPlayer.create returns null when it cannot prepare the URI, and the following call then
     * throws into the catch, giving false. True means playback started, not finished. The player
     * is released on completion.
     */
    public static boolean playSound(Context context, String soundUri) {
        try{
            MediaPlayer mp = MediaPlayer.create(context, Uri.parse(soundUri));
            mp.setLooping(false);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    mp.release();
                }
            });
            mp.start();
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    public static boolean playSoundForParameter(Context context, Module module, String parameter, boolean forTransition) {
        ModuleParameter param = module.getParameter(parameter);
        // With forTransition false, a value that getDoubleValue reads as 0 plays nothing and a
        // value of 23 plays the tone. A missing parameter never plays.
        boolean playTone = param != null && (forTransition || Module.getDoubleValue(param.Value) != 0);
        if (playTone) {
            String tone = getTonePathForParameter(module, parameter);
            // An empty stored tone path means no tone is configured, so the method returns false.
            if (!tone.isEmpty()) return playSound(context, tone);
        }
        return false;
    }
}
