/*
 * Collects two photos for a gate check and submits them together. Each option button starts
 * PhotoActivity with request code 1 or 2, and onActivityResult stores the returned photo in slot 0
 * or 1 of photodata. Submit requires both slots, wraps them in one UploadQueueItem and sends it on
 * a worker thread, adding it to the local upload queue when offline or when sending fails. The
 * listener turns the outcome into a toast, and after an online send attempt the fragment navigates
 * back.
 */
package uk.co.ixravio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.data.network.Postphoto;
import uk.co.ixravio.data.network.UploadQueueItem;
import uk.co.ixravio.dialog.SubmissionDialog;

public class FinalGateCheck extends Fragment {
	
	private View v;
	
	private Button btnCancel, btnSubmit, btnOption1, btnOption2;
	
	private ConnectionHelper connectionHelper;
	private DbContext dbc;
	private SubmissionDialog dialog;
	private Handler handler;
	
	/**
	 * Slot 0 holds the photo from option 1 and slot 1 the photo from option 2; a null slot means
	 * that photo has not been taken yet.
	 */
	private Postphoto[] photodata = new Postphoto[2];
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		handler = new Handler();
		connectionHelper = new ConnectionHelper(getActivity());
		dbc = new DbContext(getActivity());
		
		v = inflater.inflate(R.layout.fragment_gate_photos, container, false);
		
		btnOption1 = (Button) v.findViewById(R.id.btnOption1);
		btnOption1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getActivity(), PhotoActivity.class);
				i.putExtra("_jobNumber", "");
				i.putExtra("_jobClient", "-1");
				i.putExtra("_photoType", "999");
				// The request code picks the slot: 1 here fills photodata[0] when the result comes
				// back.
				startActivityForResult(i, 1);
			}
		});
		
		btnOption2 = (Button) v.findViewById(R.id.btnOption2);
		btnOption2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getActivity(), PhotoActivity.class);
				i.putExtra("_jobNumber", "");
				i.putExtra("_jobClient", "-1");
				i.putExtra("_photoType", "999");
				// Request code 2 fills photodata[1] when the result comes back.
				startActivityForResult(i, 2);
			}
		});
		
		btnCancel = (Button) v.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Confirmation is asked only when at least one photo would be discarded; with none
				// taken, back navigation happens at once.
				if(photodata[0] != null || photodata[1] != null) {				
					new AlertDialog.Builder(getActivity())
		            .setTitle("Are you sure?")
		            .setMessage("All data submitted to this form will be lost.")
		            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
		            {
		            	@Override
		                public void onClick(DialogInterface dialog, int which) {
		            		dialog.dismiss();
		            		getActivity().onBackPressed();
		                }
		            })
		            .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
		            {
		            	@Override
		                public void onClick(DialogInterface dialog, int which) {
		            		dialog.dismiss();
		                }
		            }).create().show();
				} else {
					getActivity().onBackPressed();
				}
			}
		});
		
		btnSubmit = (Button) v.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both photos are required, so a partial submission is never sent.
				if(photodata[0] == null || photodata[1] == null) {
					new AlertDialog.Builder(getActivity())
			            .setTitle("Error")
			            .setMessage("Please provide both photographs before submitting")
			            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
			            {
			            	@Override
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                }
			            }).create().show();
				} else {
					UploadQueueItem queueItem = new UploadQueueItem("");					
					queueItem.addItem(photodata[0]);
					queueItem.addItem(photodata[1]);
					
					sendQueueItem(queueItem, new SubmissionDialog.OnUploadListener() {
	            		
	            		@Override
	            		public void onUploadComplete(boolean success) {
	            			String messageFail = getString(R.string.generic_submission_delayed);
	                		// A failed or offline send shows the delayed-submission text, since
	                		// the item has then been added to the upload queue.
	                		String message = success?getString(R.string.generic_submission_success):messageFail;
	            			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	            		}
	            	});
				}
			}
		});
		
		return v;
	}
	
/**
 * Sends the item now or keeps it in the local upload queue; the listener gets true only for a
 * successful send or for the debug page.
 */
private void sendQueueItem(final UploadQueueItem queueItem, final SubmissionDialog.OnUploadListener listener) {
        // The debug page only reports success; nothing is sent or queued.
        if(queueItem.getServerPage().equals("_DEBUG") && listener != null) {
            listener.onUploadComplete(true);
            return;
        }

        //If no network, add item to queue and exit
        if(!ConnectionHelper.isNetworkAvailable(getActivity())) {
            // Offline, the item is queued without showing the submission dialog, and unlike the
            // online path the screen is not left.
            dbc.addUploadQueue(queueItem);

            if(listener != null) {
                listener.onUploadComplete(false);
            }
            return;
        }

        showSubmissionDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sentInternal = false;
                try {
                    // Any exception counts as a failed send, so the item is queued below instead
                    // of being lost.
                    sentInternal = connectionHelper.sendQueueItem(queueItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Queuing runs on the worker thread, before the main thread is told the result.
                if(!sentInternal) {
                    dbc.addUploadQueue(queueItem);
                }

                final boolean successClone = sentInternal;
                // The listener, the dialog and the navigation are UI work, so they are posted to
                // the main-thread handler created in onCreateView.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    	if(listener != null) {
                    		listener.onUploadComplete(successClone);
                    	}
                        dismissSubmissionDialog();
                		getActivity().onBackPressed();
                    }
                });
            }
        }).start();
    }

    private void showSubmissionDialog() {
        // A dialog left from an earlier submission is dismissed first; an error while dismissing
        // it is only logged.
        if(dialog != null) {
            try {
                dialog.dismiss();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        dialog = SubmissionDialog.newInstance(null);
        dialog.show(getChildFragmentManager(), "_SUBMISSIONDIALOG");
    }

    private void dismissSubmissionDialog() {
        // Must follow showSubmissionDialog, which is what assigns dialog.
        dialog.dismiss();
    }
	
	@Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder)getActivity()).setTitle("Gate Check", null);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// A cancelled capture leaves the slot as it was, so an earlier photo is kept.
		if(resultCode == Activity.RESULT_OK) {
			String imageUri = data.getExtras().getString("_imageUri");			
			String photoType = data.getExtras().getString("_photoType");
			String comment = data.getExtras().getString("_comment");
			Postphoto postphoto = new Postphoto(imageUri, "-1", "", photoType, comment);
			// Request code 1 maps to index 0 and request code 2 to index 1.
			photodata[requestCode-1] = postphoto;
		}	
	}
	
}
