package uk.co.ixravio.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ServerOption;

/**
 * Spinner adapter showing each option's text (ServerOption.toString). getItem returns the
 * ServerOption itself, so getSelectedItem can be cast to it. A null list shows no rows.
 */
public class ServerOptionAdapter extends ArrayAdapter<ServerOption> {

    public ServerOptionAdapter(Context context, ArrayList<ServerOption> items) {
        super(context, R.layout.spinneritem_simple, items != null ? items : new ArrayList<ServerOption>());
    }
}
