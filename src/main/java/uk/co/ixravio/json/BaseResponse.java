package uk.co.ixravio.json;

/**
 * Reply that only reports whether the request worked, e.g. Asset_PerformAction.aspx.
 */
public class BaseResponse {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
