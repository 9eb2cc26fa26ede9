package uk.co.ixravio.dialog;

import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.helper.AddressHelper;
import uk.co.ixravio.widget.TextView;

/**
 * Lists the addresses passed under "_addresses" (a parcelable list of Address) and reports the
 * tapped one, then closes. Uses the dialog_simple_options layout with listitem_simple_option rows.
 */
public class AddressPickerDialog extends DialogFragment {

    private static final String ARG_ADDRESSES = "_addresses";

    private ArrayList<Address> items = new ArrayList<>();

    private LayoutInflater inflater;

    private OnAddressSelectedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.inflater = inflater;

        if (getArguments() != null && getArguments().containsKey(ARG_ADDRESSES)) {
            ArrayList<Address> addresses = getArguments().getParcelableArrayList(ARG_ADDRESSES);
            if (addresses != null) items = addresses;
        }

        View v = inflater.inflate(R.layout.dialog_simple_options, container, false);

        ListView lvItems = (ListView) v.findViewById(R.id.lvItems);
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);

        lvItems.setAdapter(new AddressAdapter());

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (listener != null) listener.onAddressSelected(items.get(i));

                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }

    public void setOnAddressSelectedListener(OnAddressSelectedListener listener) {
        this.listener = listener;
    }

    public static abstract class OnAddressSelectedListener {
        public abstract void onAddressSelected(Address address);
    }

    private class AddressAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // The row layout's root must be the custom TextView, because it is cast here.
                view = inflater.inflate(R.layout.listitem_simple_option, viewGroup, false);
            }

            ((TextView) view).setText(AddressHelper.formatAddress(items.get(i), ", "));

            return view;
        }
    }
}
