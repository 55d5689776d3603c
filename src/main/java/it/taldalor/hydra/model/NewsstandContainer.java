/*
 * Holds four Newsstand groups. getSpeciali returns specialiSmartphone when isNormalScreen is true
 * and specialiTablet otherwise.
 */
package it.taldalor.hydra.model;

import java.io.Serializable;

public class NewsstandContainer implements Serializable {
    private Newsstand edicola;
    private Newsstand gdd;
    private Newsstand specialiSmartphone;
    private Newsstand specialiTablet;

    public Newsstand getEdicola() {
        return edicola;
    }

    public Newsstand getGdd() {
        return gdd;
    }

    public Newsstand getSpeciali(boolean isNormalScreen) {
        return isNormalScreen ? specialiSmartphone : specialiTablet;
    }
}
