/*
 * Draws and drives a standard seek bar turned on its side, with progress growing from bottom to
 * top. Measurement and size changes swap width and height before handing them to the superclass,
 * and onDraw rotates the canvas. Touch handling maps the finger's vertical position to progress
 * itself. The listener is kept here instead of in the superclass, so every callback comes from
 * this class.
 */
package renvania.musicplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {

    protected int width, height;
    protected int oldWidth, oldHeight;

    protected SeekBar.OnSeekBarChangeListener progressListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 and shifting left by the height brings the horizontal bar's drawing into
        // the upright view.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as a horizontal bar with the specs swapped, then reports the result swapped
        // back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {

        // The stored sizes are the unswapped view sizes; setProgress replays them through this
        // method after each change.
        super.onSizeChanged(height, width, oldheight, oldwidth);

        this.width = width;
        this.height = height;
        oldWidth = oldwidth;
        oldHeight = oldheight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (isEnabled()) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    try {
                        // Stops a scrolling parent from taking over the vertical drag.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } catch (Exception e) {
                    }

                    if (progressListener != null)
                        progressListener.onStartTrackingTouch(this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example with max 100 and height 400: y 100 gives 100 minus 25, so 75. A y
                    // above the top gives more than max and one below the bottom gives less than
                    // 0; both are ignored.
                    int i = getMax() - (int) (getMax() * event.getY() / getHeight());

                    if ((i >= 0) && (i <= getMax())) {
                        setProgress(i);

                        onSizeChanged(getWidth(), getHeight(), 0, 0);

                        // setProgress already reported this value with fromUser false, so each
                        // drag step reaches the listener twice.
                        if (progressListener != null) {
                            progressListener.onProgressChanged(this,
                                    i, true);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:

                    break;
                case MotionEvent.ACTION_UP:

                    try {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    } catch (Exception e) {
                    }

                    if (progressListener != null)
                        progressListener.onStopTrackingTouch(this);
                    break;
            }
            // Consumes every event while enabled; a disabled bar lets events pass.
            return true;
        }
        return false;
    }

    @Override
    public synchronized void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        progressListener = listener;
    }

    @Override
    public void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(width, height, oldWidth, oldHeight);

        if (progressListener != null)
            progressListener.onProgressChanged(this,
                    progress, false);
    }
}
