package uk.co.ixravio.json;

import java.util.ArrayList;

/**
 * Reply of Asset_ListAssetTypes.aspx: the asset types a new asset can be registered as.
 */
public class AssetTypeListResponse {
    private ArrayList<AssetTypeItem> data;

    public ArrayList<AssetTypeItem> getData() {
        return data;
    }

    public static class AssetTypeItem {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
