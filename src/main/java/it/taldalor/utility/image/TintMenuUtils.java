/*
 * Tints each top-level menu icon with one colour resolved through the application instance; icons
 * inside submenus are left unchanged.
 */
package it.taldalor.utility.image;

import android.graphics.drawable.Drawable;
import android.view.Menu;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import it.taldalor.BGApplication;

public class TintMenuUtils {
    public static void tintAllIcons(Menu menu, @ColorRes int color) {
        int tint = ContextCompat.getColor(BGApplication.getInstance(), color);
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate keeps the tint from reaching other users of the same drawable.
                icon = icon.mutate();
                icon.setTint(tint);
                menu.getItem(i).setIcon(icon);
            }
        }
    }
}
