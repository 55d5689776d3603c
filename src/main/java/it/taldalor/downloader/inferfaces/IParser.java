package it.taldalor.downloader.inferfaces;

public interface IParser {
    /**
     * The reply parsed into an object of the parse target's class; called on the main thread.
     */
    void parseCompleted(Object result);

    /**
     * Called on the main thread. connectionError is true when the server could not be reached or
     * answered with an error status, false when its reply could not be parsed.
     */
    void parseError(boolean connectionError);
}
