/*
 * A sticker that draws one line of text centred on its box, using the base bitmap as a minimum
 * size. Until setText is called it shows a placeholder prompt. It routes the base class's edit,
 * delete and tap hooks to its own listener, whose interface adds a click callback, instead of the
 * base class's listener.
 */
package com.jalvozo.mark.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class BubbleTextView extends StickerView {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;
    private OperationListener listener;

    public BubbleTextView(Context context, int color, long id) {
        super(context);
        textPaint.setColor(color);
        textPaint.setTextSize(40);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOperationListener(OperationListener listener) {
        this.listener = listener;
    }

    public void setText(String text, int color) {
        this.text = text;
        textPaint.setColor(color);
        // An empty box is sized on the next draw; an existing one is refitted around the new text,
        // keeping its centre.
        if (!box.isEmpty()) layoutBox();
        invalidate();
    }

    String getText() {
        return text;
    }

    public void updateFontColor(String color) {
        textPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    private String shown() {
        return text == null ? "点击输入文字" : text;
    }

    @Override
    protected void layoutBox() {
        Rect bounds = new Rect();
        textPaint.getTextBounds(shown(), 0, shown().length(), bounds);
        // The box is at least the bitmap's size and at least the text bounds plus 40 px: text
        // 300x40 over a 200x100 bitmap gives a 340x100 box.
        resize(Math.max(bitmap.getWidth(), bounds.width() + 40), Math.max(bitmap.getHeight(), bounds.height() + 40));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        // ascent is negative, so the baseline moves down by half the glyph height: with ascent -37
        // and descent 10 it sits 13.5 px below the box centre, which centres the text vertically.
        canvas.drawText(shown(), box.centerX(), box.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }

    @Override
    void edit() {
        if (listener != null) listener.onEdit(this);
    }

    @Override
    void delete() {
        if (listener != null) listener.onDeleteClick();
    }

    @Override
    void tap() {
        if (listener != null) listener.onClick(this);
    }

    public interface OperationListener {
        void onDeleteClick();

        void onEdit(BubbleTextView bubbleTextView);

        void onClick(BubbleTextView bubbleTextView);

        void onTop(BubbleTextView bubbleTextView);
    }
}
