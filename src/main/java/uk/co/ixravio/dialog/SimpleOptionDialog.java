/*
 * Shows a list of strings for the user to pick from and returns the chosen position and text to a
 * listener. newInstance packs the list into the argument bundle. onCreateView reads it back along
 * with an optional title, then binds an inner adapter that draws each string as a row. Tapping a
 * row reports it and dismisses; Cancel dismisses without a callback.
 */
package uk.co.ixravio.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.widget.TextView;

public class SimpleOptionDialog extends DialogFragment {
    
    private ListView lvItems;
    private Button btnCancel;
    
    private OptionAdapter adapter;
    
    private View v;
    
    /**
     * Empty unless the arguments hold a list, in which case the dialog opens with no rows.
     */
    private ArrayList<String> items = new ArrayList<>();
    /**
     * Kept from onCreateView so the adapter can inflate rows later.
     */
    private LayoutInflater inflater;
    
    private OnOptionSelectedListener listener;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
    
        this.inflater = inflater;
    
        if (getArguments() != null) {
            // A title key in the arguments shows a window title. Otherwise the title bar is
            // removed, which must happen before the view is added.
            if (getArguments().containsKey(ARG_DIALOG_TITLE)) {
                getDialog().setTitle(getArguments().getString(ARG_DIALOG_TITLE));
            } else {
                getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            }

            if (getArguments().containsKey(ARG_ITEM_LIST)) {
                // This is an unchecked cast, so the list must have been stored as an ArrayList of
                // String, as newInstance does.
                items = (ArrayList<String>) getArguments().getSerializable(ARG_ITEM_LIST);
            }
        }
        
        v = inflater.inflate(R.layout.dialog_simple_options, container, false);
        
        lvItems = (ListView) v.findViewById(R.id.lvItems);
        btnCancel = (Button) v.findViewById(R.id.btnCancel);
    
        adapter = new OptionAdapter();
    
        lvItems.setAdapter(adapter);
    
        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position and the string come from the same items list the adapter draws.
                if (listener != null) listener.onOptionSelected(i, items.get(i));
            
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
    
    public void setOnOptionSelectedListener(OnOptionSelectedListener onOptionSelectedListener) {
        this.listener = onOptionSelectedListener;
    }
    
    public static abstract class OnOptionSelectedListener {
        public abstract void onOptionSelected(int pos, String item);
    }
    
    private class OptionAdapter extends BaseAdapter {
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
                view = inflater.inflate(R.layout.listitem_simple_option, viewGroup, false);
            }
            
            ((TextView) view).setText(items.get(i));
            
            return view;
        }
    }
    
    /**
     * Either argument may be null. When items is given, the caller's bundle is written into rather
     * than copied.
     */
    public static SimpleOptionDialog newInstance(@Nullable Bundle args, @Nullable ArrayList<String> items) {
        SimpleOptionDialog optionDialog = new SimpleOptionDialog();

        // Normal style: onCreateView keeps or removes the title depending on the arguments.
        optionDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
        
        if (items != null) {
            // A fresh bundle is made only when there is a list to store. With both arguments null,
            // the fragment gets null arguments and shows an empty list.
            if (args == null) args = new Bundle();
            args.putSerializable(ARG_ITEM_LIST, items);
        }
        optionDialog.setArguments(args);
        
        return optionDialog;
    }
    
    public static final String ARG_DIALOG_TITLE = "_dialogTitle";
    /**
     * Key under which the item list is stored as a Serializable.
     */
    public static final String ARG_ITEM_LIST = "_dialogList";
    
}
