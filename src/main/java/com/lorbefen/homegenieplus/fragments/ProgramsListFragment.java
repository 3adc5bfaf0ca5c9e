/*
 * Fills a ListView straight from HomeGenieManager's program list, through an adapter that reads
 * the list on every call instead of keeping its own copy. Each row shows the name and either the
 * run state or the last error. A tap is forwarded to the host when it implements
 * ProgramSelectedListener. onResume refreshes the rows and sets up the shared button, and it
 * expects a ProgramListActivity host.
 */
package com.lorbefen.homegenieplus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenieplus.ProgramEditorActivity;
import com.lorbefen.homegenieplus.ProgramListActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.utility.SharedActionButtonHelper;

/**
 * Lists the programs of HomeGenieManager with their status, or their last error if any. A tap hands the program to
 * the host's ProgramSelectedListener; the shared button opens the editor on a new program.
 */
public class ProgramsListFragment extends Fragment {

    /**
     * Implemented by the host activity; when the host does not implement it, taps do nothing.
     */
    public interface ProgramSelectedListener {
        void onProgramItemSelected(ProgramScript program);
    }

    private BaseAdapter programsAdapter;

    public ProgramsListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_programs_list, container, false);

        // The manager's list is read on every call, because loading the configuration replaces it.
        programsAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return HomeGenieManager.getInstance().getPrograms().size();
            }

            @Override
            public ProgramScript getItem(int position) {
                return HomeGenieManager.getInstance().getPrograms().get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position serves as the id; rows are not tracked by identity.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused through convertView. Both text views are set on every call, so
                // nothing from the previous program stays in a reused row.
                View row = convertView != null ? convertView : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
                ProgramScript program = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(program.getProgramName());
                // Checks run in order. Any error text replaces the status; otherwise running beats
                // enabled, so a disabled program that is running still shows as running.
                String status = program.isRunning ? getString(R.string.programs_status_running)
                        : program.isEnabled() ? getString(R.string.programs_status_idle)
                        : getString(R.string.programs_status_disabled);
                ((TextView) row.findViewById(android.R.id.text2)).setText(program.getProgramError().isEmpty()
                        ? status : getString(R.string.programs_status_error, program.getProgramError()));
                return row;
            }
        };
        ListView programsList = view.findViewById(R.id.programs_list);
        programsList.setAdapter(programsAdapter);
        programsList.setOnItemClickListener((parent, itemView, position, id) -> {
            // The tapped program is read from the manager's list again at tap time, not through
            // the adapter.
            if (getActivity() instanceof ProgramSelectedListener) {
                ((ProgramSelectedListener) getActivity()).onProgramItemSelected(HomeGenieManager.getInstance().getPrograms().get(position));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Programs may have been added or renamed in the editor.
        programsAdapter.notifyDataSetChanged();

        // The cast assumes a ProgramListActivity host; any other host throws a ClassCastException
        // here.
        SharedActionButtonHelper sharedActionButton = ((ProgramListActivity) getActivity()).getSharedActionButton();
        sharedActionButton.changeSkin(R.drawable.ic_add_white_36dp, R.attr.colorAccent);
        sharedActionButton.setOnClickListener(v -> startActivity(new Intent(getContext(), ProgramEditorActivity.class)));
        sharedActionButton.showFloatingButton();
    }

}
