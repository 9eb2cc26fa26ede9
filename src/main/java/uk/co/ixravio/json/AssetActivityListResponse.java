package uk.co.ixravio.json;

import java.util.ArrayList;

/**
 * Reply of Asset_ListActivityTypes.aspx: the activities that can be recorded against an asset.
 */
public class AssetActivityListResponse {
    private boolean success;
    private ArrayList<AssetActivityItem> data;

    public boolean isSuccess() {
        return success;
    }

    public ArrayList<AssetActivityItem> getData() {
        return data;
    }

    public static class AssetActivityItem {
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
