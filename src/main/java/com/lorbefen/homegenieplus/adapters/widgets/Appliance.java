/*
 * Binds a module to a card view and keeps it current. setData creates a Handler on the calling
 * thread and runs refresh, which redraws the title, buttons, state and wattage and re-arms itself
 * every minute; update posts each parameter change to that handler, blinks the activity LED and
 * redraws only the part that changed. dispose cancels the pending refresh and drops the handler,
 * which also silences later updates. Subclasses reshape the state display through refreshControls,
 * getLevelText and isActive.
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

import java.util.Observable;

/**
 * Card for a switch or a door lock, and the base of the light cards. A header tap toggles it, and
 * the off and on buttons send Off and On. The state text and icons come from the parameter
 * context, so a door lock reads as opened or closed.
 */
public class Appliance extends ModuleRecyclerViewAdapter.BaseHolder {

    /**
     * Inflated with attachToRoot false, since the RecyclerView attaches holder views itself.
     */
    public static Appliance getHolder(ViewGroup parent)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View holderView = layoutInflater.inflate(R.layout.widget_appliance, parent, false);
        return new Appliance(holderView);
    }

    private final ImageView image;
    private final TextView title;
    private final TextView status;
    protected final TextView level;
    private final TextView watt;
    private final View led;
    private final View scheduledActions;
    private final AppCompatImageButton buttonOff;
    private final AppCompatImageButton buttonOn;

    /**
     * Null until the first setData and again after dispose; every method that posts work checks
     * it, so a disposed card drops the work instead of touching its views.
     */
    private Handler handyHandler;

    /**
     * A single instance, so removeCallbacks can find and cancel exactly the refresh that was
     * posted.
     */
    private final Runnable refreshRunnable = () -> refresh();

    private final View.OnClickListener clickListener = v -> sendCommand("Control.Toggle");

    public Appliance(@NonNull View itemView) {
        super(itemView);

        RelativeLayout card_header = itemView.findViewById(R.id.container_header);
        card_header.setOnClickListener(clickListener);

        image = itemView.findViewById(R.id.widget_image);
        title = itemView.findViewById(R.id.title);
        status = itemView.findViewById(R.id.status);
        level = itemView.findViewById(R.id.level);
        watt = itemView.findViewById(R.id.watt);
        led = itemView.findViewById(R.id.activity_led);
        scheduledActions = itemView.findViewById(R.id.icon_scheduled_actions);

        buttonOff = itemView.findViewById(R.id.button_off);
        buttonOff.setOnClickListener(v -> {
            sendCommand("Control.Off");
        });
        buttonOn = itemView.findViewById(R.id.button_on);
        buttonOn.setOnClickListener(v -> {
            sendCommand("Control.On");
        });
    }

    private void blinkActivityLed(final ModuleParameter p)
    {
        // The LED goes to activity at once and returns to idle 100 ms later, or to offline when
        // the update was Status.Error; without a handler it stays on activity.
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
        // Created only once per holder and kept across rebinds, so a recycled card reuses it.
        if (handyHandler == null) {
            handyHandler = new Handler();
        }
        // Also cancels any refresh still pending from the previous binding and starts a fresh
        // 60-second cycle.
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
        // Posted so view updates run on the handler's thread. The update is dropped once disposed.
        if (handyHandler != null) handyHandler.post(new Runnable() {
            @Override
            public void run() {
                // A blank or empty value skips the LED blink but still redraws the card.
                if (!Util.isNullOrWhiteSpace(p.Value))
                    blinkActivityLed(p);
                // Watts and level changes redraw only their own view with a bump; any other
                // parameter redraws the whole card.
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

    protected void refresh()
    {
        title.setText(data.module.getDisplayName());
        refreshControls();
        refreshStatus(false);
        refreshWatt(false);
        // Removing first keeps a single pending refresh. The loop reschedules itself every 60000
        // ms until dispose.
        if (handyHandler != null) {
            handyHandler.removeCallbacks(refreshRunnable);
            handyHandler.postDelayed(refreshRunnable, 60000);
        }
    }

    /**
     * The buttons show the same icons as the off and on states of this module type.
     */
    protected void refreshControls()
    {
        // The values "0" and "1" select the parameter context of the off and on states, so each
        // button shows the icon of the state it sends.
        buttonOff.setImageResource(HomeGenieHelper.getParameterContext(itemView.getContext(), data.module, "Status.Level", "0").iconResource);
        buttonOn.setImageResource(HomeGenieHelper.getParameterContext(itemView.getContext(), data.module, "Status.Level", "1").iconResource);
    }

    /**
     * The level text: the state name of the parameter context (on/off, opened/closed).
     */
    protected String getLevelText(ParameterContext pc, String value)
    {
        // The raw value is unused here; it is passed so that subclasses overriding this can build
        // their own text.
        return pc.valueText;
    }

    /**
     * An active (on or opened) state plays the accent animation once.
     */
    protected boolean isActive(ParameterContext pc, String value)
    {
        return pc.hasActiveStatus;
    }

    protected void refreshStatus(final boolean bumpWhenActive)
    {
        // Without a Status.Level value the level text, image background and activity time are left
        // as they were last drawn.
        ModuleParameter mp = data.module.getParameter("Status.Level");
        if (mp != null && mp.Value != null) {
            final ParameterContext pc = HomeGenieHelper.getParameterContext(itemView.getContext(), data.module, "Status.Level", mp.Value);
            level.setText(getLevelText(pc, mp.Value));
            level.setCompoundDrawablesWithIntrinsicBounds(pc.iconResource, 0, 0, 0);
            if (isActive(pc, mp.Value)) {
                image.setBackgroundResource(R.drawable.circle_accent_animation);
                // The accent drawable is cast to AnimationDrawable; one-shot makes it play once
                // per redraw instead of looping.
                AnimationDrawable anim = (AnimationDrawable)image.getBackground();
                anim.setOneShot(true);
                anim.start();
            } else {
                image.setBackgroundResource(R.drawable.circle);
            }
            refreshActivityTime(status, mp.UpdateTime);
            if (bumpWhenActive) {
                // Only the update path passes true; a full refresh redraws without the bump.
                Util.bumpView(level);
            }
        }

        // The icon is loaded only when the module has a connector; otherwise the image already
        // shown stays.
        if (data.module.getConnector() != null) {
            image.setImageURI(data.module.getIconUri(itemView.getContext()));
        }

        if (hasScheduledActions()) {
            scheduledActions.setVisibility(View.VISIBLE);
        } else {
            scheduledActions.setVisibility(View.GONE);
        }
    }

    private void refreshWatt(final boolean bumpWhenActive)
    {
        ModuleParameter mp = data.module.getParameter("Meter.Watts");
        // Hidden unless a positive wattage is present.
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
}
