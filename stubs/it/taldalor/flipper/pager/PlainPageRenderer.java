// Stands in for android.graphics.pdf.PdfRenderer, which Robolectric cannot run: a plain page of the
// PDF's size (its /MediaBox) showing the page's number. Installed with FlipperSurface.setRenderer.
package it.taldalor.flipper.pager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.BufferedSource;
import okio.Okio;

public class PlainPageRenderer implements PageRenderer {
    private static final Pattern MEDIA_BOX =
            Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*]");

    @Override
    public Bitmap render(File pdf, String label, int maxWidth, int maxHeight) throws IOException {
        String content;
        try (BufferedSource source = Okio.buffer(Okio.source(pdf))) {
            content = source.readString(java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        // Only the first /MediaBox in the raw bytes is used, so a box inside a compressed object
        // stream is never found, which PdfRenderer would still read.
        Matcher m = MEDIA_BOX.matcher(content);
        if (!m.find()) throw new IOException("Not a PDF page: " + pdf);
        float width = Float.parseFloat(m.group(3)) - Float.parseFloat(m.group(1));
        float height = Float.parseFloat(m.group(4)) - Float.parseFloat(m.group(2));
        float scale = Math.min(maxWidth / width, maxHeight / height);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(bitmap.getHeight() / 6f);
        canvas.drawText(label, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, paint);
        return bitmap;
    }
}
