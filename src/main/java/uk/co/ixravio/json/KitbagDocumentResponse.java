/*
 * Holds one document listing reply: a success flag, an error text and the array of documents, each
 * with a getter only.
 */
package uk.co.ixravio.json;

import uk.co.ixravio.data.KitBagDocument;

public class KitbagDocumentResponse {
    private boolean success;
    private String error;
    private KitBagDocument[] data;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public KitBagDocument[] getData() {
        return data;
    }
}
