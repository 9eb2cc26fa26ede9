/*
 * Shows a pre-site survey as a vertical list of yes/no question rows, each with a switch and an
 * expandable detail area, and stores every answer under a string key for one report id through
 * DbContext. setupSurveyItems builds the question list once, and onResume rebuilds every row from
 * that list through generateFormItems. Each item's listener fills in its detail layout, tags its
 * fields and restores their saved values. Switches, inner switches and date pickers write to the
 * database at once; typed text is written by saveFormState on pause and on submit, using each
 * view's tag as its key. Option buttons open a generic list screen and set expandItemOnResume so
 * their row reopens on return. Submitting uploads the report through ReportHelper, deletes the
 * local report and shows a notice.
 */
package uk.co.ixravio.fragment.presite;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.dialog.SimpleAlertDialog;
import uk.co.ixravio.helper.ReportHelper;
import uk.co.ixravio.widget.TextView;

public class PresiteSurvey extends Fragment
{
	/**
	 * Keys shared by the fragment arguments and the saved-instance bundle, so either source fills
	 * the same two fields.
	 */
	public static final String ARG_REPORT_ID = "_reportId";
	public static final String ARG_ORDER_NUMBER = "_jobNumber";

	/**
	 * Every stored answer is keyed by this report id; it stays -1 until saved state or arguments
	 * supply one.
	 */
	private int reportID = -1;
	/**
	 * Only read when starting the photo screen, where it is sent as the "_jobNumber" extra.
	 */
	private String orderNumber = null;
	private DbContext dbContext;
	private ScrollView scrollView;
	/**
	 * Used to defer scrolling until rows have been laid out and have real positions.
	 */
	private Handler handler;
	private ProgressDialog progressDialog;
	/**
	 * Id of the item to reopen in the next generateFormItems run. It is set just before navigating
	 * to an option picker and is not cleared after use, so later rebuilds reopen the same row
	 * until another picker button changes it.
	 */
	private int expandItemOnResume = -1;
	/**
	 * Last row matched by expandedHandleCollapsing; its posted scroll runnable reads it, and it
	 * keeps its value between calls.
	 */
	private View scrollToView = null;
	private LinearLayout llItems;

	/**
	 * Format for date-time answers; for hour 9 and minute 5 the time part is "09:05". The
	 * formatted string is both stored and shown on the button.
	 */
	private SimpleDateFormat simpleDateFormat;
	/**
	 * Question definitions in display order; filled once by setupSurveyItems and reused on every
	 * rebuild.
	 */
	private ArrayList<SurveyItemType> items;
	/**
	 * Kept so onResume can dismiss a picker that is still open when the rows are rebuilt.
	 */
	private DatePickerDialog datePickerDialog;
	private TimePickerDialog timePickerDialog;

	public PresiteSurvey()
	{
		// Created in the constructor, so they last as long as the fragment instance, across
		// recreations of its view.
		items = new ArrayList<>();
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		scrollView = (ScrollView) inflater.inflate(R.layout.fragment_presite_survey, container, false);

		llItems = (LinearLayout) scrollView.findViewById(R.id.llItems);
		llItems.setOrientation(LinearLayout.VERTICAL);

		dbContext = new DbContext(getActivity());
		handler = new Handler();

		// Saved state is read first and arguments second, so when both are present the arguments
		// win.
		if (savedInstanceState != null)
		{
			reportID = savedInstanceState.getInt(ARG_REPORT_ID);
			orderNumber = savedInstanceState.getString(ARG_ORDER_NUMBER);
		}

		if (getArguments() != null)
		{
			reportID = getArguments().getInt(ARG_REPORT_ID);
			orderNumber = getArguments().getString(ARG_ORDER_NUMBER);
		}

		// The fragment instance can outlive its view, so this guard stops a second onCreateView
		// from appending the questions a second time.
		if (items.size() == 0)
		{
			setupSurveyItems();
		}

		return scrollView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Rows are thrown away and rebuilt on every resume, so they show whatever is stored for
		// the report at that moment.
		llItems.removeAllViews();
		generateFormItems();

		// The picker callbacks hold a button from the rows that removeAllViews has just detached,
		// so an open picker is closed instead of being left to update a detached view.
		if (datePickerDialog != null)
		{
			datePickerDialog.dismiss();
		}

		if (timePickerDialog != null)
		{
			timePickerDialog.dismiss();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Typed text is written only here and in submitForm, not as the user types, so this save
		// is what keeps text across navigation away and back.
		saveFormState();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt(ARG_REPORT_ID, reportID);
		outState.putString(ARG_ORDER_NUMBER, orderNumber);
	}

	/**
	 * Each item pairs an id, a detail layout type, a title, a switch rule and a listener that
	 * fills the detail layout. The id also builds the switch key "questionNo" + id +
	 * "selectedOption"; for example, id 4 gives "questionNo4selectedOption".
	 */
	private void setupSurveyItems()
	{
		// Item 1 is the only one using SWITCH_STATE_INACTIVE_TRIGGERS_EXPAND: its switch starts
		// checked, and the details open when it is turned off.
		items.add(new SurveyItemType(1, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS, "Are location details correct?", SurveyItemType.SWITCH_STATE_INACTIVE_TRIGGERS_EXPAND, new SurveyItemType.OnExpandedLayoutInflatedListener()
		{
			@Override
			public void onLayoutInflated(ViewGroup inflatedLayout, SurveyItemType surveyItemType)
			{
				((TextView)inflatedLayout.findViewById(R.id.tvCaption)).setText("Enter correct location");
				((EditText)inflatedLayout.findViewById(R.id.etComments)).setHint("Enter correct location");
				// The tag is the database key that saveFormState and restoreFormState use for this
				// field, so it must be set before restoreFormState runs at the end of the
				// listener.
				inflatedLayout.findViewById(R.id.etComments).setTag("questionNo1Comments");
				inflatedLayout.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// The photo type string is passed unchanged as the "_photoType" extra.
						showPhotoActivity("6");
					}
				});
				restoreFormState(inflatedLayout, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS);
			}
		}));

		items.add(new SurveyItemType(2, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS, "HA Meeting required?", SurveyItemType.SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND, new SurveyItemType.OnExpandedLayoutInflatedListener()
		{
			@Override
			public void onLayoutInflated(ViewGroup inflatedLayout, SurveyItemType surveyItemType)
			{
				((TextView)inflatedLayout.findViewById(R.id.tvCaption)).setText("Meeting Details");
				((EditText)inflatedLayout.findViewById(R.id.etComments)).setHint("Meeting Details");
				inflatedLayout.findViewById(R.id.etComments).setTag("questionNo2Comments");
				inflatedLayout.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						showPhotoActivity("7");
					}
				});

				LinearLayout llAdditional = (LinearLayout) inflatedLayout.findViewById(R.id.llAdditional);
				// A fresh date button is inflated on each rebuild and appended to llAdditional,
				// which is made visible only by the items that add extra controls.
				Button btnMeetingDate = (Button) getActivity().getLayoutInflater().inflate(R.layout.include_presite_meeting_date, null, false);
				btnMeetingDate.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						promptForDateTime((Button)view, "Meeting Date", "questionNo2Date");
					}
				});
				// Shows the stored date-time, or "Tap to set" when none exists; promptForDateTime
				// later updates this text and stores the value under the same key.
				btnMeetingDate.setText("Meeting Date: " + loadReportData("questionNo2Date", "Tap to set"));
				llAdditional.addView(btnMeetingDate);
				llAdditional.setVisibility(View.VISIBLE);

				restoreFormState(inflatedLayout, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS);
			}
		}));

		items.add(new SurveyItemType(3, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS, "Traffic Management required?", SurveyItemType.SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND, new SurveyItemType.OnExpandedLayoutInflatedListener()
		{
			@Override
			public void onLayoutInflated(ViewGroup inflatedLayout, SurveyItemType surveyItemType)
			{
				((TextView)inflatedLayout.findViewById(R.id.tvCaption)).setText("TM Comments");
				((EditText)inflatedLayout.findViewById(R.id.etComments)).setHint("TM Comments");
				inflatedLayout.findViewById(R.id.etComments).setTag("questionNo3Comments");
				inflatedLayout.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						showPhotoActivity("8");
					}
				});

				// Both option buttons come from one included layout that is appended to
				// llAdditional below.
				View include = getActivity().getLayoutInflater().inflate(R.layout.include_presite_tm_options, null, false);
				Button btnSpeedLimitID = (Button)include.findViewById(R.id.btnSpeedLimit);
				btnSpeedLimitID.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Records this row so it reopens and scrolls into view when the fragment
						// resumes after the picker screen.
						expandItemOnResume = 3;
						showOptionPicker("Ixravio_SurveySpeedLimit_List", "questionNo3SpeedLimitID", "SpeedLimit", "SpeedLimitID");
					}
				});

				// Adds a tick when any value is already stored under the key this picker is given.
				handleCheckingOption(btnSpeedLimitID, "questionNo3SpeedLimitID");

				Button btnTMTypeID = (Button)include.findViewById(R.id.btnTMType);
				btnTMTypeID.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						expandItemOnResume = 3;
						showOptionPicker("Ixravio_SurveyTmType_List", "questionNo3TMTypeID", "TMType", "TMTypeID");
					}
				});

				handleCheckingOption(btnTMTypeID, "questionNo3TMTypeID");

				LinearLayout llAdditional = (LinearLayout) inflatedLayout.findViewById(R.id.llAdditional);
				llAdditional.addView(include);
				llAdditional.setVisibility(View.VISIBLE);

				restoreFormState(inflatedLayout, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS);
			}
		}));

		items.add(new SurveyItemType(4, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS, "Wayleave/permission required?", SurveyItemType.SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND, new SurveyItemType.OnExpandedLayoutInflatedListener()
		{
			@Override
			public void onLayoutInflated(ViewGroup inflatedLayout, SurveyItemType surveyItemType)
			{
				((TextView)inflatedLayout.findViewById(R.id.tvCaption)).setText("Permission to dig details");
				((EditText)inflatedLayout.findViewById(R.id.etComments)).setHint("Permission to dig details");
				inflatedLayout.findViewById(R.id.etComments).setTag("questionNo4Comments");
				inflatedLayout.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						showPhotoActivity("9");
					}
				});

				restoreFormState(inflatedLayout, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS);
			}
		}));

		items.add(new SurveyItemType(5, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS, "Third party core drill required?", SurveyItemType.SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND, new SurveyItemType.OnExpandedLayoutInflatedListener()
		{
			@Override
			public void onLayoutInflated(ViewGroup inflatedLayout, SurveyItemType surveyItemType)
			{
				((TextView)inflatedLayout.findViewById(R.id.tvCaption)).setText("Third party core drill details");
				((EditText)inflatedLayout.findViewById(R.id.etComments)).setHint("Third party core drill details");
				inflatedLayout.findViewById(R.id.etComments).setTag("questionNo5Comments");
				inflatedLayout.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						showPhotoActivity("10");
					}
				});

				restoreFormState(inflatedLayout, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS);
			}
		}));

		// Id 61 makes the main switch key "questionNo61selectedOption". This keeps it apart from
		// the four inner switches, which are tagged questionNo6 to questionNo9.
		items.add(new SurveyItemType(61, SurveyItemType.VIEW_TYPE_RESTRICTIONS, "Restrictions?", SurveyItemType.SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND, new SurveyItemType.OnExpandedLayoutInflatedListener()
		{
			@Override
			public void onLayoutInflated(ViewGroup inflatedLayout, SurveyItemType surveyItemType)
			{
				// Shared by the four inner switches; each one writes "1" or "0" straight to the
				// database under its own tag.
				CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b)
					{
						String value = "0";
						if(b)
						{
							value = "1";
						}

						ReportData data = new ReportData(reportID, (String)compoundButton.getTag(), value);
						dbContext.insertReportData(data);
					}
				};

				SwitchCompat sw = (SwitchCompat) inflatedLayout.findViewById(R.id.swDateConstraints);
				// The listener is attached before setChecked, so a restored state that differs
				// from the switch's current state is written back at once.
				sw.setOnCheckedChangeListener(listener);
				sw.setTag("questionNo6selectedOption");
				String state = loadReportData((String)sw.getTag(), "0");
				sw.setChecked(state.equals("1"));

				sw = (SwitchCompat) inflatedLayout.findViewById(R.id.swWorkingTimeRestrictions);
				sw.setOnCheckedChangeListener(listener);
				sw.setTag("questionNo7selectedOption");
				state = loadReportData((String)sw.getTag(), "0");
				sw.setChecked(state.equals("1"));

				sw = (SwitchCompat) inflatedLayout.findViewById(R.id.swOutOfHoursApproval);
				sw.setOnCheckedChangeListener(listener);
				sw.setTag("questionNo8selectedOption");
				state = loadReportData((String)sw.getTag(), "0");
				sw.setChecked(state.equals("1"));

				sw = (SwitchCompat) inflatedLayout.findViewById(R.id.swTwentyFourApproval);
				sw.setOnCheckedChangeListener(listener);
				sw.setTag("questionNo9selectedOption");
				state = loadReportData((String)sw.getTag(), "0");
				sw.setChecked(state.equals("1"));

				// These tags must be set before restoreFormState reads the fields, and the fields
				// must match the ids listed for VIEW_TYPE_RESTRICTIONS in saveFormState and
				// restoreFormState.
				inflatedLayout.findViewById(R.id.etComments).setTag("questionNo6Comments");
				inflatedLayout.findViewById(R.id.etFWWidth).setTag("FWWidth");
				inflatedLayout.findViewById(R.id.etFWOccWidth).setTag("fwOccWidth");
				inflatedLayout.findViewById(R.id.etFWOccLength).setTag("fwOccLength");
				inflatedLayout.findViewById(R.id.etFWOccDepth).setTag("fwOccDepth");
				inflatedLayout.findViewById(R.id.etCWWidth).setTag("CWWidth");
				inflatedLayout.findViewById(R.id.etCWOccWidth).setTag("cwOccWidth");
				inflatedLayout.findViewById(R.id.etCWOccLength).setTag("cwOccLength");
				inflatedLayout.findViewById(R.id.etCWOccDepth).setTag("cwOccDepth");

				restoreFormState(inflatedLayout, SurveyItemType.VIEW_TYPE_RESTRICTIONS);
			}
		}));

		items.add(new SurveyItemType(10, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS, "Parking bay suspensions?", SurveyItemType.SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND, new SurveyItemType.OnExpandedLayoutInflatedListener()
		{
			@Override
			public void onLayoutInflated(ViewGroup inflatedLayout, SurveyItemType surveyItemType)
			{
				((TextView)inflatedLayout.findViewById(R.id.tvCaption)).setText("Parking bay details");
				((EditText)inflatedLayout.findViewById(R.id.etComments)).setHint("Parking bay details");
				inflatedLayout.findViewById(R.id.etComments).setTag("questionNo10Comments");
				inflatedLayout.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						showPhotoActivity("11");
					}
				});

				restoreFormState(inflatedLayout, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS);
			}
		}));

		items.add(new SurveyItemType(11, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS, "Bus Stop suspensions?", SurveyItemType.SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND, new SurveyItemType.OnExpandedLayoutInflatedListener()
		{
			@Override
			public void onLayoutInflated(ViewGroup inflatedLayout, SurveyItemType surveyItemType)
			{
				((TextView)inflatedLayout.findViewById(R.id.tvCaption)).setText("Bus stop details");
				((EditText)inflatedLayout.findViewById(R.id.etComments)).setHint("Bus stop details");
				inflatedLayout.findViewById(R.id.etComments).setTag("questionNo11Comments");
				inflatedLayout.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						showPhotoActivity("12");
					}
				});

				restoreFormState(inflatedLayout, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS);
			}
		}));

		items.add(new SurveyItemType(12, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS, "Cancel Job/Job cannot start?", SurveyItemType.SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND, new SurveyItemType.OnExpandedLayoutInflatedListener()
		{
			@Override
			public void onLayoutInflated(ViewGroup inflatedLayout, SurveyItemType surveyItemType)
			{
				((TextView)inflatedLayout.findViewById(R.id.tvCaption)).setText("Job cannot start reasons");
				((EditText)inflatedLayout.findViewById(R.id.etComments)).setHint("Job cannot start reasons");
				inflatedLayout.findViewById(R.id.etComments).setTag("questionNo12Comments");
				inflatedLayout.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						showPhotoActivity("13");
					}
				});

				restoreFormState(inflatedLayout, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS);
			}
		}));

		items.add(new SurveyItemType(13, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS, "Materials required?", SurveyItemType.SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND, new SurveyItemType.OnExpandedLayoutInflatedListener()
		{
			@Override
			public void onLayoutInflated(ViewGroup inflatedLayout, SurveyItemType surveyItemType)
			{
				((TextView)inflatedLayout.findViewById(R.id.tvCaption)).setText("Materials required details");
				((EditText)inflatedLayout.findViewById(R.id.etComments)).setHint("Materials required details");
				inflatedLayout.findViewById(R.id.etComments).setTag("questionNo13Comments");
				inflatedLayout.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						showPhotoActivity("14");
					}
				});

				restoreFormState(inflatedLayout, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS);
			}
		}));

		items.add(new SurveyItemType(14, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS, "Pedestrian management?", SurveyItemType.SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND, new SurveyItemType.OnExpandedLayoutInflatedListener()
		{
			@Override
			public void onLayoutInflated(ViewGroup inflatedLayout, SurveyItemType surveyItemType)
			{
				((TextView)inflatedLayout.findViewById(R.id.tvCaption)).setText("Pedestrian management details");
				((EditText)inflatedLayout.findViewById(R.id.etComments)).setHint("Pedestrian management details");
				inflatedLayout.findViewById(R.id.etComments).setTag("questionNo14Comments");
				inflatedLayout.findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						showPhotoActivity("15");
					}
				});


				// Single picker button placed in llAdditional; it reopens item 14 on return.
				Button btnInclude = (Button) getActivity().getLayoutInflater().inflate(R.layout.include_presite_pedestrian_extras, null, false);
				btnInclude.setText("Select Pedestrian Management");
				btnInclude.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						expandItemOnResume = 14;
						showOptionPicker("Ixravio_SurveyPedestrianManagement_List", "DSPMID", "PedestrianManagement", "PMID");
					}
				});

				handleCheckingOption(btnInclude, "DSPMID");

				LinearLayout llAdditional = (LinearLayout) inflatedLayout.findViewById(R.id.llAdditional);
				llAdditional.addView(btnInclude);
				llAdditional.setVisibility(View.VISIBLE);

				restoreFormState(inflatedLayout, SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS);
			}
		}));

		// Two date buttons that go through promptForDateTime, plus two text fields; the
		// end-details field is stored under the key "duration".
		items.add(new SurveyItemType(15, SurveyItemType.VIEW_TYPE_PROPOSED_COMMENCEMENT, "Propsed date to commence?", SurveyItemType.SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND, new SurveyItemType.OnExpandedLayoutInflatedListener()
		{
			@Override
			public void onLayoutInflated(ViewGroup inflatedLayout, SurveyItemType surveyItemType)
			{
				Button btnStartDate = (Button) inflatedLayout.findViewById(R.id.btnProposedDateStart);
				btnStartDate.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						promptForDateTime((Button)view, "Start Date", "startdate");
					}
				});

				btnStartDate.setText("Start Date: " + loadReportData("startdate", "Tap to set"));

				Button btnEndDate = (Button) inflatedLayout.findViewById(R.id.btnProposedDateEnd);
				btnEndDate.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						promptForDateTime((Button)view, "End Date", "finishdate");
					}
				});

				btnEndDate.setText("End Date: " + loadReportData("finishdate", "Tap to set"));

				// Tags are set here because restoreFormState, called next, loads by tag.
				inflatedLayout.findViewById(R.id.etProposedDateStartDetails).setTag("questionNo15Comments");
				inflatedLayout.findViewById(R.id.etProposedDateEndDetails).setTag("duration");

				restoreFormState(inflatedLayout, SurveyItemType.VIEW_TYPE_PROPOSED_COMMENCEMENT);
			}
		}));


		// All three reinstatement option buttons set expandItemOnResume to 16, so returning from
		// any of their pickers reopens this row.
		items.add(new SurveyItemType(16, SurveyItemType.VIEW_TYPE_REINSTATEMENT, "Reinstatement?", SurveyItemType.SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND, new SurveyItemType.OnExpandedLayoutInflatedListener()
		{
			@Override
			public void onLayoutInflated(ViewGroup inflatedLayout, SurveyItemType surveyItemType)
			{
				Button btnPhase = (Button) inflatedLayout.findViewById(R.id.btnReinstatementPhase);
				btnPhase.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						expandItemOnResume = 16;
						showOptionPicker("Ixravio_SurveyRSPhase_List", "DSRPhaseTypeID", "RSPhase", "RSPhaseID");
					}
				});

				handleCheckingOption(btnPhase, "DSRPhaseTypeID");

				Button btnService = (Button) inflatedLayout.findViewById(R.id.btnReinstatementRSType);
				btnService.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						expandItemOnResume = 16;
						showOptionPicker("Ixravio_SurveyRSType_List", "DSRSTypeID", "SurveyRSType", "SurveyRSTypeID");
					}
				});

				handleCheckingOption(btnService, "DSRSTypeID");

				Button btnSurfaceType = (Button) inflatedLayout.findViewById(R.id.btnReinstatementSurfaceType);
				btnSurfaceType.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						expandItemOnResume = 16;
						showOptionPicker("Ixravio_SurveyRSSurfaceType_List", "RSSurfaceTypeID", "SurveyRSSurfaceType", "SurveyRSSurfaceTypeID");
					}
				});

				handleCheckingOption(btnSurfaceType, "RSSurfaceTypeID");

				// Tags for the three fields listed for VIEW_TYPE_REINSTATEMENT in saveFormState
				// and restoreFormState.
				inflatedLayout.findViewById(R.id.etReinstatementLength).setTag("reinstatementLength");
				inflatedLayout.findViewById(R.id.etReinstatementWidth).setTag("reinstatementWidth");
				inflatedLayout.findViewById(R.id.etReinstatementComments).setTag("questionNo16Comments");

				restoreFormState(inflatedLayout, SurveyItemType.VIEW_TYPE_REINSTATEMENT);
			}
		}));
	}

	/**
	 * Starts the photo screen with auto-queue switched on, tagging the photos with the order
	 * number and the given type string.
	 */
	private void showPhotoActivity(String photoType)
	{
		Intent intent = new Intent(getActivity(), PhotoActivity.class);
		intent.putExtra("_autoQueue", true);
		intent.putExtra("_jobNumber", orderNumber);
		intent.putExtra("_photoType", photoType);
		startActivity(intent);
	}

	/**
	 * Hands the list choice to the screen opened by FragmentHolder.navigate. The host activity
	 * must be a FragmentHolder or the cast fails. The reportKey sent here is the same key that
	 * handleCheckingOption checks on the next rebuild.
	 */
	private void showOptionPicker(String procName, String reportKey, String fieldName, String fieldNameId)
	{
		Bundle args = new Bundle();
		args.putInt("_reportId", reportID);
		args.putString("_procName", procName);
		args.putString("_reportKey", reportKey);
		args.putString("_procFieldNameID", fieldNameId);
		args.putString("_procFieldNameTitle", fieldName);
		((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_GENERIC_SELECT_LIST, args);
	}

	/**
	 * Only ever adds the tick. Because buttons are recreated on every rebuild, a key without a
	 * stored value simply shows no tick.
	 */
	private void handleCheckingOption(Button btn, String reportKey)
	{
		if (loadReportData(reportKey, null) != null)
		{
			btn.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_tick), null);
		}
	}

	/**
	 * Builds one row per item in list order, then a final submit row. Each question row is tagged
	 * with its Integer id, which expandedHandleCollapsing and saveFormState use to recognise rows;
	 * the submit row is left untagged.
	 */
	private void generateFormItems()
	{
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();

		for (int i = 0; i < items.size(); i++)
		{
			final SurveyItemType item = items.get(i);
			final View inflatedLayout = layoutInflater.inflate(R.layout.include_presite_item, null, false);
			inflatedLayout.setTag(item.getId());
			((TextView)inflatedLayout.findViewById(R.id.tvTitle)).setText(item.getQuestionTitle());

			SwitchCompat sw = (SwitchCompat) inflatedLayout.findViewById(R.id.swSwitch);
			// The switch carries its item's switch rule as its tag, so expandedHandleCollapsing
			// can decide visibility from the view alone.
			sw.setTag(item.getSwitchState());

			final TextView tvExpand = (TextView) inflatedLayout.findViewById(R.id.tvExpand);

			final FrameLayout flExpandedArea = (FrameLayout) inflatedLayout.findViewById(R.id.flExpandedArea);
			flExpandedArea.setVisibility(View.GONE);

			// For item 15 this is "questionNo15selectedOption", the same key the switch listener
			// below writes.
			String key = "questionNo" + item.getId() + "selectedOption";
			String storedValue = loadReportData(key, null);

			// The stored state is applied before the listener below is attached, so restoring
			// neither re-saves the value nor starts a transition.
			if (storedValue != null)
			{
				sw.setChecked(storedValue.equals("1"));

				// The expand label appears only when the switch is in the state that opens
				// details. For example, a stored "0" shows it for item 1 but hides it for item 2.
				if (item.getSwitchState() == SurveyItemType.SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND && sw.isChecked())
				{
					tvExpand.setVisibility(View.VISIBLE);
				}
				else if (item.getSwitchState() == SurveyItemType.SWITCH_STATE_INACTIVE_TRIGGERS_EXPAND && !sw.isChecked())
				{
					tvExpand.setVisibility(View.VISIBLE);
				}
				else
				{
					tvExpand.setVisibility(View.GONE);
				}
			}
			else
			{
				// With nothing stored, active-rule switches start off and the inactive-rule switch
				// starts on, so the details start closed either way; the label keeps its layout
				// visibility.
				if (item.getSwitchState() == SurveyItemType.SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND)
				{
					sw.setChecked(false);
				}
				else
				{
					sw.setChecked(true);
				}
			}

			// Tapping the label collapses the other rows, animates this row and opens its details.
			tvExpand.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					expandedHandleCollapsing(item.getId());
					performTransition((View) view.getParent());
					flExpandedArea.setVisibility(View.VISIBLE);
					view.setVisibility(View.GONE);
				}
			});

			// Each toggle writes "1" or "0" at once. The details open when the new state matches
			// the item's rule and close otherwise, and the label is hidden in every case.
			sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b)
				{
					performTransition((View) compoundButton.getParent().getParent());
					saveReportData("questionNo" + item.getId() + "selectedOption", b ? "1" : "0");

					if (item.getSwitchState() == SurveyItemType.SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND)
					{
						if (b)
						{
							tvExpand.setVisibility(View.GONE);
							flExpandedArea.setVisibility(View.VISIBLE);
						}
						else
						{
							tvExpand.setVisibility(View.GONE);
							flExpandedArea.setVisibility(View.GONE);
						}
					}
					else
					{
						if (b)
						{
							tvExpand.setVisibility(View.GONE);
							flExpandedArea.setVisibility(View.GONE);
						}
						else
						{
							tvExpand.setVisibility(View.GONE);
							flExpandedArea.setVisibility(View.VISIBLE);
						}
					}

					// Runs after this row's visibility is set, so the other rows collapse and this
					// row is scrolled to.
					expandedHandleCollapsing(item.getId());
				}
			});

			// Default detail layout; the three other view types replace it.
			int resource = R.layout.include_presite_simple_comments;

			if (item.getViewType() == SurveyItemType.VIEW_TYPE_RESTRICTIONS)
			{
				resource = R.layout.include_presite_twentyfour_hour_approval;
			}
			else if (item.getViewType() == SurveyItemType.VIEW_TYPE_PROPOSED_COMMENCEMENT)
			{
				resource = R.layout.include_presite_proposed_date;
			}
			else if (item.getViewType() == SurveyItemType.VIEW_TYPE_REINSTATEMENT)
			{
				resource = R.layout.include_presite_reinstatement;
			}

			// The detail layout is inflated and filled for every row, even while hidden. The
			// listener then tags its fields and restores saved text, so saveFormState can find
			// them later.
			View expandedLayout = layoutInflater.inflate(resource, flExpandedArea, false);
			flExpandedArea.addView(expandedLayout);
			item.getOnExpandedLayoutInflatedListener().onLayoutInflated((ViewGroup)expandedLayout, item);

			boolean scroll = false;

			// Re-open the item that launched an option picker before the fragment was paused
			if (item.getId() == expandItemOnResume)
			{
				tvExpand.setVisibility(View.GONE);
				flExpandedArea.setVisibility(View.VISIBLE);
				scroll = true;
			}

			llItems.addView(inflatedLayout);

			// getTop is meaningful only after llItems has laid out the new row, so the scroll is
			// posted to run after the current layout pass.
			if (scroll)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						scrollView.scrollTo(0, inflatedLayout.getTop());
					}
				});
			}
		}

		// The submit row has no tag, which makes expandedHandleCollapsing and saveFormState skip
		// it.
		View include = getActivity().getLayoutInflater().inflate(R.layout.include_presite_submit, null, false);
		include.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				submitForm();
			}
		});
		llItems.addView(include);
	}

	private void submitForm()
	{
		// Saving first ensures the database holds the latest typed text before ReportHelper reads
		// the report.
		saveFormState();
		Log.i("SUBMIT-FORM", "Submitting form...");

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Please wait, uploading report...");
		// Cannot be cancelled, so the spinner stays until showSuccessFailureMessage dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();

		ReportHelper.submitReport(getActivity(), reportID, new ReportHelper.ReportCallback()
		{
			@Override
			public void onSuccess(int taskID)
			{
				showSuccessFailureMessage(true);
			}

			@Override
			public void onError(int taskID, String message)
			{
				showSuccessFailureMessage(false);
			}
		});
	}

	private void showSuccessFailureMessage(boolean success)
	{
		// Runs for both outcomes: the local report is deleted either way, and only the message
		// differs between the success and delayed strings.
		dbContext.deleteReportById(reportID);
		progressDialog.dismiss();

		String message = getString(R.string.generic_submission_success);

		if (!success)
		{
			message = getString(R.string.generic_submission_delayed);
		}

		SimpleAlertDialog dialog = new SimpleAlertDialog.Builder(getActivity())
				.setTitle("Notice")
				.setMessage(message)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
						// Leaves the survey screen through the activity's back handling once the
						// notice is acknowledged.
						getActivity().onBackPressed();
					}
				}).build();

		dialog.show(getChildFragmentManager(), "_ALERT_DIALOG");
	}

	private void saveFormState()
	{
		// Walks the displayed rows and looks each Integer-tagged row up in items. A row without an
		// Integer tag, such as the submit row, gets no type and is skipped. The fields listed for
		// the row's view type are then saved, each under its own tag.
		for (int i = 0; i < llItems.getChildCount(); i++)
		{
			View item = llItems.getChildAt(i);
			SurveyItemType surveyItemType = null;

			for (int i2 = 0; i2 < items.size(); i2++)
			{
				if (item.getTag() instanceof Integer)
				{
					int itemId = (int) item.getTag();

					if (items.get(i2).getId() == itemId)
					{
						surveyItemType = items.get(i);
						break;
					}
				}
			}

			if (surveyItemType == null)
			{
				continue;
			}

			int[] ids = null;

			if (surveyItemType.getViewType() == SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS)
			{
				ids = new int[] { R.id.etComments };
			}
			else if (surveyItemType.getViewType() == SurveyItemType.VIEW_TYPE_RESTRICTIONS)
			{
				ids = new int[] { R.id.etComments, R.id.etFWWidth, R.id.etFWOccLength, R.id.etFWOccDepth, R.id.etFWOccWidth, R.id.etCWWidth, R.id.etCWOccLength, R.id.etCWOccDepth, R.id.etCWOccWidth };
			}
			else if (surveyItemType.getViewType() == SurveyItemType.VIEW_TYPE_PROPOSED_COMMENCEMENT)
			{
				ids = new int[] { R.id.etProposedDateStartDetails, R.id.etProposedDateEndDetails };
			}
			else if (surveyItemType.getViewType() == SurveyItemType.VIEW_TYPE_REINSTATEMENT)
			{
				ids = new int[] { R.id.etReinstatementLength, R.id.etReinstatementWidth, R.id.etReinstatementComments };
			}

			// ids stays null for an unlisted view type, so nothing is saved for that row.
			if (ids != null)
			{
				for (int id : ids)
				{
					EditText editText = (EditText) item.findViewById(id);

					// Missing or untagged fields are logged and skipped instead of being written
					// under a null key.
					if (editText != null)
					{
						if (editText.getTag() != null)
						{
							saveReportData((String) editText.getTag(), editText.getText().toString());
						}
						else
						{
							Log.e("SAVE-FORM-STATE", "EditText tag was NULL. Resource: " + getResources().getResourceName(id));
						}
					}
					else
					{
						Log.e("SAVE-FORM-STATE", "EditText was NULL. Resource: " + getResources().getResourceName(id));
					}
				}
			}
		}
	}

	private void restoreFormState(View inflatedLayout, int viewType)
	{
		// Fills the listed fields of one detail layout from the database, using an empty string
		// when nothing is stored. Their tags must already be set, because an untagged field makes
		// loadReportData log an error and return "".
		int[] ids = null;

		if (viewType == SurveyItemType.VIEW_TYPE_SIMPLE_COMMENTS)
		{
			ids = new int[] { R.id.etComments };
		}
		else if (viewType == SurveyItemType.VIEW_TYPE_RESTRICTIONS)
		{
			ids = new int[] { R.id.etComments, R.id.etFWWidth, R.id.etFWOccLength, R.id.etFWOccDepth, R.id.etFWOccWidth, R.id.etCWWidth, R.id.etCWOccLength, R.id.etCWOccDepth, R.id.etCWOccWidth };
		}
		else if (viewType == SurveyItemType.VIEW_TYPE_PROPOSED_COMMENCEMENT)
		{
			ids = new int[] { R.id.etProposedDateStartDetails, R.id.etProposedDateEndDetails };
		}
		else if (viewType == SurveyItemType.VIEW_TYPE_REINSTATEMENT)
		{
			ids = new int[] { R.id.etReinstatementLength, R.id.etReinstatementWidth, R.id.etReinstatementComments };
		}

		for (int id : ids)
		{
			EditText editText = (EditText) inflatedLayout.findViewById(id);

			if (editText != null)
			{
				editText.setText(loadReportData((String) editText.getTag(), ""));
			}
		}
	}

	private void saveReportData(String key, String value)
	{
		// A null key is logged and dropped; otherwise the value is wrapped in a ReportData for the
		// current reportID and passed to insertReportData.
		if (key == null)
		{
			Log.e("SAVE-REPORT-DATA", "Attempting to write NULL key to DB.");
			return;
		}

		ReportData reportData = new ReportData(reportID, key, value);
		dbContext.insertReportData(reportData);
	}

	private String loadReportData(String key, String def)
	{
		// Returns def for a null key or when no record exists, and otherwise the record's value.
		// handleCheckingOption passes null as def, so "nothing stored" reads as null there.
		if (key == null)
		{
			Log.e("LOAD-REPORT-DATA", "Trying to load null key from loadReportData, remember to set tags on views!");
			return def;
		}

		ReportData reportData = dbContext.getReportData(reportID, key);

		if (reportData == null)
		{
			return def;
		}

		return reportData.getValue();
	}

	private void performTransition(View targetView)
	{
		// Layout changes are animated only on API 19 and above; older versions switch visibility
		// with no animation. The target must be a ViewGroup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			TransitionManager.beginDelayedTransition((ViewGroup) targetView);
		}
	}

	// Collapses every item except the given one and scrolls to the given item
	private void expandedHandleCollapsing(int id)
	{
		for (int i = 0; i < llItems.getChildCount(); i++)
		{
			View view = llItems.getChildAt(i);

			// The untagged submit row is skipped; every other row carries an Integer id that can
			// be unboxed.
			if (view.getTag() == null)
			{
				continue;
			}

			if (((int) view.getTag()) != id)
			{
				// Other rows close their details and show the label only when their switch is in
				// the state that opens details, the same rule generateFormItems applies.
				view.findViewById(R.id.flExpandedArea).setVisibility(View.GONE);

				SwitchCompat sw = (SwitchCompat) view.findViewById(R.id.swSwitch);
				int switchState = (int) sw.getTag();

				if (switchState == SurveyItemType.SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND && sw.isChecked())
				{
					view.findViewById(R.id.tvExpand).setVisibility(View.VISIBLE);
				}
				else if (switchState == SurveyItemType.SWITCH_STATE_INACTIVE_TRIGGERS_EXPAND && !sw.isChecked())
				{
					view.findViewById(R.id.tvExpand).setVisibility(View.VISIBLE);
				}
				else
				{
					view.findViewById(R.id.tvExpand).setVisibility(View.GONE);
				}
			}
			else
			{
				scrollToView = view;
			}
		}

		// If no row matched, scrollToView still holds the row matched by an earlier call, and that
		// row is scrolled to.
		if (scrollToView != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				// On API 19 and above the top is read after 400 ms, once the transition started by
				// performTransition has had time to move the rows; reading it at once could use
				// positions from before the collapse.
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						scrollView.smoothScrollTo(0, scrollToView.getTop());
					}
				}, 400);
			}
			else
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						scrollView.smoothScrollTo(0, scrollToView.getTop());
					}
				});
			}
		}
	}

	/**
	 * Shows the date picker first and opens the time picker from its callback; both start at the
	 * current date and time. Only after a time is chosen is the value formatted, shown on btn as
	 * "title: value", set as its tag and stored under reportKey. Cancelling either dialog stores
	 * nothing.
	 */
	private void promptForDateTime(final Button btn, final String title, final String reportKey)
	{
		final Calendar calendar = Calendar.getInstance();
		DatePickerDialog.OnDateSetListener dateSetListener = (view, year, month, day) ->
		{
			// Starts from the current moment, so seconds keep their current value, but the format
			// drops them. The date picker's zero-based month matches Calendar.MONTH and is set
			// directly.
			final Calendar result = Calendar.getInstance();
			result.set(Calendar.YEAR, year);
			result.set(Calendar.MONTH, month);
			result.set(Calendar.DAY_OF_MONTH, day);

			TimePickerDialog.OnTimeSetListener timeSetListener = (view1, hour, minute) ->
			{
				result.set(Calendar.HOUR_OF_DAY, hour);
				result.set(Calendar.MINUTE, minute);

				String dateTime = simpleDateFormat.format(result.getTime());
				btn.setText(title + ": " + dateTime);
				btn.setTag(dateTime);

				ReportData data = new ReportData(reportID, reportKey, dateTime);
				dbContext.insertReportData(data);
			};

			// The final true selects 24-hour mode, which matches the HH pattern in
			// simpleDateFormat.
			timePickerDialog = new TimePickerDialog(getContext(), timeSetListener, calendar.get(Calendar.HOUR_OF_DAY) , calendar.get(Calendar.MINUTE), true);
			timePickerDialog.show();
		};

		datePickerDialog = new DatePickerDialog(getContext(), dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	/**
	 * Holds one question's definition. generateFormItems uses viewType to choose the detail layout
	 * and switchState to decide when details open, and it calls the listener once each time the
	 * row is built.
	 */
	public static class SurveyItemType
	{
		/**
		 * Choose both the detail layout in generateFormItems and the list of field ids in
		 * saveFormState and restoreFormState.
		 */
		public static final int VIEW_TYPE_SIMPLE_COMMENTS = 1;
		public static final int VIEW_TYPE_RESTRICTIONS = 2;
		public static final int VIEW_TYPE_PROPOSED_COMMENCEMENT = 3;
		public static final int VIEW_TYPE_REINSTATEMENT = 4;

		/**
		 * 0 opens the details when the switch is checked, and 1 opens them when it is unchecked.
		 * The value also sets the switch's starting state when nothing is stored.
		 */
		public static final int SWITCH_STATE_ACTIVE_TRIGGERS_EXPAND = 0;
		public static final int SWITCH_STATE_INACTIVE_TRIGGERS_EXPAND = 1;

		private int id;
		private int viewType;
		private String questionTitle;
		private int switchState;
		private OnExpandedLayoutInflatedListener onExpandedLayoutInflatedListener;

		public SurveyItemType(int id, int viewType, String questionTitle, int switchState, OnExpandedLayoutInflatedListener onExpandedLayoutInflatedListener)
		{
			this.id = id;
			this.viewType = viewType;
			this.questionTitle = questionTitle;
			this.switchState = switchState;
			this.onExpandedLayoutInflatedListener = onExpandedLayoutInflatedListener;
		}

		public int getId()
		{
			return id;
		}

		public void setId(int id)
		{
			this.id = id;
		}

		public int getViewType()
		{
			return viewType;
		}

		public void setViewType(int viewType)
		{
			this.viewType = viewType;
		}

		public String getQuestionTitle()
		{
			return questionTitle;
		}

		public void setQuestionTitle(String questionTitle)
		{
			this.questionTitle = questionTitle;
		}

		public int getSwitchState()
		{
			return switchState;
		}

		public void setSwitchState(int switchState)
		{
			this.switchState = switchState;
		}

		public void setOnExpandedLayoutInflatedListener(OnExpandedLayoutInflatedListener onExpandedLayoutInflatedListener)
		{
			this.onExpandedLayoutInflatedListener = onExpandedLayoutInflatedListener;
		}

		public OnExpandedLayoutInflatedListener getOnExpandedLayoutInflatedListener()
		{
			return onExpandedLayoutInflatedListener;
		}

		/**
		 * Called on every rebuild with the detail layout after it has been added to
		 * flExpandedArea, so an implementation must tag its views and restore their values each
		 * time.
		 */
		public static abstract class OnExpandedLayoutInflatedListener
		{
			public abstract void onLayoutInflated(ViewGroup inflatedLayout, SurveyItemType surveyItemType);
		}
	}
}
