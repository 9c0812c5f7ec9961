/*
 * Converts drawing objects between JSON and either QDraw objects or Samsung Pen SDK objects, in
 * both directions. spenToQDraw reads JSON whose type names a Pen SDK class and builds a QDraw pen
 * or text object. qDrawToSpen reads JSON whose type names a QDraw class and builds a Pen SDK
 * stroke or text box. Any other type returns null. Sizes and text positions are decoded with
 * FirebaseHelper.intToFloat, and font size is halved toward QDraw and doubled toward the Pen SDK.
 */
package com.torlazo.qualitytime.call.draw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.torlazo.qtldrawsdk.objects.QDrawBaseObject;
import com.torlazo.qtldrawsdk.objects.pen.QDrawPen;
import com.torlazo.qtldrawsdk.objects.text.QDrawText;
import com.torlazo.qtldrawsdk.objects.text.QDrawTextSettingLayout;
import com.torlazo.qualitytime.utils.firebase.FirebaseHelper;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectStroke;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QDrawSpenTranslator {
    public static QDrawBaseObject spenToQDraw(JSONObject jobj, Context context) throws JSONException {
        String jType = jobj.getString("type");
        if (jType.equals("SpenObjectStroke")) {
            return spenStrokeToQDrawPen(jobj);
        } else if (jType.equals("SpenObjectTextBox")) {
            return spenTextToQDrawText(jobj, context);
        }
        return null;
    }

    private static QDrawText spenTextToQDrawText(JSONObject jobj, Context context) throws JSONException {
        String value = jobj.getString("text");
        int color = jobj.getInt("textColor");
        // TYPEFACES and TYPEFACES_STRING are read as parallel arrays. When the font name matches
        // no entry, the first typeface is kept.
        int typeFace = QDrawTextSettingLayout.TYPEFACES[0];
        for (int i = 0; i < QDrawTextSettingLayout.TYPEFACES_STRING.length; ++i) {
            if (jobj.getString("font").equals(QDrawTextSettingLayout.TYPEFACES_STRING[i])) {
                typeFace = QDrawTextSettingLayout.TYPEFACES[i];
                break;
            }
        }
        // The cast binds before the division, so the decoded float is truncated and then halved
        // with integer division. For example, 25.8 becomes 25 and then 12.
        int textSize = (int) FirebaseHelper.intToFloat(jobj.getInt("fontSize")) / 2;
        float posX = FirebaseHelper.intToFloat(jobj.getInt("rLeft"));
        float posY = FirebaseHelper.intToFloat(jobj.getInt("rTop"));
        int textStyle = jobj.getInt("textStyle");
        QDrawText text = ((QDrawTextSettingLayout) QDrawTextSettingLayout.getInstance()).newText(context, value,
                textSize, textStyle, color, posX, posY, typeFace);
        text.init();
        return text;
    }

    private static QDrawPen spenStrokeToQDrawPen(JSONObject jobj) throws JSONException {
        // Eraser just changes the color, so no need to tie them in.
        String penName = jobj.getString("penName");
        int color = jobj.getInt("color");
        // A Pen SDK eraser stroke becomes a white pen stroke. The color from the JSON is replaced.
        if (penName.equals("Eraser")) {
            color = Color.WHITE;
        }
        int strokeWidth = (int) FirebaseHelper.intToFloat(jobj.getInt("penSize"));
        JSONArray jpts = jobj.getJSONArray("points");
        PointF[] pts = new PointF[jpts.length()];
        for (int i = 0; i < jpts.length(); i++) {
            JSONObject jp = jpts.getJSONObject(i);
            // Point coordinates are read as plain ints, without the intToFloat decoding used for
            // sizes and text positions.
            pts[i] = new PointF(jp.getInt("x"), jp.getInt("y"));
        }
        QDrawPen qpen = new QDrawPen();
        qpen.setColor(color);
        qpen.setStrokeWidth(strokeWidth);
        qpen.setPoints(pts);
        return qpen;
    }

    public static SpenObjectBase qDrawToSpen(JSONObject jobj) throws JSONException {
        String jType = jobj.getString("type");
        if (jType.equals("QDrawPen")) {
            return qDrawPenToSpenStroke(jobj);
        } else if (jType.equals("QDrawEraser")) {
            return qDrawEraserToSpenStroke(jobj);
        } else if (jType.equals("QDrawText")) {
            return qDrawTextToSpenTextBox(jobj);
        }
        return null;
    }

    private static SpenObjectTextBox qDrawTextToSpenTextBox(JSONObject jobj) throws JSONException {
        SpenObjectTextBox obj = new SpenObjectTextBox();
        obj.setAutoFitOption(3);
        obj.setBackgroundColor(0xffffff);
        obj.setBorderType(0);
        obj.setCursorPos(0);
        obj.setEllipsisType(2);

        // If the typeface value matches no entry, setFont is never called and the text box keeps
        // its default font.
        for (int i = 0; i < QDrawTextSettingLayout.TYPEFACES.length; ++i) {
            if (jobj.getInt("font") == QDrawTextSettingLayout.TYPEFACES[i]) {
                obj.setFont(QDrawTextSettingLayout.TYPEFACES_STRING[i]);
                break;
            }
        }
        float fontSize = FirebaseHelper.intToFloat(jobj.getInt("fontSize"));
        // The doubling is the inverse of the halving in spenTextToQDrawText.
        obj.setFontSize(fontSize * 2f);
        obj.setGravity(0);
        obj.setRotation(0);

        obj.setText(jobj.getString("text"));
        obj.setTextAlignment(0);
        obj.setTextColor(jobj.getInt("textColor"));
        obj.setTextDirection(0);
        obj.setTextInputType(1);
        obj.setTextStyle(jobj.getInt("textStyle"));

        float left = FirebaseHelper.intToFloat(jobj.getInt("posX"));
        float top = FirebaseHelper.intToFloat(jobj.getInt("posY"));
        // The box width is fixed at 350, and its height follows the decoded font size. For
        // example, a font size of 20 gives 20 * 2.6 + 10 = 62.
        float right = left + 350;
        float bottom = top + fontSize * 2.6f + 10;
        obj.setRect(new RectF(left, top, right, bottom), false);
        return obj;
    }

    private static SpenObjectStroke qDrawEraserToSpenStroke(JSONObject jobj) throws JSONException {
        // Create a fake pen JSONObject than can trick the qDrawPenToSpenStroke.
        jobj.put("color", Color.BLACK);
        SpenObjectStroke obj = qDrawPenToSpenStroke(jobj);
        // The eraser name set here is what spenStrokeToQDrawPen checks when a stroke comes back to
        // QDraw.
        obj.setPenName("Eraser");
        return obj;
    }

    private static SpenObjectStroke qDrawPenToSpenStroke(JSONObject jobj) throws JSONException {
        SpenObjectStroke obj = new SpenObjectStroke();
        obj.setAdvancedPenSetting("");
        obj.setColor(jobj.getInt("color"));
        obj.setPenName("com.samsung.android.sdk.pen.pen.preload.InkPen");
        obj.setPenSize(FirebaseHelper.intToFloat(jobj.getInt("penSize")));
        obj.setResizeOption(0);
        obj.setRotation(0);
        obj.setToolType(1);
        JSONArray jpts = jobj.getJSONArray("points");
        PointF[] pts = new PointF[jpts.length()];
        float[] press = new float[jpts.length()];
        int[] times = new int[jpts.length()];
        int curTime = 0;

        // With no points the rect stays inverted, from (MAX, MAX) to (-MAX, -MAX).
        float left = Float.MAX_VALUE, right = -Float.MAX_VALUE;
        float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (int i = 0; i < jpts.length(); i++) {
            JSONObject jp = jpts.getJSONObject(i);
            int x = jp.getInt("x");
            int y = jp.getInt("y");
            pts[i] = new PointF(x, y);
            // Every point gets pressure 100 and times 20 apart, starting at 0. For example, three
            // points get the times 0, 20 and 40.
            press[i] = 100;
            times[i] = curTime;
            curTime += 20;
            // The extremes are updated as the points are read. Points (5,9) and (2,12) give left
            // 2, right 5, top 9 and bottom 12.
            left = Math.min(left, x);
            right = Math.max(right, x);
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
        }
        obj.setPoints(pts, press, times);
        // bounding box of all points
        obj.setRect(new RectF(left, top, right, bottom), false);
        return obj;
    }


}
