package uk.co.ixravio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.widget.TextView;

/**
 * Spinner adapter for a list of strings. getItem returns the string; positions follow the list
 * order, which callers rely on.
 */
public class SimpleSpinnerAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> items;

    public SimpleSpinnerAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items != null ? items : new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.spinneritem_simple, parent, false);
        }

        // The row layout's root must be this TextView class, or the cast throws.
        ((TextView) convertView).setText(items.get(position));

        return convertView;
    }

    /**
     * Drop-down rows use the same layout as the closed spinner.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
