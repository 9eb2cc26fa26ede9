/*
 * Form for recording why a vehicle is not being inspected: a reason chosen from a server option
 * dialog, a from and a to date set through date pickers, and a free-text comment, all posted to
 * the server on a background thread. The reason dialog callback fills notInspectReason, and the
 * date pickers write formatted text into the two date views. isValidate checks this state before a
 * submit is allowed. Results from the worker thread reach the UI through a Handler: success shows
 * a toast and goes back, failure shows an alert. The options menu adds a camera item that opens
 * the photo screen.
 */
package uk.co.ixravio.fragment.cass.vehicle;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.data.network.ServerOption;
import uk.co.ixravio.dialog.ServerOptionDialog;
import uk.co.ixravio.widget.TextView;

public class CASSNotInspecting extends Fragment {

	private View rootView;
	private ConnectionHelper connectionHelper;
	private Handler handler;
	private EditText etComment;
	private TextView tvNotInspect, tvFromDate, tvToDate;
	/**
	 * Holds at most one option, the latest one picked, because each selection clears the list
	 * before adding.
	 */
	private ArrayList<ServerOption> reasonOptions;
	/**
	 * The same pattern formats the picked date into the text views and parses it back in
	 * isValidate, so only text in this form (full month name, two-digit day, four-digit year in
	 * the device locale) passes.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"MMMM dd, yyyy", Locale.getDefault());
	private final String REASONID_PAYLOAD_KEY = "VehicleExemptionReasonID";
	private final String DATE_FROM_PAYLOAD_KEY = "dateFrom";
	private final String DATE_TO_PAYLOAD_KEY = "dateTo";
	private final String COMMENT_PAYLOAD_KEY = "comments";
	private DatePickerDialog datePickerDialog;
	/**
	 * Null until a reason is picked; isValidate refuses to submit while it is null.
	 */
	private ServerOption notInspectReason;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_cass_not_inspecting,
				container, false);

		connectionHelper = new ConnectionHelper(getActivity());
		// Needed so that onCreateOptionsMenu is called and the camera item appears.
		setHasOptionsMenu(true);

		// Created on the main thread here, so runnables posted from the submit thread run on the
		// UI thread.
		handler = new Handler();
		etComment = (EditText) rootView.findViewById(R.id.etComments);
		tvNotInspect = (TextView) rootView.findViewById(R.id.tvReasonNotInspect);
		tvNotInspect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("_title", "Select Reason");
				bundle.putSerializable("_optionType", notInspectReason);
				bundle.putString("_optionType", "gt_Vehicle_InspectionExemptionReasons");
				bundle.putStringArray("_postdata", null);
				ServerOptionDialog dialog = new ServerOptionDialog();
				dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
				dialog.setArguments(bundle);
				dialog.setOnServerOptionSelectedListener(new ServerOptionDialog.OnServerOptionSelectedListener() {

					@Override
					public void onServerOptionSelected(ServerOption option) {
						// The list is created on first use and emptied on later picks.
						if (reasonOptions == null)
							reasonOptions = new ArrayList<ServerOption>();
						else
							reasonOptions.clear();

						reasonOptions.add(option);
						tvNotInspect.setText(option.getText());
						// This assignment is what isValidate checks and what supplies the reason
						// value in the post.
						notInspectReason = option;
					}
				});
				dialog.show(getChildFragmentManager(), "_SERVEROPTDIALOG");
			}
		});

		tvFromDate = (TextView) rootView.findViewById(R.id.tvFrom);
		tvFromDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDateDialog(tvFromDate);
			}
		});

		tvToDate = (TextView) rootView.findViewById(R.id.tvTo);
		tvToDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDateDialog(tvToDate);
			}
		});

		rootView.findViewById(R.id.btnSubmit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Validation runs on the UI thread before any thread starts, so an invalid
						// form sends nothing.
						if (isValidate()) {
							// The network post runs off the main thread.
							new Thread(new Runnable() {

								@Override
								public void run() {
									// Each date is sent as its displayed text with " 00:00:00"
									// added, so the server gets the display format with a midnight
									// time.
									String[][] postData = {
											{ REASONID_PAYLOAD_KEY,
													notInspectReason.getValue() },
											{ DATE_FROM_PAYLOAD_KEY,
													tvFromDate.getText()
															.toString()
															+ " 00:00:00" },
											{ DATE_TO_PAYLOAD_KEY,
													tvToDate.getText()
															.toString()
															+ " 00:00:00" },
											{ COMMENT_PAYLOAD_KEY,
													etComment.getText()
															.toString() },
											{
													"updateScript",
													"uploadExemptionReason.aspx" },
											{ "isQueueable", "true" } };

									String response = connectionHelper
											.performPost(
													"live.server.example/iPhones/uploadExemptionReason.aspx",
													postData, true);

									// If the device reports no network once the post returns, the
									// thread ends without showing the user anything.
									if(!ConnectionHelper.isNetworkAvailable(getActivity()))
										return;

									// A null reply shows nothing to the user. A reply starting
									// with '0' counts as success; anything else, an empty reply
									// too, is shown as an error with the raw reply as the message.
									if (response != null) {
										if (response.startsWith("0")) {
											// Posted to the handler because Toast and
											// onBackPressed must run on the main thread.
											handler.post(new Runnable() {

												@Override
												public void run() {
													// The fragment may have been detached while the post
													// ran, and getActivity would then be null.
													if(!isAdded())
														return;

													Toast.makeText(getActivity(),
															"Your exemption reason has been submited",
															Toast.LENGTH_LONG)
															.show();
													// Leaves the form once the submission is accepted.
													getActivity()
															.onBackPressed();
												}
											});

										} else
											showErroDialog("Update failed!",
													response);
									}
								}
							}).start();
						}
					}
				});
		return rootView;
	}

	/**
	 * Checks the reason, then the from date, then the to date; the first failure shows its dialog
	 * and returns false, so at most one dialog appears per tap.
	 */
	private boolean isValidate() {
		if (notInspectReason == null) {
			showErroDialog(getString(R.string.select_reason), getString(R.string.select_reason_befor_tap));
			return false;
		}

		try {
			// Any text that does not match the pattern throws ParseException here, for example a
			// label never set from the picker.
			simpleDateFormat.parse(tvFromDate.getText().toString());
		} catch (ParseException e) {
			showErroDialog("Select date", "Please select a From date before tapping Submit");
			return false;
		}

		try {
			simpleDateFormat.parse(tvToDate.getText().toString());
		} catch (ParseException e) {
			showErroDialog("Select date", "Please select a To date before tapping Submit");
			return false;
		}

		return true;
	}

	/**
	 * Posts to the handler so it can be called from the submit thread as well as the UI thread.
	 */
	private void showErroDialog(final String title, final String msg) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Skips the dialog if the fragment has been detached.
				if(!isAdded())
					return;

				new AlertDialog.Builder(getActivity())
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton(getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create().show();
			}
		});
	}

	private void showDateDialog(final TextView tv) {
        // The picker opens on the current date each time, not on the date already shown.
        final Calendar myCalendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            tv.setText(simpleDateFormat.format(myCalendar.getTime()));
            // The dialog is dismissed as soon as a date is set.
            datePickerDialog.dismiss();
        };

		// Kept in a field so the listener can dismiss it; opening another picker replaces the
		// reference.
		datePickerDialog = new DatePickerDialog(getContext(), date, myCalendar
				.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
				myCalendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_cass_generic, menu);
		// The camera item starts PhotoActivity with fixed extras and consumes the click by
		// returning true.
		menu.findItem(R.id.action_camera).setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent intent = new Intent(getActivity(),
								PhotoActivity.class);
						intent.putExtra("_jobNumber", "0");
						intent.putExtra("_autoQueue", true);
						intent.putExtra("_jobClient", "-1");
						startActivity(intent);
						return true;
					}
				});
	}
}
