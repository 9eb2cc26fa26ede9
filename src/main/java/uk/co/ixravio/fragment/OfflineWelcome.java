/*
 * Shows an offline notice whose continue button opens PhotoActivity in offline mode, then saves
 * the returned photo to the local upload queue instead of sending it. The activity result carries
 * the image reference and job details as string extras. These are wrapped in a single Postphoto
 * inside a new queue item.
 */
package uk.co.ixravio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.network.Postphoto;
import uk.co.ixravio.data.network.UploadQueueItem;

public class OfflineWelcome extends Fragment {
    private DbContext dbc;
    private View v;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.fragment_offline_notice, container, false);

        dbc = new DbContext(getActivity());

        v.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhotoActivity.class);
                // The _offline extra is read by PhotoActivity; this fragment only consumes the
                // result it returns.
                intent.putExtra("_offline", true);
                // The request code must match the check in onActivityResult.
                startActivityForResult(intent, FragmentHolder.REQUEST_CODE_PHOTO_ACTIVITY);
            }
        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, and any result other than RESULT_OK such as a cancel, are ignored
        // and save nothing.
        if (requestCode == FragmentHolder.REQUEST_CODE_PHOTO_ACTIVITY) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The script name is empty here, and no date is set on the item; it holds only
                    // the photo and the job number.
                    UploadQueueItem queueItem = new UploadQueueItem("");

                    String imageUri = data.getStringExtra("_imageUri");
                    String jobClient = data.getStringExtra("_jobClient");
                    String jobNumber = data.getStringExtra("_jobNumber");
                    String photoType = data.getStringExtra("_photoType");
                    String comment = data.getStringExtra("_comment");

                    queueItem.addItem(new Postphoto(imageUri, jobClient, jobNumber, photoType, comment));
                    queueItem.setJobNumber(jobNumber);

                    dbc.addUploadQueue(queueItem);

                    Toast.makeText(getActivity(), "Saved photograph, it will be uploaded when you next have internet connectivity.", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }
}
