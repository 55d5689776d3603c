package it.taldalor.ilmessaggerofeed.downloader;

import java.io.Serializable;

/**
 * The outcome every server reply carries: an ok flag and an optional message.
 */
public class Response implements Serializable {
    private boolean responseOk;
    private String msg;

    public boolean isResponseOk() {
        return responseOk;
    }

    public String getMsg() {
        return msg;
    }
}
