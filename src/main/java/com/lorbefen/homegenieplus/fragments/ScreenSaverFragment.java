/*
 * Reads the stored picture URIs when the view is built and cycles through them with a main-thread
 * Handler that reposts a single Runnable while the fragment is resumed. Pausing removes the
 * pending post and resuming posts it again. Because currentPicture is kept, the slideshow carries
 * on with the next picture rather than restarting.
 */
package com.lorbefen.homegenieplus.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorbefen.homegenieplus.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Full-screen slideshow over the dashboard: the pictures chosen in the preferences
 * ("Preferences.ScreenSaver.Pictures", a set of content URIs) are shown one after another. With
 * no pictures the screen just stays dark. The host removes it on any user interaction.
 */
public class ScreenSaverFragment extends Fragment {

    /**
     * Milliseconds each picture stays on screen, as passed to postDelayed: 10000 means ten
     * seconds.
     */
    private static final long PICTURE_DURATION = 10000;

    private SimpleDraweeView pictureView;
    private final ArrayList<Uri> pictures = new ArrayList<>();
    /**
     * Starts at -1 so the first run shows index 0. With three pictures the sequence is 0, 1, 2, 0.
     */
    private int currentPicture = -1;
    private Handler handler;

    private final Runnable nextPictureRunnable = new Runnable() {
        @Override
        public void run() {
            // The modulo wraps back to the start. pictures is not empty here, because the runnable
            // is posted only when it has items.
            currentPicture = (currentPicture + 1) % pictures.size();
            // The second argument is the caller context that Fresco attaches to the image request.
            pictureView.setImageURI(pictures.get(currentPicture), ScreenSaverFragment.this);
            handler.postDelayed(this, PICTURE_DURATION);
        }
    };

    public ScreenSaverFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_saver, container, false);
        pictureView = view.findViewById(R.id.screen_saver_picture);

        // Cleared so that a rebuilt view does not add the same pictures twice; the list outlives
        // the view.
        pictures.clear();
        // A missing preference gives an empty set, so no picture is ever posted.
        for (String picture : PreferenceManager.getDefaultSharedPreferences(view.getContext()).getStringSet(SetupPreferencesFragment.PREF_SCREEN_SAVER_IMAGES, new HashSet<>())) {
            pictures.add(Uri.parse(picture));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pictures.size() > 0) {
            // Created once and kept, so removeCallbacks in onPause always targets the same Handler
            // the runnable was posted to.
            if (handler == null) handler = new Handler(Looper.getMainLooper());
            handler.post(nextPictureRunnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) handler.removeCallbacks(nextPictureRunnable);
    }

}
