package uk.co.ixravio.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import uk.co.ixravio.civeng.R;

/**
 * Spinner adapter showing plain strings; getItem returns the String. A null list shows no rows.
 */
public class SimpleSpinnerAdapter extends ArrayAdapter<String> {

    public SimpleSpinnerAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.spinneritem_simple, items != null ? items : new ArrayList<String>());
    }
}
