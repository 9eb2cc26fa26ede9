/*
 * Holder with getters only: a success flag and an array of categories, each an id and a title.
 * getData hands back the array itself, not a copy.
 */
package uk.co.ixravio.json;

/**
 * Reply of the app_Kitbag_Level procedure: the kitbag document categories.
 */
public class KitbagCategoryResponse {
    private boolean success;
    private KitbagCategory[] data;

    public boolean isSuccess() {
        return success;
    }

    public KitbagCategory[] getData() {
        return data;
    }

    public static class KitbagCategory {
        private int id;
        private String title;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }
}
