/*
 * Lists a parameter's history as rows of date, time and value. setData swaps in a new
 * ParameterStatistics object and redraws the list. getCount and getView read that object's history
 * list rather than the adapter's own items.
 */
package com.lorbefen.homegenieplus.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.data.ParameterStatistics;
import com.lorbefen.homegenieplus.data.StatValue;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ModuleActivityAdapter extends ArrayAdapter<StatValue>
{
    /**
     * Row source: its history list sets the row count.
     */
    private ParameterStatistics stats;

    public ModuleActivityAdapter(Context context, int resource) {
        super(context, resource);
        stats = new ParameterStatistics();
    }

    /**
     * history is the same list handed to super, so the two agree until setData replaces stats.
     */
    public ModuleActivityAdapter(Context context, int resource, ArrayList<StatValue> list) {
        super(context, resource, list);
        stats = new ParameterStatistics();
        stats.history = list;
    }

    public void setData(ParameterStatistics stat) {
        stats = stat;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return stats.history.size();
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = vi.inflate(R.layout.row_module_activity_item, null);
        }

        TextView whenField = convertView.findViewById(R.id.field_when);
        TextView timeField = convertView.findViewById(R.id.field_time);
        TextView valueField = convertView.findViewById(R.id.field_value);

        StatValue thestat = stats.history.get(index);
        whenField.setText(thestat.getPrettyDate());
        timeField.setText(thestat.getTime());

        // Shows two decimals, so 3.14159 becomes "3.14" and 0 becomes "0.00".
        DecimalFormat format = new DecimalFormat("0.00");
        valueField.setText(format.format(thestat.value));

        // A positive value is bold on no background; zero or a negative value is normal weight on
        // transparent grey. Both branches set both properties so a recycled row keeps no old
        // style.
        if (thestat.value > 0) {
            valueField.setTypeface(null, Typeface.BOLD);
            convertView.setBackgroundResource(0);
        }else{
            valueField.setTypeface(null, Typeface.NORMAL);
            convertView.setBackgroundResource(R.color.transparentGrey);
        }

        return convertView;
    }
}
