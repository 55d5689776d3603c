package it.taldalor.ilmessaggerofeed.sso;

import it.taldalor.ilmessaggerofeed.downloader.Response;

/**
 * The sign-in reply: who is logged in (nobody for an anonymous login) and what they subscribe to.
 */
public class ResponseLoginSSO extends Response {
    private String username;
    private String name;
    private boolean abbonato;
    private boolean abbonatoDigital;
    private boolean abbonatoMobile;

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public boolean isAbbonato() {
        return abbonato;
    }

    public boolean isAbbonatoDigital() {
        return abbonatoDigital;
    }

    public boolean isAbbonatoMobile() {
        return abbonatoMobile;
    }
}
