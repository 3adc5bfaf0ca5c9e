/*
 * Shows one program as a list row with its name, a status text, a progress spinner and a play or
 * stop icon; tapping the row runs the program. The constructor hides the drag, menu and
 * status-image controls. setModule and each observed parameter change lead to refresh, which
 * builds the whole row from the "Program.Status" parameter. Updates reach refresh through the base
 * class's runOnUiThread.
 */
package com.lorbefen.homegenieplus.adapters.widgets;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ProgramRecyclerViewAdapter;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.Observable;

public class Program extends ProgramRecyclerViewAdapter.BaseHolder {
	private final RelativeLayout programView;
	private final ImageView programRightIcon;
	private final ImageView statusImage;
	private final TextView statusText;
	private final TextView name;
	private final ProgressBar progressStatus;

	public Program(View itemView) {
		super(itemView);

		programView = itemView.findViewById(R.id.container_item_button);
		name = programView.findViewById(R.id.name);
		statusText = programView.findViewById(R.id.status_text);
		statusImage = programView.findViewById(R.id.status_image);
		programRightIcon = programView.findViewById(R.id.image_program_right_icon);
		progressStatus = itemView.findViewById(R.id.progress_status);

		programView.findViewById(R.id.button_drag).setVisibility(View.GONE);
		programView.findViewById(R.id.button_menu).setVisibility(View.GONE);

		// The status image stays hidden, although refresh still assigns it a drawable on each
		// call.
		programView.findViewById(R.id.status_image).setVisibility(View.GONE);

		// A tap calls Util.vibrateOnPrefs and then Util.runProgram with the bound module and
		// group. Both result callbacks are empty, so the row changes only when a status update
		// later arrives through update.
		programView.setOnClickListener(view -> {
			Util.vibrateOnPrefs(itemView.getContext());
			Util.runProgram(module, group,  new RequestCallback() {
				@Override
				public void onRequestSuccess(RequestResult result) {
				}

				@Override
				public void onRequestError(RequestResult result) {
				}
			});
		});
	}

	private void refresh() {
		name.setText(module.getDisplayName());
		// Text and image are reset first, so every path below fully overwrites what the previous
		// binding left.
		statusText.setText("");
		statusImage.setImageResource(R.drawable.ic_check_green_500_24dp);

		ModuleParameter status = module.getParameter("Program.Status");

		if (status != null) {

			// The null test comes before equals to avoid a NullPointerException. A null, empty or
			// "Idle" value shows the elapsed activity time; any other value, such as "Running", is
			// shown literally.
			if (status.Value == null || status.Value.equals("Idle") || status.Value.isEmpty()) {
				refreshActivityTime(statusText, status);
			} else {
				statusText.setText(status.Value);
			}
			// The constant is compared first, so a null Value simply falls to the play-icon
			// branch.
			if ("Running".equals(status.Value)) {
				progressStatus.setVisibility(View.VISIBLE);
				programRightIcon.setImageResource(Util.getThemedResourceId(itemView.getContext(), R.attr.imageStop));
			} else {
				progressStatus.setVisibility(View.GONE);
				programRightIcon.setImageResource(Util.getThemedResourceId(itemView.getContext(), R.attr.imagePlay));
			}
		} else {

			// With no "Program.Status" parameter at all, the row shows the never-run text with a
			// play icon and no spinner.
			progressStatus.setVisibility(View.GONE);
			programRightIcon.setImageResource(Util.getThemedResourceId(itemView.getContext(), R.attr.imagePlay));
			statusText.setText(R.string.programs_list_never_run);
		}
	}

	@Override
	public void setModule(com.lorbefen.homegenie.core.data.Module module) {
		super.setModule(module);
		refresh();
	}

	@Override
	public void update(Observable obs, Object arg) {
		// The cast requires a ModuleParameter argument; unlike the module widgets, this holder
		// does not call super.update.
		ModuleParameter updatedParam = (ModuleParameter) arg;
		Log.d(this.getClass().getSimpleName(), updatedParam.Name + " -> " + updatedParam.Value);
		runOnUiThread(this::refresh);
	}

}
