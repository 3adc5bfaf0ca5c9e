/*
 * Builds a compact menu row for one Module and keeps it up to date. The constructor inflates the
 * row, reports it to the click listener, registers as an Observer of the module and draws it once.
 * Each later module notification is posted to the UI thread, where the title, last-seen time, icon
 * and activity LED are redrawn. Clicks on the row and its menu button go to the
 * ModuleViewClickListener. dispose removes the observer registration and detaches the row from its
 * parent.
 */
package com.lorbefen.homegenieplus.adapters.holders;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.android.material.button.MaterialButton;

import java.util.Arrays;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class ModuleViewMenuBaseHolder extends ModuleViewBaseHolder implements Observer {

  private final Context context;
  private final View itemView;
  private final Module module;
  private TextView titleText;
  private TextView subTitleText;
  private ImageView iconImage;
  private View activityLed;
  private boolean showOptionsButton;
  protected ModuleViewClickListener listener;

  public ModuleViewMenuBaseHolder(@NonNull final Context context, @NonNull final Module module,
                                  ModuleViewClickListener listener){
    super();

    this.context = context;
    this.module = module;
    this.listener = listener;
    // The view must be inflated first, because refresh below draws into itemView and the child
    // views found during inflation.
    itemView = createModuleView(context, module);
    if (listener != null) {
      listener.onItemViewCreated(this);
    }
    // Registering as an observer before refresh means later property changes on the module trigger
    // update.
    module.addObserver(this);
    refresh();
  }

  /**
   * Flashes the LED for a parameter notification: it shows the activity drawable, then after 100
   * ms falls back to idle, or to offline when the parameter is Status.Error. A null parameter, as
   * from refresh, or a blank value leaves the LED unchanged.
   */
  private void blinkActivityLed(View view, final ModuleParameter p) {
    // getHandler is null while the view is not attached to a window, so detached rows skip both
    // the blink and its delayed callback.
    if (itemView == null || itemView.getHandler() == null) return;

    if (p != null && activityLed != null && !Util.isNullOrWhiteSpace(p.Value)) {
      activityLed.setBackgroundResource(R.drawable.status_activity);
      itemView.postDelayed(
          new Runnable() {
            public void run() {
              activityLed.setBackgroundResource(R.drawable.status_idle);
              if (p.Name.equals("Status.Error")) activityLed.setBackgroundResource(R.drawable.status_offline);
            }
          }, 100);
    }
  }

  @Override
  public View createModuleView(final Context context, final Module module) {

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View row_view;
    // The row is inflated without a parent, so the caller must add it to a layout; dispose removes
    // it again.
    row_view = inflater.inflate(R.layout.row_module_item_mini_menu, null);
    titleText = row_view.findViewById(R.id.title);
    subTitleText = row_view.findViewById(R.id.subtitle);
    iconImage = row_view.findViewById(R.id.icon);
    activityLed = row_view.findViewById(R.id.activity_led);

    MaterialButton menuIcon = row_view.findViewById(R.id.menu_icon_button);
    // The menu button asks for the module's settings, as the plain row's settings button does.
    menuIcon.setOnClickListener(view -> {
      if (listener != null) listener.onItemSettingsClick(this);
    });

    row_view.setOnClickListener(view -> {
      if (listener != null) listener.onItemClick(this);
    });

    return row_view;
  }

  @Override
  public void dispose() {
    // Without removing the observer, the module would keep this holder reachable and go on calling
    // update on it.
    module.deleteObserver(this);

    if (itemView.getParent() != null) {
      ViewGroup p = (ViewGroup) itemView.getParent();
      p.removeView(itemView);
    }
  }

  @Override
  public View getItemView() {
    return itemView;
  }

  @Override
  public Module getModule() {
    return module;
  }

  @Override
  public void refresh() {
    // Passing a null argument redraws the row without blinking the LED.
    update(null, null);
  }

  @Override
  public void update(Observable o, Object arg) {
    // The notification argument is cast to the changed ModuleParameter; a null argument passes
    // through as null.
    final ModuleParameter p = (ModuleParameter) arg;
    Runnable updateUi = new Runnable() {
      public void run() {
        updateModuleView(itemView, module);
        blinkActivityLed(itemView, p);
      }
    };
    // View changes are posted to the activity's UI thread, so update can be called from any
    // thread. The cast requires the row's context to be an AppCompatActivity.
    AppCompatActivity activity = (AppCompatActivity) itemView.getContext();
    if (activity != null) activity.runOnUiThread(updateUi);
    else updateUi.run();
  }

  @Override
  public void updateModuleView(View itemView, final Module module) {
    if (itemView == null) return;

    titleText.setText(module.getDisplayName());
    String[] ignoredProperties = new String[] { "Meter.Watts" };
    Date updateTime = null;
    // Finds the newest UpdateTime across all properties except Meter.Watts; with times of 1000 and
    // 2000 ms the subtitle uses 2000. A null UpdateTime never replaces a non-null one.
    for (ModuleParameter p : module.Properties) {
      if (Arrays.asList(ignoredProperties).contains(p.Name)) continue;

      if (updateTime == null || (p.UpdateTime != null && p.UpdateTime.getTime() > updateTime.getTime())) {
        updateTime = p.UpdateTime;
      }
    }
    subTitleText.setText((updateTime != null) ? String.format("%s", Util.getElapsedTime(updateTime)) : "Not seen yet.");

    // Clearing the URI first stops a previous icon from lingering when no new one is set, for
    // example when the module has no connector.
    iconImage.setImageURI(null);
    if (module.Domain.equals("HomeGenie.UI.Separator")) {
      iconImage.setImageResource(R.drawable.ic_label_outline_pink_800_36dp);
    } else {
      if (module.getConnector() != null) iconImage.setImageURI(module.getIconUri(itemView.getContext()));
    }

    // animate the icon background if any status parameter is active
    for (ModuleParameter ap : module.Properties) {
      // Only sensor, status, meter, status-widget and raw receiver parameters are checked, and
      // battery status is excluded. The first parameter whose context reports an active status
      // starts the animation.
      if (!ap.Name.equals("Status.Battery")
          && (ap.Name.startsWith("Sensor.") || ap.Name.startsWith("Status.") || ap.Name.startsWith("Meter.")
          || ap.Name.startsWith("StatusWidget.") || ap.Name.equals("Receiver.RawData"))) {
        if (HomeGenieHelper.getParameterContext(context, module, ap.Name, ap.Value).hasActiveStatus) {
          iconImage.setBackgroundResource(R.drawable.circle_accent_animation);
          AnimationDrawable frameAnimation = (AnimationDrawable) iconImage.getBackground();
          // mutate gives this view its own drawable state, so starting the animation here does not
          // affect other views that use the same resource.
          frameAnimation.mutate();
          frameAnimation.setOneShot(true);
          frameAnimation.start();
          // Returning here keeps the animated background; the plain circle below is set only when
          // no checked parameter is active.
          return;
        }
      }
    }

    iconImage.setBackgroundResource(R.drawable.circle);
  }


}
