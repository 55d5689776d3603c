/*
 * Forwards isNormalScreen to Utilities, with the same 600dp test.
 */
package it.taldalor.utility;

import android.content.Context;

public class Utility {
    public static boolean isNormalScreen(Context context) {
        return Utilities.isNormalScreen(context);
    }
}
