package si.alteto.kobein.ColorPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour field with a preview strip under it. Across the field the hue runs from red through the
 * spectrum back to red. Down the field the colour goes from white (top) to the full hue (middle)
 * to black (bottom). Touching or dragging in the field picks the colour under the finger.
 */
public class ColorPicker extends View {
    private static final int[] HUES = new int[]{
            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED
    };

    private final float density;
    private final Paint huePaint = new Paint();
    private final Paint whitePaint = new Paint();
    private final Paint blackPaint = new Paint();
    private final Paint previewPaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int color = Color.WHITE;
    private float markerX;
    private float markerY;

    public ColorPicker(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * density);
    }

    public int getColor() {
        return color;
    }

    /**
     * Shows the colour in the preview and moves the marker to the nearest spot in the field.
     * getColor returns this exact colour until the user picks another one.
     */
    public void setColor(int color) {
        this.color = color;
        placeMarker();
        invalidate();
    }

    private float fieldHeight() {
        return getHeight() - previewHeight();
    }

    private float previewHeight() {
        return 48 * density;
    }

    private void placeMarker() {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        markerX = hsv[0] / 360f * getWidth();
        float half = fieldHeight() / 2;
        // A light colour sits in the upper half by its saturation, a dark one (and black) in the
        // lower half by its value.
        if (hsv[2] > 0 && hsv[2] >= hsv[1]) {
            markerY = hsv[1] * half;
        } else {
            markerY = half + (1 - hsv[2]) * half;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(Math.round(300 * density), widthMeasureSpec);
        int height = resolveSize(Math.round(200 * density + previewHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float half = fieldHeight() / 2;
        huePaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        whitePaint.setShader(new LinearGradient(0, 0, 0, half, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
        blackPaint.setShader(new LinearGradient(0, half, 0, 2 * half, 0x00000000, Color.BLACK, Shader.TileMode.CLAMP));
        placeMarker();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = fieldHeight() / 2;
        canvas.drawRect(0, 0, getWidth(), 2 * half, huePaint);
        canvas.drawRect(0, 0, getWidth(), half, whitePaint);
        canvas.drawRect(0, half, getWidth(), 2 * half, blackPaint);

        previewPaint.setColor(color);
        canvas.drawRect(0, 2 * half, getWidth(), getHeight(), previewPaint);

        // The marker ring is black on light colours and white on dark ones, so it stays visible.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        markerPaint.setColor(hsv[2] > 0.5f && hsv[1] < 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(markerX, markerY, 8 * density, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float half = fieldHeight() / 2;
                float x = Math.max(0, Math.min(event.getX(), getWidth()));
                float y = Math.max(0, Math.min(event.getY(), 2 * half));
                float[] hsv = new float[3];
                hsv[0] = Math.min(x / getWidth() * 360f, 359.9f);
                if (y <= half) {
                    hsv[1] = y / half;
                    hsv[2] = 1;
                } else {
                    hsv[1] = 1;
                    hsv[2] = 1 - (y - half) / half;
                }
                color = Color.HSVToColor(hsv);
                markerX = x;
                markerY = y;
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
