package it.taldalor.ilmessaggerofeed.downloader;

/**
 * A menu action resolved by the feed service to the URL of its web page.
 */
public class ResponseWebview extends Response {
    private String url;

    public String getUrl() {
        return url;
    }
}
