// Stand-in for the Nielsen App SDK's IAppNotifier, not served by any registry.
package com.nielsen.app.sdk;

public interface IAppNotifier {
    void onAppSdkEvent(long timestamp, int eventCode, String description);
}
