/*
 * Lets the user type an address or fill it in from the device's position, and stores it as
 * ReportData under the report id and database key when Done is pressed. Locate asks the holder
 * activity's GoogleApiClient for high-accuracy fused location updates. The first fix stops the
 * updates and is reverse-geocoded on a background thread. A single match fills the field, several
 * open an AddressPickerDialog, and none shows an error dialog. isLocating stops requests from
 * overlapping. It is cleared on the UI thread once geocoding finishes, or when the view is
 * destroyed while a request is still waiting.
 */
package uk.co.ixravio.fragment.cass;

import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.dialog.AddressPickerDialog;
import uk.co.ixravio.dialog.SimpleAlertDialog;
import uk.co.ixravio.helper.AddressHelper;

public class CASSAddressFragment extends Fragment
{
	/**
	 * Argument keys read in onCreateView. Without a database key the field is neither pre-filled
	 * nor saved, but Done still navigates back.
	 */
	public static final String ARG_REPORT_ID = "_reportId";
	public static final String ARG_DATABASE_KEY = "_databaseKey";
	public static final String ARG_TITLE = "_screenTitle";
	private DbContext dbContext;
	private EditText etAddress;
	private LinearLayout llLocationMessage;
	private Button btnDone, btnLocate;
	/**
	 * Stays 0 when no arguments are supplied.
	 */
	private int reportId = 0;
	private String databaseKey = null;
	/**
	 * Created on the thread that constructs the fragment. The geocoding thread posts its view
	 * updates through it.
	 */
	private Handler handler = new Handler();
	private boolean isLocating = false;

	private String screenTitle = "";

	private LocationListener locationListener;

	private GoogleApiClient googleApiClient;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_cass_address_picker, container, false);

		etAddress = (EditText)view.findViewById(R.id.etAddress);
		btnDone = (Button)view.findViewById(R.id.btnDone);
		btnLocate = (Button)view.findViewById(R.id.btnLocate);
		llLocationMessage = (LinearLayout)view.findViewById(R.id.llLocationMessage);

		dbContext = new DbContext(getActivity());

		if(getArguments() != null)
		{
			reportId = getArguments().getInt(ARG_REPORT_ID);
			databaseKey = getArguments().getString(ARG_DATABASE_KEY);
			screenTitle = getArguments().getString(ARG_TITLE);
		}

		// Checked only when the view is created. If the client was not connected at that moment,
		// Locate stays disabled for the life of the view.
		if(!((FragmentHolder)getActivity()).isGoogleApiClientConnected())
		{
			btnLocate.setEnabled(false);
		}
		else
		{
			btnLocate.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					startUserLocation();
				}
			});
		}

		if(databaseKey != null)
		{
			// Pre-fills the field with any address already stored for this report and key.
			ReportData reportData = dbContext.getReportData(reportId, databaseKey);

			if(reportData != null)
			{
				etAddress.setText(reportData.getValue());
			}
		}

		btnDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// An empty field leaves the user on this screen, and nothing is saved.
				if(!etAddress.getText().toString().equals(""))
				{
					if(databaseKey != null)
					{
						dbContext.insertReportData(new ReportData(reportId, databaseKey, etAddress.getText().toString()));
					}

					getActivity().onBackPressed();
				}
			}
		});

		locationListener = new LocationListener()
		{
			@Override
			public void onLocationChanged(Location location)
			{
				performReverseGeocode(location);
				// Only the first fix is used: updates are removed as soon as the geocode thread
				// has been started.
				removeLocationListener();
			}
		};

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((FragmentHolder)getActivity()).setTitle(screenTitle, null);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// A Locate still waiting for a fix ends with the screen, so the listener and GPS don't
		// outlive it.
		if(isLocating && googleApiClient != null && googleApiClient.isConnected())
		{
			removeLocationListener();
			isLocating = false;
		}
	}

	private void startUserLocation()
	{
		// Extra taps while a request or lookup is running are ignored.
		if(isLocating)
		{
			return;
		}

		isLocating = true;

		llLocationMessage.setVisibility(View.VISIBLE);

		// Asks for updates every 10 s, or every 5 s at the fastest. The listener removes itself at
		// the first fix, so these values only matter until one arrives.
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setInterval(10000L);
		locationRequest.setFastestInterval(5000L);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// Stored so that removeLocationListener and onDestroyView act on the same client the
		// request was made on.
		googleApiClient = ((FragmentHolder)getActivity()).getGoogleApiClient();
		LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
	}

	private void removeLocationListener()
	{
		LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
	}

	private void performReverseGeocode(final Location location)
	{
		Thread addressThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Geocoder geocoder = new Geocoder(getActivity());

				try
				{
					// Requests up to 5 candidate addresses for the fix. Any exception thrown here
					// is caught below, and the views are still reset in finally.
					ArrayList<Address> deviceAddress = (ArrayList<Address>) geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);

					boolean foundResult = false;

					// Addresses fetched fine
					if (deviceAddress != null && deviceAddress.size() > 0)
					{
						foundResult = true;

						// There is only one address matched
						if (deviceAddress.size() == 1)
						{
							// A single match is used directly, with its lines joined by ", ". The
							// field is set on the UI thread.
							final Address address = deviceAddress.get(0);
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									etAddress.setText(AddressHelper.formatAddress(address, ", "));
								}
							});
						}
						// Multiple results found, alert the user to choose the relevant one
						else
						{
							Bundle arguments = new Bundle();
							// The candidates are handed to the picker under the "_addresses" key.
							arguments.putParcelableArrayList("_addresses", deviceAddress);

							AddressPickerDialog addressPicker = new AddressPickerDialog();
							addressPicker.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MaterialDialogTheme);
							addressPicker.setArguments(arguments);
							addressPicker.setOnAddressSelectedListener(new AddressPickerDialog.OnAddressSelectedListener()
							{
								@Override
								public void onAddressSelected(Address address)
								{
									// The picked address is formatted the same way as a single
									// match.
									etAddress.setText(AddressHelper.formatAddress(address, ", "));
								}
							});

							addressPicker.show(getChildFragmentManager(), "_ADDRESSDIALOG");
						}
					}

					// Reached with foundResult false when the geocoder returned null or an empty
					// list.
					if (!foundResult)
					{
						new SimpleAlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.address_dialog_error_title))
							.setMessage(getString(R.string.address_dialog_error_message))
							.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									dialog.dismiss();
								}
							})
							.build()
							.show(getChildFragmentManager(), "_ERRORADDRESSDIALOG");
					}

				}
				catch(Exception e)
				{
					// The exception is only printed. No dialog is shown for it.
					e.printStackTrace();
				}
				finally
				{
					// Posted through the handler so the views are reset on the thread that created
					// the fragment. A failed lookup resets them too, so Locate can be tried again.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							llLocationMessage.setVisibility(View.GONE);
							isLocating = false;
						}
					});
				}
			}
		});

		addressThread.start();
	}
}
