// Part of the stand-in for the company's web server: small helpers shared by PagesAssets, PagesSurveys and PagesFleet.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

final class Answers {
    private Answers() {
    }

    /** JSON {"success":true,"error":"", k1:v1, ...} (the {success, error, data} style of json/KitbagDocumentResponse). */
    static String ok(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", true);
        m.put("error", "");
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            m.put((String) keyValues[i], keyValues[i + 1]);
        return StubServer.GSON.toJson(m);
    }

    /** JSON {"success":false,"error":message}. */
    static String fail(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", false);
        m.put("error", message);
        return StubServer.GSON.toJson(m);
    }

    /** The trimmed parameter, or "" when it is missing. */
    static String text(Request r, String name) {
        String v = r.param(name);
        return v == null ? "" : v.trim();
    }

    static boolean isNumber(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Text of the option of that type (no key) with that value in options*.tsv (what getOptions.aspx lists), or null. */
    static String optionText(String type, String value) {
        for (String table : Data.tables("options"))
            for (Map<String, String> o : Data.rows(table, "type", type))
                if (value.equals(Data.get(o, "value")) && "".equals(Data.get(o, "key")))
                    return Data.get(o, "text");
        return null;
    }

    /** Whether orderNumber is a job of jobs.tsv (what getAgentData.aspx lists). */
    static boolean isJob(String orderNumber) {
        return hasRow("jobs", "Order Number", orderNumber);
    }

    static boolean hasRow(String table, String column, String value) {
        return !value.isEmpty() && !Data.rows(table, column, value).isEmpty();
    }

    /** Gives the row the next free number in idColumn (highest + 1), adds it to the table and returns that number. */
    static synchronized int insert(String table, String idColumn, Map<String, String> row) {
        int max = 0;
        for (Map<String, String> r : Data.table(table)) {
            try {
                max = Math.max(max, Integer.parseInt(Data.get(r, idColumn).trim()));
            } catch (Exception e) {
                // not a number: ignored
            }
        }
        row.put(idColumn, String.valueOf(max + 1));
        Data.append(table, row);
        return max + 1;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
