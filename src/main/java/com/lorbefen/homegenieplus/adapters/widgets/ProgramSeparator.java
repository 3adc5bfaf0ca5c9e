/*
 * Holds a separator row in the program list and adds nothing to its base class.
 */
package com.lorbefen.homegenieplus.adapters.widgets;

import android.view.View;

import com.lorbefen.homegenieplus.adapters.ProgramRecyclerViewAdapter;

public class ProgramSeparator extends ProgramRecyclerViewAdapter.BaseHolder {

	public ProgramSeparator(View base) {
		super(base);
	}
}
