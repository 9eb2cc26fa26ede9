/*
 * Shows a fixed submission layout in a dialog with no title that the user cannot cancel.
 * newInstance attaches the given bundle as arguments only when it is non-null, and nothing in this
 * dialog reads them.
 */
package uk.co.ixravio.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import uk.co.ixravio.civeng.R;

public class SubmissionDialog extends DialogFragment
{

    private View rootView;

    public SubmissionDialog()
    {
    }

    public static SubmissionDialog newInstance(Bundle bundle)
    {
        SubmissionDialog dialog = new SubmissionDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme);
        // A null bundle leaves the arguments unset, so getArguments() returns null.
        if (bundle != null)
        {
            dialog.setArguments(bundle);
        }
        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set inside onCreateView, so it applies each time the view is created.
        setCancelable(false);
        rootView = inflater.inflate(R.layout.dialog_submission, container, false);
        return rootView;
    }


    public static abstract class OnUploadListener
    {

        public abstract void onUploadComplete(boolean success);
    }

}
