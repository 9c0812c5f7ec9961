package com.torlazo.qualitytime.call.games;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.torlazo.qualitytime.utils.parse.ParseManager;

import org.json.JSONArray;

public class GameUtils {
    /**
     * Shortcut to put a 2D board into a JSONArray of row JSONArrays
     */
    public static <T> JSONArray boardToJsonArray(T[][] board) {
        JSONArray jBoard = new JSONArray();
        for (int i = 0; i < board.length; i++) {
            JSONArray row = new JSONArray();
            for (int j = 0; j < board[i].length; j++) {
                row.put(board[i][j]);
            }
            jBoard.put(row);
        }
        return jBoard;
    }

    /**
     * Check if a cell is inside our board
     */
    public static boolean insideBoard(int i, int j, int nRows, int nCols) {
        // Upper bounds are exclusive. For example, nRows 3 accepts rows 0 to 2.
        return i >= 0 && i < nRows && j >= 0 && j < nCols;
    }

    /**
     * For a single int margin, this overload is picked over the varargs one. The result is the
     * same as the 1-argument varargs form.
     */
    public static RectF rectWithMargin(float left, float top, float right, float bottom, int margin) {
        return new RectF(left+margin, top+margin, right-margin, bottom-margin);
    }

    /**
     * Depending on the number of arguments (variable arguments) do something different
     * 1 argument - top, left, bottom, right will have same margin
     * 2 arguments - left and right share the first margin, top and bottom share the second
     * 4 arguments - left, top, right, bottom will have different margins
     */
    public static RectF rectWithMargin(float left, float top, float right, float bottom, int... margin) {
        RectF rect;
        if (margin.length == 1) {
            rect = new RectF(left+margin[0], top+margin[0], right-margin[0], bottom-margin[0]);
        }else if (margin.length == 2) {
            rect = new RectF(left+margin[0], top+margin[1], right-margin[0], bottom-margin[1]);
        }else if (margin.length == 4) {
            rect = new RectF(left+margin[0], top+margin[1], right-margin[2], bottom-margin[3]);
        }else {
            throw new IllegalArgumentException("margin array size should be 1, 2, or 4");
        }
        return rect;
    }

    /**
     * Return the rectangle for a cell based on cell row i and column j
     */
    public static RectF cellRectWithMargin(RectF boardRect,
                                           int i, int j, float cWidth, float cHeight, int cMargin) {
        // Example: board left 10, cWidth 100, margin 5, j 2 gives left 215 and right 305. The next
        // cell starts at 315, so neighbouring cells are 2*margin apart.
        float left = boardRect.left + j*cWidth + cMargin;
        float top = boardRect.top + i*cHeight + cMargin;
        float right = left + cWidth - 2*cMargin;
        float bottom = top + cHeight - 2*cMargin;

        return new RectF(left, top, right, bottom);
    }

    public static int getCellCol(RectF boardRect, float cWidth, float cHeight, PointF touch) {
        // Rounded down, so with cWidth 100 a touch 50 px left of the board gives -0.5, which
        // becomes column -1, outside the board.
        return (int)Math.floor((touch.x-boardRect.left)/cWidth);
    }

    public static int getCellRow(RectF boardRect, float cWidth, float cHeight, PointF touch) {
        return (int)Math.floor((touch.y-boardRect.top)/cHeight);
    }

    public static void drawText(String string, int textSize, int textBoxWidth, int left, int top, int color, Canvas canvas) {
        canvas.save();
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(color);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        // Wraps to textBoxWidth, centred within that box, with 1.3 line spacing. left and top give
        // the box's top-left corner.
        StaticLayout textLayout = new StaticLayout(string, textPaint, textBoxWidth, Layout.Alignment.ALIGN_CENTER, 1.3F, 0.0F, false);
        canvas.translate(left, top);
        textLayout.draw(canvas);
        canvas.restore();
    }

    public static boolean isMyTurn(boolean isPlayer1, int nMoves) {
        boolean result = true;
        if (ParseManager.isOnCall()) {
            // Example: player 1 gets moves 0 to 0^true = true, and moves 1 to 1^true = false. So
            // player 1 moves on even counts and player 2 on odd. Off a call, it is always the
            // local player's turn.
            result = (nMoves&1) == 1;
            result ^= isPlayer1;
        }
        return result;
    }

    public static RectF transform(RectF rect, Canvas canvas) {
        // Scales from a 1103x585 coordinate space to the canvas. On a 2206x1170 canvas, left 100
        // becomes 200.
        float width = 1103.0f;
        float height = 585.0f;

        float cWidth = canvas.getWidth();
        float cHeight = canvas.getHeight();

        float left, right, top, bottom;

        left = (rect.left/width)*cWidth;
        right = (rect.right/width)*cWidth;
        top = (rect.top/height)*cHeight;
        bottom = (rect.bottom/height)*cHeight;

        return new RectF(left, top, right, bottom);
    }

    public static Rect transform(Rect rect, Canvas canvas) {
        float width = 1103.0f;
        float height = 585.0f;

        float cWidth = canvas.getWidth();
        float cHeight = canvas.getHeight();

        float left, right, top, bottom;

        // int over float divides as float. Results are truncated back to int.
        left = (rect.left/width)*cWidth;
        right = (rect.right/width)*cWidth;
        top = (rect.top/height)*cHeight;
        bottom = (rect.bottom/height)*cHeight;

        return new Rect((int)left, (int)top, (int)right, (int)bottom);
    }
}
