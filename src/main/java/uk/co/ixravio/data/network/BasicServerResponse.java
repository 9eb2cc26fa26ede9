package uk.co.ixravio.data.network;

/**
 * Reply to a queued form post, read with Gson in ConnectionHelper.sendQueueItem. A JSON object
 * without "success" reads as false.
 */
public class BasicServerResponse {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
