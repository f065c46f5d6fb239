/*
 * Holds one scrolling text item: its text, plus the placement state that NewsFlyView writes when
 * it puts the item in a row and updates each frame. The added flag tells NewsFlyView whether the
 * item is on screen or waiting in the pool.
 */
package com.prilador.sdk.video.flyview;

import android.graphics.Bitmap;

/**
 * filename:    TextSprite
 * description:
 * <p/>
 */
public class TextSprite {

    /**
     * x is the left edge in pixels and moves left by speed_x each frame; y is the row's baseline.
     */
    private float x, y, speed_x;
    private Bitmap bitmap;
    /**
     * lenght is the measured text width plus the view's spacing, in pixels. which_rom is the index
     * of the row the item was placed in.
     */
    private int lenght, textColor, which_rom, text_size;
    private String text, imgUrl;
    /**
     * True from placement until the item leaves the left edge or its row is cleared.
     */
    private boolean added = false;

    /**
     * Leaves textColor at 0, which is the color onDraw paints the text with.
     */
    public TextSprite(String img_url, String text) {
        this.imgUrl = img_url;
        this.text = text;
    }

    /**
     * Sets the text color onDraw uses; NewsFlyView does not overwrite it when placing the item.
     */
    public TextSprite(String img_url, String text, int textColor) {
        this.imgUrl = img_url;
        this.text = text;
        this.textColor = textColor;
    }

    public boolean isAdd() {
        return added;
    }

    public void setIsAdd(boolean isAdd) {
        added = isAdd;
    }

    public String getImg_url() {
        return imgUrl;
    }

    public void setImg_url(String img_url) {
        this.imgUrl = img_url;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int getLenght() {
        return lenght;
    }

    public void setLenght(int lenght) {
        this.lenght = lenght;
    }

    public int getText_color() {
        return textColor;
    }

    public void setText_color(int text_color) {
        this.textColor = text_color;
    }

    public int getText_size() {
        return text_size;
    }

    public void setText_size(int text_size) {
        this.text_size = text_size;
    }

    public float getSpeed_x() {
        return speed_x;
    }

    public void setSpeed_x(float speed_x) {
        this.speed_x = speed_x;
    }

    public int getWhich_rom() {
        return which_rom;
    }

    public void setWhich_rom(int which_rom) {
        this.which_rom = which_rom;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
