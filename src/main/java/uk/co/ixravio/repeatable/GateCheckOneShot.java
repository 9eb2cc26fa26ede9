/*
 * A single-use form header that captures a job number and a vehicle registration. getView inflates
 * the header layout and attaches watchers, which copy each field's text into this object on every
 * change. validate and getPostdata then read those copies. getView must therefore run, and the
 * user must type, before validation can pass.
 */
package uk.co.ixravio.repeatable;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.Postdata;

public class GateCheckOneShot extends FormItem {
    private static final long serialVersionUID = 456461448932468608L;

    /**
     * All three start null and stay null until their field is edited; crewId is not assigned
     * anywhere in this class.
     */
    private String vehicleRegNo, jobId, crewId;

    @Override
    public View getView(Context context) {
        // The view is inflated with no parent, so the caller attaches it.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.repeatable_gate_check_header, null);

        ((EditText) view.findViewById(R.id.etJobNumber)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the whole current text, not just the change, so typing "AB1" leaves "AB1"
                // and clearing the field leaves "".
                jobId = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ((EditText) view.findViewById(R.id.etVehicleReg)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                vehicleRegNo = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    @Override
    public boolean validate() {
        // A field never touched (null) and a field cleared ("") both fail, but a value of spaces
        // only passes.
        return (jobId != null && !jobId.equals("")) &&
                (vehicleRegNo != null && !vehicleRegNo.equals(""));
    }

    @Override
    public ArrayList<Postdata> getPostdata() {
        ArrayList<Postdata> list = new ArrayList<>();

        // Pairs go out in a fixed order: crewId, vehicleRegNo, jobId. Any of them may carry a null
        // value.
        list.add(new Postdata("crewId", crewId));
        list.add(new Postdata("vehicleRegNo", vehicleRegNo));
        list.add(new Postdata("jobId", jobId));

        return list;
    }

    @Override
    public String getName() {
        // This item has no name, so callers get null.
        return null;
    }
}
