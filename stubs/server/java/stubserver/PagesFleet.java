// Part of the stand-in for the company's web server: the fleet pages (fragment/presite/Pre*.java vehicle screens,
// fragment/cass/vehicle/*): vehicle search and registration, trailers, inspection exemptions, inspection surveys and
// vehicle photos. Data: vehicles.tsv, trailers.tsv; kept in memory: exemptions.tsv, inspections.tsv, vehicle_photos.tsv.
// Option lists (gt_VehicleTypes, gt_VehicleSuppliers, gt_Vehicle_InspectionExemptionReasons, proc_Get_TrailerType,
// proc_InspectionTypeList) are rows of options.tsv, answered by getOptions.aspx.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class PagesFleet {
    /**
     * Fields of a getVehicles.aspx line, in order. PreVehicleSearch reads 0 (id), 2 (registration), 16 (type) and
     * 17 (manufacturer); CASSPreFleetVehicleSearch reads 0 and 2 and posts the whole line back as "vehicle".
     * 1 and 3-15 are what insertVehicle.aspx takes.
     */
    static final String[] VEHICLE_COLUMNS = {"VehicleID", "VehicleTypeID", "VehicleReg", "VehicleDetails", "VehicleSupplier",
            "VehicleOnHireDate", "VehicleMOTDueDate", "VehicleTaxExpiryDate", "VehicleLimitedTo70mphYN", "LastServiceDate",
            "NextServiceMileage", "TwoThousandServiceReminder", "CurentMileage", "ServiceMileage", "RadioCode", "VehicleNotes",
            "VehicleType", "Manufacturer"};

    private PagesFleet() {
    }

    static void register(StubServer s) {
        s.page("getVehicles.aspx", PagesFleet::getVehicles);
        s.page("insertVehicle.aspx", PagesFleet::insertVehicle);
        s.page("insertTrailer.aspx", PagesFleet::insertTrailer);
        s.page("uploadExemptionReason.aspx", PagesFleet::uploadExemptionReason);
        s.page("uploadVehicleInspectionSurvey.aspx", r -> inspection(r, false));
        s.page("uploadVehicleTrailerInspectionSurvey.aspx", r -> inspection(r, true));
        s.page("uploadVehiclePhoto.aspx", PagesFleet::vehiclePhoto);
        s.page("uploadVehiclePhoto2.aspx", PagesFleet::vehiclePhoto);
    }

    /** ?type=SearchVehicleByReg, posted reg: one line per vehicle whose registration contains it (spaces and case ignored). */
    private static String getVehicles(Request r) {
        if (!"SearchVehicleByReg".equalsIgnoreCase(r.param("type")))
            return "Error: unknown search type " + r.param("type");
        if (r.param("reg") == null)
            return "Error: reg is required";
        String reg = squash(r.param("reg"));
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> v : Data.table("vehicles")) {
            if (reg.isEmpty() || !squash(v.get("VehicleReg")).contains(reg))
                continue;
            for (int i = 0; i < VEHICLE_COLUMNS.length; i++)
                sb.append(i == 0 ? "" : "|").append(v.get(VEHICLE_COLUMNS[i]));
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * CASSRegisterNewVehicle: VehicleReg required and new; type and supplier, when given, from their option lists;
     * mileages whole numbers. "0" (then "\n" + new id when getResponseData=1) on success, else the message the
     * screen shows.
     */
    private static synchronized String insertVehicle(Request r) {
        String reg = clean(r, "VehicleReg").toUpperCase();
        if (r.user() == null)
            return "Error: not logged in";
        if (reg.isEmpty())
            return "Error: VehicleReg is required";
        for (Map<String, String> v : Data.table("vehicles"))
            if (squash(v.get("VehicleReg")).equals(squash(reg)))
                return "Error: a vehicle with registration " + reg + " already exists";
        String typeText = Answers.optionText("gt_VehicleTypes", clean(r, "VehicleTypeID"));
        if (!clean(r, "VehicleTypeID").isEmpty() && typeText == null)
            return "Error: unknown vehicle type " + clean(r, "VehicleTypeID");
        if (!clean(r, "VehicleSupplier").isEmpty() && Answers.optionText("gt_VehicleSuppliers", clean(r, "VehicleSupplier")) == null)
            return "Error: unknown vehicle supplier " + clean(r, "VehicleSupplier");
        for (String k : new String[]{"NextServiceMileage", "TwoThousandServiceReminder", "CurentMileage", "ServiceMileage"})
            if (!clean(r, k).matches("\\d*"))
                return "Error: " + k + " must be a whole number";
        if (!clean(r, "VehicleLimitedTo70mphYN").matches("[01]?"))
            return "Error: VehicleLimitedTo70mphYN must be 1 or 0";
        Map<String, String> row = new LinkedHashMap<>();
        for (String c : VEHICLE_COLUMNS)
            row.put(c, clean(r, c));
        row.put("VehicleReg", reg);
        row.put("VehicleType", typeText == null ? "" : typeText);
        String details = row.get("VehicleDetails");
        row.put("Manufacturer", details.isEmpty() ? "Unknown" : details.split(" ")[0]);
        int id = Answers.insert("vehicles", "VehicleID", row);
        return "1".equals(r.param("getResponseData")) ? "0\n" + id : "0";
    }

    /**
     * CASSTrailerDetails: trailerTypeid from proc_Get_TrailerType, CASSID required. A known CASSID of the same type
     * gives its existing id. "0" + "\n" + trailer id (line 2 becomes the report's TrailerID) when getResponseData=1.
     */
    private static synchronized String insertTrailer(Request r) {
        String type = clean(r, "trailerTypeid"), cassId = clean(r, "CASSID");
        if (r.user() == null)
            return "Error: not logged in";
        if (cassId.isEmpty())
            return "Error: CASSID is required";
        if (Answers.optionText("proc_Get_TrailerType", type) == null)
            return type.isEmpty() ? "Error: trailerTypeid is required" : "Error: unknown trailer type " + type;
        String id = null;
        for (Map<String, String> t : Data.rows("trailers", "CASSID", cassId)) {
            if (!type.equals(t.get("TrailerTypeID")))
                return "Error: trailer " + cassId + " is registered with another trailer type";
            id = t.get("TrailerID");
        }
        if (id == null) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("TrailerID", "");
            row.put("CASSID", cassId);
            row.put("TrailerTypeID", type);
            row.put("createdBy", r.user());
            row.put("created", Answers.now());
            id = String.valueOf(Answers.insert("trailers", "TrailerID", row));
        }
        return "1".equals(r.param("getResponseData")) ? "0\n" + id : "0";
    }

    /**
     * CASSNotInspecting: VehicleExemptionReasonID from its option list, dateFrom/dateTo "MMMM dd, yyyy 00:00:00" with
     * dateTo not before dateFrom, comments; the user is the session's. "0" on success, else the message shown.
     */
    private static String uploadExemptionReason(Request r) {
        String reason = clean(r, "VehicleExemptionReasonID");
        if (r.user() == null)
            return "Error: not logged in";
        if (Answers.optionText("gt_Vehicle_InspectionExemptionReasons", reason) == null)
            return reason.isEmpty() ? "Error: VehicleExemptionReasonID is required" : "Error: unknown exemption reason " + reason;
        Date from = date(clean(r, "dateFrom")), to = date(clean(r, "dateTo"));
        if (from == null || to == null)
            return "Error: dateFrom and dateTo must be dates like \"January 31, 2025 00:00:00\"";
        if (to.before(from))
            return "Error: dateTo is before dateFrom";
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", "");
        row.put("VehicleExemptionReasonID", reason);
        row.put("dateFrom", clean(r, "dateFrom"));
        row.put("dateTo", clean(r, "dateTo"));
        row.put("comments", clean(r, "comments"));
        row.put("user", r.user());
        row.put("received", Answers.now());
        Answers.insert("exemptions", "id", row);
        return "0";
    }

    /**
     * Report types 3 (presite) and 6 (CASS): OrderNumber plus the saved answers; vehicleID must be a known vehicle and
     * openingMileage a number; the trailer page also needs a known TrailerID. {success, error[, id]} for sendQueueItem.
     */
    private static String inspection(Request r, boolean trailer) {
        String vehicleId = clean(r, "vehicleID"), trailerId = clean(r, "TrailerID");
        if (r.user() == null)
            return Answers.fail("Not logged in");
        if (!Answers.hasRow("vehicles", "VehicleID", vehicleId))
            return Answers.fail(vehicleId.isEmpty() ? "vehicleID is required" : "Unknown vehicle " + vehicleId);
        if (!Answers.isNumber(clean(r, "openingMileage")))
            return Answers.fail("openingMileage is required");
        if (trailer && !Answers.hasRow("trailers", "TrailerID", trailerId))
            return Answers.fail(trailerId.isEmpty() ? "TrailerID is required" : "Unknown trailer " + trailerId);
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", "");
        row.put("page", r.page);
        row.put("OrderNumber", clean(r, "OrderNumber"));
        row.put("vehicleID", vehicleId);
        row.put("TrailerID", trailerId);
        row.put("openingMileage", clean(r, "openingMileage"));
        row.put("user", r.user());
        row.put("received", Answers.now());
        row.put("answers", StubServer.GSON.toJson(r.fields));
        return Answers.ok("id", Answers.insert("inspections", "id", row));
    }

    /**
     * Postphoto fields (jobId = vehicle id, photoType, comment, latitude, longitude, photoTS, ...) and file part "file".
     * {success, error[, id]}; note sendQueueItem counts any answer as uploaded.
     */
    private static String vehiclePhoto(Request r) {
        String vehicleId = clean(r, "jobId");
        byte[] file = r.files.get("file");
        if (r.user() == null)
            return Answers.fail("Not logged in");
        if (!Answers.hasRow("vehicles", "VehicleID", vehicleId))
            return Answers.fail(vehicleId.isEmpty() ? "jobId is required" : "Unknown vehicle " + vehicleId);
        if (!clean(r, "photoType").matches("\\d+"))
            return Answers.fail("photoType is required");
        if (file == null || file.length == 0)
            return Answers.fail("No photo file was sent");
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", "");
        row.put("page", r.page);
        row.put("vehicleID", vehicleId);
        for (String k : new String[]{"photoType", "comment", "latitude", "longitude", "photoTS"})
            row.put(k, clean(r, k));
        row.put("fileName", String.valueOf(r.fileNames.get("file")));
        row.put("fileSize", String.valueOf(file.length));
        row.put("user", r.user());
        row.put("received", Answers.now());
        return Answers.ok("id", Answers.insert("vehicle_photos", "id", row));
    }

    /** The trimmed field with "|", tabs and line breaks replaced, so it fits a vehicles.tsv cell and a "|" line. */
    private static String clean(Request r, String name) {
        return Answers.text(r, name).replaceAll("[|\\t\\r\\n]+", " ");
    }

    /** Upper case letters and digits only: "ab12 cde" and "AB12CDE" match. */
    private static String squash(String s) {
        return s == null ? "" : s.toUpperCase().replaceAll("[^A-Z0-9]", "");
    }

    private static Date date(String s) {
        for (Locale l : new Locale[]{Locale.ENGLISH, Locale.getDefault()}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("MMMM dd, yyyy HH:mm:ss", l);
                f.setLenient(false);
                return f.parse(s);
            } catch (Exception e) {
                // try the next locale
            }
        }
        return null;
    }
}
