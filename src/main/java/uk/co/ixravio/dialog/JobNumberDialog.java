/*
 * Asks the user for a job number in a single text field and passes it to a registered listener.
 * Submit does nothing while the field is empty; otherwise it calls the listener, if one is set,
 * and closes. Cancel closes without calling the listener.
 */
package uk.co.ixravio.dialog;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import uk.co.ixravio.civeng.R;

public class JobNumberDialog extends DialogFragment
{
    private View rootView;
    private Button btnSubmit;
    private Button btnCancel;

    private EditText etJobNumber;

    private OnJobNumberSubmittedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dialog_job_number, container, false);

        getDialog().setTitle(getString(R.string.jobnum_title));

        etJobNumber = (EditText) rootView.findViewById(R.id.etJobNumber);
        // Shows a phone-style keypad; the entered text is still read back as a plain string.
        etJobNumber.setRawInputType(InputType.TYPE_CLASS_PHONE);

        btnSubmit = (Button) rootView.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only an exactly empty field blocks submit, so text made only of spaces is passed
                // on.
                if (!etJobNumber.getText().toString().equals(""))
                {
                    if(listener != null)
                    {
                        listener.onSubmitted(etJobNumber.getText().toString());
                    }
                    // Closes even when no listener is registered, in which case the entered number
                    // is dropped.
                    dismiss();
                }
            }
        });

        btnCancel = (Button) rootView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return rootView;
    }

    public void setOnJobNumberSubmittedListener(OnJobNumberSubmittedListener listener)
    {
        this.listener = listener;
    }

    /**
     * Applies the dialog theme and sets the arguments only when args is non-null. A null args
     * leaves the fragment without arguments.
     */
    public static JobNumberDialog newInstance(Bundle args)
    {
        JobNumberDialog fragment = new JobNumberDialog();
        fragment.setStyle(R.style.DialogTheme, R.style.DialogTheme);
        if(args != null)fragment.setArguments(args);
        return fragment;
    }

    /**
     * Callback that receives the submitted text exactly as typed.
     */
    public static abstract class OnJobNumberSubmittedListener
    {
        public abstract void onSubmitted(String jobNumber);
    }
}
