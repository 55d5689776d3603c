/*
 * A serializable, read-only bean: the orari flag, the openEdicolaStart and openEdicolaEnd strings,
 * and a list of editions that starts empty and is returned as is.
 */
package it.taldalor.hydra.model;

import java.io.Serializable;
import java.util.LinkedList;

public class Newsstand implements Serializable {
    private boolean orari;
    private String openEdicolaStart;
    private String openEdicolaEnd;
    private LinkedList<Edition> editions = new LinkedList<>();

    public boolean hasOrari() {
        return orari;
    }

    public String getOpenEdicolaStart() {
        return openEdicolaStart;
    }

    public String getOpenEdicolaEnd() {
        return openEdicolaEnd;
    }

    public LinkedList<Edition> getEditions() {
        return editions;
    }
}
