/*
 * Draws a close button: a filled background, a circle or the full rectangle depending on shape,
 * then two diagonal strokes that cross the view from corner to corner inside its padding. One
 * paint serves both passes, switched from fill to stroke in between, so the order of calls in
 * onDraw matters.
 */
package com.prilador.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * filename:    CloseView
 * description: 自定义关闭按钮
 * <p/>
 */
public class CloseView extends View {

    /**
     * 绘图画刷
     */
    Paint paint;

    /**
     * 叉号颜色，背景颜色，阴影颜色
     */
    int closeColor = 0xFFFF0000, backgroundColor = 0x4CCAC6C6, shadowColor = 0x00000000,

            /**
             * 形状 0:圆形 1：方形
             */
                    shape = 0,

            /**
             * 线条宽度
             */
                    strokeWidth = 4;

    /**
     * 为了画X需要的位置信息
     */
    private int centerX, centerY, radius, barLeft, barTop, offset;
    /**
     * Used only when sizes are computed; the strokes use the view's own padding instead.
     */
    private int padding = 8;

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public CloseView(Context context) {
        this(context, null);
    }

    public CloseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CloseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth(), height = getHeight();
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        // The shadow layer stays set on the paint, so the strokes below get it as well.
        paint.setShadowLayer(4, 4, 4, shadowColor);
        // Values of shape other than 0 and 1 draw no background, only the strokes.
        switch (shape) {
            case 0:
                // The radius is half the shorter side, so a non-square view gets a centered circle
                // that fits.
                canvas.drawCircle(width / 2, height / 2, width > height ? height / 2 : width / 2, paint);
                break;
            case 1:
                canvas.drawRect(0, 0, width, height, paint);
                break;
        }

        // The stroke width is in pixels and is not scaled for screen density.
        paint.setColor(closeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // The first line runs from top-left to bottom-right and the second from top-right to
        // bottom-left, each inset by the padding on its sides.
        canvas.drawLine(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom(), paint);
        canvas.drawLine(width - getPaddingRight(), getPaddingTop(), getPaddingLeft(), height - getPaddingBottom(), paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;

        // Example: a 40x40 view gives center 20, radius 20 - 4 = 16, barLeft 16 and barTop 4.
        radius = Math.min(centerX, centerY) - padding / 2;
        barLeft = centerX - padding / 2;
        barTop = centerY - radius;
    }

}
