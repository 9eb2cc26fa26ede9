/*
 * Shows, read-only, the rows LWHomeScreen passed in its arguments. Each map becomes one list row
 * with its name, competence and expiry date values. The adapter reads the options field on every
 * call, so the list lives only in that field.
 */
package uk.co.ixravio.fragment.lwr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.widget.TextView;

public class LWQRCodeOptionView extends Fragment {
    /**
     * Shared with LWHomeScreen, which stores the ArrayList of HashMaps under this key.
     */
    public static final String OPTIONS_LIST_KEY = "OPTIONSLIST";
    private static final String NAME_KEY = "name";
    private static final String COMPETENCE_KEY = "competence";
    private static final String EXPIRYDATE = "expiryDate";
    /**
     * Kept so the adapter can inflate rows.
     */
    private LayoutInflater inflater;
    private ListView listView;
    public ArrayList<HashMap<String, String>> options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        // Unchecked cast; the arguments must hold the list under OPTIONS_LIST_KEY.
        options = (ArrayList<HashMap<String, String>>) getArguments().getSerializable(OPTIONS_LIST_KEY);
        View rootView = inflater.inflate(R.layout.lw_qrcode_option_view, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(new OptionListViewAdapter());
        return rootView;
    }

    private class OptionListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids do not tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only their text is reset.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.lw_qrcode_option_list_row, parent, false);
            }

            TextView employeeNameTv = (TextView) convertView.findViewById(R.id.employeeNameTv);
            TextView competenceTv = (TextView) convertView.findViewById(R.id.competenceNameTv);
            TextView expireDateTv = (TextView) convertView.findViewById(R.id.exprieDateTv);

            HashMap<String, String> map = options.get(position);
            // A key missing from the map sets null text.
            employeeNameTv.setText(map.get(NAME_KEY));
            competenceTv.setText(map.get(COMPETENCE_KEY));
            expireDateTv.setText(map.get(EXPIRYDATE));
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so rows cannot be clicked or selected.
            return false;
        }
    }
}
