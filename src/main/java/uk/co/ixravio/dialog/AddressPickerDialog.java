/*
 * Turns each Address into a display string before the base dialog builds its view, and maps a
 * tapped row back to the Address at the same index. Both directions re-read the same argument
 * list, so the rows and the addresses stay in step as long as that list is not changed in between.
 */
package uk.co.ixravio.dialog;

import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import uk.co.ixravio.helper.AddressHelper;

/**
 * Lists the addresses passed under "_addresses" (a parcelable list of Address), each as one
 * line, in a SimpleOptionDialog and reports the tapped one, then closes.
 */
public class AddressPickerDialog extends SimpleOptionDialog {

    private static final String ARG_ADDRESSES = "_addresses";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<String> lines = new ArrayList<>();
        for (Address address : getAddresses()) {
            lines.add(AddressHelper.formatAddress(address, ", "));
        }
        // Written into the arguments before super.onCreateView runs, so the list is in place when
        // the base class builds its rows.
        getArguments().putSerializable(ARG_ITEM_LIST, lines);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private ArrayList<Address> getAddresses() {
        // A missing bundle or key gives an empty list, so the dialog shows no rows instead of
        // failing.
        ArrayList<Address> addresses = getArguments() != null ? getArguments().<Address>getParcelableArrayList(ARG_ADDRESSES) : null;
        return addresses != null ? addresses : new ArrayList<Address>();
    }

    public void setOnAddressSelectedListener(final OnAddressSelectedListener listener) {
        setOnOptionSelectedListener(new OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int pos, String item) {
                // pos indexes the freshly read address list; the lines were built from it in
                // order, so row 2 gives the third Address.
                listener.onAddressSelected(getAddresses().get(pos));
            }
        });
    }

    public static abstract class OnAddressSelectedListener {
        public abstract void onAddressSelected(Address address);
    }
}
