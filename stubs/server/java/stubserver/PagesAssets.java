// Part of the stand-in for the company's web server: the NFC asset pages (ConnectionHelper getAssetTypes,
// getAssetActivityTypes, registerAsset, performAssetAction; screens fragment/nfc/*).
// Data: asset_types.tsv and activity_types.tsv (id, name), assets.tsv (registered assets), asset_actions.tsv.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PagesAssets {
    private PagesAssets() {
    }

    static void register(StubServer s) {
        s.page("Asset_ListAssetTypes.aspx", r -> list("asset_types"));
        s.page("Asset_ListActivityTypes.aspx", r -> list("activity_types"));
        s.page("Asset_RegisterAsset.aspx", PagesAssets::registerAsset);
        s.page("Asset_PerformAction.aspx", PagesAssets::performAction);
    }

    /** {success, error, data:[{id:int, name}]}: AssetTypeListResponse / AssetActivityListResponse. */
    private static String list(String table) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, String> row : Data.table(table)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", Integer.parseInt(row.get("id").trim()));
            item.put("name", row.get("name"));
            data.add(item);
        }
        return Answers.ok("data", data);
    }

    /** Posted typeId, notes. {success, error, id}: AssetRegisterResponse; the id goes onto the NFC tag. */
    private static String registerAsset(Request r) {
        String typeId = Answers.text(r, "typeId");
        if (r.user() == null)
            return Answers.fail("Not logged in");
        if (!Answers.hasRow("asset_types", "id", typeId))
            return Answers.fail(typeId.isEmpty() ? "No asset type given" : "Unknown asset type " + typeId);
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", "");
        row.put("typeId", typeId);
        row.put("notes", Answers.text(r, "notes"));
        row.put("registeredBy", r.user());
        row.put("registered", Answers.now());
        return Answers.ok("id", Answers.insert("assets", "id", row));
    }

    /** Posted assetId, activityId, orderNumber, comments. {success, error}: BaseResponse. */
    private static String performAction(Request r) {
        String assetId = Answers.text(r, "assetId"), activityId = Answers.text(r, "activityId"), order = Answers.text(r, "orderNumber");
        if (r.user() == null)
            return Answers.fail("Not logged in");
        if (!Answers.hasRow("assets", "id", assetId))
            return Answers.fail("Unknown asset " + assetId);
        if (!Answers.hasRow("activity_types", "id", activityId))
            return Answers.fail("Unknown activity type " + activityId);
        if (order.isEmpty())
            return Answers.fail("An order number is required");
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", "");
        row.put("assetId", assetId);
        row.put("activityId", activityId);
        row.put("orderNumber", order);
        row.put("comments", Answers.text(r, "comments"));
        row.put("user", r.user());
        row.put("performed", Answers.now());
        Answers.insert("asset_actions", "id", row);
        return Answers.ok();
    }
}
