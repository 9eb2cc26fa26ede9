/*
 * Hosts every screen of the app as a fragment in one container and switches between them through
 * integer screen ids. navigate maps an id to a fragment, passes it any arguments, replaces the
 * container and, unless the current screen is login, records the change on the back stack. The
 * same call decides whether the sign-out item is shown and rebuilds the menu to match. onCreate
 * picks the first screen from stored sign-in preferences, but only on a fresh start. The activity
 * also forwards activity results to registered listeners and owns a Play Services location client
 * that it connects in onResume and disconnects in onDestroy.
 */
package uk.co.ixravio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.ArrayList;

import uk.co.ixravio.civeng.R;
import uk.co.ixravio.data.DbContext;
import uk.co.ixravio.data.SharedPreferenceKeys;
import uk.co.ixravio.data.network.AuthenticationHelper;
import uk.co.ixravio.fragment.DynamicGangPack;
import uk.co.ixravio.fragment.DynamicGangPackCategories;
import uk.co.ixravio.fragment.FinalGateCheck;
import uk.co.ixravio.fragment.GangPackBrowser;
import uk.co.ixravio.fragment.Home;
import uk.co.ixravio.fragment.HomeGrid;
import uk.co.ixravio.fragment.JobDetails;
import uk.co.ixravio.fragment.JobList;
import uk.co.ixravio.fragment.JobSheet;
import uk.co.ixravio.fragment.KitBag;
import uk.co.ixravio.fragment.Login;
import uk.co.ixravio.fragment.MeasureUp;
import uk.co.ixravio.fragment.OfflineWelcome;
import uk.co.ixravio.fragment.UploadQueueViewer;
import uk.co.ixravio.fragment.cass.CASSAddressFragment;
import uk.co.ixravio.fragment.cass.CASSComments;
import uk.co.ixravio.fragment.cass.CASSCompleteSurvey;
import uk.co.ixravio.fragment.cass.CASSDSLAMPhotos;
import uk.co.ixravio.fragment.cass.CASSDuctsCables;
import uk.co.ixravio.fragment.cass.CASSExistingPlant;
import uk.co.ixravio.fragment.cass.CASSGenericSingleSelectList;
import uk.co.ixravio.fragment.cass.CASSJobList;
import uk.co.ixravio.fragment.cass.CASSJobMenu;
import uk.co.ixravio.fragment.cass.CASSJobSearch;
import uk.co.ixravio.fragment.cass.CASSObstructions;
import uk.co.ixravio.fragment.cass.CASSPCPDetails;
import uk.co.ixravio.fragment.cass.CASSPCPExisting;
import uk.co.ixravio.fragment.cass.CASSPCPPhotos;
import uk.co.ixravio.fragment.cass.CASSPCPTerminations;
import uk.co.ixravio.fragment.cass.CASSPartialUpgrade;
import uk.co.ixravio.fragment.cass.CASSRestrictions;
import uk.co.ixravio.fragment.cass.CASSSpareVerts;
import uk.co.ixravio.fragment.cass.CASSSurveyEnd;
import uk.co.ixravio.fragment.cass.CASSSurveySelection;
import uk.co.ixravio.fragment.cass.CASSTrafficManagement;
import uk.co.ixravio.fragment.cass.vehicle.CASSInspectionType;
import uk.co.ixravio.fragment.cass.vehicle.CASSNotInspecting;
import uk.co.ixravio.fragment.cass.vehicle.CASSPreFleetPlantSelect;
import uk.co.ixravio.fragment.cass.vehicle.CASSPreFleetVehicleSearch;
import uk.co.ixravio.fragment.cass.vehicle.CASSPreVehicleCheckOption;
import uk.co.ixravio.fragment.cass.vehicle.CASSPreVehicleConditionCheck;
import uk.co.ixravio.fragment.cass.vehicle.CASSPreVehicleInspection;
import uk.co.ixravio.fragment.cass.vehicle.CASSPreVehicleMenu;
import uk.co.ixravio.fragment.cass.vehicle.CASSRegisterNewVehicle;
import uk.co.ixravio.fragment.cass.vehicle.CASSTrailerCondictionCheck;
import uk.co.ixravio.fragment.cass.vehicle.CASSTrailerDetails;
import uk.co.ixravio.fragment.cass.vehicle.CASSTrailerPics;
import uk.co.ixravio.fragment.cass.vehicle.CASSVehicleDisclaimer;
import uk.co.ixravio.fragment.cass.vehicle.CASSVehiclePicOverview;
import uk.co.ixravio.fragment.cass.vehicle.CASSVehiclePicTyreLights;
import uk.co.ixravio.fragment.lwr.LWHomeScreen;
import uk.co.ixravio.fragment.lwr.LWQRCodeOptionView;
import uk.co.ixravio.fragment.nfc.NFCActivity;
import uk.co.ixravio.fragment.nfc.NFCRegister;
import uk.co.ixravio.fragment.nfc.NFCStart;
import uk.co.ixravio.fragment.presite.PreFleetPlantSelect;
import uk.co.ixravio.fragment.presite.PreInspectionSelection;
import uk.co.ixravio.fragment.presite.PreJobList;
import uk.co.ixravio.fragment.presite.PrePlantCondition;
import uk.co.ixravio.fragment.presite.PreVehicleCondition;
import uk.co.ixravio.fragment.presite.PreVehicleMileage;
import uk.co.ixravio.fragment.presite.PreVehiclePictures;
import uk.co.ixravio.fragment.presite.PreVehicleSearch;
import uk.co.ixravio.fragment.presite.PresiteSurvey;

/**
 * Single host activity: fragments reach shared behaviour (navigation, titles, keyboard, location
 * client, result listeners) by calling its public methods.
 */
public class FragmentHolder extends AppCompatActivity {

    /**
     * Restored from the saved state in onCreate; false after any recreation, so the starting
     * screen is only chosen when the activity has no prior state.
     */
    private boolean firstRun = true;
    /**
     * Starts true so that the very first screen navigate shows is not added to the back stack, and
     * becomes true again whenever Login is shown. Pressing back from the first real screen
     * therefore leaves the activity instead of returning to an empty container.
     */
    private boolean isAtLogin = true;
    /**
     * Read by onCreateOptionsMenu; navigate sets it true only for OfflineWelcome and Login, and
     * false for every other screen.
     */
    private boolean hideSignOut = false;

    /**
     * Screen ids accepted by navigate. No constant has the value 3, and MATERIAL_TYPE and
     * MEASURE_UP both open a MeasureUp fragment.
     */
    public static final int SCREEN_LOGIN = 0,
            SCREEN_HOME = 1,
            SCREEN_GATE_CHECK = 2,
            SCREEN_JOB_DETAILS = 4,
            SCREEN_JOB_SHEET = 5,
            SCREEN_MATERIAL_TYPE = 6,
            SCREEN_OFFLINE_WELCOME = 7,
            SCREEN_UPLOAD_QUEUE = 8,
            SCREEN_MEASURE_UP = 9,
            SCREEN_KITBAG = 10,
            SCREEN_JOB_LIST = 11,
            SCREEN_NFC_HOME = 12,
            SCREEN_NFC_REGISTER = 13,
            SCREEN_NFC_ACTIVITES = 14,
            SCREEN_KITBAG_DOCUMENTS = 15,
            SCREEN_CASS_HOME = 16,
            SCREEN_CASS_JOB_LIST = 17,
            SCREEN_CASS_JOB_SEARCH = 18,
            SCREEN_CASS_JOB_MENU = 19,
            SCREEN_CASS_SURVEY_SELECT = 20,
            SCREEN_GENERIC_SELECT_LIST = 21,
            SCREEN_CASS_PCP_DETAILS = 22,
            SCREEN_CASS_PCP_TERMINATIONS = 23,
            SCREEN_CASS_SPARE_VERTS = 24,
            SCREEN_CASS_PCP_EXISTING = 25,
            SCREEN_CASS_PCP_DUCT_CABLES = 26,
            SCREEN_CASS_EXISTING_PLANT = 27,
            SCREEN_CASS_ADDRESS_PICKER = 28,
            SCREEN_CASS_RESTRICTIONS = 29,
            SCREEN_CASS_TRAFFIC_MANAGEMENT = 30,
            SCREEN_CASS_OBSTRUCTIONS = 31,
            SCREEN_CASS_COMMENTS = 32,
            SCREEN_CASS_DSLAM_PHOTOS = 33,
            SCREEN_CASS_PCP_PHOTOS = 34,
            SCREEN_CASS_PARTIAL_UPGRADE = 35,
            SCREEN_CASS_COMPLETE_SURVEY = 36,
            SCREEN_CASS_SURVEY_END = 37,
            SCREEN_PRE_JOBLIST = 38,
            SCREEN_PRE_SURVEY = 39,
            SCREEN_PRE_FLEET_PLANT_MENU = 40,
            SCREEN_PRE_FLEET_VEHICLE_SEARCH = 41,
            SCREEN_PRE_INSPECTION_SELECT = 42,
            SCREEN_PRE_VEHICLE_MILEAGE = 43,
            SCREEN_PRE_VEHICLE_CHECK = 44,
            SCREEN_PRE_PLANT_CHECK = 45,
            SCREEN_PRE_VEHICLE_PICS = 46,
            SCREEN_LW_HOME_SCREEN = 47,
            SCREEN_LW_QRCODE_OPTION_VIEW = 48,
            SCREEN_CASS_PRE_FLEET_PLANT_MENU = 49,
            SCREEN_CASS_PRE_FLEET_VEHICLE_SEARCH = 50,
            SCREEN_CASS_PRE_VEHICLE_MENU = 51,
            SCREEN_CASS_PRE_VEHICLE_CONDITION_CHECK = 52,
            SCREEN_CASS_PRE_REGISTER_NEW_VEHICLE = 53,
            SCREEN_CASS_PRE_VEHICLE_INSPECTION = 54,
            SCREEN_CASS_INSPECTION_TYPE = 55,
            SCREEN_CASS_PRE_VEHICLE_CHECK_OPTION = 56,
            SCREEN_CASS_VEHICLE_DISCLAIMER = 57,
            SCREEN_CASS_VEHICLE_PIC_TYRE_LIGHTS = 58,
            SCREEN_CASS_VEHICLE_PIC_OVERVIEW = 59,
            SCREEN_CASS_TRAILER_DETAIL = 60,
            SCREEN_CASS_TRAILER_CONDICTION_CHECK = 61,
            SCREEN_CASS_TRAILER_PIC = 62,
            SCREEN_GANG_BROWSER = 63,
            SCREEN_KITBAG_CATEGORIES = 64,
            SCREEN_CASS_NOT_INSPECTING = 65;

    /**
     * Every registered listener receives every result, so each must filter by requestCode itself.
     */
    private ArrayList<OnActivityResultListener> activityResultListeners = new ArrayList<>();

    /**
     * Null until the first onResume builds it, so getGoogleApiClient can return null before then.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Changed only by the connection callbacks set up in buildGoogleApiClient; it can lag behind
     * googleApiClient.isConnected() until a callback arrives.
     */
    private boolean googleApiClientConnected = false;

    /**
     * A request code listeners can compare against; nothing in this class reads it.
     */
    public static final int REQUEST_CODE_PHOTO_ACTIVITY = 1710;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After a rotation or process restore the fragment manager brings back the shown fragment
        // and back stack itself, so the saved false stops a second starting screen being pushed on
        // top.
        if(savedInstanceState != null){
            firstRun = savedInstanceState.getBoolean("firstRun");
        }

        // Only the default preferences are read; the keys are the ones SharedPreferenceKeys
        // defines.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (firstRun) {
            // an attempt to move straight into the app if the user has already logged in before
            if(sp.getBoolean(SharedPreferenceKeys.PREF_HAS_SIGNED_IN, false)){
                // cookie data!
                String cookies = sp.getString(SharedPreferenceKeys.PREF_AUTH_COOKIES, null);
                // The signed-in flag alone is not enough: without stored cookies the user is sent
                // to Login even if the flag is true.
                if(cookies != null){
                    // The user role stored at sign-in picks the first screen, so different roles
                    // start on different home screens. Because isAtLogin is still true here, that
                    // screen is not put on the back stack.
                    int screen = AuthenticationHelper.getStartingScreenForUserRole(sp.getString(SharedPreferenceKeys.PREF_USER_ROLE, null));
                    navigate(screen, null);
                }else{
                    navigate(SCREEN_LOGIN, null);
                }
            }else
                navigate(SCREEN_LOGIN, null);

        }

        // The action bar's up arrow is routed to onBackPressed by onOptionsItemSelected, so it
        // behaves the same as the system back button.
        if(getSupportActionBar() != null){
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        // Starts App Center analytics and crash reporting each time the activity is created, after
        // the first screen has been committed.
        AppCenter.start(getApplication(), "<APP_CENTER_SECRET>",
                Analytics.class, Crashes.class);

    }

    /**
     * Connecting here rather than in onCreate means a client that dropped while the app was in the
     * background is reconnected on return.
     */
    @Override
    public void onResume(){
        super.onResume();

        // The first resume of this instance builds and connects the client; a later resume
        // connects it again if it was suspended, failed or disconnected.
        // googleApiClientConnected is false until the onConnected callback sets it.
        if(googleApiClient == null){
            buildGoogleApiClient();
            if(googleApiClient != null)googleApiClient.connect();
        }else{

            if(!googleApiClient.isConnected()){
                googleApiClient.connect();
            }
        }
    }

    @Override
    public void onDestroy(){
        // Releases the Play Services connection, whose callbacks would keep this activity alive.
        if(googleApiClient != null) googleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * The flag is written after super so it sits alongside the fragment state the framework saves.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Always false, not the current value: a restored activity must never choose a starting
        // screen again.
        savedInstanceState.putBoolean("firstRun", false);
    }

    /**
     * Results are passed on after super has let fragments see them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(activityResultListeners.size() > 0){
            for(int i = 0; i < activityResultListeners.size(); i++){
                // A listener that throws does not stop later listeners from being called in this
                // same pass.
                try{
                activityResultListeners.get(i).onActivityResult(requestCode, resultCode, data);
                }catch (Exception ex){
                    // The failing listener is removed for good and receives no later results
                    // unless it registers again. For example, with listeners A, B and C, if B
                    // throws it is dropped, i steps back to 1, and C, now at index 1, is still
                    // called.
                    activityResultListeners.remove(i);
                    // the next listener has moved into this index
                    i--;
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Pops every back stack entry, leaving whatever screen was committed without one (the first
     * screen or one shown from login). popBackStack is queued, so the change has not happened yet
     * when this returns.
     */
    public void goHome(){
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Pops synchronously up to and including the entry whose name is tag; navigate names each
     * entry with fragment.toString(). Any exception from the fragment manager is printed and
     * swallowed, so callers get no signal that the pop failed.
     */
    public void popBackStack(String tag){
        try {
            getSupportFragmentManager().popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * An id with no case leaves fragment null: nothing is committed and the flags are unchanged,
     * but the menu is still rebuilt. parameters, when given, become the new fragment's arguments.
     */
    public void navigate(final int screenId, final Bundle parameters) {
        Fragment fragment = null;
        // Each call creates a new fragment instance; an existing instance of the same screen is
        // never reused.
        switch (screenId) {
            case SCREEN_LOGIN: fragment = new Login(); break;
            case SCREEN_HOME: fragment = new Home(); break;
            case SCREEN_GATE_CHECK: fragment = new FinalGateCheck(); break;
            case SCREEN_JOB_DETAILS: fragment = new JobDetails(); break;
            case SCREEN_JOB_SHEET: fragment = new JobSheet(); break;
            case SCREEN_MATERIAL_TYPE: fragment = new MeasureUp(); break;
            // Same fragment as SCREEN_MATERIAL_TYPE above, so the two ids open the same kind of
            // screen.
            case SCREEN_MEASURE_UP: fragment = new MeasureUp(); break;
            case SCREEN_OFFLINE_WELCOME: fragment = new OfflineWelcome(); break;
            case SCREEN_UPLOAD_QUEUE: fragment = new UploadQueueViewer(); break;
            case SCREEN_KITBAG: fragment = new KitBag(); break;
            case SCREEN_JOB_LIST: fragment = new JobList(); break;
            case SCREEN_NFC_HOME: fragment = new NFCStart(); break;
            case SCREEN_NFC_REGISTER: fragment = new NFCRegister(); break;
            case SCREEN_NFC_ACTIVITES: fragment = new NFCActivity(); break;
            case SCREEN_KITBAG_DOCUMENTS: fragment = new DynamicGangPack(); break;
            case SCREEN_CASS_HOME: fragment = new HomeGrid(); break;
            case SCREEN_CASS_JOB_LIST: fragment = new CASSJobList(); break;
            case SCREEN_CASS_JOB_SEARCH: fragment = new CASSJobSearch(); break;
            case SCREEN_CASS_JOB_MENU: fragment = new CASSJobMenu(); break;
            case SCREEN_CASS_SURVEY_SELECT: fragment = new CASSSurveySelection(); break;
            case SCREEN_GENERIC_SELECT_LIST: fragment = new CASSGenericSingleSelectList(); break;
            case SCREEN_CASS_PCP_DETAILS: fragment = new CASSPCPDetails(); break;
            case SCREEN_CASS_PCP_TERMINATIONS: fragment = new CASSPCPTerminations(); break;
            case SCREEN_CASS_SPARE_VERTS: fragment = new CASSSpareVerts(); break;
            case SCREEN_CASS_PCP_EXISTING: fragment = new CASSPCPExisting(); break;
            case SCREEN_CASS_PCP_DUCT_CABLES: fragment = new CASSDuctsCables(); break;
            case SCREEN_CASS_EXISTING_PLANT: fragment = new CASSExistingPlant(); break;
            case SCREEN_CASS_ADDRESS_PICKER: fragment = new CASSAddressFragment(); break;
            case SCREEN_CASS_RESTRICTIONS: fragment = new CASSRestrictions(); break;
            case SCREEN_CASS_TRAFFIC_MANAGEMENT: fragment = new CASSTrafficManagement(); break;
            case SCREEN_CASS_OBSTRUCTIONS: fragment = new CASSObstructions(); break;
            case SCREEN_CASS_COMMENTS: fragment = new CASSComments(); break;
            case SCREEN_CASS_DSLAM_PHOTOS: fragment = new CASSDSLAMPhotos(); break;
            case SCREEN_CASS_PCP_PHOTOS: fragment = new CASSPCPPhotos(); break;
            case SCREEN_CASS_PARTIAL_UPGRADE: fragment = new CASSPartialUpgrade(); break;
            case SCREEN_CASS_COMPLETE_SURVEY: fragment = new CASSCompleteSurvey(); break;
            case SCREEN_CASS_SURVEY_END: fragment = new CASSSurveyEnd(); break;
            case SCREEN_PRE_JOBLIST: fragment = new PreJobList(); break;
            case SCREEN_PRE_SURVEY: fragment = new PresiteSurvey(); break;
            case SCREEN_PRE_FLEET_PLANT_MENU: fragment = new PreFleetPlantSelect(); break;
            case SCREEN_PRE_FLEET_VEHICLE_SEARCH: fragment = new PreVehicleSearch(); break;
            case SCREEN_PRE_INSPECTION_SELECT: fragment = new PreInspectionSelection(); break;
            case SCREEN_PRE_VEHICLE_MILEAGE: fragment = new PreVehicleMileage(); break;
            case SCREEN_PRE_VEHICLE_CHECK: fragment = new PreVehicleCondition(); break;
            case SCREEN_PRE_PLANT_CHECK: fragment = new PrePlantCondition(); break;
            case SCREEN_PRE_VEHICLE_PICS: fragment = new PreVehiclePictures(); break;
            case SCREEN_LW_HOME_SCREEN: fragment = new LWHomeScreen(); break;
            case SCREEN_LW_QRCODE_OPTION_VIEW: fragment = new LWQRCodeOptionView(); break;
            case SCREEN_CASS_PRE_FLEET_PLANT_MENU: fragment = new CASSPreFleetPlantSelect(); break;
            case SCREEN_CASS_PRE_FLEET_VEHICLE_SEARCH: fragment = new CASSPreFleetVehicleSearch(); break;
            case SCREEN_CASS_PRE_VEHICLE_MENU: fragment = new CASSPreVehicleMenu(); break;
            case SCREEN_CASS_PRE_VEHICLE_CONDITION_CHECK: fragment = new CASSPreVehicleConditionCheck(); break;
            case SCREEN_CASS_PRE_REGISTER_NEW_VEHICLE: fragment = new CASSRegisterNewVehicle(); break;
            case SCREEN_CASS_PRE_VEHICLE_INSPECTION: fragment = new CASSPreVehicleInspection(); break;
            case SCREEN_CASS_INSPECTION_TYPE: fragment = new CASSInspectionType(); break;
            case SCREEN_CASS_PRE_VEHICLE_CHECK_OPTION: fragment = new CASSPreVehicleCheckOption(); break;
            case SCREEN_CASS_VEHICLE_DISCLAIMER: fragment = new CASSVehicleDisclaimer(); break;
            case SCREEN_CASS_VEHICLE_PIC_TYRE_LIGHTS: fragment = new CASSVehiclePicTyreLights(); break;
            case SCREEN_CASS_VEHICLE_PIC_OVERVIEW: fragment = new CASSVehiclePicOverview(); break;
            case SCREEN_CASS_TRAILER_DETAIL: fragment = new CASSTrailerDetails(); break;
            case SCREEN_CASS_TRAILER_CONDICTION_CHECK: fragment = new CASSTrailerCondictionCheck(); break;
            case SCREEN_CASS_TRAILER_PIC: fragment = new CASSTrailerPics(); break;
            case SCREEN_GANG_BROWSER: fragment = new GangPackBrowser(); break;
            case SCREEN_KITBAG_CATEGORIES: fragment = new DynamicGangPackCategories(); break;
            case SCREEN_CASS_NOT_INSPECTING: fragment = new CASSNotInspecting(); break;
        }

        // Everything below runs only for a recognised screen id.
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Arguments must be set before the fragment is committed; a null Bundle leaves the
            // fragment with no arguments.
            if(parameters != null)
                fragment.setArguments(parameters);

            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.replace(R.id.container, fragment);
            // isAtLogin still holds the previous screen's state here, so the transaction away from
            // Login is not recorded and back from that screen cannot return to Login. A
            // transaction that opens Login from another screen is recorded, because isAtLogin is
            // still false at that point.
            if(!isAtLogin) ft.addToBackStack(fragment.toString());
            // A screen handed on by a result that lands after the state was saved (the app was sent
            // to the background meanwhile) is still shown, rather than throwing.
            ft.commitAllowingStateLoss();

            // Cleared for any other screen, so the sign-out item reappears as soon as the user
            // leaves OfflineWelcome.
            hideSignOut = fragment instanceof OfflineWelcome;

            // Login overrides the line above so that sign-out is hidden there too, and it resets
            // isAtLogin for the next call.
            if(fragment instanceof Login) {
                isAtLogin = true;
                hideSignOut = true;
            }else {
                isAtLogin = false;
            }
        }

        // Makes onCreateOptionsMenu run again so the sign-out item follows the hideSignOut value
        // just set.
        supportInvalidateOptionsMenu();
    }

    /**
     * The menu is inflated again on each rebuild, so the sign-out item starts out visible and is
     * hidden only when hideSignOut is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_generic, menu);
        // Depends on menu_generic containing action_signout; findItem would return null otherwise.
        if(hideSignOut) menu.findItem(R.id.action_signout).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the up arrow, the upload-queue item and sign-out; any other item falls through.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // super is called for its side effects only; its return value is ignored.
        super.onOptionsItemSelected(item);
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_queue:
                navigate(SCREEN_UPLOAD_QUEUE, null);
                break;
            case R.id.action_signout:
                performSignOut();
                break;
        }

        // Returning true for every item marks it as handled, including ids not in the switch.
        return true;
    }

    /**
     * Clears local data before relaunching so the next start finds no saved jobs or stored
     * preferences.
     */
    private void performSignOut() {

        // remove all job database entries
        DbContext db = new DbContext(this);
        db.removeAllSavedJobs();

        // This clears the stored sign-in data that onCreate checks, so a fresh start goes to
        // Login.
        SharedPreferenceKeys.removeAllSharedPreferenceData(this);
        Intent passThroughIntent = new Intent(this, FragmentHolder.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above this one in the task. When the
        // launch creates a new instance, its onCreate runs the signed-in check again against the
        // cleared preferences.
        passThroughIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(passThroughIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);


    }

    /**
     * The same listener can be added more than once and would then be called once per
     * registration.
     */
    public void addOnActivityResultListener(OnActivityResultListener listener){
        activityResultListeners.add(listener);
    }

    /**
     * Removes one registration; owners should call it when they go away, because the list holds
     * strong references.
     */
    public void removeOnActivityResultListener(OnActivityResultListener listener){
        activityResultListeners.remove(listener);
    }

    /**
     * An abstract class rather than an interface, so a listener must be a subclass, usually an
     * anonymous one.
     */
    public abstract static class OnActivityResultListener {
        public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Sets both lines of the action bar together; passing null as subTitle clears the subtitle.
     */
    public void setTitle(String title, String subTitle){
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setSubtitle(subTitle);
    }

    /**
     * Hides the soft keyboard whichever view has focus, using the window that contains the content
     * view.
     */
    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Flags of 0 mean the keyboard is hidden even if the user opened it explicitly.
        imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
    }

    /**
     * Reports the last connection callback, not a live query on the client.
     */
    public boolean isGoogleApiClientConnected(){
        return googleApiClientConnected;
    }

    /**
     * Fragments should check isGoogleApiClientConnected before making location calls through the
     * returned client.
     */
    public GoogleApiClient getGoogleApiClient(){
        return googleApiClient;
    }

    /**
     * Replaces any existing client without disconnecting it; onResume only calls this while
     * googleApiClient is null.
     */
    protected synchronized void buildGoogleApiClient() {
        // The client is built for the LocationServices API only; the callbacks below keep
        // googleApiClientConnected in step with its state.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    // Marks the client as usable for location requests.
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        googleApiClientConnected = true;
                        Log.i("GOOGLE-PLAY-SERVICES", "GOOGLE PLAY SERVICES CONNECTED");
                    }

                    // A suspended client reports not connected until it reconnects; onResume
                    // reconnects it if it is still down when the activity resumes.
                    @Override
                    public void onConnectionSuspended(int i) {
                        googleApiClientConnected = false;
                        Log.i("GOOGLE-PLAY-SERVICES", "GOOGLE PLAY SERVICES SUSPENDED");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    // A failed connection is only logged; the next onResume tries to connect
                    // again.
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        googleApiClientConnected = false;
                        Log.e("GOOGLE-PLAY-SERVICES", "Could not connect to Google Play Services");
                    }
                })
                .addApi(LocationServices.API)
                .build();
    }
}
