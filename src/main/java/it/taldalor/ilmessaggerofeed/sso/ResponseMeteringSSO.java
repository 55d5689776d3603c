package it.taldalor.ilmessaggerofeed.sso;

import it.taldalor.ilmessaggerofeed.downloader.Response;

/**
 * The metering reply. GET: whether the article was already read for free, the free reads left
 * and the limit. SET: whether the read was recorded.
 */
public class ResponseMeteringSSO extends Response {
    private boolean alreadyRead;
    private boolean statusOK;
    private int articleLimit;
    private int max;

    public boolean isAlreadyRead() {
        return alreadyRead;
    }

    public boolean isStatusOK() {
        return statusOK;
    }

    public int getArticleLimit() {
        return articleLimit;
    }

    public int getMax() {
        return max;
    }
}
