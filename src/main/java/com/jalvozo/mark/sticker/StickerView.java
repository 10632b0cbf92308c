/*
 * A full-size view that draws one bitmap inside a movable box and handles its own touch gestures.
 * The box is fitted on the first draw after a bitmap is set, and dragging shifts it; in edit mode
 * a white frame and a red delete dot at the top-left corner are drawn. A touch-down inside the box
 * starts editing through the listener, a short tap calls tap, and a short tap on the delete dot
 * calls delete; touches outside return false so views below can receive them.
 */
package com.jalvozo.mark.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class StickerView extends View {
    /**
     * Radius in pixels of both the drawn delete dot and its hit area.
     */
    private static final float DELETE_RADIUS = 24;
    protected Bitmap bitmap;
    /**
     * Empty means not yet laid out; setBitmap clears it so the next draw refits the new image.
     */
    protected final RectF box = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * onDelete and moved describe the current gesture and are reset on each touch-down.
     */
    private boolean inEdit, onDelete, moved;
    private float downX, downY, lastX, lastY;
    private OperationListener listener;

    public StickerView(Context context) {
        super(context);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        box.setEmpty();
        invalidate();
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(OperationListener listener) {
        this.listener = listener;
    }

    protected void resize(float w, float h) {
        // Keeps the current centre, or uses the view's centre for a first layout.
        float cx = box.isEmpty() ? getWidth() / 2f : box.centerX();
        float cy = box.isEmpty() ? getHeight() / 2f : box.centerY();
        box.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    protected void layoutBox() {
        // Scales the bitmap to fit half the view in both directions: a 400x300 bitmap in a
        // 1080x1920 view uses min(1.35, 3.2) = 1.35, giving a 540x405 box.
        float s = Math.min(getWidth() / 2f / bitmap.getWidth(), getHeight() / 2f / bitmap.getHeight());
        resize(bitmap.getWidth() * s, bitmap.getHeight() * s);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) return;
        if (box.isEmpty()) layoutBox();
        canvas.drawBitmap(bitmap, null, box, null);
        if (inEdit) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(Color.WHITE);
            canvas.drawRect(box, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            canvas.drawCircle(box.left, box.top, DELETE_RADIUS, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down within 24 px of the top-left corner counts as a delete press, but only
                // while the edit frame is shown.
                onDelete = inEdit && Math.hypot(x - box.left, y - box.top) <= DELETE_RADIUS;
                if (!onDelete && !box.contains(x, y)) return false;
                moved = false;
                downX = lastX = x;
                downY = lastY = y;
                if (!onDelete) edit();
                break;
            case MotionEvent.ACTION_MOVE:
                // A gesture counts as a drag once it strays more than 10 px from the down point.
                // Smaller movement still shifts the box, but the release then counts as a tap:
                // down at (100,100) and up at (105,103) is about 5.8 px away.
                if (Math.hypot(x - downX, y - downY) > 10) moved = true;
                if (!onDelete) {
                    box.offset(x - lastX, y - lastY);
                    invalidate();
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                // Drags end silently; otherwise the release triggers delete or tap depending on
                // where the gesture began.
                if (moved) break;
                if (onDelete) delete();
                else tap();
        }
        return true;
    }

    void edit() {
        if (listener != null) listener.onEdit(this);
    }

    void delete() {
        if (listener != null) listener.onDeleteClick();
    }

    void tap() {
    }

    public interface OperationListener {
        void onDeleteClick();

        void onEdit(StickerView stickerView);

        void onTop(StickerView stickerView);
    }
}
