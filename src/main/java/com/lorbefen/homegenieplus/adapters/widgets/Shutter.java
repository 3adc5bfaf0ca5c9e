/*
 * Shows a level-driven module as a card with its level, power draw, an icon that animates when the
 * level is above zero, a 0–100 slider, open and close buttons, and a header that toggles the
 * module. setData creates a Handler and calls refresh, which redraws status, watts and mini mode
 * and reschedules itself every minute. Updates arriving through update are posted to the Handler.
 * A watts or level change redraws only that part; any other change triggers a full refresh. User
 * input becomes Control.* commands passed to sendCommand, and dispose cancels the periodic refresh
 * and drops the Handler.
 */
package com.lorbefen.homegenieplus.adapters.widgets;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;

import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ModuleRecyclerViewAdapter;
import com.lorbefen.homegenieplus.data.ParameterContext;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.android.material.slider.Slider;

import java.util.Observable;

public class Shutter extends ModuleRecyclerViewAdapter.BaseHolder implements ModuleRecyclerViewAdapter.WidgetMiniMode {

    public static Shutter getHolder(ViewGroup parent)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View holderView = layoutInflater.inflate(R.layout.widget_shutter, parent, false);
        return new Shutter(holderView);
    }

    private final ImageView image;
    private final TextView title;
    private final TextView status;
    private final TextView level;
    private final TextView watt;
    private final View led;
    private final View scheduledActions;
    private final View audioLight;

    private Handler handyHandler;
    /**
     * Height of the main container, measured unconstrained at construction.
     */
    private final int expandedHeight;
    private final Slider slider;

    /**
     * Full redraw, posted by refresh every 60 s.
     */
    private final Runnable refreshRunnable = () -> refresh();

    /**
     * A header tap sends Control.Toggle.
     */
    private final View.OnClickListener clickListener = v -> sendCommand("Control.Toggle");

    public Shutter(@NonNull View itemView) {
        super(itemView);
        RelativeLayout container = itemView.findViewById(R.id.container_main);
        container.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        expandedHeight = container.getMeasuredHeight();

        RelativeLayout card_header = itemView.findViewById(R.id.container_header);
        card_header.setOnClickListener(clickListener);

        image = itemView.findViewById(R.id.widget_image);
        title = itemView.findViewById(R.id.title);
        status = itemView.findViewById(R.id.status);
        level = itemView.findViewById(R.id.level);
        watt = itemView.findViewById(R.id.watt);
        led = itemView.findViewById(R.id.activity_led);
        scheduledActions = itemView.findViewById(R.id.icon_scheduled_actions);
        audioLight = itemView.findViewById(R.id.icon_audio_light);
        slider = itemView.findViewById(R.id.sliderBar);

        // A command is sent only when the drag ends, not on every change. The slider runs 0–100
        // while the module level is a fraction. For example, 35 displays as the level for "0.35"
        // and sends "Control.Level/35".
        slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener(){
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) { }
            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                int newlevel = Math.round(slider.getValue());
                level.setText(Module.getDisplayLevel(data.module, String.valueOf(newlevel / 100f)));
                sendCommand(String.format("%s/%s", "Control.Level", newlevel));
            }
        });

        // Close sends Control.Off and open sends Control.On, without waiting for a level update.
        AppCompatImageButton button_close = itemView.findViewById(R.id.button_close);
        button_close.setOnClickListener(v -> {
            sendCommand("Control.Off");
        });
        AppCompatImageButton button_open = itemView.findViewById(R.id.button_open);
        button_open.setOnClickListener(v -> {
            sendCommand("Control.On");
        });
    }

    /**
     * Lights the activity LED, then after 100 ms sets it to idle, or to offline for Status.Error.
     * Without a Handler it stays lit.
     */
    private void blinkActivityLed(final ModuleParameter p)
    {
        led.setBackgroundResource(R.drawable.status_activity);
        if (handyHandler != null) {
            handyHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    led.setBackgroundResource(R.drawable.status_idle);
                    if (p.Name.equals("Status.Error")) {
                        led.setBackgroundResource(R.drawable.status_offline);
                    }
                }
            }, 100);
        }
    }

    @Override
    public void setData(ModuleRecyclerViewAdapter.HolderData data)
    {
        super.setData(data);
        // Kept across rebinds and recreated only after dispose has cleared it.
        if (handyHandler == null) {
            handyHandler = new Handler();
        }
        refresh();
    }

    @Override
    public void dispose()
    {
        super.dispose();
        if (handyHandler != null) {
            handyHandler.removeCallbacks(refreshRunnable);
            handyHandler = null;
        }
    }

    @Override
    public void update(Observable observable, Object updates)
    {
        super.update(observable, updates);
        final ModuleParameter p = (ModuleParameter)updates;
        Log.d(this.getClass().getSimpleName(), p.Name + " -> " + p.Value);
        // Posted so that view changes run on the Handler's thread, and ignored once disposed.
        // Watts and level updates redraw and bump only their label. Any other parameter triggers
        // refresh, which also restarts the minute timer.
        if (handyHandler != null) handyHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!Util.isNullOrWhiteSpace(p.Value))
                    blinkActivityLed(p);
                if (p.Name.equals("Meter.Watts")) {
                    refreshWatt(true);
                } else if (p.Name.equals("Status.Level")) {
                    refreshStatus(true);
                } else {
                    refresh();
                }
            }
        });
    }

    /**
     * Cancels the pending periodic refresh before posting another, so only one stays queued.
     */
    private void refresh()
    {
        title.setText(data.module.getDisplayName());
        refreshStatus(false);
        refreshWatt(false);
        refreshMiniMode(false);
        if (handyHandler != null) {
            handyHandler.removeCallbacks(refreshRunnable);
            handyHandler.postDelayed(refreshRunnable, 60000);
        }
    }

    /**
     * A level above 0 plays the accent animation once; 0 or below shows the plain circle. The
     * slider gets the level times 100, rounded and clamped: "0.426" becomes 43 and "1.2" becomes
     * 100. The slider is left alone while pressed so a drag in progress is not overwritten.
     */
    private void refreshStatus(final boolean bumpWhenActive)
    {
        ModuleParameter mp = data.module.getParameter("Status.Level");
        if (mp != null && mp.Value != null) {
            final ParameterContext pc = HomeGenieHelper.getParameterContext(itemView.getContext(), data.module, "Status.Level", mp.Value);
            level.setText(Module.getDisplayLevel(data.module, mp.Value));
            level.setCompoundDrawablesWithIntrinsicBounds(pc.iconResource, 0, 0, 0);
            double levelValue = Module.getDoubleValue(mp.Value);
            if (levelValue > 0) {
                image.setBackgroundResource(R.drawable.circle_accent_animation);
                AnimationDrawable anim = (AnimationDrawable)image.getBackground();
                anim.setOneShot(true);
                anim.start();
            } else {
                image.setBackgroundResource(R.drawable.circle);
            }
            if (!slider.isPressed()) {
                int value = (int)Math.round(levelValue * 100);
                slider.setValue(Math.max(0, Math.min(value, 100)));
            }
            refreshActivityTime(status, mp.UpdateTime);
            if (bumpWhenActive) {
                Util.bumpView(level);
            }
        }

        if (data.module.getConnector() != null) {
            image.setImageURI(data.module.getIconUri(itemView.getContext()));
        }

        // The scheduled-actions and audio-light badges are recomputed on every status refresh,
        // even when the module has no level.
        if (hasScheduledActions()) {
            scheduledActions.setVisibility(View.VISIBLE);
        } else {
            scheduledActions.setVisibility(View.GONE);
        }

        if (isAudioLight()) {
            audioLight.setVisibility(View.VISIBLE);
        } else {
            audioLight.setVisibility(View.GONE);
        }
    }

    private void refreshWatt(final boolean bumpWhenActive)
    {
        ModuleParameter mp = data.module.getParameter("Meter.Watts");
        // The label is hidden first and shown only for a value above 0, so a missing, zero or
        // negative reading leaves it hidden.
        watt.setVisibility(View.GONE);
        if (mp != null && mp.Value != null) {
            double wattValue = Module.getDoubleValue(mp.Value);
            if (wattValue > 0) {
                watt.setText(Module.getFormattedNumber(mp.Value));
                watt.setVisibility(View.VISIBLE);
                if (bumpWhenActive)
                    Util.bumpView(watt);
            }
        }
    }

    /**
     * Hides the media controls when the MiniMode setting under this holder's size-group prefix is
     * true. With playAnimation, the change is animated on the itemView's grandparent, which must
     * be a ViewGroup.
     */
    @Override
    public void refreshMiniMode(boolean playAnimation)
    {
        final ViewGroup container = itemView.findViewById(R.id.container_media);
        if (playAnimation) {
            ViewGroup transitionRoot = (ViewGroup) itemView.getParent().getParent();
            Util.beginDefaultTransition(transitionRoot);
        }
        if (getParameterAsBoolean(getSizeGroupPrefix(), "MiniMode", false)) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
    }
}
