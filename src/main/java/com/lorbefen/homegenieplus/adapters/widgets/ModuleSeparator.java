/*
 * Draws a full-width heading row in the module grid that shows a module's Name in a font loaded
 * from the app assets. The typeface is applied once, at construction. Each setData call makes the
 * row span every grid column and sets its text.
 */
package com.lorbefen.homegenieplus.adapters.widgets;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ModuleRecyclerViewAdapter;

public class ModuleSeparator extends ModuleRecyclerViewAdapter.BaseHolder {
	public ModuleSeparator(View base) {
		super(base);
		// The font is loaded again for every holder instance, and createFromAsset throws if the
		// asset path is missing.
		Typeface typeface = Typeface.createFromAsset(base.getContext().getAssets(), "fonts/Lobster-Regular.ttf");
		TextView title = base.findViewById(R.id.title);
		title.setTypeface(typeface);
	}

	public static ModuleSeparator getHolder(ViewGroup parent) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_module_separator, parent, false);
		return new ModuleSeparator(v);
	}

	@Override
	public void setData(ModuleRecyclerViewAdapter.HolderData data) {
		// The layout-params cast below only works when the list uses a StaggeredGridLayoutManager;
		// setFullSpan(true) stretches the row across all columns.
		super.setData(data);
		((StaggeredGridLayoutManager.LayoutParams) itemView.getLayoutParams()).setFullSpan(true);
		TextView title = itemView.findViewById(R.id.title);
		title.setText(data.module.Name);
	}
}
