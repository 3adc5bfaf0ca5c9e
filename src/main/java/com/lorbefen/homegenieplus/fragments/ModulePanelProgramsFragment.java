/*
 * Builds the programs panel for one module. For each ModuleProgram that
 * HomeGenieHelper.getModulePrograms returns for the module and the optional program, it adds a
 * header row followed by that program's option rows, sorted by tag. Schedule rows toggle whether
 * the module is in the schedule's interval or module event list. Slider and text rows read and
 * write module parameters named "Program.<id>.Options.<tag>". The whole programs section is hidden
 * when no programs match. The view is built once, and the module is looked up again from saved
 * state on recreation.
 */
package com.lorbefen.homegenieplus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenie.core.scheduler.EventSchedule;
import com.lorbefen.homegenie.core.scheduler.IntervalEventInstance;
import com.lorbefen.homegenie.core.scheduler.ModuleEventInstance;
import com.lorbefen.homegenie.core.scheduler.ModuleReferenceList;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.holders.ProgramSliderViewHolder;
import com.lorbefen.homegenieplus.adapters.holders.ProgramTextViewHolder;
import com.lorbefen.homegenieplus.data.ModuleProgram;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModulePanelProgramsFragment extends ModuleFragment {

    private View rootView;
    /**
     * Passed with the module to getModulePrograms, so it has to be set through setProgram before
     * the view is built to have any effect.
     */
    private ProgramScript program;

    public ModulePanelProgramsFragment() {
        if (MainActivity.getInstance() != null)
            setDialogTitle(MainActivity.getInstance().getString(R.string.panel_programs));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            Module sm = (Module)savedInstanceState.getSerializable("module");
            module = HomeGenieManager.getInstance().getModule(sm.getProviderId(), sm.Domain, sm.Address);
        }

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_module_panel_programs, container, false);

            LinearLayout programsContainer = rootView.findViewById(R.id.programs_options);
            ArrayList<ModuleProgram> modulePrograms = HomeGenieHelper.getModulePrograms(module, program);
            for (ModuleProgram moduleProgram : modulePrograms) {

                // Rows are gathered per program so they can be sorted before being added under
                // that program's header.
                final List<View> programOptions = new ArrayList<>();

                for (final EventSchedule schedule : moduleProgram.schedules) {

                    String title = schedule.getItemTitle();
                    String description = schedule.getItemDescription();
                    ModuleReferenceList items = null;

                    // Only interval and module event schedules get a row. For any other type,
                    // items stays null and the schedule is skipped.
                    if (schedule.getType() == IntervalEventInstance.class) {

                        items = schedule.getEvent(IntervalEventInstance.class);
                        // An empty schedule title falls back to a default title chosen by event
                        // type.
                        title = schedule.getItemTitle().isEmpty() ? rootView.getContext().getString(R.string.program_schedule_interval_event_default_title) : title;

                    } else if (schedule.getType() == ModuleEventInstance.class) {

                        items = schedule.getEvent(ModuleEventInstance.class);
                        title = schedule.getItemTitle().isEmpty() ? rootView.getContext().getString(R.string.programs_schedule_module_event_default_title) : title;
                    }

                    if (items != null) {

                        final ModuleReferenceList is = items;

                        View tileView = inflater.inflate(R.layout.row_module_options_program_schedule, programsContainer, false);
                        ((TextView) tileView.findViewById(R.id.title)).setText(title);
                        TextView descriptionTextView = tileView.findViewById(R.id.description);
                        // An empty description hides its line so the row keeps no blank space.
                        if (description.isEmpty()) descriptionTextView.setVisibility(View.GONE);
                        else {
                            descriptionTextView.setText(description);
                            descriptionTextView.setVisibility(View.VISIBLE);
                        }

                        final CheckBox state = tileView.findViewById(R.id.checkbox);

                        tileView.setOnClickListener(v -> {

                            // A tap anywhere on the row flips the checkbox. The new state then
                            // decides whether the module is added to or removed from the list.
                            state.setChecked(!state.isChecked());

                            if (state.isChecked()) {
                                is.addModuleReference(module);
                            } else {
                                is.removeModuleReference(module);
                            }

                            // The changed list is written back into the schedule after every
                            // toggle.
                            schedule.setEvent(is);

                        });

                        // The initial state comes from whether the module is in the list. Setting
                        // it does not go through the row's click listener, so the list is not
                        // changed here.
                        if (is.getModules().contains(module)) {
                            state.setChecked(true);
                        } else {
                            state.setChecked(false);
                        }

                        // The tag is the order that Util.parseIndexItem reads from the raw
                        // schedule title, not from the default title. The sort below uses it.
                        tileView.setTag(Util.parseIndexItem(schedule.getItemTitle()).order);
                        programOptions.add(tileView);
                    }
                }

                for (ProgramScript.ProgramComponent component : moduleProgram.components) {

                    if (component.type == ProgramScript.ProgramComponentType.Slider) {

                        // For example, program id 12 and tag "Level" give
                        // "Program.12.Options.Level". The slider and text branches build the same
                        // path.
                        final String optionPath = "Program." + moduleProgram.program.getId() + ".Options." + component.tag;

                        ProgramSliderViewHolder tileView = new ProgramSliderViewHolder(rootView.getContext(), component, new ProgramSliderViewHolder.ProgramComponentValueHandler() {

                            @Override
                            public void setValue(Serializable value) {
                                // Values are always stored as strings through String.valueOf.
                                module.setParameter(optionPath, String.valueOf(value));
                            }

                            @Override
                            public Double getValue() {
                                // Returns null when the module has no such parameter, otherwise
                                // the parameter's decimal value.
                                return module.getParameter(optionPath) != null ? module.getParameter(optionPath).getDecimalValue() : null;
                            }
                        });

                        programOptions.add(tileView.getView());

                    } else if (component.type == ProgramScript.ProgramComponentType.Text) {

                        final String optionPath = "Program." + moduleProgram.program.getId() + ".Options." + component.tag;

                        ProgramTextViewHolder tileView = new ProgramTextViewHolder(rootView.getContext(), component, new ProgramSliderViewHolder.ProgramComponentValueHandler() {

                            @Override
                            public Serializable getValue() {
                                // Text rows get the parameter's raw value rather than a decimal,
                                // or null when the parameter is missing.
                                return module.getParameter(optionPath) != null ? module.getParameter(optionPath).getValue() : null;
                            }

                            @Override
                            public void setValue(Serializable value) {
                                module.setParameter(optionPath, String.valueOf(value));

                            }
                        });

                        programOptions.add(tileView.getView());
                    }
                }

                // add program header to program view
                View programView = inflater.inflate(R.layout.row_module_options_program_title, programsContainer, false);
                ((TextView) programView.findViewById(R.id.title)).setText(moduleProgram.program.getProgramName());

                // The header goes in before the sorted rows, so each program's options follow its
                // own header.
                programsContainer.addView(programView);

                // sort components
                Collections.sort(programOptions, (o1, o2) -> {
                    // A row with no tag compares as an empty string, which sorts before any
                    // non-empty tag.
                    String f1 = o1.getTag() != null ? o1.getTag().toString() : "";
                    String f2 = o2.getTag() != null ? o2.getTag().toString() : "";

                    // Tags are compared as text, with numbers padded to one width so that an order
                    // of "9" sorts before "10".
                    if (f1.matches("\\d{1,18}")) f1 = "000000000000000000".substring(f1.length()) + f1;
                    // For example, "9" becomes "000000000000000009" and "10" becomes
                    // "000000000000000010". Tags that are not all digits, or are longer than 18
                    // digits, are compared unchanged as plain text.
                    if (f2.matches("\\d{1,18}")) f2 = "000000000000000000".substring(f2.length()) + f2;
                    return f1.compareTo(f2);
                });

                // add components
                for (View v : programOptions) {
                    programsContainer.addView(v);
                }
            }

            // With no programs for this module, the whole programs container is hidden.
            if (modulePrograms.size() == 0) {
                rootView.findViewById(R.id.container_programs).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.container_programs).setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("module", module);
    }


    /// --- SETTERS --- ///

    @Override
    public void setModule(Module m) {
        this.module = m;
        // A non-null module replaces the constructor's generic title with the module's display
        // name. A null module leaves the title as it was.
        if (m != null) setDialogTitle(m.getDisplayName());
    }

    /**
     * Must be called before the view is created, because the program is read only while the rows
     * are built.
     */
    public void setProgram(ProgramScript p) {
        this.program = p;
    }

}
