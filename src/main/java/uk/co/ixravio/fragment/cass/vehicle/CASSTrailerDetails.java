/*
 * Collects a CASS ID and a trailer type, posts them to a server on a background thread, stores the
 * returned trailer id in report data and moves on to the trailer condition check. The trailer type
 * comes from a ServerOptionDialog: its text fills tvTrailerType and its value goes into
 * selectedTrailerTypeID. Next runs validateForm, shows a SubmissionDialog and starts the post. All
 * UI work after the post goes back through the handler created in onCreateView.
 */
package uk.co.ixravio.fragment.cass.vehicle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.data.network.ServerOption;
import uk.co.ixravio.dialog.ServerOptionDialog;
import uk.co.ixravio.dialog.SubmissionDialog;
import uk.co.ixravio.widget.TextView;

public class CASSTrailerDetails extends Fragment
{
	/**
	 * Taken from the arguments and forwarded unchanged to the next screen; getInt without a
	 * default leaves zero when a key is absent.
	 */
	private int reportID;
	private int preScreen;
	private ConnectionHelper connnectionHelper;
	private DbContext dbContext;
	private ArrayList<ServerOption> trailerTypeOption;

	private EditText etCassID;
	private TextView tvTrailerType;
	private String selectedTrailerTypeID;
	private SubmissionDialog submissionDialog;
	private Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		connnectionHelper = new ConnectionHelper(this.getActivity());
		dbContext = new DbContext(getActivity());

		View view = inflater.inflate(R.layout.fragment_layout_cass_trailer_details, container, false);

		etCassID = (EditText) view.findViewById(R.id.etCassID);
		tvTrailerType = (TextView) view.findViewById(R.id.tvTrailerType);
		// Created on the UI thread, so runnables posted from the submit thread run there.
		handler = new Handler();


		if(getArguments() != null)
		{
			reportID = getArguments().getInt("_reportId");
			preScreen = getArguments().getInt("_screen_type");
		}

		tvTrailerType.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Bundle args = new Bundle();
				args.putString("_title", "Select Trailer type");
				args.putSerializable("_optionType", trailerTypeOption);
				args.putString("_optionType", "proc_Get_TrailerType");

				args.putStringArray("_postdata", null);

				ServerOptionDialog soDialog = new ServerOptionDialog();
				soDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
				soDialog.setArguments(args);
				soDialog.setOnServerOptionSelectedListener(new ServerOptionDialog.OnServerOptionSelectedListener()
				{
					@Override
					public void onServerOptionSelected(ServerOption selectedOption)
					{
						// The list is created on the first pick and cleared on later ones, so it
						// holds only the latest selection.
						if(trailerTypeOption == null)
						{
							trailerTypeOption = new ArrayList<>();
						}
						else
						{
							trailerTypeOption.clear();
						}

						trailerTypeOption.add(selectedOption);
						tvTrailerType.setText(selectedOption.getText());
						selectedTrailerTypeID = selectedOption.getValue();
					}
				});
				soDialog.show(getChildFragmentManager(), "_SERVEROPTDIALOG");
			}
		});


		view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				submitForm();
			}
		});

		return view;
	}

	private boolean validateForm()
	{
		// Checks run in order, and only the first failure is reported. The trailer type counts as
		// chosen once the label has any text.
		if(etCassID.getText().length() == 0)
		{
			AlertDialog popup = new AlertDialog.Builder(getActivity())
					.setTitle("Error")
					.setMessage("Please enter CASS ID first")
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					})
					.create();

			popup.show();

			return false;
		}
		if(tvTrailerType.getText().length() == 0)
		{
			AlertDialog popup = new AlertDialog.Builder(getActivity())
					.setTitle("Error")
					.setMessage("Please select trailer type first")
					.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					})
					.create();

			popup.show();

			return false;
		}

		return true;
	}

	private void submitForm()
	{
		if(validateForm() == true)
		{
			// The progress dialog is shown before the thread starts and is dismissed by whichever
			// runnable the thread posts.
			submissionDialog = new SubmissionDialog();
			submissionDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
			submissionDialog.show(getChildFragmentManager(), "_SUBMISSIONDIALOG");

			submitDataOnThread();
		}
	}

	private void submitDataOnThread()
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Five name/value pairs are sent. The CASS ID is read from the EditText when the
				// thread runs, not when Next is pressed.
				String[][] postData = new String[5][];
				int errorID = 0;

				postData[0] = new String[]{"isQueueable", "false"};
				postData[1] = new String[]{"updateScript", "insertTrailer.aspx"};
				postData[2] = new String[]{"trailerTypeid", selectedTrailerTypeID};
				postData[3] = new String[]{"CASSID", etCassID.getText().toString()};
				postData[4] = new String[]{"getResponseData", "1"};

				String submitResponse = connnectionHelper.performPost("live.server.example/iPhones/insertTrailer.aspx", postData, true);
				if(submitResponse != null)
				{
					// errorID becomes 1 only when the response's first character is '0'.
					if(submitResponse.charAt(0) == '0')
					{
						errorID = 1;
					}

					// The second line of the response, if present, is stored as "TrailerID" for
					// the report. For example, "0\n57" sets errorID to 1 and stores "57".
					String[] result = submitResponse.split("\n");
					if(result.length >= 2)
					{
						ReportData reportData = new ReportData(reportID, "TrailerID", result[1]);
						dbContext.insertReportData(reportData);
					}

					// Any non-null response goes to the trailer condition check with the same report id
					// and screen type.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Bundle args = new Bundle();
							args.putInt("_reportId", reportID);
							args.putInt("_screen_type", preScreen);
							((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_TRAILER_CONDICTION_CHECK, args);
							submissionDialog.dismiss();
						}
					});
				}



				// The error popup is posted whenever errorID is still 0, that is when the response
				// was null or did not begin with '0'.
				if(errorID == 0)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							submissionDialog.dismiss();
							AlertDialog popup = new AlertDialog.Builder(getActivity())
									.setTitle("Error")
									.setMessage("Could not create new trailer. Please contact system administrator")
									.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									})
									.create();

							popup.show();

						}
					});
				}
			}
		});
		t.start();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((FragmentHolder) getActivity()).setTitle("Trailer Details", null);
	}
}
