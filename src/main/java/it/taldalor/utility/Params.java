package it.taldalor.utility;

public class Params {
    /**
     * Key of the issue PDFs, set from Config before the flipper Downloader starts.
     */
    public static String SECRET_PDF;
}
