package it.taldalor.utility;

import android.view.View;

public class AnimationUtilities {
    private static final int DEFAULT_DURATION = 300;

    public static void fadeIn(View view) {
        fadeIn(view, DEFAULT_DURATION);
    }

    /**
     * Click feedback: the view dims and comes back to full opacity.
     */
    public static void fadeIn(View view, int durationMs) {
        view.setVisibility(View.VISIBLE);
        view.animate().cancel();
        view.setAlpha(0.3f);
        view.animate().alpha(1f).setDuration(durationMs).start();
    }

    /**
     * Shows the pressed state (the ripple of the background) from the centre of the view.
     */
    public static void rippleFeedback(View view) {
        view.drawableHotspotChanged(view.getWidth() / 2f, view.getHeight() / 2f);
        view.setPressed(true);
        view.postDelayed(() -> view.setPressed(false), 150);
    }
}
