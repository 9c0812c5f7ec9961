// Stand-in for the S Pen SDK's page capture: renders a page's background and strokes into a bitmap.
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectStroke;
import com.samsung.android.sdk.pen.document.SpenPageDoc;

public class SpenCapturePage {
    private SpenPageDoc mPageDoc;

    public SpenCapturePage(Context context) {
    }

    public void setPageDoc(SpenPageDoc pageDoc) {
        mPageDoc = pageDoc;
    }

    public Bitmap captureRect(RectF rect) {
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, (int) rect.width()),
                Math.max(1, (int) rect.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.translate(-rect.left, -rect.top);
        canvas.drawColor(mPageDoc.getBackgroundColor());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (SpenObjectBase obj : mPageDoc.getObjectList()) {
            if (obj instanceof SpenObjectStroke) {
                SpenObjectStroke stroke = (SpenObjectStroke) obj;
                paint.setColor(stroke.getColor());
                paint.setStrokeWidth(stroke.getPenSize());
                PointF[] pts = stroke.getPoints();
                for (int i = 1; i < pts.length; i++) {
                    canvas.drawLine(pts[i - 1].x, pts[i - 1].y, pts[i].x, pts[i].y, paint);
                }
            }
        }
        return bmp;
    }
}
