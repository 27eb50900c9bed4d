// A stand-in for the CheckView library (not available to this build): a small working view with
// only the member the notification manager calls.
package cdflynn.android.library.checkview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A stand-in for the CheckView library (cdflynn.android.library.checkview), written from its one
 * caller: check() shows a check mark in a circle, drawn a little further on each frame.
 */
public class CheckView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** 0 = nothing drawn, 1 = full check mark. */
    private float progress = 0f;
    private boolean checking = false;

    public CheckView(Context context) {
        this(context, null);
    }

    public CheckView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF12A4FB);
    }

    /** Starts drawing the check mark. */
    public void check() {
        progress = 0f;
        checking = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!checking) return;
        float w = getWidth();
        float h = getHeight();
        float size = Math.min(w, h);
        paint.setStrokeWidth(size / 16f);
        canvas.drawCircle(w / 2f, h / 2f, size / 2f - paint.getStrokeWidth(), paint);
        // The check: a short stroke down to the corner, then a long stroke up to the right.
        float x1 = w / 2f - size * 0.22f, y1 = h / 2f;
        float x2 = w / 2f - size * 0.06f, y2 = h / 2f + size * 0.16f;
        float x3 = w / 2f + size * 0.24f, y3 = h / 2f - size * 0.16f;
        float first = Math.min(progress * 2f, 1f);
        canvas.drawLine(x1, y1, x1 + (x2 - x1) * first, y1 + (y2 - y1) * first, paint);
        if (progress > 0.5f) {
            float second = (progress - 0.5f) * 2f;
            canvas.drawLine(x2, y2, x2 + (x3 - x2) * second, y2 + (y3 - y2) * second, paint);
        }
        if (progress < 1f) {
            progress = Math.min(progress + 0.05f, 1f);
            postInvalidateOnAnimation();
        }
    }
}
