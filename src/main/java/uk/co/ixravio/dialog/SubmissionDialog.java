package uk.co.ixravio.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import uk.co.ixravio.civeng.R;

/**
 * A dialog that only shows its layout and cannot be dismissed by the user. The code that shows it
 * must also dismiss it.
 */
public class SubmissionDialog extends DialogFragment
{

    private View rootView;

    public SubmissionDialog()
    {
    }

    public static SubmissionDialog newInstance(Bundle bundle)
    {
        SubmissionDialog submissiondialog = new SubmissionDialog();
        submissiondialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme);
        // With a null bundle, no arguments are set on the dialog.
        if (bundle != null)
        {
            submissiondialog.setArguments(bundle);
        }
        return submissiondialog;
    }

    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        super.onCreateView(layoutinflater, viewgroup, bundle);
        getDialog().requestWindowFeature(1);
        setCancelable(false);
        rootView = layoutinflater.inflate(R.layout.dialog_submission, viewgroup, false);
        return rootView;
    }


    public static abstract class OnUploadListener
    {

        public abstract void onUploadComplete(boolean flag);
    }

}
