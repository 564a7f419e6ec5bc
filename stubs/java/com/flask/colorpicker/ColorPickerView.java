// Stand-in for the flask colour picker library (not served): a palette grid instead of the
// colour wheel. Columns are hues (as many as the density), rows are shades; a touch picks a cell.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    private static final float[] ROW_VALUES = {1f, 0.8f, 0.6f, 0.4f};

    public enum WHEEL_TYPE {
        FLOWER, CIRCLE
    }

    private final Paint paint = new Paint();
    private int columns = 10;
    private int selectedColor = Color.WHITE;
    private OnColorSelectedListener listener;

    public ColorPickerView(Context context) {
        super(context);
    }

    public void setDensity(int density) {
        // Density here sets the number of hue columns, at least 2. In the library's wheel it sets
        // how many colour circles the wheel is divided into.
        columns = Math.max(2, density);
        invalidate();
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setColor(int color, boolean triggerListener) {
        selectedColor = color;
        invalidate();
        if (triggerListener && listener != null) listener.onColorSelected(color);
    }

    private int colorAt(int column, int row) {
        return Color.HSVToColor(new float[]{360f * column / columns, 0.85f, ROW_VALUES[row]});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width * ROW_VALUES.length / columns);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellW = (float) getWidth() / columns;
        float cellH = (float) getHeight() / ROW_VALUES.length;
        for (int row = 0; row < ROW_VALUES.length; row++) {
            for (int column = 0; column < columns; column++) {
                int color = colorAt(column, row);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                canvas.drawRect(column * cellW, row * cellH, (column + 1) * cellW, (row + 1) * cellH, paint);
                if (color == selectedColor) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(4);
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(column * cellW + 2, row * cellH + 2, (column + 1) * cellW - 2, (row + 1) * cellH - 2, paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
            // A touch snaps to one palette cell instead of a point on the library's continuous
            // wheel. With 10 columns on a 500-pixel width, x = 260 gives column 5, which is hue
            // 180.
            int column = Math.min(columns - 1, Math.max(0, (int) (event.getX() * columns / getWidth())));
            int row = Math.min(ROW_VALUES.length - 1, Math.max(0, (int) (event.getY() * ROW_VALUES.length / getHeight())));
            setColor(colorAt(column, row), true);
            performClick();
        }
        return true;
    }
}
