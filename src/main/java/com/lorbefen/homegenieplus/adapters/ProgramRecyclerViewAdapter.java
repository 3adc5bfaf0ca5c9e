/*
 * Shows a group's programs in a RecyclerView, drawing entries whose Domain is UI.Separator with a
 * separator holder and all others with a Program holder. setData swaps in the list and group and
 * redraws every row. Each BaseHolder observes the Module it shows: binding registers it, recycling
 * unregisters it, and a change notice runs setModule again with the same module, so any override
 * of it runs again.
 */
package com.lorbefen.homegenieplus.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.widgets.Program;
import com.lorbefen.homegenieplus.adapters.widgets.ProgramSeparator;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ProgramRecyclerViewAdapter extends RecyclerView.Adapter<ProgramRecyclerViewAdapter.BaseHolder>
{
    /**
     * Starts empty so the count is 0 before setData; setData keeps the caller's list itself.
     */
    private ArrayList<Module> programs = new ArrayList<>();
    private Group group;

    @Override
    public int getItemViewType(int position)
    {
        // 0 stands for a separator and 1 for a program; onCreateViewHolder depends on this
        // mapping.
        return programs.get(position).Domain.equals("UI.Separator") ? 0 : 1;
    }

    @Override
    public int getItemCount()
    {
        return programs.size();
    }

    public void setData(ArrayList<Module> programs, Group group)
    {
        this.programs = programs;
        this.group = group;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull BaseHolder holder, int position)
    {
        holder.setModule(programs.get(position));
        holder.setGroup(group);
    }

    @Override
    public void onViewRecycled(@NonNull BaseHolder holder)
    {
        // A holder put aside (new data, or the list let go of its adapter) stops observing its
        // module; binding it again observes the module it then shows.
        holder.unsetModule();
    }

    @NonNull
    @Override
    public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        BaseHolder holder = null;
        // Any type other than 1 gets a separator holder.
        if (viewType == 1)
        {
            View viewItem = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_programs_list_item_header, parent, false);
            holder = new Program(viewItem);
        }
        else
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_program_separator, parent, false);
            holder = new ProgramSeparator(view);
        }

        return holder;
    }

    // ------------------------------------------------------------------------
    //      BaseHolder
    // ------------------------------------------------------------------------
    public static class BaseHolder extends RecyclerView.ViewHolder implements Observer
    {
        protected Module module;
        protected Group group;

        public BaseHolder(@NonNull View itemView)
        {
            super(itemView);
        }

        public void refreshActivityTime(TextView textView, ModuleParameter hgParam)
        {
            // Shows elapsed time only when the parameter has a value and its update time is at or
            // after the fixed cutoff; otherwise the text is cleared.
            if (hgParam != null
                    && hgParam.Value != null
                    && hgParam.UpdateTime.getTime() >= 98323860000L)
            {
                textView.setText(String.format("%s", Util.getElapsedTime(hgParam.UpdateTime)));
            }
            else
            {
                textView.setText("");
            }
        }

        public void runOnUiThread(Runnable action)
        {
            // Does nothing while no MainActivity instance exists.
            if (MainActivity.getInstance() != null)
            {
                MainActivity.getInstance().runOnUiThread(action);
            }
        }

        public void setGroup(Group group)
        {
            this.group = group;
        }

        public void setModule(Module module)
        {
            // Stops observing the previous module first, so a rebound holder observes only its
            // current one; a null module only stops observing.
            unsetModule();
            if (module != null)
            {
                this.module = module;
                this.module.addObserver(this);
            }
        }

        public void unsetModule()
        {
            if (this.module != null)
            {
                this.module.deleteObserver(this);
            }
        }

        /**
         * java.util.Observable calls this on the thread that notified, so UI work in subclasses
         * should go through runOnUiThread.
         */
        @Override
        public void update(Observable o, Object arg)
        {
            setModule((Module) o);
        }
    }
}
