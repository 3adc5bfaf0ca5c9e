/*
 * Shows a security-system module as a card with its armed state, arm and disarm buttons, and up to
 * four recent events. refresh works out the state from the "Status.Level",
 * "HomeGenie.SecurityArmed" and "HomeGenie.SecurityTriggered" parameters. It then requests
 * "Events.List" and fills the history rows in the callback. One Handler is shared by setData,
 * update, dispose and refreshRunnable: after each successful event load or timestamp pass, a
 * timestamp rewrite is scheduled 60 seconds later. dispose stops the animation and drops the
 * handler. setData runs a full refresh only if none ran in the previous 30 seconds.
 */
package com.lorbefen.homegenieplus.adapters.widgets;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ModuleRecyclerViewAdapter;
import com.lorbefen.homegenieplus.data.ParameterContext;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

public class SecuritySystem extends ModuleRecyclerViewAdapter.BaseHolder {
	/**
	 * Gson fills these fields from each Events.List JSON object by matching field names. Domain
	 * and Address find the source module through the connector, Parameter and Value describe the
	 * change, and Timestamp is parsed for the elapsed-time text.
	 */
	public static class HistoryEntry {
		public String Domain;
		public String Address;
		public String Name;
		public String Parameter;
		public String Value;
		public String Timestamp;
	}

	/**
	 * The animation moves the status box background "color" between the disarmed and armed
	 * colours; it is started for the pending and alarm states and stopped for the others.
	 */
	private ValueAnimator armingAnim;
	private final View statusBox;
	private final TextView armedStatus;
	private final TextView noDataMessage;
	private final ProgressBar loadingSpinner;
	private final Button buttonArmHome;
	private final Button buttonArmAway;
	private final Button buttonDisarm;
	/**
	 * Holds the four history row views in layout order. Slot 0 receives the first entry kept after
	 * the response is reversed, which is the last entry in the response.
	 */
	private final ArrayList<View> historyEntry = new ArrayList<>(4);

	public SecuritySystem(View base) {
		super(base);
		statusBox = base.findViewById(R.id.status_box);
		armedStatus = base.findViewById(R.id.armed_status);
		noDataMessage = base.findViewById(R.id.no_data_message);
		loadingSpinner = base.findViewById(R.id.loading_spinner);

		buttonArmHome = base.findViewById(R.id.button_home);
		buttonArmHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SecuritySystem.this.sendCommand("Control.ArmHome");
			}
		});
		buttonArmAway = base.findViewById(R.id.button_arm);
		buttonArmAway.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SecuritySystem.this.sendCommand("Control.ArmAway");
			}
		});
		buttonDisarm = base.findViewById(R.id.button_disarm);
		buttonDisarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SecuritySystem.this.sendCommand("Control.Disarm");
			}
		});
		historyEntry.add(0, base.findViewById(R.id.history_1));
		historyEntry.add(1, base.findViewById(R.id.history_2));
		historyEntry.add(2, base.findViewById(R.id.history_3));
		historyEntry.add(3, base.findViewById(R.id.history_4));

		// The animator sets the background drawable's "color" property, and ArgbEvaluator makes it
		// blend each colour channel instead of interpolating the packed int as one number.
		armingAnim = ObjectAnimator.ofInt(statusBox.getBackground(), "color",
				ContextCompat.getColor(base.getContext(), R.color.security_disarmed),
				ContextCompat.getColor(base.getContext(), R.color.security_armed)
		);
		// Each pass lasts 500 ms; in the pending and alarm states, reverse repeating turns this
		// into a continuous pulse.
		armingAnim.setDuration(500);
		armingAnim.setEvaluator(new ArgbEvaluator());

		// The spinner shows until the first Events.List response hides it.
		loadingSpinner.setVisibility(View.VISIBLE);
		noDataMessage.setVisibility(View.GONE);
	}

	public static SecuritySystem getHolder(ViewGroup parent) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_security_system, parent, false);
		return new SecuritySystem(v);
	}

	private void refresh() {
		ModuleParameter sensorStatus = data.module.getParameter("Status.Level");
		ModuleParameter securityArmed = data.module.getParameter("HomeGenie.SecurityArmed");
		ModuleParameter securityTriggered = data.module.getParameter("HomeGenie.SecurityTriggered");

		// The state display changes only when both Status.Level and SecurityArmed have values;
		// otherwise the previous state stays, but events are still requested below.
		if (sensorStatus != null && sensorStatus.Value != null && securityArmed != null && securityArmed.Value != null) {
			// The checks run in order. Status.Level "1" with SecurityTriggered "1" shows ALARM;
			// otherwise "1" with SecurityArmed "Disarmed" shows Arming; otherwise "1" shows Armed
			// plus the value. For example, "1", "Away" and "0" give "Armed Away" with the red
			// icon.
			if (sensorStatus.Value.equals("1")
					&& securityTriggered != null
					&& securityTriggered.Value != null
					&& securityTriggered.Value.equals("1")) {
				// ALARM TRIGGERED !
				startArmingAnimation();

				this.armedStatus.setText("ALARM");
				this.armedStatus.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_warning_red_900_36dp, 0, R.drawable.ic_warning_red_900_36dp, 0);

				buttonArmAway.setVisibility(View.GONE);
				buttonArmHome.setVisibility(View.GONE);
				buttonDisarm.setVisibility(View.VISIBLE);

			} else if (sensorStatus.Value.equals("1") && securityArmed.Value.equals("Disarmed")) {
				// PENDING ALARM
				startArmingAnimation();

				this.armedStatus.setText("Arming");
				this.armedStatus.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_report_yellow_900_36dp, 0, R.drawable.ic_report_yellow_900_36dp, 0);

				buttonArmAway.setVisibility(View.GONE);
				buttonArmHome.setVisibility(View.GONE);
				buttonDisarm.setVisibility(View.VISIBLE);

			} else if (sensorStatus.Value.equals("1")) {
				// ARMED HOME / ARMED AWAY (RED)
				stopArmingAnimation();

				// Only the value "Home" gets the blue icon; any other armed value gets the red
				// one.
				this.armedStatus.setText(String.format("Armed %s", securityArmed.Value));
				if (securityArmed.Value.equals("Home")) {
					this.armedStatus.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_security_blue_900_36dp, 0, R.drawable.ic_security_blue_900_36dp, 0);
				} else {
					this.armedStatus.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_security_red_900_36dp, 0, R.drawable.ic_security_red_900_36dp, 0);
				}

				((GradientDrawable) statusBox.getBackground()).setColor(ContextCompat.getColor(itemView.getContext(), R.color.security_armed));

				buttonArmAway.setVisibility(View.GONE);
				buttonArmHome.setVisibility(View.GONE);
				buttonDisarm.setVisibility(View.VISIBLE);

			} else {
				// DISARMED (GREEN)
				stopArmingAnimation();

				// This branch covers every Status.Level other than "1", not only "0".
				this.armedStatus.setText("Disarmed");
				this.armedStatus.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_verified_user_green_700_36dp, 0, R.drawable.ic_verified_user_green_700_36dp, 0);

				((GradientDrawable) statusBox.getBackground()).setColor(ContextCompat.getColor(itemView.getContext(), R.color.security_disarmed));

				buttonArmAway.setVisibility(View.VISIBLE);
				buttonArmHome.setVisibility(View.VISIBLE);
				buttonDisarm.setVisibility(View.GONE);
			}
		}

		// The event list is requested on every refresh, whatever state branch ran above.
		sendCommand("Events.List", new RequestCallback() {
			@Override
			public void onRequestError(RequestResult result) {
				// On error, all four rows are hidden and only the no-data message remains.
				for (int e = 0; e < historyEntry.size(); e++) {
					historyEntry.get(e).setVisibility(View.GONE);
				}
				noDataMessage.setVisibility(View.VISIBLE);
				loadingSpinner.setVisibility(View.GONE);
			}

			@Override
			public void onRequestSuccess(RequestResult result) {
				// entryCount counts the rows filled so far and is also the index of the next free
				// slot.
				int entryCount = 0;
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<HistoryEntry>>() {
				}.getType();
				try {

					// Malformed JSON throws, and a JSON null body yields null, which makes reverse
					// throw. Both cases land in the catch, so the display falls back to the
					// no-data message.
					List<HistoryEntry> history = gson.fromJson(result.ResponseBody, type);
					Collections.reverse(history);

					for (int e = 0; e < history.size(); e++) {

						final HistoryEntry historyEntry = history.get(e);

						com.lorbefen.homegenie.core.data.Module module = data.module.getConnector().getModule(
								historyEntry.Domain, historyEntry.Address);

						final ParameterContext parameterContext = HomeGenieHelper.getParameterContext(
								itemView.getContext(), module, historyEntry.Parameter, historyEntry.Value
						);

						// An entry whose "<Parameter>.Hide" setting is true is skipped without
						// using a slot, so hidden entries never consume one of the four rows.
						boolean hide = getParameterAsBoolean("", historyEntry.Parameter + ".Hide", false);
						if(hide) {
							continue;
						}

						// Once all four slots are used, the loop stops; further entries are
						// ignored.
						if(entryCount < SecuritySystem.this.historyEntry.size()) {

							final View historyView = SecuritySystem.this.historyEntry.get(entryCount++);

							// The local historyEntry hides the list field, which is why the list
							// is reached as SecuritySystem.this.historyEntry. The lambda captures
							// this entry's own final values.
							runOnUiThread(() -> {
								historyView.setVisibility(View.VISIBLE);

								((TextView) historyView.findViewById(R.id.title)).setText(historyEntry.Name);
								ImageView icon = historyView.findViewById(R.id.icon);
								// If the context has no icon resource (zero), the row keeps
								// whatever icon it had before.
								if (parameterContext.iconResource != 0) {
									icon.setImageResource(parameterContext.iconResource);
								}

								String ellapsedText = Util.getElapsedTime(Util.getTimestampDate(historyEntry.Timestamp));

								((TextView) historyView.findViewById(R.id.param)).setText(parameterContext.displayName);
								((TextView) historyView.findViewById(R.id.status)).setText(parameterContext.valueText);
								((TextView) historyView.findViewById(R.id.timestamp)).setText(ellapsedText);
								// The tag keeps the entry, so refreshTimestamps can recompute the
								// texts later without fetching the events again.
								historyView.setTag(historyEntry);
							});

						} else {
							break;
						}
					}
				} catch (Exception e) {
					// An exception stops the filling, but rows already filled stay, and the code
					// below still tidies up the remaining slots.
					e.printStackTrace();
				}

				loadingSpinner.setVisibility(View.GONE);
				// For example, with two kept entries, slots 0 and 1 show, slots 2 and 3 are
				// hidden, and the message is hidden.
				if(entryCount == 0) {
					noDataMessage.setVisibility(View.VISIBLE);
				} else {
					noDataMessage.setVisibility(View.GONE);
				}
				for (int e = entryCount; e < SecuritySystem.this.historyEntry.size(); e++)
					SecuritySystem.this.historyEntry.get(e).setVisibility(View.GONE);

				// removeCallbacks comes first, so at most one timestamp rewrite is pending at a
				// time.
				if(SecuritySystem.this.handyHandler != null) {
					SecuritySystem.this.handyHandler.removeCallbacks(refreshRunnable);
					SecuritySystem.this.handyHandler.postDelayed(refreshRunnable, 60000);
				}
			}
		});

	}

	/**
	 * Rows with a null tag were never filled and are skipped. A row that once held an entry keeps
	 * its tag, so it is rewritten even while hidden.
	 */
	private void refreshTimestamps() {
		for (View historyView : this.historyEntry) {
			HistoryEntry historyEntry = (HistoryEntry)historyView.getTag();
		    if(historyEntry != null) {
                com.lorbefen.homegenie.core.data.Module module = data.module.getConnector().getModule(
                        historyEntry.Domain, historyEntry.Address);
                final ParameterContext parameterContext = HomeGenieHelper.getParameterContext(
                        itemView.getContext(), module, historyEntry.Parameter, historyEntry.Value
                );
                String ellapsedText = Util.getElapsedTime(Util.getTimestampDate(historyEntry.Timestamp));
                ((TextView) historyView.findViewById(R.id.param)).setText(parameterContext.displayName);
                ((TextView) historyView.findViewById(R.id.status)).setText(parameterContext.valueText);
                ((TextView) historyView.findViewById(R.id.timestamp)).setText(ellapsedText);
            }
		}
		// Rescheduling here repeats the rewrite every 60 seconds until dispose clears the handler.
		if(this.handyHandler != null) {
			handyHandler.removeCallbacks(refreshRunnable);
			handyHandler.postDelayed(refreshRunnable, 60000);
		}
	}

	/**
	 * An infinite reverse repeat makes the colour pulse until stopArmingAnimation runs.
	 */
	private void startArmingAnimation() {
		armingAnim.setRepeatCount(ValueAnimator.INFINITE);
		armingAnim.setRepeatMode(ValueAnimator.REVERSE);
		armingAnim.start();
	}

	private void stopArmingAnimation() {
		armingAnim.setRepeatCount(0);
		armingAnim.setRepeatMode(ValueAnimator.RESTART);
		// end() snaps the background to the armed colour, so the armed and disarmed branches set
		// their own colour only after calling this method.
		armingAnim.end();
		armingAnim.cancel();
	}

	/**
	 * Zero means no refresh has run yet; setData uses this to limit how often it refreshes.
	 */
	private long lastRefreshTs = 0;

	@Override
	public void dispose() {
		super.dispose();
		stopArmingAnimation();
		// Setting the handler to null makes update and both reschedule points skip posting; a
		// later setData creates a new handler.
		if(handyHandler != null) {
			handyHandler.removeCallbacks(refreshRunnable);
			handyHandler = null;
		}
	}

	@Override
	public void setData(ModuleRecyclerViewAdapter.HolderData data) {
		super.setData(data);

		// new Handler() attaches to the calling thread's looper. It is created only after dispose,
		// because the field starts with a main-looper handler.
		if(this.handyHandler == null) {
			this.handyHandler = new Handler();
		}

		// requesting a module refresh at most every 30 seconds
		if(lastRefreshTs == 0 || (System.currentTimeMillis() - lastRefreshTs) > 30000) {
			// For example, rebinding 20 s after the last refresh skips it and keeps the current
			// views; rebinding after 31 s refreshes. The timestamp is recorded after the request
			// is sent.
			refresh();
			lastRefreshTs = System.currentTimeMillis();
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		super.update(o, arg);
		// The cast requires a ModuleParameter argument. Each update posts a full refresh,
		// including a new Events.List request, with no 30-second limit; once disposed, nothing is
		// posted.
		ModuleParameter updatedParam = (ModuleParameter)arg;
		Log.d(this.getClass().getSimpleName(), updatedParam.Name + " -> " + updatedParam.Value);
		if(handyHandler != null) {
			handyHandler.post(new Runnable() {
				@Override
				public void run() {
					SecuritySystem.this.refresh();
				}
			});
		}
	}

	/**
	 * The runnable only rewrites the texts of rows already filled; it never fetches events again.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshTimestamps();
		}
	};

	/**
	 * Field initialisers run before the constructor body, so the handler exists from construction,
	 * bound to the main looper.
	 */
	private Handler handyHandler = new Handler(Looper.getMainLooper());
}
