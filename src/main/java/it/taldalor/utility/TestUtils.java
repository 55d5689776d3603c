package it.taldalor.utility;

public class TestUtils {
    /**
     * Set by the stage link (<package>://env/Stage) that opens the splash.
     */
    public static boolean isPreview = false;

    public static boolean isTest() {
        return isPreview;
    }
}
