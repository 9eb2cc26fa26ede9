/*
 * Entry screen for NFC work. The storeroom button and the menu item open the register screen. The
 * site button starts NFCReaderActivity for a result. An OK result for request 999 opens the
 * NFCActivity screen with the asset id taken from that result.
 */
package uk.co.ixravio.fragment.nfc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.NFCReaderActivity;
import uk.co.ixravio.civeng.R;

public class NFCStart extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_nfc_home, container, false);

        rootView.findViewById(R.id.btnStoreroom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_NFC_REGISTER, null);
            }
        });

        rootView.findViewById(R.id.btnSite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NFCReaderActivity.class);
                // Request code 999 is matched in onActivityResult.
                startActivityForResult(intent, 999);
            }
        });

        // With hasOptionsMenu false, the fragment's onCreateOptionsMenu is not called, so its menu
        // item is not added.
        setHasOptionsMenu(false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = new Bundle();
            // A missing "result_id" gives -1, which NFCActivity treats as no asset and goes back.
            bundle.putInt(NFCActivity.ARG_ASSET_ID, data.getIntExtra("result_id", -1));

            ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_NFC_ACTIVITES, bundle);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_nfc_home, menu);

        // The menu item leads to the same register screen as the storeroom button.
        MenuItem nfcMenu = menu.findItem(R.id.action_nfc);
        nfcMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_NFC_REGISTER, null);
                return true;
            }
        });
    }
}
