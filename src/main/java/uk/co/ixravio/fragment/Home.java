/*
 * Home screen that shows a news item and offers job and gate check entry points. News is fetched
 * on a new thread and the result is posted back through a Handler made on the main thread. A
 * volatile flag stops refresh taps from starting overlapping fetches. Gate check asks for daily or
 * weekly, builds the matching question list and opens a form activity for a result. Only a
 * successful result moves on to the gate check screen. All navigation goes through the hosting
 * activity, which is cast to FragmentHolder and so must be one.
 */
package uk.co.ixravio.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import uk.co.ixravio.activity.FragmentHolder;
import uk.co.ixravio.activity.PhotoActivity;
import uk.co.ixravio.activity.RepeatableFormItemActivity;
import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.network.ConnectionHelper;
import uk.co.ixravio.dialog.JobNumberDialog;
import uk.co.ixravio.dialog.SimpleOptionDialog;
import uk.co.ixravio.json.NewsResponse;
import uk.co.ixravio.repeatable.FormItem;
import uk.co.ixravio.repeatable.GateCheckRepeatable;
import uk.co.ixravio.widget.TextView;

public class Home extends Fragment{

    private View v;
    private TextView tvHomeNewsDate,tvHomeNewsBody;

    private ImageButton ivRefresh;

    private ProgressBar pbNewsProgress;
    /**
     * Created in onCreateView, which runs on the main thread, so the runnables posted to it may
     * touch the views.
     */
    private Handler handler;
    /**
     * The two codes record which check was started, but onActivityResult treats both the same way.
     */
    private final int REQUEST_CODE_GATE_CHECK_WEEKLY = 111, REQUEST_CODE_GATE_CHECK_DAILY = 222;

    /**
     * Volatile because the worker thread sets it while the main thread reads and clears it.
     */
    private volatile boolean isNewsUpdating = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        handler = new Handler();
        v = inflater.inflate(R.layout.fragment_home, container,false);
        tvHomeNewsDate = (TextView) v.findViewById(R.id.tvHomeNewsDate);
        tvHomeNewsBody = (TextView) v.findViewById(R.id.tvHomeNewsBody);
        ivRefresh = (ImageButton) v.findViewById(R.id.ibRefresh);
        pbNewsProgress = (ProgressBar) v.findViewById(R.id.pbNewsProgress);

        //Gate Check
        v.findViewById(R.id.btnOptionOne).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putString("_dialogTitle", getString(R.string.gate_check_option_title));
                ArrayList<String> options = new ArrayList<>();
                options.add(getString(R.string.gate_check_option_one));
                options.add(getString(R.string.gate_check_option_two));
                // The chosen index reaches showGateCheck. It treats 0 (gate_check_option_one) as
                // the weekly check and any other index as daily.
                SimpleOptionDialog dialog = SimpleOptionDialog.newInstance(args,options);
                dialog.setOnOptionSelectedListener(new SimpleOptionDialog.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int option, String result) {
                        showGateCheck(option);
                    }
                });
                dialog.show(getChildFragmentManager(), "_SimOptDiag");
            }
        });

        //Job number entry
        v.findViewById(R.id.btnOptionTwo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JobNumberDialog dialog = JobNumberDialog.newInstance(null);
                dialog.setOnJobNumberSubmittedListener(new JobNumberDialog.OnJobNumberSubmittedListener() {
                    @Override
                    public void onSubmitted(String jobNumber) {
                        // The submitted job number is passed to the job details screen under the
                        // "_jobNumber" key.
                        Bundle bundle = new Bundle();
                        bundle.putString("_jobNumber",jobNumber);
                        ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_JOB_DETAILS,bundle);
                    }
                });
                dialog.show(getChildFragmentManager(),"_JOBNUMDIALOG");
            }
        });

        //My Jobs
        v.findViewById(R.id.btnMyJobs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_JOB_LIST,null);
            }
        });

        //Load the page up
        updateNewsSection();

        //Setup the refresh button
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Start a thread to refresh the news section.
                updateNewsSection();
            }
        });

        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentHolder)getActivity()).setTitle(getString(R.string.app_name),null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Each item gets its own click listener that returns true. That consumes the click before
        // onOptionsItemSelected would see it.
        inflater.inflate(R.menu.menu_home, menu);

        //Camera access
        menu.findItem(R.id.action_camera).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent i = new Intent(getActivity(), PhotoActivity.class);
                i.putExtra("_autoQueue", true);
                startActivity(i);
                return true;
            }
        });
        //Kitbag
        menu.findItem(R.id.action_kitbag).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_KITBAG,null);
                return true;
            }
        });
        //NFC
        menu.findItem(R.id.action_nfc).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ((FragmentHolder)getActivity()).navigate(FragmentHolder.SCREEN_NFC_HOME,null);
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Returns true for every item, including those it does nothing for. Camera opens
        // PhotoActivity with "_autoQueue" set, as its menu listener does.
        switch (item.getItemId()){
            case R.id.action_camera:
                Intent i = new Intent(getActivity(), PhotoActivity.class);
                i.putExtra("_autoQueue", true);
                startActivity(i);
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code is ignored.
        switch(requestCode){
            case REQUEST_CODE_GATE_CHECK_DAILY:
            case REQUEST_CODE_GATE_CHECK_WEEKLY:
                // Only RESULT_OK opens FinalGateCheck. A cancelled or failed form leaves the user
                // on this screen.
                if(resultCode == Activity.RESULT_OK){
                    ((FragmentHolder) getActivity()).navigate(FragmentHolder.SCREEN_GATE_CHECK,null);
                }
                break;
        }
    }

    private void updateNewsSection(){
        // The flag is checked here on the main thread and again inside the thread, but it is only
        // set once the thread runs.
        if(isNewsUpdating){
            return;
        }
        // The spinner shows and the body hides until the posted update reverses both.
        pbNewsProgress.setVisibility(View.VISIBLE);
        tvHomeNewsBody.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!isNewsUpdating) {
                    // Set until the result is shown, so taps on refresh meanwhile start no other fetch.
                    isNewsUpdating = true;
                    // These defaults stay when the network is up but getHomeNews returns null,
                    // giving a generic error date with the default body.
                    String date = getString(R.string.generic_error);
                    String body = getString(R.string.home_news_body);
                    if (ConnectionHelper.isNetworkAvailable(getActivity())) {
                        ConnectionHelper connectionHelper = new ConnectionHelper(getActivity());
                        NewsResponse homeNews = connectionHelper.getHomeNews();
                        if (homeNews != null) {
                            date = homeNews.getTime();
                            body = homeNews.getData();
                        }
                    } else {//No internet connection
                        // Without a network no request is made and the offline strings are shown
                        // instead.
                        date = getString(R.string.home_news_date_offline);
                        body = getString(R.string.home_news_body_offline);
                    }
                    // Results go to the overload below, which applies them on the main thread.
                    updateNewsSection(date, body);
                }
            }
        }).start();
    }

    /**
     * Clearing the flag inside the posted runnable, after the views are updated, keeps a new fetch
     * from starting before this result is shown.
     */
    private void updateNewsSection(final String date, final String body){
        handler.post(new Runnable() {
            @Override
            public void run() {
                tvHomeNewsDate.setText(date);
                tvHomeNewsBody.setText(body);
                pbNewsProgress.setVisibility(View.GONE);
                tvHomeNewsBody.setVisibility(View.VISIBLE);
                isNewsUpdating = false;
            }
        });
    }

    /**
     * The form posts to the "_serverPage" value with the given items. Option 0 uses request code
     * 111 (weekly); any other uses 222 (daily).
     */
    private void showGateCheck(int option){
        ArrayList<FormItem> items = getGateCheckOptions(option);
        Intent i = new Intent(getActivity(), RepeatableFormItemActivity.class);
        i.putExtra("_serverPage", "uploadGateCheck.aspx");
        i.putExtra("_items", items);
        startActivityForResult(i, (option == 0 ? REQUEST_CODE_GATE_CHECK_WEEKLY : REQUEST_CODE_GATE_CHECK_DAILY));
    }


    /**
     * Daily gives 10 items: q1 to q9, then q18. Weekly gives 19: q1 to q17, q18, then q19. The q
     * numbers stay fixed, so a daily list skips q10 to q17 and q19 rather than renumbering.
     */
    private ArrayList<FormItem> getGateCheckOptions(int option){
        ArrayList<FormItem> items = new ArrayList<>();
        items.add(new GateCheckRepeatable("jobPackComplete", "Job Pack complete and available","q1","q1Comment"));
        items.add(new GateCheckRepeatable("safeDigsPrints", "Safe digs prints for electricity gas and linesearch available and easy to read?","q2","q2Comment"));
        items.add(new GateCheckRepeatable("pointOfWorkRiskAssessment", "Point of work risk assessment permit to dig and site register available in job pack","q3","q3Comment"));
        items.add(new GateCheckRepeatable("craftManual", "Craft manual available in the vehcile","q4","q4Comment"));
        items.add(new GateCheckRepeatable("GDUAvailable", "GDU available, fully functional and calibrated?","q5","q5Comment"));
        items.add(new GateCheckRepeatable("CATAvailable", "CAT available, fully functional and calibrated?","q6","q6Comment"));
        items.add(new GateCheckRepeatable("sufficientGuarding", "Sufficient guarding for work","q7","q7Comment"));
        items.add(new GateCheckRepeatable("guardingClean", "Guarding clean and in good condition?","q8","q8Comment"));
        items.add(new GateCheckRepeatable("sufficientCone", "Sufficient cone [reflective collars]?","q9","q9Comment"));
        if(option == 0){//Weekly Gate Check
            items.add(new GateCheckRepeatable("sufficientSign", "Sufficient signs for work","q10","q10Comment"));
            items.add(new GateCheckRepeatable("signsClean", "Signs clean and in good condition?","q11","q11Comment"));
            items.add(new GateCheckRepeatable("courtesyBoards", "Courtesy boards available?","q12","q12Comment"));
            items.add(new GateCheckRepeatable("sufficientLighting", "Sufficient lighting for work?","q13","q13Comment"));
            items.add(new GateCheckRepeatable("sandbagsAvailable", "Sand bags available?","q14","q14Comment"));
            items.add(new GateCheckRepeatable("waterWashing", "Water for washing and damping down?","q15","q15Comment"));
            items.add(new GateCheckRepeatable("correctEquipment", "Correct equipment and tools for the work being undertaken?","q16","q16Comment"));
            items.add(new GateCheckRepeatable("firstaidBox", "First Aid Box with eye wash?","q17","q17Comment"));
        }
        items.add(new GateCheckRepeatable("operativesInPossession", "Are all operatives in possession of the correct PPE? Safety glasses, hard hats, safety glasses or goggles, safety boots (not riggers), hi-visibility jackets and ear defenders?","q18","q18Comment"));
        if(option == 0){//Weekly Gate Check
            items.add(new GateCheckRepeatable("waterTestKit", "Water test kit available?","q19","q19Comment"));
        }
        return items;
    }
}
