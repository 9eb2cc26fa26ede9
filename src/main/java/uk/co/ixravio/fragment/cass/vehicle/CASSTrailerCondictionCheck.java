/*
 * Shows eleven fixed trailer check items as switches, plus a footer with a free-text comment and a
 * photo button, and keeps every answer as report data for the report id passed in the arguments.
 * onCreateView reads the report id and screen type. onResume builds the item list once, then
 * rebuilds the rows each time and restores stored answers into them. Toggling a switch saves that
 * answer at once, and Next saves the whole form before it navigates. Each stored key is an item
 * key plus "Answer" or "Comments", or "checkComments", and onDestroy removes exactly those keys.
 */
package uk.co.ixravio.fragment.cass.vehicle;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.widget.TextView;

public class CASSTrailerCondictionCheck extends Fragment
{
	private ScrollView svScroll;
	private LinearLayout llItems;
	private EditText tvComments;

	private ArrayList<CheckItem> items = new ArrayList<>();
	private Button btnNext;
	private Handler handler = new Handler();

	private int preScreenType = -1;
	private int reportId = -1;
	private int vehicleID = -1;

	private DbContext dbContext;

	/**
	 * Pairs the label shown on a row with the report-data key prefix for its answer and comments.
	 */
	private class CheckItem
	{
		private String title;
		private String dbKey;

		public CheckItem(String title, String dbKey)
		{
			this.title = title;
			this.dbKey = dbKey;
		}

		public String getTitle()
		{
			return this.title;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}

		public String getDbKey()
		{
			return this.dbKey;
		}

		public void setDbKey(String dbKey)
		{
			this.dbKey = dbKey;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_layout_trailer_condiction_check, container, false);

		svScroll = (ScrollView) view.findViewById(R.id.svScroll);
		llItems = (LinearLayout) view.findViewById(R.id.llItems);
		btnNext = (Button) view.findViewById(R.id.btnNext);

		btnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveForm();
				Bundle args = new Bundle();
				args.putInt("_reportId", reportId);
				// A daily inspection goes to the disclaimer with the trailer screen type. Any other value
				// goes to the trailer pictures and passes no screen type.
				if(preScreenType == CASSInspectionType.DAILY_TYPE)
				{
					args.putInt("_screen_type", CASSInspectionType.TRAILER_TYPE);
					((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_VEHICLE_DISCLAIMER, args);
				}
				else {
					((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_TRAILER_PIC, args);
				}
			}
		});

		// Created before the arguments are read; every later load and save goes through this
		// context and reportId.
		dbContext = new DbContext(getActivity());

		if(getArguments() != null)
		{
			reportId = getArguments().getInt("_reportId", -1);
			preScreenType = getArguments().getInt("_screen_type", -1);
		}

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The list is filled only once, so later resumes reuse the same items; removeAllViews
		// below stops rows from piling up on each resume.
		if(items.size() == 0)
		{
			generateItems();
		}

		llItems.removeAllViews();
		generateViews();

		((FragmentHolder) getActivity()).setTitle("Trailer Condition Check", null);
	}

	private void generateItems()
	{
		items.clear();

		items.add(new CheckItem("Hydraulic Oil", "checkQ1"));
		items.add(new CheckItem("Lights", "checkQ2"));
		items.add(new CheckItem("Tyres", "checkQ3"));
		items.add(new CheckItem("Wheel Nuts", "checkQ4"));
		items.add(new CheckItem("Brakeaway Cable", "checkQ5"));
		items.add(new CheckItem("Hand Brakes", "checkQ6"));
		items.add(new CheckItem("Dolly Wheel", "checkQ7"));
		items.add(new CheckItem("Number Plate", "checkQ8"));
		items.add(new CheckItem("Bodywork", "checkQ9"));
		items.add(new CheckItem("Tow Assembly", "checkQ10"));
		items.add(new CheckItem("Securing Pins", "checkQ11"));
	}

	private void generateViews()
	{
		for(int i = 0; i < items.size(); i++)
		{
			View newItem = getActivity().getLayoutInflater().inflate(R.layout.include_pre_vehicle_condition_item, null, false);
			CheckItem item = items.get(i);

			SwitchCompat swSwitch = (SwitchCompat) newItem.findViewById(R.id.swSwitch);
			// The switch carries its item key as a tag, so the shared listener and saveForm can
			// build keys such as "checkQ3Answer" without looking up the item.
			swSwitch.setTag(item.getDbKey());
			swSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// TransitionManager needs API 19, so older devices change layout without
					// animation.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						TransitionManager.beginDelayedTransition(llItems);
					}
					String answer = isChecked ? "1" : "0";
					saveReportData(buttonView.getTag() + "Answer", answer);
				}
			});

			LinearLayout llExpandingArea = (LinearLayout) newItem.findViewById(R.id.llExpandingArea);
			llExpandingArea.setVisibility(View.GONE);

			// The listener is already attached, so restoring a stored "1" checks the switch and
			// the listener writes "1" back; restoring false on a new switch does not change its
			// state and writes nothing.
			String answer = loadReportData(swSwitch.getTag() + "Answer", null);
			if(answer != null)
			{
				if(answer.equals("1"))
				{
					swSwitch.setChecked(true);
				}
				else
				{
					swSwitch.setChecked(false);
				}
			}
			else
			{
				swSwitch.setChecked(false);
			}

			((TextView) newItem.findViewById(R.id.tvTitle)).setText(item.getTitle());

			llItems.addView(newItem);
		}

		// The footer is added after all item rows, so it is always the last child of llItems.
		View newItem = getActivity().getLayoutInflater().inflate(R.layout.layout_cass_pre_vehicle_check_option_footer, null, false);

		tvComments = (EditText) newItem.findViewById(R.id.etComments);
		tvComments.setTag("checkComments");
		// Loads with an empty-string default, so the comment box is blank when nothing is stored.
		tvComments.setText(loadReportData((String) tvComments.getTag(), ""));

		newItem.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveForm();

				Intent photoIntent = new Intent(getActivity(), PhotoActivity.class);
				// Assumes the report already holds a "vehicleID" entry, since its value is read
				// directly and used as both job number and client.
				ReportData vehicleNum = dbContext.getReportData(reportId, "vehicleID");

				photoIntent.putExtra("_autoQueue", true);
				photoIntent.putExtra("_jobNumber", vehicleNum.getValue());
				photoIntent.putExtra("_photoType", "751");
				photoIntent.putExtra("_jobClient", vehicleNum.getValue());
				photoIntent.putExtra("_service_page", "uploadVehiclePhoto.aspx");

				startActivity(photoIntent);
			}
		});

		llItems.addView(newItem);
	}

	/**
	 * Relies on generateViews having run, because tvComments is assigned there. The footer row has
	 * no swSwitch, so the null check skips it. Every item gets its "Comments" key overwritten with
	 * an empty string.
	 */
	public void saveForm()
	{
		for(int i = 0; i < llItems.getChildCount(); i++)
		{
			View currentItem = llItems.getChildAt(i);

			SwitchCompat swSwitch = (SwitchCompat) currentItem.findViewById(R.id.swSwitch);
			if(swSwitch != null)
			{
				String answer = swSwitch.isChecked() ? "1" : "0";
				saveReportData(swSwitch.getTag() + "Answer", answer);
				saveReportData(swSwitch.getTag() + "Comments","");
			}
		}

		saveReportData((String) tvComments.getTag(), tvComments.getText().toString());
	}

	/**
	 * Each save creates a new entry for reportId, so repeated toggles write the same key again.
	 */
	private void saveReportData(String dbKey, String dbValue)
	{
		ReportData reportDataEntry = new ReportData(reportId, dbKey, dbValue);
		dbContext.insertReportData(reportDataEntry);
	}

	/**
	 * Returns the stored value, or defaultValue when the report has no entry for the key.
	 */
	private String loadReportData(String dbKey, String defaultValue)
	{
		ReportData data = dbContext.getReportData(reportId, dbKey);
		if(data != null)
		{
			return data.getValue();
		}

		return defaultValue;
	}

	/**
	 * Removes this screen's stored entries when the fragment is destroyed, except when a rotation
	 * recreates it (and the screens after it) for the same report. Other data for the report is
	 * left in place.
	 */
	@Override
	public void onDestroy()
	{
		if(getActivity().isChangingConfigurations())
		{
			super.onDestroy();
			return;
		}
		// If onResume never ran, items is empty and only "checkComments" is deleted.
		for(int i = 0; i < items.size(); i++)
		{
			CheckItem item = items.get(i);

			dbContext.deleteReportData(reportId, item.getDbKey() + "Answer");
			dbContext.deleteReportData(reportId, item.getDbKey() + "Comments");
		}

		dbContext.deleteReportData(reportId, "checkComments");

		super.onDestroy();
	}

	@Override
	public String toString()
	{
		return "CASS_Vehicle_condition_check";
	}
}
