// Stand-in for the consent SDK's internals (not served here): the IAB "subject to GDPR" values.
package com.gartetro.iab.model;

public enum SubjectToGdpr {
    GDPREnabled("1"), GDPRDisabled("0");

    public final String value;

    SubjectToGdpr(String value) {
        this.value = value;
    }
}
