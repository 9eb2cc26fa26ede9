/*
 * Hosts a RepeatingItemForm fragment, passing on the item list and server page it was launched
 * with. It finishes with RESULT_OK and no data when the form reports a submission.
 */
package uk.co.ixravio.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.fragment.RepeatingItemForm;
import uk.co.ixravio.repeatable.FormItem;

public class RepeatableFormItemActivity extends AppCompatActivity {
    /**
     * Keys this activity is launched with; their values are copied to the fragment under
     * RepeatingItemForm's own keys.
     */
    public static final String ARG_ITEMS = "_items", ARG_SERVER_PAGE = "_serverPage";

    private String serverPage = null;
    private ArrayList<FormItem> items = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            // Unchecked cast of the serialized list; when an extra is absent its field stays null,
            // and null is handed to the fragment.
            items = (ArrayList<FormItem>) extras.get(ARG_ITEMS);
            serverPage = extras.getString(ARG_SERVER_PAGE);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        Bundle args = new Bundle();
        // Keys the fragment reads its arguments by; its ARG_ITEMS differs from this activity's.
        args.putString(RepeatingItemForm.ARG_SERVER_PAGE, serverPage);
        args.putSerializable(RepeatingItemForm.ARG_ITEMS, items);

        RepeatingItemForm itemForm = new RepeatingItemForm();
        itemForm.setArguments(args);
        // Submitting the form ends this activity with RESULT_OK and no data.
        itemForm.setOnSubmissionListener(new RepeatingItemForm.OnSubmissionListener() {
            @Override
            public void onSubmit() {
                returnToParent(RESULT_OK, null);
            }
        });

        // replace rather than add, so the container holds only this form.
        transaction.replace(R.id.container, itemForm);
        transaction.commit();
    }

    /**
     * Sets the result on the parent activity when embedded in one, otherwise on itself, then
     * finishes.
     */
    private void returnToParent(int resultCode, Intent intent) {
        if (getParent() == null)
            setResult(resultCode, intent);
        else
            getParent().setResult(resultCode, intent);

        finish();
    }
}
