package uk.co.ixravio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ServerOption;
import uk.co.ixravio.widget.TextView;

/**
 * Spinner adapter showing each option's text. getItem returns the ServerOption itself, so
 * getSelectedItem can be cast to it. A null list shows no rows. Only keeps its arguments when
 * built, so it may be created off the UI thread.
 */
public class ServerOptionAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ServerOption> items;

    public ServerOptionAdapter(Context context, ArrayList<ServerOption> items) {
        this.context = context;
        this.items = items != null ? items : new ArrayList<ServerOption>();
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
        ((TextView) convertView).setText(items.get(position).getText());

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
