// Part of the stand-in for the company's web server: the surveys. The CASS cabinet survey (fragment/cass/*,
// dialog/StartWorkDialog, helper/ReportHelper): procedure i38_StartWork and BML_SubmitSurvey.aspx; the pre-site
// survey (fragment/presite/PresiteSurvey): uploadPreSiteSurvey_test.aspx. The pick lists are the data files
// proc_i38_Select*.tsv and proc_Ixravio_Survey*_List.tsv, answered by callProcedureGeneric.aspx.
// Submissions are kept in memory in surveys.tsv, started work in work_started.tsv.
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

final class PagesSurveys {
    /** BML_SubmitSurvey.aspx answers that are ids from a pick list: key -> {procedure table, id column}. */
    private static final Map<String, String[]> CASS_LISTS = new LinkedHashMap<>();
    /** Answers the CASS screens make the user give before they let the survey go on (CASSPCPDetails, CASSCompleteSurvey). */
    private static final String[] CASS_REQUIRED = {"PCPTypeID", "TiePairID", "PCPConservationAreaID", "PCPInternalCondition",
            "PCPExternalCondition", "PCPLockType", "CompleteFinalStatus"};

    static {
        list("i38_SelectPCPTypes", "PCPTypeID", "PCPTypeID");
        list("i38_SelectTiePairs", "TiePairID", "TiePairID");
        list("i38_SelectOptionsYN", "OptionID", "PCPConservationAreaID");
        list("i38_SelectConditions", "ConditionID", "PCPInternalCondition", "PCPExternalCondition");
        list("i38_SelectLockTypes", "LockTypeID", "PCPLockType");
        for (String side : new String[]{"ESide", "DSide"})
            for (String t : new String[]{"PCP100", "PCPQuanteHDMCCS", "PCPQuanteToolLess", "PCPStrips100", "PCPStrips200", "PCPKrone", "PCPBix", "PCPMS2", "PCPMidlands"})
                list("i38_SelectEDSides", "EDSideID", side + t);
        list("i38_SelectVentTypes", "VentTypeID", "ESIDEVENTTYPE", "DSIDEVENTTYPE");
        list("i38_SelectPlinthExtensions", "PlinthExtensionID", "PCPPlinthExtension");
        list("i38_SelectShellTypes", "ShellTypeID", "PCPShellType");
        list("i38_SelectBoxTypes", "BoxTypeID", "PCPTrackBoxType", "ExistingPlantBoxType", "ExistingPlantTrackBoxTypeA", "ExistingPlantTrackBoxTypeB");
        for (int i = 1; i <= 7; i++) {
            list("i38_SelectDuctStatuses", "DuctStatusID", "PCPDuct" + i + "Status");
            list("i38_SelectExistingCables", "ExistingCableID", "PCPCable" + i + "Status");
        }
        list("i38_SelectDSlamKeyCodes", "DSlamKeyCodeID", "ExistingPlantDSLAMKeyType");
        list("i38_SelectTMTypes", "TMTypeID", "TMType");
        list("i38_SelectPartialUpgradeAmounts", "UpgradeAmountID", "PartialUpgradeAmount");
        list("i38_SelectFinalStatuses", "FinalStatusID", "CompleteFinalStatus");
    }

    private PagesSurveys() {
    }

    private static void list(String procedure, String idColumn, String... keys) {
        for (String k : keys)
            CASS_LISTS.put(k, new String[]{"proc_" + procedure, idColumn});
    }

    static void register(StubServer s) {
        s.procedure("i38_StartWork", PagesSurveys::startWork);
        s.page("BML_SubmitSurvey.aspx", PagesSurveys::submitCass);
        s.page("uploadPreSiteSurvey_test.aspx", r -> submit(r, null));
    }

    /**
     * keys ["OrderNumber","appuser"] (StartWorkDialog): a known job, and the user of the session. The dialog only
     * checks that an answer came; the answer is {success, error, data:[{OrderNumber, appuser, started}]} like the list
     * procedures. A repeated start keeps the first time.
     */
    private static synchronized String startWork(Request r) {
        Map<String, String> args = r.procArgs();
        String order = trim(args.get("OrderNumber")), appUser = trim(args.get("appuser"));
        if (r.user() == null)
            return Answers.fail("Not logged in");
        if (!Answers.isJob(order))
            return Answers.fail(order.isEmpty() ? "OrderNumber is required" : "Unknown job " + order);
        if (!appUser.equalsIgnoreCase(r.user()))
            return Answers.fail("appuser " + appUser + " is not the logged-in user");
        Map<String, String> started = null;
        for (Map<String, String> w : Data.rows("work_started", "OrderNumber", order))
            if (appUser.equalsIgnoreCase(w.get("appuser")))
                started = w;
        if (started == null) {
            started = new LinkedHashMap<>();
            started.put("id", "");
            started.put("OrderNumber", order);
            started.put("appuser", appUser);
            started.put("user", r.user());
            started.put("started", Answers.now());
            Answers.insert("work_started", "id", started);
        }
        Map<String, String> row = new LinkedHashMap<>();
        row.put("OrderNumber", order);
        row.put("appuser", appUser);
        row.put("started", started.get("started"));
        return Answers.ok("data", new Object[]{row});
    }

    /** OrderNumber plus every saved answer of the In Life Capacity survey (report type 1). */
    private static String submitCass(Request r) {
        String problem = null;
        for (String k : CASS_REQUIRED)
            if (problem == null && Answers.text(r, k).isEmpty())
                problem = k + " is required";
        for (Map.Entry<String, String[]> e : CASS_LISTS.entrySet()) {
            String v = Answers.text(r, e.getKey());
            if (problem == null && !v.isEmpty() && !Answers.hasRow(e.getValue()[0], e.getValue()[1], v))
                problem = e.getKey() + " " + v + " is not in " + e.getValue()[0];
        }
        return submit(r, problem);
    }

    /**
     * Needs a session and OrderNumber of a known job; records the posted answers. The reply is what
     * ConnectionHelper.sendQueueItem reads: {success, error[, id]}.
     */
    private static String submit(Request r, String problem) {
        String order = Answers.text(r, "OrderNumber");
        if (r.user() == null)
            return Answers.fail("Not logged in");
        if (!Answers.isJob(order))
            return Answers.fail(order.isEmpty() ? "OrderNumber is required" : "Unknown job " + order);
        if (problem != null)
            return Answers.fail(problem);
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", "");
        row.put("page", r.page);
        row.put("OrderNumber", order);
        row.put("user", r.user());
        row.put("received", Answers.now());
        row.put("answers", StubServer.GSON.toJson(r.fields));
        return Answers.ok("id", Answers.insert("surveys", "id", row));
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
