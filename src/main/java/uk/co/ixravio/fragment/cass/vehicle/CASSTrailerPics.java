/*
 * Lets the user take four trailer photos (front, left, right, rear) and then continue to the
 * disclaimer. Each button launches PhotoActivity with its side's photo type and carries its
 * report-data key as a tag, and that key is passed to the photo activity as "_reportDbKey". On
 * each resume, a tick is shown on every button whose key has a stored value for the report. Submit
 * succeeds only when all four keys have stored values.
 */
package uk.co.ixravio.fragment.cass.vehicle;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.dialog.SimpleAlertDialog;

public class CASSTrailerPics extends Fragment
{
	/**
	 * Sent to PhotoActivity as a string photo type, one code per side.
	 */
	private static final int FRONT_PHOTO = 746;
	private static final int LEFT_PHOTO = 747;
	private static final int RIGHT_PHOTO = 748;
	private static final int REAR_PHOTO = 749;

	/**
	 * Stored as button tags; a side counts as done once the report holds any value under its key.
	 */
	private static final String FRONT_PHOTO_DB_KEY = "front_photo";
	private static final String LEFT_PHOTO_DB_KEY = "left_photo";
	private static final String RIGHT_PHOTO_DB_KEY = "right_photo";
	private static final String REAR_PHOTO_DB_KEY = "rear_photo";

	private int reportID;

	private Drawable checkDrawable;
	private Button frontBtn;
	private Button leftBtn;
	private Button rightBtn;
	private Button rearBtn;

	private Button[] buttonsList;

	private DbContext dbContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		if(getArguments() != null)
		{
			reportID = getArguments().getInt("_reportId");
		}

		dbContext = new DbContext(getActivity());

		View view = inflater.inflate(R.layout.fragment_layout_cass_trailer_pic, container, false);

		frontBtn = (Button) view.findViewById(R.id.btnFront);
		frontBtn.setTag(FRONT_PHOTO_DB_KEY);
		frontBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startPhotoIntent(String.valueOf(FRONT_PHOTO), (String) v.getTag());
			}
		});

		leftBtn = (Button) view.findViewById(R.id.btnLeft);
		leftBtn.setTag(LEFT_PHOTO_DB_KEY);
		leftBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startPhotoIntent(String.valueOf(LEFT_PHOTO), (String) v.getTag());
			}
		});

		rightBtn = (Button) view.findViewById(R.id.btnRight);
		rightBtn.setTag(RIGHT_PHOTO_DB_KEY);
		rightBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startPhotoIntent(String.valueOf(RIGHT_PHOTO), (String) v.getTag());
			}
		});

		rearBtn = (Button) view.findViewById(R.id.btnRear);
		rearBtn.setTag(REAR_PHOTO_DB_KEY);
		rearBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startPhotoIntent(String.valueOf(REAR_PHOTO), (String) v.getTag());
			}
		});

		// Shared by onResume and validateForm, so both check the same four keys.
		buttonsList = new Button[]{frontBtn, leftBtn, rightBtn, rearBtn};

		// Submit button logic
		view.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// On success it goes to the disclaimer with the trailer screen type.
				if(validateForm() == true)
				{
					Bundle args = new Bundle();
					args.putInt("_reportId", reportID);
					args.putInt("_screen_type", CASSInspectionType.TRAILER_TYPE);
					((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_VEHICLE_DISCLAIMER, args);
				}
				else
				{
					showErrorDialog("Please provide all images above.");
				}
			}
		});

		// Loaded here and first used in onResume, which runs after onCreateView.
		checkDrawable = getResources().getDrawable(R.drawable.ic_tick);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		for(Button b : buttonsList)
		{
			String dataVal = loadReportData((String) b.getTag(), null);
			if(dataVal != null)
			{
				// Ticks are only added, never removed, so a button keeps its tick while this view
				// lives.
				b.setCompoundDrawablesWithIntrinsicBounds(null, null, checkDrawable, null);
				b.invalidate();
			}
		}

		((FragmentHolder) getActivity()).setTitle("Trailer Pic", null);
	}

	/**
	 * Stops at the first button with no stored value; for example, a missing left photo returns
	 * false and Submit shows the error dialog.
	 */
	private boolean validateForm()
	{
		for(Button b : buttonsList)
		{
			String dbValue = loadReportData((String) b.getTag(), null);
			if(dbValue == null)
			{
				return false;
			}
		}

		return true;
	}

	private String loadReportData(String key, String defaultVal)
	{
		// Returns defaultVal when the report has no entry for the key.
		ReportData reportData = dbContext.getReportData(reportID, key);
		if(reportData != null)
		{
			return reportData.getValue();
		}

		return defaultVal;
	}

	private void startPhotoIntent(String photoType, String tag)
	{
		Intent photoIntent = new Intent(getActivity(), PhotoActivity.class);
		// Assumes the report already holds a "vehicleID" entry, since its value is read directly
		// and sent as both job number and client.
		ReportData vehicleNum = dbContext.getReportData(reportID, "vehicleID");

		photoIntent.putExtra("_autoQueue", true);
		photoIntent.putExtra("_jobNumber", vehicleNum.getValue());
		photoIntent.putExtra("_photoType", photoType);
		photoIntent.putExtra("_jobClient", vehicleNum.getValue());
		photoIntent.putExtra("_service_page", "uploadVehiclePhoto.aspx");
		photoIntent.putExtra("_reportId", reportID);
		photoIntent.putExtra("_reportDbKey", tag);

		startActivity(photoIntent);
	}

	private void showErrorDialog(String errorMessage)
	{
		// Shown through the child fragment manager, so the dialog is tied to this fragment.
		SimpleAlertDialog dialog = new SimpleAlertDialog.Builder(getActivity())
				.setTitle("Error")
				.setMessage(errorMessage)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
				.build();

		dialog.show(getChildFragmentManager(), "_ERRORDIALOG");
	}
}
