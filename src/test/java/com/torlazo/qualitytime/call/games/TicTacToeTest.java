/*
 * Drives the tic-tac-toe game in a call: this phone's player moves first as X, and a scripted
 * partner sends the other side's states. Boards travel as nine-character row-major strings.
 * board() builds them into the game's JSON, cells() reads them back from sent states, and shown()
 * reads them off the drawn frame, so all three compare directly. cell() gives the on-screen
 * rectangle used both for taps and for reading marks. line() turns the drawn winning line into a
 * row, column or diagonal label. Each test opens the chooser and starts the game before its first
 * tap.
 */
package com.torlazo.qualitytime.call.games;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.TextView;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.games.tictactoe.TicTacToe;
import com.torlazo.qualitytime.utils.views.DialogActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TicTacToeTest extends GameCall {

    /** A board row by row, '.' for an empty cell, as the game encodes it. */
    static JSONArray board(String cells) {
        JSONArray rows = new JSONArray();
        for (int r = 0; r < 3; r++) {
            JSONArray row = new JSONArray();
            // Character c goes to row c / 3, column c % 3, and a '.' becomes an empty string, so
            // ".X......." gives a first row of "", "X", "".
            for (int c = r * 3; c < r * 3 + 3; c++) row.put(cells.substring(c, c + 1).replace(".", ""));
            rows.put(row);
        }
        return rows;
    }

    static String cells(JSONObject state) throws Exception {
        // The JSON text of that first row is ["","X",""]. Each pair of empty quotes turns into
        // '.', then brackets, commas and the remaining quotes are dropped, leaving ".X.". Any mark
        // other than X or O would be dropped too.
        return state.getJSONArray("board").toString().replace("\"\"", ".").replaceAll("[^.XO]", "");
    }

    /** The partner's move arrives as its game encodes it. */
    private void partnerPlays(String cells, int moves) throws Exception {
        partner.send(PLAY, "INTENT_KEY_GAME_STATE", new JSONObject().put("board", board(cells)).put("moves", moves).toString());
        // Waiting until the frame shows the same nine cells keeps the next tap from landing before
        // the partner's state is applied.
        waitFor("partner's board shown", () -> shown(screen().shown).equals(cells));
    }

    private RectF cell(int r, int c) {
        // The board's rectangle comes from constant coordinates with a margin of 20, transformed
        // with the frame now shown. It is recomputed on every call, so it follows whichever frame
        // is current.
        RectF board = GameUtils.transform(GameUtils.rectWithMargin(161, 2, 741, 585, 20), screen().shown);
        return GameUtils.cellRectWithMargin(board, r, c, board.width() / 3, board.height() / 3, 20);
    }

    /** The marks the frame shows, row by row. */
    private String shown(Frame f) {
        StringBuilder marks = new StringBuilder();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                String drawn = f.names(cell(r, c)).toString();
                // X is checked first, so a cell whose drawn names hold both marks reads as X.
                marks.append(drawn.contains("ttt_mark_x") ? 'X' : drawn.contains("ttt_mark_o") ? 'O' : '.');
            }
        }
        return marks.toString();
    }

    /** Where the frame draws the winning line: "row r", "col c", "\" or "/"; null for none. */
    private String line(Frame f) {
        Drawn line = f.find("ttt_line");
        if (line == null) return null;
        // The two ends of the image's vertical centre line are mapped through its drawing matrix,
        // which gives the line's real on-screen direction after any rotation.
        float[] ends = {line.dst.centerX(), line.dst.top, line.dst.centerX(), line.dst.bottom};
        line.m.mapPoints(ends);
        float dx = ends[2] - ends[0], dy = ends[3] - ends[1];
        PointF mid = new PointF((ends[0] + ends[2]) / 2, (ends[1] + ends[3]) / 2);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // A winning line's midpoint falls in the middle cell of its three: (r, 1) for a
                // row, (1, c) for a column and (1, 1) for both diagonals. A midpoint in the
                // margins between cells matches no cell.
                if (!cell(r, c).contains(mid.x, mid.y)) continue;
                if (Math.abs(dy) < 1) return "row " + r;
                if (Math.abs(dx) < 1) return "col " + c;
                // Screen y grows downward, so dx and dy of the same sign run from top left to
                // bottom right.
                return dx * dy > 0 ? "\\" : "/";
            }
        }
        return "off the board";
    }

    @Test
    public void movesAreMirroredAndAWinDrawsTheLineAndRestartDealsANewGame() throws Exception {
        openChooser();
        partnerStarts(TicTacToe.class, annFirst(board(".........")));
        assertTrue(frame().texts.contains("Your turn"));
        // On an empty board with Ann first this is move 1, so the sent state counts 1 and the turn
        // passes to the partner.
        tap(centre(cell(0, 1)));
        JSONObject mine = sent(PLAY);
        assertEquals(".X.......", cells(mine));
        assertEquals(1, mine.getInt("moves"));
        assertTrue(frame().texts.contains("Opponent's turn"));

        partnerPlays("OX.......", 2);
        tap(centre(cell(1, 1)));
        assertEquals("OX..X....", cells(sent(PLAY)));
        partnerPlays("OX.OX....", 4);
        // X at (0,1), (1,1) and (2,1) fills column 1, so the returned frame must draw a vertical
        // line whose midpoint sits in cell (1,1).
        Frame won = tap(centre(cell(2, 1)));
        assertEquals("OX.OX..X.", cells(sent(PLAY)));
        assertEquals("col 1", line(won));
        assertTrue(won.texts.contains("End Game"));
        assertTrue("the winner hears it", played(R.raw.noti));

        // The restart button is looked up inside the end panel that the won frame drew.
        tap(restartButton(won.find("ttt_panel")));
        JSONObject fresh = sent(PLAY);
        assertEquals(".........", cells(fresh));
        assertEquals(0, fresh.getInt("moves"));
        assertTrue(fresh.has("p1") && fresh.has("p2"));
        Frame dealt = frame();
        assertEquals(".........", shown(dealt));
        assertNull(line(dealt));
    }

    @Test
    public void takenCellsAndOffTurnTapsAreRefusedAndEveryLineEndsTheGame() throws Exception {
        openChooser();
        partnerStarts(TicTacToe.class, annFirst(board("O........")));
        // (0,0) already holds the partner's O, and the state sent next shows X only at (2,2), so
        // this tap placed nothing.
        tap(centre(cell(0, 0)));
        tap(centre(cell(2, 2)));
        assertEquals("O.......X", cells(sent(PLAY)));
        // After Ann's move it is the partner's turn, so this tap leaves the frame unchanged.
        assertEquals("O.......X", shown(tap(centre(cell(1, 1)))));

        String[][] ends = {{"......OOO", "row 2"}, {"X..X..X..", "col 0"}, {"X...X...X", "\\"},
                {"..O.O.O..", "/"}, {"XOXXOOOXX", null}};
        for (String[] end : ends) {
            // Each state has moves set to 9. The last one fills the board with no three in a row,
            // so no line is drawn, yet the game still shows "End Game".
            partnerPlays(end[0], 9);
            Frame f = frame();
            assertEquals(end[0], end[1], line(f));
            assertTrue(f.texts.contains("End Game"));
        }
        // A move count of 8 leaves the ninth mark to Ann, just as the even counts 2 and 4 gave her
        // the turn in the first test.
        partnerPlays("XOXXOOOX.", 8);
        tap(centre(cell(2, 2)));
        assertEquals("XOXXOOOXX", cells(sent(PLAY)));
        assertFalse("the last move of a draw wins nothing", played(R.raw.noti));
    }

    @Test
    public void exitAsksThenEndsTheGameHereAndThePartnersGameCloses() throws Exception {
        openChooser();
        PlayGameActivity play = partnerStarts(TicTacToe.class, annFirst(board(".........")));
        // "No" is tried first because after "Yes" the activity is finishing and the back button
        // cannot be tried again.
        for (int answer : new int[] {R.id.alert_negative, R.id.alert_positive}) {
            play.findViewById(R.id.button_back).performClick();
            Intent ask = shadowOf(play).getNextStartedActivity();
            game.pause(); // the question covers the game
            DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
            assertEquals("Are you sure you want to exit the game?",
                    ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());
            dialog.findViewById(answer).performClick();
            // The dialog's result is handed back by hand, as the framework would do when the
            // dialog finishes.
            shadowOf(play).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
            assertEquals(answer == R.id.alert_positive, play.isFinishing());
            if (answer == R.id.alert_negative) {
                game.resume();
                tap(centre(cell(0, 1))); // after "No" the game draws and plays on
                assertEquals(".X.......", cells(sent(PLAY)));
            }
        }
        // After the "Yes" answer, the partner must receive the end-of-game signal.
        partner.expect("com.torlazo.qualitytime.CALL_END_GAME");

        // The first game is torn down and the chooser brought back, so a second game can be ended
        // from the partner's side.
        game.stop().destroy();
        chooser.restart().resume();
        play = partnerStarts(TicTacToe.class, annFirst(board(".........")));
        partner.send("com.torlazo.qualitytime.CALL_END_GAME");
        waitFor("the partner's exit closes the game", play::isFinishing);
    }
}
