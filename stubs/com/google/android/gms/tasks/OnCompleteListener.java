// Stand-in for Google Play services' tasks API (com.google.android.gms.tasks), not served by any registry.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
