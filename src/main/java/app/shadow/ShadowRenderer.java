/*
 * Holds the paints and colors used to draw a shadow in one base color. setBaseColor derives the
 * ambient, spot and fully transparent end colors at fixed alphas, and sets the ambient one on
 * ambientPaint.
 */
package app.shadow;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public class ShadowRenderer {

    public static final int[] ambientColors = new int[3];
    public static final float[] ambientStops = new float[]{0.0f, 0.5f, 1.0f};
    public static final int[] spotColors = new int[4];
    public static final float[] spotStops = new float[]{0.0f, 0.0f, 0.5f, 1.0f};
    public final Paint ambientPaint;
    public int ambientColor;
    public final Paint cornerPaint;
    public final Paint edgePaint;
    public int spotColor;
    public int spotEndColor;
    public final Path shadowPath = new Path();
    public Paint clearPaint = new Paint();

    public ShadowRenderer() {
        ambientPaint = new Paint();
        // setBaseColor writes to ambientPaint, so ambientPaint has to be created before this call.
        setBaseColor(Color.BLACK);
        clearPaint.setColor(Color.TRANSPARENT);
        cornerPaint = new Paint(Paint.DITHER_FLAG);
        cornerPaint.setStyle(Paint.Style.FILL);
        // The copy takes cornerPaint's dither flag and FILL style, so it has to come after
        // cornerPaint is set up.
        edgePaint = new Paint(cornerPaint);
    }

    public void setBaseColor(int color) {
        // The alpha is set on the given color: with black, 68 gives 0x44000000, 20 gives
        // 0x14000000 and 0 gives fully transparent black.
        ambientColor = ColorUtils.setAlphaComponent(color, 68);
        spotColor = ColorUtils.setAlphaComponent(color, 20);
        spotEndColor = ColorUtils.setAlphaComponent(color, 0);
        ambientPaint.setColor(ambientColor);
    }
}
