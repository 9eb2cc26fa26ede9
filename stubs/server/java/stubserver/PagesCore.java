// Part of the stand-in for the company's web server: login, jobs, news, options, generic procedures and the
// core upload pages. Data: data/users.tsv, jobs.tsv, news.tsv, options*.tsv, employees.tsv, competences.tsv,
// proc_<procedure>.tsv.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PagesCore {
    static final String USER_FIELD = "ctl00$ContentPlaceHolder1$LoginCtrl$UserName";
    static final String PASSWORD_FIELD = "ctl00$ContentPlaceHolder1$LoginCtrl$Password";

    private PagesCore() {
    }

    static void register(final StubServer s) {
        s.page("Login.aspx", PagesCore::login);
        s.page("getAgentData.aspx", PagesCore::agentData);
        s.page("getAppNews.aspx", PagesCore::news);
        s.page("getOptions.aspx", PagesCore::options);
        s.page("callProcedureGeneric.aspx", r -> procedure(s, r));
        s.page("uploadPhoto.aspx", r -> loggedIn(r) ? photo(r) : fail("Not logged in"));
        s.page("uploadGateCheck.aspx", PagesCore::gateCheck);
        s.page("uploadSiteClear.aspx", PagesCore::siteClear);
        s.page("uploadMuckBarriers.aspx", PagesCore::muckBarriers);
        s.page("uploadMultiFinalMeasure.aspx", PagesCore::finalMeasure);
        s.page("upload202Checks_v2.aspx", PagesCore::qualityCheck);
    }

    // ---- Login.aspx: the role id as the whole body and a session cookie, or the login form again.

    static Object login(Request r) {
        String user = r.param(USER_FIELD), password = r.param(PASSWORD_FIELD);
        if (user == null || password == null)
            return loginPage(null);
        for (Map<String, String> u : Data.rows("users", "user", user)) {
            if (u.get("password").equals(password)) {
                r.setCookie(Request.SESSION_COOKIE, Request.sessionId(u.get("user")));
                return u.get("role");
            }
        }
        return loginPage("Your login attempt was not successful. Please try again.");
    }

    static String loginPage(String message) {
        return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n"
                + "<html><head><title>Log In</title></head><body>\n"
                + "<form method=\"post\" action=\"Login.aspx\">\n"
                + (message == null ? "" : "<span class=\"failureText\">" + message + "</span>\n")
                + "<input name=\"" + USER_FIELD + "\" type=\"text\" />\n"
                + "<input name=\"" + PASSWORD_FIELD + "\" type=\"password\" />\n"
                + "<input name=\"ctl00$ContentPlaceHolder1$LoginCtrl$LoginButton\" type=\"submit\" value=\"Log In\" />\n"
                + "</form></body></html>";
    }

    static boolean loggedIn(Request r) {
        return r.user() != null;
    }

    // ---- getAgentData.aspx: jobs in the flat format (header line, then one line per job, each field followed by "|").

    static Object agentData(Request r) {
        String user = r.user();
        if (user == null)
            return loginPage("Your session has ended. Please log in again.");
        String type = r.param("type");
        List<Map<String, String>> jobs = new ArrayList<>();
        if ("0".equals(type))
            jobs = Data.rows("jobs", "user", user);
        else if ("9".equals(type))
            jobs = Data.rows("jobs", "Order Number", r.param("OrderNumber"));
        return flat(jobs);
    }

    static String flat(List<Map<String, String>> jobs) {
        StringBuilder sb = new StringBuilder();
        for (String c : Data.columns("jobs"))
            if (!c.equals("user"))
                sb.append(c).append('|');
        for (Map<String, String> job : jobs) {
            sb.append('\n');
            for (Map.Entry<String, String> e : job.entrySet())
                if (!e.getKey().equals("user"))
                    sb.append(e.getValue()).append('|');
        }
        return sb.toString();
    }

    // ---- getAppNews.aspx: the newest item of news.tsv as {"success", "time", "data"}.

    static Object news(Request r) {
        Map<String, String> newest = null;
        for (Map<String, String> n : Data.table("news"))
            if (newest == null || Integer.parseInt(n.get("id")) > Integer.parseInt(newest.get("id")))
                newest = n;
        if (newest == null)
            return fail("No news");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.put("time", newest.get("time"));
        m.put("data", newest.get("text"));
        return StubServer.GSON.toJson(m);
    }

    // ---- getOptions.aspx?type=<type>[:<key>:<value>]: "value|text|" lines from options*.tsv
    // (columns type, key, keyvalue, value, text); proc_EmployeeCompetenceList gives "id|name|competence|expiryDate".

    static Object options(Request r) {
        String[] t = String.valueOf(r.param("type")).split(":", 3);
        String key = t.length == 3 ? t[1] : null, keyValue = t.length == 3 ? t[2] : null;
        StringBuilder sb = new StringBuilder();
        if (t[0].equalsIgnoreCase("proc_EmployeeCompetenceList")) {
            for (Map<String, String> emp : Data.rows("employees", "qrCode", keyValue))
                for (Map<String, String> c : Data.rows("competences", "employeeId", emp.get("id")))
                    line(sb, emp.get("id") + "|" + emp.get("name") + "|" + c.get("competence") + "|" + c.get("expiryDate"));
            return sb.toString();
        }
        for (Map<String, String> o : options(t[0], key, keyValue))
            line(sb, o.get("value") + "|" + o.get("text") + "|");
        return sb.toString();
    }

    /** Option rows of a type; with a key, only those whose key and keyvalue match. */
    static List<Map<String, String>> options(String type, String key, String keyValue) {
        List<Map<String, String>> found = new ArrayList<>();
        for (String table : Data.tables("options"))
            for (Map<String, String> o : Data.rows(table, "type", type))
                if (key == null || (key.equalsIgnoreCase(o.get("key")) && keyValue.equalsIgnoreCase(o.get("keyvalue"))))
                    found.add(o);
        return found;
    }

    static boolean isOption(String type, String value) {
        return isOption(type, null, null, value);
    }

    static boolean isOption(String type, String key, String keyValue, String value) {
        for (Map<String, String> o : options(type, key, keyValue))
            if (o.get("value").equals(value))
                return true;
        return false;
    }

    private static void line(StringBuilder sb, String line) {
        if (sb.length() > 0)
            sb.append('\n');
        sb.append(line);
    }

    // ---- callProcedureGeneric.aspx?proc=<name>&keys=[..]&values=[..]: a registered procedure, else the rows of
    // proc_<name>.tsv whose columns named by the keys equal the values, as {"success":true,"data":[{column:value}]}.

    static Object procedure(StubServer s, Request r) throws Exception {
        String name = r.param("proc");
        StubServer.Page hook = s.procedureHook(name);
        if (hook != null)
            return hook.answer(r);
        if (name == null || !Data.exists("proc_" + name))
            return fail("Could not find stored procedure '" + name + "'.");
        List<Map<String, String>> rows = new ArrayList<>(Data.table("proc_" + name));
        for (Map.Entry<String, String> arg : r.procArgs().entrySet()) {
            if (!containsIgnoreCase(Data.columns("proc_" + name), arg.getKey()))
                continue;
            List<Map<String, String>> kept = new ArrayList<>();
            for (Map<String, String> row : rows)
                if (String.valueOf(arg.getValue()).equalsIgnoreCase(Data.get(row, arg.getKey())))
                    kept.add(row);
            rows = kept;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.put("data", rows);
        return StubServer.GSON.toJson(m);
    }

    private static boolean containsIgnoreCase(List<String> list, String s) {
        for (String x : list)
            if (x.equalsIgnoreCase(s))
                return true;
        return false;
    }

    // ---- Upload pages. JSON pages answer {"success":true} or {"success":false,"error":..}; the MeasureUp pages
    // answer "0" for success and an error text otherwise.

    static String ok() {
        return "{\"success\":true}";
    }

    static String fail(String error) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        m.put("error", error);
        return StubServer.GSON.toJson(m);
    }

    /** The first field of names that is missing or blank, or null. */
    static String missing(Request r, String... names) {
        for (String n : names)
            if (r.param(n) == null || r.param(n).trim().isEmpty())
                return n;
        return null;
    }

    static boolean isInt(String s) {
        try {
            return Integer.parseInt(s.trim()) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** A photo: the "file" part plus jobId and photoType (Postphoto.toPostdata); jobId may be blank (gate check photos). */
    static String photo(Request r) {
        byte[] file = r.files.get("file");
        if (file == null || file.length == 0)
            return fail("No photo was received");
        String m = r.param("jobId") == null ? "jobId" : missing(r, "photoType");
        return m != null ? fail("Missing " + m) : ok();
    }

    static Object gateCheck(Request r) {
        if (!loggedIn(r))
            return fail("Not logged in");
        int weekly = 0;
        for (int q = 1; q <= 19; q++) {
            String a = r.param("q" + q);
            boolean daily = q <= 9 || q == 18;
            if (a == null && daily)
                return fail("Missing answer q" + q);
            if (a != null && !a.equals("0") && !a.equals("1") && !a.equals("2"))
                return fail("Answer q" + q + " must be 0, 1 or 2");
            if (a != null && !daily)
                weekly++;
        }
        return weekly == 0 || weekly == 9 ? ok() : fail("Incomplete weekly gate check");
    }

    static Object siteClear(Request r) {
        if (!loggedIn(r))
            return fail("Not logged in");
        if (!r.files.isEmpty())
            return photo(r);
        String m = missing(r, "jobId", "siteClearYesNo", "reinsType");
        if (m != null)
            return fail("Missing " + m);
        if (!r.param("siteClearYesNo").equals("0") && !r.param("siteClearYesNo").equals("1"))
            return fail("siteClearYesNo must be 0 or 1");
        return isOption("i2_proc_ReinstatementTypes", r.param("reinsType")) ? ok() : fail("Unknown reinstatement type " + r.param("reinsType"));
    }

    static Object muckBarriers(Request r) {
        if (!loggedIn(r))
            return fail("Not logged in");
        String m = missing(r, "jobId", "mbType", "noGrabs", "noBarriers");
        if (m != null)
            return fail("Missing " + m);
        if (!isInt(r.param("noGrabs")) || !isInt(r.param("noBarriers")))
            return fail("noGrabs and noBarriers must be whole numbers");
        return isOption("i2_proc_MuckBarrierTypes", r.param("mbType")) ? ok() : fail("Unknown muck/barrier type " + r.param("mbType"));
    }

    static Object finalMeasure(Request r) {
        if (!loggedIn(r))
            return "Not logged in";
        String m = missing(r, "jobId", "reinsCrew", "civilsCrew", "itemCode", "quantity", "materialType", "depth", "width", "length");
        if (m != null)
            return "Missing " + m;
        // materialType, depth, width and length are "|"-prefixed lists, one entry per measure
        for (String f : new String[]{"materialType", "depth", "width", "length"})
            if (r.param(f).replace("|", "").trim().isEmpty())
                return "Missing " + f;
        if (!isOption("i2_proc_Crews", "intCrewTypeID", "1", r.param("civilsCrew")))
            return "Unknown civils crew " + r.param("civilsCrew");
        if (!isOption("i2_proc_Crews", "intCrewTypeID", "2", r.param("reinsCrew")))
            return "Unknown reinstatement crew " + r.param("reinsCrew");
        if (!isOption("i2_proc_WorkItems", r.param("itemCode")))
            return "Unknown item code " + r.param("itemCode");
        if (!isOption("i2_proc_MaterialTypes", r.param("materialType").substring(r.param("materialType").lastIndexOf('|') + 1)))
            return "Unknown material type " + r.param("materialType");
        return "0";
    }

    static Object qualityCheck(Request r) {
        if (!loggedIn(r))
            return "Not logged in";
        String m = missing(r, "jobId", "checkType");
        if (m != null)
            return "Missing " + m;
        if (!isInt(r.param("checkType")) || Integer.parseInt(r.param("checkType").trim()) > 6)
            return "Unknown check type " + r.param("checkType");
        return "0";
    }
}
