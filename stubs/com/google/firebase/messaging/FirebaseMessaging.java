// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, not served by any registry.
// getToken(): a random token made once and kept in a file on the device, delivered asynchronously.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final File tokenFile = new File(System.getProperty("java.io.tmpdir"), "fcm_token");

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return new Task<>(() -> {
            synchronized (this) {
                if (!tokenFile.exists())
                    Files.write(tokenFile.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
                return new String(Files.readAllBytes(tokenFile.toPath()), StandardCharsets.UTF_8);
            }
        });
    }
}
