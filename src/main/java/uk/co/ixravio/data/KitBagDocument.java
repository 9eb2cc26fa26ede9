package uk.co.ixravio.data;

/**
 * One kitbag document, read with Gson inside KitbagDocumentResponse. filename is a URL, an
 * "assets://" path or the gang pack page; header groups documents under a heading.
 */
public class KitBagDocument {
    private String header;
    private String title;
    private String filename;

    public String getHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public String getFilename() {
        return filename;
    }
}
