package uk.co.ixravio.fragment.cass;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.Report;
import uk.co.ixravio.data.network.AuthenticationHelper;
import uk.co.ixravio.dialog.SimpleAlertDialog;
import uk.co.ixravio.dialog.StartWorkDialog;
import uk.co.ixravio.widget.TextView;

/**
 * Displays a screen with the available survey links
 */
@SuppressWarnings({"unused", "UnusedParameters", "FieldCanBeLocal"})
public class CASSSurveySelection extends Fragment {
    public static final String ARG_JOB_NUMBER = "_jobNumber";

    private String jobNumber = null;
    private ArrayList<SurveyItem> items = new ArrayList<>();
    private SurveyAdapter adapter;
    private DbContext db;

    // Views
    private ListView lvItems;
    private ProgressBar pbLoading;
    private ImageView ivBranding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_cass_survey_selection, container, false);

        // Initialise UI components
        lvItems = (ListView) view.findViewById(R.id.lvItems);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        ivBranding = (ImageView) view.findViewById(R.id.ivBranding);

        if (getArguments() != null) {
            jobNumber = getArguments().getString(ARG_JOB_NUMBER);
        }

        // The items field outlives the view, so this guard stops the entries being added again
        // each time the view is recreated. A null role leaves the list empty and nothing can be
        // picked.
        if (items.size() == 0) {
            // Determine based on what the user role is for this app
            String role = AuthenticationHelper.getUserRole(getActivity());
            if (role != null) {
                // Role "961" gets only the In Life Capacity entry. Any other non-null role gets
                // only Pre-Site. In both entries the id matches the report type (1/1 and 2/2).
                if (role.equals("961")) {
                    items.add(new SurveyItem(Report.TYPE_CASS_SURVEY, "In Life Capacity", "BML_SubmitSurvey.aspx", Report.TYPE_CASS_SURVEY));
                } else {
                    items.add(new SurveyItem(Report.TYPE_PRESITE_SURVEY, "Pre-Site Survey", "uploadPreSiteSurvey_test.aspx", Report.TYPE_PRESITE_SURVEY));
                }
            }
        }

        db = new DbContext(getActivity());
        adapter = new SurveyAdapter();
        lvItems.setAdapter(adapter);

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Check to see if there is an ongoing survey for this order number with the same ID
                int selectedReportType = items.get(position).getId();
                final SurveyItem surveyItem = items.get(position);

                // jobNumber is null when the fragment was created without arguments. The lookup is
                // then made with a null job number.
                final Report report = db.getExistingReportForSurvey(jobNumber, selectedReportType);
                if (report == null) {
                    createReport(surveyItem);
                } else {
                    // There is an existing report for this item. Offer the user the choice of continuing, or starting a new report
                    new SimpleAlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.survey_existing_survey_title))
                            .setMessage(getString(R.string.survey_existing_survey_message))
                            .setPositiveButton(getString(R.string.survey_existing_survey_continue), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Continuing reuses the saved report's id, so earlier answers
                                    // stay attached to it.
                                    moveToSurveyStart(report.getId(), surveyItem);
                                }
                            })
                            .setNegativeButton(getString(R.string.survey_existing_survey_new), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Delete the existing report and create a new one
                                    db.deleteReport(report);

                                    createReport(surveyItem);
                                }
                            })
                            .build()
                            .show(getChildFragmentManager(), "_CHOICEDIALOG");
                }
            }
        });

        // Check for white-labelling
        String role = AuthenticationHelper.getUserRole(getActivity());
        boolean whiteLabel = false;
        if (role != null) {
            if (role.equals("961")) {
                whiteLabel = true;
            }
        }

        if (!whiteLabel) {
            ivBranding.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Instantiates the report model and saves it to the database, passing the ID of the new
     * report into the relevant survey screen.
     *
     * @param item The SurveyItem for the selected survey
     */
    private void createReport(SurveyItem item) {
        // Create the report model
        Report report = new Report(item.getReportType(), item.getServerPage(), jobNumber);
        // This overwrites the report type passed to the constructor with the item id. That keeps
        // it matching the lookup in the click listener.
        report.setReportType(item.getId());

        // Insert into the reports table
        int reportId = db.insertReport(report);
        // A non-positive id is treated as a failed insert, and nothing navigates.
        if (reportId > 0) {
            String role = AuthenticationHelper.getUserRole(getActivity());
            // With a null role the report is still inserted, but no screen is opened.
            if (role != null) {
                if (role.equals("961")) {
                    showStartWorkDialog(reportId, item);
                } else {
                    // Move to the relevant screen
                    moveToSurveyStart(reportId, item);
                }
            }
        }
    }

    /**
     * Displays the Start Work dialog
     *
     * @param reportId   The ID for the currently started Report
     * @param surveyItem A reference to the currently selected SurveyItem. This is needed when
     *                   the dialog returns so we know which fragment to navigate to next.
     */
    private void showStartWorkDialog(final int reportId, final SurveyItem surveyItem) {
        // Display the custom dialog
        StartWorkDialog startWorkDialog = StartWorkDialog.newInstance(jobNumber);
        startWorkDialog.setOnStartedWorkListener(new StartWorkDialog.OnStartedWorkListener() {
            @Override
            public void onStartedWork(boolean completed) {
                // We don't care what the user chose at this point, just navigate to the start survey page
                moveToSurveyStart(reportId, surveyItem);

                Log.i("STARTWORK", "Dialog returned " + completed);
            }
        });
        startWorkDialog.show(getChildFragmentManager(), "_STARTWORKDIALOG");
    }

    /**
     * Starts the survey at the start page.
     *
     * @param reportId   The ID of the model that was inserted into the database.
     * @param surveyItem The selected SurveyItem
     */
    private void moveToSurveyStart(int reportId, SurveyItem surveyItem) {
        Bundle args = new Bundle();

        // The destination depends on the report type. A type other than 1 or 2 opens nothing and
        // leaves the user on this list.
        if (surveyItem.getReportType() == Report.TYPE_CASS_SURVEY) {
            // In-Life Capacity
            args.putInt("_reportId", reportId);
            ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_CASS_PCP_DETAILS, args);
        } else if (surveyItem.getReportType() == Report.TYPE_PRESITE_SURVEY) {
            // Pre-site
            args.putInt("_reportId", reportId);
            args.putString("_jobNumber", jobNumber);
            ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_PRE_SURVEY, args);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((FragmentHolder) getActivity()).setTitle(getString(R.string.survey_select_survey), null);
    }

    /**
     * Represents a selectable item in the list
     */
    private class SurveyItem {
        private int id;
        private String title;
        private String serverPage;
        private int reportType;

        public SurveyItem(int id, String title, String serverPage, int reportType) {
            this.id = id;
            this.title = title;
            this.serverPage = serverPage;
            this.reportType = reportType;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getServerPage() {
            return serverPage;
        }

        public void setServerPage(String serverPage) {
            this.serverPage = serverPage;
        }

        public int getReportType() {
            return reportType;
        }

        public void setReportType(int reportType) {
            this.reportType = reportType;
        }
    }

    /**
     * List adapter for the SurveyItems
     */
    private class SurveyAdapter extends BaseAdapter {

        private class Holder {
            TextView title;
        }

        @Override
        public long getItemId(int position) {
            // Item ids are 1 or 2 and the list holds at most one entry, so ids are unique. This
            // backs hasStableIds returning true.
            return items.get(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;

            // Recycled rows carry their Holder as the tag, so findViewById runs only when a row is
            // first inflated.
            if (convertView == null) {
                holder = new Holder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_cass_survey_item, parent, false);
                holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            SurveyItem item = items.get(position);
            holder.title.setText(item.getTitle());

            return convertView;
        }
    }
}
