package uk.co.ixravio.json;

/**
 * Reply of Asset_RegisterAsset.aspx: the id given to the new asset, or the error text.
 */
public class AssetRegisterResponse {
    private boolean success;
    private String error;
    private int id;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public int getId() {
        return id;
    }
}
