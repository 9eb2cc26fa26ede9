/*
 * Collects a new vehicle's details and registers it with a server. Two pickers fill vehicle type
 * and supplier through ServerOptionDialog, four rows set dates through a date picker, and the rest
 * are typed fields and a 70 mph switch. The register button runs submitForm on a worker thread,
 * which validates the form and posts all fields as key/value pairs. On a reply starting with '0'
 * it records the registration number against the report id and leaves the screen. Dialogs and
 * navigation from that thread go through a Handler made on the main thread.
 */
package uk.co.ixravio.fragment.cass.vehicle;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.ReportData;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.data.network.ServerOption;
import uk.co.ixravio.dialog.ServerOptionDialog;
import uk.co.ixravio.widget.TextView;

public class CASSRegisterNewVehicle extends Fragment {

    private View v;
    /**
     * The text of these typed fields is sent as it stands; only the registration number is checked
     * before posting.
     */
    private EditText etRegisterNum, etVehicleDetail, etNextServiceMileage, etReminder, etCurrentMileage, etRadioCode, etNotes, etServiceMileage;
    private TextView tvVehicleType, tvVehicleSupply, tvHireDate, tvMotDueDate, tvTaxExpiry, tvLastService;

    private SwitchCompat is70Mph;

    /**
     * Each list holds at most the one option last chosen in its picker.
     */
    private ArrayList<ServerOption> vehicleTypeOption;
    private ArrayList<ServerOption> vehicleSupplyOption;

    /**
     * Argument key for the report that the registration number is stored against on success.
     */
    public static final String REPORTID_KEY = "reportid";
    /**
     * ReportData key under which a successfully registered number is saved locally.
     */
    public static final String REGISTRATION_NUM_KEY = "RegKey";

    private ConnectionHelper connectionHelper;
    private DbContext db;


    /**
     * These are the chosen options whose values are sent. While one is null, the payload sends an
     * empty string in its place.
     */
    private ServerOption vehicleType;
    private ServerOption vehicleSupply;

    /**
     * Made on the main thread, so work posted to it from the submit thread runs where views and
     * dialogs may be touched.
     */
    private Handler handler;
    private int reportID;
    /**
     * Set from a tap until its submit thread ends.
     */
    private volatile boolean isSubmitting = false;

    /**
     * Each key pairs with one form field in submitForm.
     */
    private final String TYPE_PAYLOAD_KEY = "VehicleTypeID";
    private final String REGISTRATION_PAYLOAD_KEY = "VehicleReg";
    private final String VEHICLE_DETAIL_PAYLOAD_KEY = "VehicleDetails";
    private final String VEHICLE_SUPPLY_PAYLOAD_KEY = "VehicleSupplier";
    private final String HIREDATE_PAYLOAD_KEY = "VehicleOnHireDate";
    private final String MOT_PAYLOAD_KEY = "VehicleMOTDueDate";
    private final String TAX_PAYLOAD_KEY = "VehicleTaxExpiryDate";
    private final String SPEED_LIMIT_PAYLOAD_KEY = "VehicleLimitedTo70mphYN";
    private final String LAST_SERVICE_PAYLOAD_KEY = "LastServiceDate";
    private final String NEXT_SERVICE_PAYLOAD_KEY = "NextServiceMileage";
    private final String SERVICE_REMINDER_PAYLOAD_KEY = "TwoThousandServiceReminder";
    private final String CURRENT_MILE_PAYLOAD_KEY = "CurentMileage";
    private final String SERVICE_MILE_PAYLOAD_KEY = "ServiceMileage";
    private final String RADIO_CODE_PAYLOAD_KEY = "RadioCode";
    private final String VEHICLE_NOTE_PAYLOAD_KEY = "VehicleNotes";

    private DatePickerDialog datePickerDialog;
    /**
     * Formats picked dates as full month name, two-digit day and four-digit year in the device
     * locale. That text is what the date rows show and what gets posted.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.fragment_cass_register_new_vehicle, container, false);
        connectionHelper = new ConnectionHelper(getActivity());
        // The fragment must be given arguments; a missing report id key reads as 0.
        reportID = getArguments().getInt(REPORTID_KEY);
        etRegisterNum = (EditText) v.findViewById(R.id.etRegNumber);
        etVehicleDetail = (EditText) v.findViewById(R.id.etVehicleDetails);
        etNextServiceMileage = (EditText) v.findViewById(R.id.edNextServiceMileage);
        etReminder = (EditText) v.findViewById(R.id.edReminder);
        etCurrentMileage = (EditText) v.findViewById(R.id.edCurrentMileage);
        etRadioCode = (EditText) v.findViewById(R.id.edRadioCode);
        etNotes = (EditText) v.findViewById(R.id.etNotes);
        etServiceMileage = (EditText) v.findViewById(R.id.edServiceMileage);
        etCurrentMileage = (EditText) v.findViewById(R.id.edCurrentMileage);
        tvVehicleType = (TextView) v.findViewById(R.id.tvVehicleType);
        tvVehicleSupply = (TextView) v.findViewById(R.id.tvVehicleSupplier);
        tvHireDate = (TextView) v.findViewById(R.id.tvHireDate);
        tvMotDueDate = (TextView) v.findViewById(R.id.tvMotDueDate);
        tvTaxExpiry = (TextView) v.findViewById(R.id.tvTaxExpiryDate);
        tvLastService = (TextView) v.findViewById(R.id.tvLastServiceDate);
        is70Mph = (SwitchCompat) v.findViewById(R.id.is70Mph);
        db = new DbContext(getActivity());

        v.findViewById(R.id.llVehicleType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putString("_title", "Vehicle Type");
                args.putSerializable("_optionType", vehicleTypeOption);
                args.putString("_optionType", "gt_VehicleTypes");
                args.putStringArray("_postdata", null);
                ServerOptionDialog dialog = new ServerOptionDialog();
                dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
                dialog.setArguments(args);
                dialog.setOnServerOptionSelectedListener(new ServerOptionDialog.OnServerOptionSelectedListener() {
                    @Override
                    public void onServerOptionSelected(ServerOption option) {
                        if (vehicleTypeOption == null) {
                            vehicleTypeOption = new ArrayList<>();
                        } else {
                            vehicleTypeOption.clear();
                        }
                        vehicleTypeOption.add(option);
                        tvVehicleType.setText(option.getText());
                        vehicleType = option;
                    }
                });
                // Showing through the child fragment manager ties the dialog to this fragment
                // rather than to the activity.
                dialog.show(getChildFragmentManager(), "_SERVEROPTDIALOG");
            }
        });

        v.findViewById(R.id.llVehicleSupply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putString("_title", "Vehicle Supplier");
                args.putSerializable("_optionType", vehicleSupplyOption);
                args.putString("_optionType", "gt_VehicleSuppliers");
                args.putStringArray("_postdata", null);
                ServerOptionDialog dialog = new ServerOptionDialog();
                dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
                dialog.setArguments(args);
                dialog.setOnServerOptionSelectedListener(new ServerOptionDialog.OnServerOptionSelectedListener() {
                    @Override
                    public void onServerOptionSelected(ServerOption option) {
                        if (vehicleSupplyOption == null) {
                            vehicleSupplyOption = new ArrayList<>();
                        } else {
                            vehicleSupplyOption.clear();
                        }
                        vehicleSupplyOption.add(option);
                        tvVehicleSupply.setText(option.getText());
                        vehicleSupply = option;
                    }
                });
                dialog.show(getChildFragmentManager(), "_SERVEROPTDIALOG");
            }
        });

        v.findViewById(R.id.llHireDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each date row passes its own text view, which the picker writes the chosen date
                // into.
                showDateDialog(tvHireDate, HIREDATE_PAYLOAD_KEY);
            }
        });

        v.findViewById(R.id.llMotDueDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog(tvMotDueDate, MOT_PAYLOAD_KEY);
            }
        });

        v.findViewById(R.id.llTaxExpiry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog(tvTaxExpiry, TAX_PAYLOAD_KEY);
            }
        });

        v.findViewById(R.id.llLastService).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog(tvLastService, LAST_SERVICE_PAYLOAD_KEY);
            }
        });

        v.findViewById(R.id.btnRegNewVehicle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // submitForm makes a blocking network post, so it runs off the main thread. A tap
                // while one is running starts nothing, so a vehicle is registered once.
                if (isSubmitting) return;
                isSubmitting = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        submitForm();
                        // The flag is cleared after submitForm returns, whether it registered the
                        // vehicle, failed validation or got an error, so the user can try again.
                        isSubmitting = false;
                    }
                }).start();

                }
        });

        // The handler is assigned before the view is returned, so it exists before any tap can
        // start submitForm.
        handler = new Handler();
        return v;
    }

    // Runs on a background thread; UI work is posted to the handler
    private void submitForm(){
        // Validation posts its own error dialog, so a false result here just ends the run.
        boolean isValid = validateForm();
        if (isValid) {
            // Seventeen pairs: fifteen form fields followed by the script name and the isQueueable
            // flag.
            String payload[][] = new String[17][];
            payload[0] = new String[]{TYPE_PAYLOAD_KEY, vehicleType != null ? vehicleType.getValue() : ""};
            payload[1] = new String[]{REGISTRATION_PAYLOAD_KEY, etRegisterNum.getText().toString()};
            payload[2] = new String[]{VEHICLE_DETAIL_PAYLOAD_KEY, etVehicleDetail.getText().toString()};
            payload[3] = new String[]{VEHICLE_SUPPLY_PAYLOAD_KEY, vehicleSupply != null ? vehicleSupply.getValue() : ""};
            // Date rows send the text they display, in the format set by simpleDateFormat.
            payload[4] = new String[]{HIREDATE_PAYLOAD_KEY,  tvHireDate.getText().toString()};
            payload[5] = new String[]{MOT_PAYLOAD_KEY,  tvMotDueDate.getText().toString()};
            payload[6] = new String[]{TAX_PAYLOAD_KEY,  tvTaxExpiry.getText().toString()};
            payload[7] = new String[]{SPEED_LIMIT_PAYLOAD_KEY, is70Mph.isChecked() ? "1" : "0"};
            payload[8] = new String[]{LAST_SERVICE_PAYLOAD_KEY,  tvLastService.getText().toString()};
            payload[9] = new String[]{NEXT_SERVICE_PAYLOAD_KEY,  etNextServiceMileage.getText().toString()};
            payload[10] = new String[]{SERVICE_REMINDER_PAYLOAD_KEY,   etReminder.getText().toString()};
            payload[11] = new String[]{CURRENT_MILE_PAYLOAD_KEY,   etCurrentMileage.getText().toString()};
            payload[12] = new String[]{SERVICE_MILE_PAYLOAD_KEY,   etServiceMileage.getText().toString()};
            payload[13] = new String[]{RADIO_CODE_PAYLOAD_KEY, etRadioCode.getText().toString()};
            payload[14] = new String[]{VEHICLE_NOTE_PAYLOAD_KEY,  etNotes.getText().toString()};
            payload[15] = new String[]{"updateScript", "insertVehicle.aspx"};
            payload[16] = new String[]{"isQueueable", "false"};
            // With no network, or a failed post, there is no reply: the vehicle was not
            // registered.
            String response = connectionHelper.performPost("live.fleetserver.example/iPhones/insertVehicle.aspx", payload, true);
            // A response not starting with '0' (an empty one too) is an error message from the
            // server; no response at all is shown as a failure to reach it.
            if (response == null || !response.startsWith("0")){
                // The error dialog must be built on the main thread, so it is posted. response is
                // never reassigned, which lets the runnable read it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Update failed!")
                                .setMessage(response != null ? response : "Could not reach the server. Please check your connection and try again.")
                                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .create()
                                .show();
                    }
                });
                // On a failure nothing is stored locally and the form stays open.
                return;
            }
            // Only a reply starting with '0' gets here, for example "0" or "0 saved". The number
            // is stored as typed, without trimming.
            ReportData reportData = new ReportData(reportID, REGISTRATION_NUM_KEY, etRegisterNum.getText().toString());
            db.insertReportData(reportData);
            // Back navigation is posted to the main thread and runs after the local insert has
            // returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getActivity().onBackPressed();
                }
            });

        }
    }

    /**
     * Runs on the submit thread, so its only failure, an empty registration number, is reported by
     * posting a dialog to the handler rather than showing it directly. Whitespace counts as text,
     * so a single space passes.
     */
    private boolean validateForm(){


        if (!(etRegisterNum.getText() != null && etRegisterNum.getText().length() > 0)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Error")
                            .setMessage("Missing required field: Registration number.")
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            });
            return false;
        }

        return true;
    }

    /**
     * Opens a picker starting on today's date. The chosen year, month and day are copied into the
     * same Calendar, and the formatted result replaces the row's text. Calendar.MONTH and the
     * picker both count months from zero, so the month passes through unchanged.
     */
    private void showDateDialog(final TextView view, final String key){
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener listener = (datePicker, year, month, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            view.setText(simpleDateFormat.format(calendar.getTime()));
            // The latest dialog is kept in a field so the listener can dismiss it; opening another
            // picker replaces that reference.
            datePickerDialog.dismiss();
        };
        datePickerDialog = new DatePickerDialog(getContext(), listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    @Override
    public void onResume() {
        // The title is set on each resume, so it returns after coming back from another screen.
        super.onResume();
        ((FragmentHolder)getActivity()).setTitle("Register new vehicle", null);
    }
}
