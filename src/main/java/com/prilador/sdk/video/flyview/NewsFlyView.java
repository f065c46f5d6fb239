/*
 * Scrolls a pool of text sprites right to left across horizontal rows, drawing each on a
 * translucent dark strip. init stores the pool and starts AnimationThread, which waits for layout,
 * builds the rows with setRom, then each frame calls updateSprites and posts to handler so that
 * invalidate and onDraw run on the handler's thread. updateSprites, setRom, addData and onDraw are
 * synchronized on the view, so a draw never sees rows half changed. A sprite's added flag marks it
 * as on screen; it is cleared when the sprite leaves the left edge or the rows are rebuilt, which
 * returns the sprite to the pool so the pool keeps cycling.
 */
package com.prilador.sdk.video.flyview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * filename:    NewsFlyView
 * description: 弹幕文字漂浮效果
 * <p/>
 */
public class NewsFlyView extends View {
    // 行数，每行Y坐标
    private int rowCount, rowY[], spacing, minTextSize, maxTextSize;// 间隔大小,最小尺寸,最大尺寸
    /**
     * rowSpeeds holds pixels moved per frame for each row. Every sprite placed in a row takes that
     * row's speed, so sprites sharing a row keep their gaps and never overlap.
     */
    private float minSpeed, maxSpeed, rowSpeeds[];// 最小初速度,最大初速度
    private volatile boolean paused = false;
    private int offsetY, offsetX, viewWidth, viewHeight;// 文字偏移
    /**
     * One list per row of sprites now on screen, in entry order: index 0 is the leftmost and
     * oldest, the last entry the newest.
     */
    private ArrayList<ArrayList<TextSprite>> rows;
    private Paint textPaint, shadowPaint;
    /**
     * A row takes a new sprite only while its flag is true. The flag is set when the row is empty
     * or its newest sprite has fully entered, and cleared when a sprite is placed.
     */
    private boolean rowFree[];
    private volatile boolean running;// 开关值
    private int textColors[] = {0xFFFFFFFF};
    private int frames, frameDelay;
    /**
     * The whole pool the view cycles through. init swaps in the caller's list, which addData then
     * inserts into.
     */
    private ArrayList<TextSprite> sprites = new ArrayList<>();

    /**
     * Index of the next pool entry to try. It wraps to 0 once it passes the end.
     */
    private int spriteIndex = 0;


    public NewsFlyView(Context context) {
        super(context);
    }

    public NewsFlyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsFlyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before the first draw, since onDraw reads rows, which is created here. rowCount is
     * only stored; rows are built once layout gives a size. Both text sizes start at 18dp, so
     * every sprite gets that size until the setters change them. Each call starts another
     * AnimationThread.
     */
    public void init(Context context, ArrayList<TextSprite> sprites, int frames, int rowCount) {
        setBackgroundColor(0x00000000);
        this.sprites = sprites;
        setFrames(frames);
        this.rowCount = rowCount;
        minSpeed = 1.3f;
        maxSpeed = 2.5f;
        maxTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());
        minTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, context.getResources().getDisplayMetrics());

        offsetY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics());
        offsetX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        rows = new ArrayList<>();
        textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setAntiAlias(true);
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
        shadowPaint = new Paint();
        shadowPaint.setColor(0x80000000);
        shadowPaint.setAntiAlias(true);
        running = true;
        new AnimationThread().start();
    }

    /**
     * Marks each sprite in flight as not added before dropping its row, so hasPendingSprite and
     * updateSprites treat it as waiting again.
     */
    private void clearRows() {
        if (rows != null) {
            while (rows.size() > 0) {
                for (TextSprite sprite : rows.remove(0)) {
                    sprite.setIsAdd(false);
                }
            }
        }
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public int[] getText_color() {
        return textColors;
    }

    public void setText_color(int[] text_color) {
        this.textColors = text_color;
    }

    public float getMax_text_size() {
        return maxTextSize;
    }

    public void setMax_text_size(int max_text_size) {
        this.maxTextSize = max_text_size;
    }

    public float getMin_text_size() {
        return minTextSize;
    }

    public void setMin_text_size(int min_text_size) {
        this.minTextSize = min_text_size;
    }

    public float getMax_speed() {
        return maxSpeed;
    }

    public void setMax_speed(float max_speed) {
        this.maxSpeed = max_speed;
        // Calls setRom so the row speeds are rerolled in the new range; this also clears every
        // sprite now on screen.
        setRom(rowCount);
    }

    public float getMin_speed() {
        return minSpeed;
    }

    public void setMin_speed(float min_speed) {
        this.minSpeed = min_speed;
        setRom(rowCount);
    }

    public int getFrames() {
        return frames;
    }

    public void setFrames(int frames) {
        this.frames = frames;
        // Delay per frame in ms, by integer division: 25 frames gives 40. Zero frames throws
        // ArithmeticException, and more than 1000 gives 0, so the thread does not pause between
        // frames.
        this.frameDelay = 1000 / frames;
    }

    public int getRom() {
        return rowCount;
    }

    /**
     * Requires init first, since rows is created there. Rebuilding drops every sprite in flight,
     * so each can be queued again, and rerolls each row's speed in [minSpeed, maxSpeed).
     */
    public synchronized void setRom(int rowCount) {
        clearRows();
        this.rowCount = rowCount;
        rowY = new int[rowCount];
        rowSpeeds = new float[rowCount];
        rowFree = new boolean[rowCount];
        rows.clear();
        for (int i = 0; i < rowCount; i++) {
            rows.add(new ArrayList<>());
        }
        // Rows share the top quarter of the view height. Example: height 800 with 4 rows gives
        // space 50, so rows sit at y = 130, 180, 230 and 280, the first starting two spaces down.
        int space = (int) ((float) (viewHeight / 4) / rowCount);
        for (int i = 0; i < rowY.length; i++) {
            rowY[i] = (int) ((i + 2) * space + space * 0.6);// 稍微扩大下Y坐标
            rowSpeeds[i] = (float) (Math.random() * (maxSpeed - minSpeed) + minSpeed);

            rowFree[i] = true;
        }
    }

    // 线程停止
    public void stop() {
        this.running = false;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rows are drawn in index order, and within a row oldest first, so a newer strip paints
        // over an older one where they touch.
        for (int j = 0; j < rows.size(); j++) {
            ArrayList<TextSprite> textSpriteRows = rows.get(j);
            for (int i = 0; i < textSpriteRows.size(); i++) {
                TextSprite sprite = textSpriteRows.get(i);
                if (sprite != null) {
                    try {
                        // The strip spans the sprite's full length, spacing included, from offsetY
                        // above the row's y down to y.
                        RectF r = new RectF(sprite.getX(), sprite.getY() - offsetY, sprite.getX() + sprite.getLenght(), sprite.getY());
                        canvas.drawRoundRect(r, 0, 0, shadowPaint);//绘制背景
                        textPaint.setTextSize(sprite.getText_size());
                        textPaint.setColor(sprite.getText_color());
                        // The text starts offsetX in from the strip's left edge, with its baseline
                        // a quarter of offsetY above the row's y. A NullPointerException here
                        // skips only this sprite.
                        canvas.drawText(sprite.getText(), sprite.getX() + offsetX, sprite.getY() - offsetY / 4, textPaint);
                    } catch (NullPointerException npe) {
                    }
                }
            }
        }
        canvas.save();
        canvas.restore();
    }

    /**
     * Renders a drawable at its intrinsic size into a new bitmap, using ARGB_8888 unless the
     * drawable reports itself opaque, in which case RGB_565 is used. A null drawable gives null.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable == null)
            return null;
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap
                .createBitmap(
                        width,
                        height,
                        drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                : Bitmap.Config.RGB_565);
        drawable.setBounds(0, 0, width, height);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 判断集合中是否有没显示到界面上的元素
     *
     * @return true：有
     */
    private boolean hasPendingSprite() {
        for (int i = 0; i < sprites.size(); i++) {
            if (!sprites.get(i).isAdd())
                return true;
        }
        return false;
    }

    private synchronized void updateSprites() {
        // At most one sprite is placed per frame, and only while some pool entry is not on screen.
        if (hasPendingSprite() && sprites.size() > 0) {
            int row = new Random().nextInt(rowFree.length);

            // Starts at a random row and steps forward with wrap-around, at most one full lap,
            // stopping at the first free row. If none is free, nothing is placed this frame.
            for (int i = 0; i < rowFree.length && !rowFree[row]; i++) {
                if (++row == rowFree.length) {
                    row = 0;// 如果是随机排列的，那么每一行都需要遍历到是否有空间
                }
            }
            if (rowFree[row]) {
                // Sprites are taken round robin. If the picked sprite is still on screen, this
                // frame places nothing and the index moves on anyway.
                if (spriteIndex >= sprites.size())
                    spriteIndex = 0;
                TextSprite sprite = sprites.get(spriteIndex++);
                if (sprite != null && !sprite.isAdd()) {
                    try {
                        sprite.setX(viewWidth);
                        sprite.setY(rowY[row]);
                        sprite.setSpeed_x(rowSpeeds[row]);
                        // A size in [minTextSize, maxTextSize), truncated to int; with equal
                        // bounds, every sprite gets that exact size.
                        int text_size = (int) (minTextSize + (Math.random() * (maxTextSize - minTextSize)));
                        sprite.setText_size(text_size);
                        int textColorIndex = (int) (Math.random() * textColors.length);
                        if (textColorIndex == textColors.length) {
                            textColorIndex--;
                        }
                        int textColor = textColors[textColorIndex];
                        Paint paint = new Paint();
                        paint.setTextSize(text_size);
                        // The length counts the trailing gap as part of the sprite. Example: a
                        // 200px text with 300px spacing gives 500, so the next sprite enters 300px
                        // behind this one.
                        int length = (int) paint.measureText(sprite.getText()) + spacing;
                        if (length != 0) {
                            sprite.setLenght(length);
                            sprite.setWhich_rom(row);
                            ArrayList<TextSprite> rowSprites = rows.get(row);
                            // Setting added before the sprite joins the row stops the same sprite
                            // from being placed twice while it is visible.
                            sprite.setIsAdd(true);
                            rowSprites.add(sprite);
                            rowFree[row] = false;
                        }
                    } catch (NullPointerException npe) {
                    }
                }
            }
        }
        // Moves every sprite left by its speed and frees or empties rows. Removing an entry steps
        // i back so the next entry is not skipped.
        for (int j = 0; j < rows.size(); j++) {
            ArrayList<TextSprite> textSpriteRows = rows.get(j);
            if (textSpriteRows.size() == 0)
                rowFree[j] = true;
            for (int i = 0; i < textSpriteRows.size(); i++) {
                TextSprite sprite = textSpriteRows.get(i);
                if (sprite == null) {
                    textSpriteRows.remove(i);// 该对象已经为null了
                    i--;
                } else {
                    try {
                        // Only index 0 is tested, since the leftmost sprite leaves first. It
                        // leaves once its right edge, spacing included, reaches 0, and clearing
                        // added makes it eligible again.
                        if (i == 0 && sprite.getX() + sprite.getLenght() <= 0) {// 已经在屏幕上已离开
                            sprite.setIsAdd(false);
                            textSpriteRows.remove(i);
                            i--;
                        } else {
                            // Frees the row on the frame the newest sprite's right edge crosses
                            // the view's right side. Example: width 1080, right edge 1081 and
                            // speed 2 give 1081 >= 1080 and 1079 < 1080, so the row is freed just
                            // before this move.
                            if (i == textSpriteRows.size() - 1 && sprite.getX() + sprite.getLenght() >= viewWidth &&
                                    sprite.getX() + sprite.getLenght() - sprite.getSpeed_x() < viewWidth) {
                                rowFree[j] = true;// 最后的元素已进屏幕
                            }

                            sprite.setX(sprite.getX() - sprite.getSpeed_x());
                        }
                    } catch (NullPointerException npe) {
                    }
                }
            }
        }
    }

    /**
     * While paused, the thread keeps sleeping each frame but neither moves sprites nor requests a
     * redraw.
     */
    public void setPause(boolean isPause) {
        this.paused = isPause;
    }

    /**
     * Drives layout waiting and the per-frame update; its loops end when stop() clears running.
     */
    class AnimationThread extends Thread {

        @Override
        public void run() {
            // Polls every 200 ms until layout gives a width, because row Y positions depend on the
            // measured height, or until stop() is called.
            while (running) {
                /**等待布局完成，获取到宽度和高度**/
                if (viewWidth != 0)
                    break;
                else {
                    viewWidth = getWidth();
                    viewHeight = getHeight();
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // This runs even if stop() ended the wait early, building rows from whatever size was
            // read.
            setRom(rowCount);
            try {
                // A 600 ms pause before the first frame.
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Sprites are updated on this thread, and only the redraw request crosses to the
            // handler.
            while (running) {
                if (!paused) {
                    updateSprites();
                    handler.sendEmptyMessage(0);
                }
                try {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Created with no looper argument, so it binds to the looper of the thread that builds the
     * view; invalidate is called from there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            invalidate();
        }

    };

    /**
     * Inserts one place after the next sprite due, clamped to the end. Example: 5 entries and
     * spriteIndex 2 put it at 3, drawn right after entry 2; spriteIndex 5 appends it, and it is
     * taken next.
     */
    public synchronized void addData(TextSprite sprite) {
        sprites.add(Math.min(spriteIndex + 1, sprites.size()), sprite);
    }
}
