package uk.co.ixravio.json;

/**
 * Reply of getAppNews.aspx: the news date text and the news body.
 */
public class NewsResponse {
    private String time;
    private String data;

    public String getTime() {
        return time;
    }

    public String getData() {
        return data;
    }
}
