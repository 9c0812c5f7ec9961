/*
 * A pen settings panel that inflates its own layout and builds QDrawPen objects from the color and
 * stroke width currently chosen.
 */
package com.torlazo.qtldrawsdk.objects.pen;

import android.content.Context;

import com.torlazo.qtldrawsdk.R;
import com.torlazo.qtldrawsdk.objects.QDrawBaseSettingLayout;

public class QDrawPenSettingLayout extends QDrawBaseSettingLayout {
    public QDrawPenSettingLayout(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.qdraw_settings_pen;
    }

    public QDrawPen newPen() {
        QDrawPen pen = new QDrawPen();
        pen.setColor(getCurrentColor());
        pen.setStrokeWidth(getCurrentStrokeWidth());
        return pen;
    }

    @Override
    protected int getCurrentStrokeWidth() {
        // Integer division scales the base width down, so 22 becomes 5 and anything under 4
        // becomes 0; newPen gets this scaled value.
        return super.getCurrentStrokeWidth() / 4;
    }
}
