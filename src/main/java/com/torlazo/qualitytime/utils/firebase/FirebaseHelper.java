/*
 * Converts drawing objects from the Samsung S Pen SDK and the QDraw library into JSON and back,
 * and derives the canvas key shared by users on a call. jsonify checks the runtime type and hands
 * off to an overloaded setObjectDetails that writes that type's keys. createSObject and
 * createQDrawObject parse a string, read its "type" key and rebuild the object, passing the other
 * library's types to QDrawSpenTranslator. Float values travel as ints scaled by 100 through
 * floatToInt and intToFloat, so writer and reader must scale the same keys the same way.
 */
package com.torlazo.qualitytime.utils.firebase;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.torlazo.qtldrawsdk.objects.QDrawBaseObject;
import com.torlazo.qtldrawsdk.objects.eraser.QDrawEraser;
import com.torlazo.qtldrawsdk.objects.pen.QDrawPen;
import com.torlazo.qtldrawsdk.objects.text.QDrawText;
import com.torlazo.qtldrawsdk.objects.text.QDrawTextSettingLayout;
import com.torlazo.qualitytime.call.draw.QDrawSpenTranslator;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.parse.ParseUser;
import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectStroke;
import com.samsung.android.sdk.pen.document.SpenObjectTextBox;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseHelper {

	/**
	 * When on a call, the two users' object ids are sorted so both sides build the same key
	 * whoever calls; ids "b7" and "a3" give "canvas_a3_b7". Otherwise the key holds only the
	 * current user's id. Needs a current user and, on a call, a paired user from
	 * ParseManager.getOther().
	 */
	public static String getCanvasId() {
		String canvasId;
		if(ParseManager.isOnCall()) {
			ParseUser curUser = ParseUser.getCurrentUser();
			ParseUser pairedUser = ParseManager.getOther();
			String[] ids = {curUser.getObjectId(), pairedUser.getObjectId()};
			Arrays.sort(ids);
			canvasId = "canvas_" + ids[0] + "_" + ids[1];
		} else {
			canvasId = "canvas_" + ParseUser.getCurrentUser().getObjectId();
		}

		return canvasId;
	}

	// SpenObj -> JSON

	public static JSONObject jsonify(SpenObjectBase obj) {
		JSONObject jobj = new JSONObject();

		// On a JSONException the stack trace is printed and the partly filled object is still
		// returned. Any other type gets only "type" = "SObject", which neither reader accepts, so
		// it comes back as null.
		try {
			if(obj instanceof SpenObjectStroke) {
				setObjectDetails(jobj, (SpenObjectStroke)obj);
			} else if(obj instanceof SpenObjectTextBox) {
				setObjectDetails(jobj, (SpenObjectTextBox)obj);
			} else {
				jobj.put("type", "SObject");
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}

		return jobj;
	}

	private static void setObjectDetails(JSONObject jobj, SpenObjectTextBox obj) throws JSONException {
		jobj.put("type", SpenObjectTextBox.class.getSimpleName());
		jobj.put("autoFit", obj.getAutoFitOption());
		jobj.put("bgColor", obj.getBackgroundColor());
		jobj.put("borderType", obj.getBorderType());
		jobj.put("cursorPos", obj.getCursorPos());
		jobj.put("ellipsisType", obj.getEllipsisType());
		jobj.put("font", obj.getFont());
		// Font size is scaled by 100, so 12.5 is stored as 1250; createSObjectText divides it
		// back.
		jobj.put("fontSize", floatToInt(obj.getFontSize()));
		jobj.put("gravity", obj.getGravity());
		jobj.put("rotation", floatToInt(obj.getRotation()));
		// A null text is stored as "" because createSObjectText reads the key with getString,
		// which throws if the key is missing.
		jobj.put("text", obj.getText() == null ? "" : obj.getText());
		jobj.put("textAlignment", obj.getTextAlignment());
		jobj.put("textColor", obj.getTextColor());
		jobj.put("textDir", obj.getTextDirection());
		jobj.put("textInputType", obj.getTextInputType());
		jobj.put("textStyle", obj.getTextStyle());

		getRect(jobj, obj);
	}

	private static void setObjectDetails(JSONObject jobj, SpenObjectStroke obj) throws JSONException {
		jobj.put("type", SpenObjectStroke.class.getSimpleName());

		// An empty string stands in for a null setting, so createSObjectStroke always finds the
		// key.
		if(obj.getAdvancedPenSetting() == null)
			jobj.put("advancePenSetting", "");
		else
			jobj.put("advancePenSetting", obj.getAdvancedPenSetting());
		jobj.put("color", obj.getColor());
		jobj.put("penName", obj.getPenName());
		jobj.put("penSize", floatToInt(obj.getPenSize()));
		jobj.put("resizeOption", obj.getResizeOption());
		// Stroke rotation is written unscaled, unlike the text box, and createSObjectStroke reads
		// it back with getInt; both sides must change together.
		jobj.put("rotation", obj.getRotation());
		jobj.put("toolType", obj.getToolType());

		JSONArray jpts = new JSONArray();
		PointF[] pts = obj.getPoints();
		for(PointF p : pts) {
			JSONObject jp = new JSONObject();
			// Adding 0.5 then truncating rounds to the nearest pixel for positive values: 3.4
			// gives 3, 3.6 gives 4.
			jp.put("x", (int)(p.x + 0.5));
			jp.put("y", (int)(p.y + 0.5));
			jpts.put(jp);
		}
		jobj.put("points", jpts);

		// Pressures are scaled by 100, so 0.734 becomes 73; they are read back in the same order
		// as the points.
		JSONArray jpress = new JSONArray();
		float[] press = obj.getPressures();
		for(float pr : press)
			jpress.put(floatToInt(pr));
		jobj.put("pressures", jpress);

		// Timestamps are already ints and are stored unchanged; points, pressures and times are
		// parallel arrays handed together to setPoints on reading.
		JSONArray jtimes = new JSONArray();
		int[] times = obj.getTimeStamps();
		for(int t : times)
			jtimes.put(t);
		jobj.put("times", jtimes);

		getRect(jobj, obj);
	}

	/**
	 * Same scheme as the S Pen overload but for QDraw objects, with the same "SObject" fallback
	 * and exception handling.
	 */
	public static JSONObject jsonify(QDrawBaseObject obj) {
		JSONObject jobj = new JSONObject();

		try {
			if(obj instanceof QDrawPen) {
				setObjectDetails(jobj, (QDrawPen)obj);
			} else if(obj instanceof QDrawEraser) {
				setObjectDetails(jobj, (QDrawEraser)obj);
			} else if(obj instanceof QDrawText) {
				setObjectDetails(jobj, (QDrawText)obj);
			} else {
				jobj.put("type", "SObject");
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}

		return jobj;
	}

	/**
	 * Reuses the stroke keys "penSize", "color" and "points" but writes no pressures, times or
	 * rectangle.
	 */
	private static void setObjectDetails(JSONObject jobj, QDrawPen obj) throws JSONException {
		jobj.put("type", "QDrawPen");
		jobj.put("penSize", floatToInt(obj.getStrokeWidth()));
		jobj.put("color", obj.getColor());

		JSONArray jpts = new JSONArray();
		PointF[] pts = obj.getPoints();
		for(PointF p : pts) {
			JSONObject jp = new JSONObject();
			jp.put("x", (int)(p.x + 0.5));
			jp.put("y", (int)(p.y + 0.5));
			jpts.put(jp);
		}
		jobj.put("points", jpts);
	}

	private static void setObjectDetails(JSONObject jobj, QDrawEraser obj) throws JSONException {
		jobj.put("type", "QDrawEraser");
		// The eraser stores no color; createQDrawEraser reads only size and points.
		jobj.put("penSize", floatToInt(obj.getStrokeWidth()));

		JSONArray jpts = new JSONArray();
		PointF[] pts = obj.getPoints();
		for(PointF p : pts) {
			JSONObject jp = new JSONObject();
			jp.put("x", (int)(p.x + 0.5));
			jp.put("y", (int)(p.y + 0.5));
			jpts.put(jp);
		}
		jobj.put("points", jpts);
	}

	private static void setObjectDetails(JSONObject jobj, QDrawText obj) throws JSONException {
		jobj.put("type", "QDrawText");
		// createQDrawText reads "font" with getInt, so the typeface value written here must be an
		// int.
		jobj.put("font", obj.getTypeFace());
		jobj.put("fontSize", floatToInt(obj.getTextSize()));
		jobj.put("text", obj.getText().toString());
		jobj.put("textColor", obj.getColor());
		// The text position is scaled by 100 like the other floats.
		jobj.put("posX", floatToInt(obj.getCurX()));
		jobj.put("posY", floatToInt(obj.getCurY()));
		jobj.put("textStyle", obj.getTextStyle());
	}

	// JSON -> SpenObj

	public static SpenObjectBase createSObject(String value) {
		// Returns null for malformed JSON, a missing key, or an unrecognized type, including
		// "SObject". QDraw types go to the translator with the parsed object.
		try {
			JSONObject jobj = new JSONObject(value);

			String jType = jobj.getString("type");
			if(jType.equals(SpenObjectStroke.class.getSimpleName()))
				return createSObjectStroke(jobj);
			else if(jType.equals(SpenObjectTextBox.class.getSimpleName()))
				return createSObjectText(jobj);
			else if(jType.equals("QDrawPen"))
				return QDrawSpenTranslator.qDrawToSpen(jobj);
			else if(jType.equals("QDrawEraser"))
				return QDrawSpenTranslator.qDrawToSpen(jobj);
			else if(jType.equals("QDrawText"))
				return QDrawSpenTranslator.qDrawToSpen(jobj);

		} catch(JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	private static SpenObjectTextBox createSObjectText(JSONObject jobj) throws JSONException {
		SpenObjectTextBox obj = new SpenObjectTextBox();

		obj.setAutoFitOption(jobj.getInt("autoFit"));
		obj.setBackgroundColor(jobj.getInt("bgColor"));
		obj.setBorderType(jobj.getInt("borderType"));
		// The cursor is reset to 0; the stored "cursorPos" value is not read.
		obj.setCursorPos(0);
		obj.setEllipsisType(jobj.getInt("ellipsisType"));
		obj.setFont(jobj.getString("font"));
		obj.setFontSize(intToFloat(jobj.getInt("fontSize")));
		obj.setGravity(jobj.getInt("gravity"));
		obj.setRotation(intToFloat(jobj.getInt("rotation")));
		obj.setText(jobj.getString("text"));
		obj.setTextAlignment(jobj.getInt("textAlignment"));
		obj.setTextColor(jobj.getInt("textColor"));
		obj.setTextDirection(jobj.getInt("textDir"));
		obj.setTextInputType(jobj.getInt("textInputType"));
		obj.setTextStyle(jobj.getInt("textStyle"));

		// The bounding rectangle is applied last, after all text attributes are set.
		setRect(obj, jobj);

		return obj;
	}

	private static SpenObjectStroke createSObjectStroke(JSONObject jobj) throws JSONException {
		SpenObjectStroke obj = new SpenObjectStroke();

		obj.setAdvancedPenSetting(jobj.getString("advancePenSetting"));
		obj.setColor(jobj.getInt("color"));
		obj.setPenName(jobj.getString("penName"));
		obj.setPenSize(intToFloat(jobj.getInt("penSize")));
		obj.setResizeOption(jobj.getInt("resizeOption"));
		obj.setRotation(jobj.getInt("rotation"));
		obj.setToolType(jobj.getInt("toolType"));

		JSONArray jpts = jobj.getJSONArray("points");
		PointF[] pts = new PointF[jpts.length()];
		for(int j = 0; j < jpts.length(); ++j) {
			JSONObject jp = jpts.getJSONObject(j);
			// Points come back as whole pixels, since jsonify rounded them.
			pts[j] = new PointF(jp.getInt("x"), jp.getInt("y"));
		}

		JSONArray jpress = jobj.getJSONArray("pressures");
		float[] press = new float[jpress.length()];
		for(int j = 0; j < jpress.length(); ++j)
			press[j] = intToFloat(jpress.getInt(j));

		JSONArray jtimes = jobj.getJSONArray("times");
		int[] times = new int[jtimes.length()];
		for(int j = 0; j < jtimes.length(); ++j)
			times[j] = jtimes.getInt(j);

		// Points, pressures and timestamps are set in one call; it relies on the three arrays
		// having the lengths jsonify wrote.
		obj.setPoints(pts, press, times);

		setRect(obj, jobj);

		return obj;
	}

	/**
	 * Mirror of createSObject for the QDraw side; the context is needed to build text objects, and
	 * null is returned on failure or an unknown type.
	 */
	public static QDrawBaseObject createQDrawObject(String value, Context context) {
		try {
			JSONObject jobj = new JSONObject(value);

			String jType = jobj.getString("type");
			if(jType.equals("QDrawPen"))
				return createQDrawPen(jobj);
			else if(jType.equals("QDrawEraser"))
				return createQDrawEraser(jobj);
			else if(jType.equals("QDrawText"))
				return createQDrawText(jobj, context);
			else if(jType.equals("SpenObjectStroke"))
				return QDrawSpenTranslator.spenToQDraw(jobj, context);
			else if(jType.equals("SpenObjectTextBox"))
				return QDrawSpenTranslator.spenToQDraw(jobj, context);

		} catch(JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	private static QDrawPen createQDrawPen(JSONObject jobj) throws JSONException {
		QDrawPen pen = new QDrawPen();

		pen.setColor(jobj.getInt("color"));
		// The scaled size is divided by 100 and then truncated, so a stored 450 (4.5) gives a
		// width of 4.
		pen.setStrokeWidth((int)intToFloat(jobj.getInt("penSize")));

		JSONArray jpts = jobj.getJSONArray("points");
		PointF[] pts = new PointF[jpts.length()];
		for(int j = 0; j < jpts.length(); ++j) {
			JSONObject jp = jpts.getJSONObject(j);
			pts[j] = new PointF(jp.getInt("x"), jp.getInt("y"));
		}
		pen.setPoints(pts);

		return pen;
	}

	private static QDrawEraser createQDrawEraser(JSONObject jobj) throws JSONException {
		QDrawEraser eraser = new QDrawEraser();

		eraser.setStrokeWidth((int)intToFloat(jobj.getInt("penSize")));

		JSONArray jpts = jobj.getJSONArray("points");
		PointF[] pts = new PointF[jpts.length()];
		for(int j = 0; j < jpts.length(); ++j) {
			JSONObject jp = jpts.getJSONObject(j);
			pts[j] = new PointF(jp.getInt("x"), jp.getInt("y"));
		}
		eraser.setPoints(pts);

		return eraser;
	}

	private static QDrawText createQDrawText(JSONObject jobj, Context context) throws JSONException {
		String value = jobj.getString("text");
		int color = jobj.getInt("textColor");
		int typeFace = jobj.getInt("font");
		// Same truncation as pen width: a stored 1675 gives a text size of 16.
		int textSize = (int)intToFloat(jobj.getInt("fontSize"));
		float posX = intToFloat(jobj.getInt("posX"));
		float posY = intToFloat(jobj.getInt("posY"));
		int textStyle = jobj.getInt("textStyle");

		// The text is built through the shared QDrawTextSettingLayout instance, and init() is
		// called before it is returned.
		QDrawText text = ((QDrawTextSettingLayout) QDrawTextSettingLayout.getInstance()).newText(context, value, textSize, textStyle, color, posX, posY, typeFace);
		text.init();

		return text;
	}

	// Stores a float as a fixed-point int with two decimal places
	public static int floatToInt(float f) {
		// Rounds to the nearest hundredth for positive values: 2.5 becomes 250, 0.006 becomes 1.
		// Values whose scaled form exceeds the int range clamp to Integer.MAX_VALUE or MIN_VALUE
		// under Java's float-to-int cast.
		return (int)(f * 100 + 0.5);
	}

	// Inverse of floatToInt
	public static float intToFloat(int i) {
		// Resolution is 0.01, so 1250 returns 12.5.
		return i / 100F;
	}

	/**
	 * Writes the object's rectangle edges into jobj as four scaled ints; setRect reads the same
	 * four keys.
	 */
	private static void getRect(JSONObject jobj, SpenObjectBase obj) throws JSONException {
		RectF rect = obj.getRect();
		jobj.put("rLeft", floatToInt(rect.left));
		jobj.put("rRight", floatToInt(rect.right));
		jobj.put("rTop", floatToInt(rect.top));
		jobj.put("rBottom", floatToInt(rect.bottom));
	}

	private static void setRect(SpenObjectBase obj, JSONObject jobj) throws JSONException {
		float left = intToFloat(jobj.getInt("rLeft"));
		float right = intToFloat(jobj.getInt("rRight"));
		float top = intToFloat(jobj.getInt("rTop"));
		float bottom = intToFloat(jobj.getInt("rBottom"));
		// RectF takes left, top, right, bottom, so the values are reordered from how the keys are
		// read.
		obj.setRect(new RectF(left, top, right, bottom), false);
	}

}
