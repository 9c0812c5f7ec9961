/*
 * Tests the game chooser: the catalogue's titles, icons and pins, a failed purchase of the paid
 * chess item, and starting the free game both locally and on the partner through the start signal.
 * It also checks that back sends the close signal and that a failed catalogue load shows an error.
 * Tests go through GameCall's openChooser and play, or build the chooser directly when the session
 * has been ended.
 */
package com.torlazo.qualitytime.call.games;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseSession;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.games.tictactoe.TicTacToe;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChooseGameActivityTest extends GameCall {

    @Test
    public void freeGameStartsHereAndOnThePartnerAndAPaidOneEndsUnpaid() throws Exception {
        ChooseGameActivity chooser = openChooser();
        assertEquals("Tic Tac Toe", ((TextView) item(R.id.w_iab_grid, 0, 2)).getText().toString());
        assertEquals("Chess", ((TextView) item(R.id.w_iab_grid, 1, 2)).getText().toString());
        final ImageView ticTacToe = (ImageView) item(R.id.w_iab_grid, 0, 1), chess = (ImageView) item(R.id.w_iab_grid, 1, 1);
        waitFor("the games' icons", () -> ticTacToe.getDrawable() != null && chess.getDrawable() != null);
        // In the pins grid, the free game has no pin and the paid chess item has one.
        assertNull(((ImageView) item(R.id.w_iab_grid_pins, 0, 1)).getDrawable());
        assertNotNull(((ImageView) item(R.id.w_iab_grid_pins, 1, 1)).getDrawable());

        // Chess is not marked owned here, so the purchase fails with a dialog and no activity is
        // started.
        item(R.id.w_iab_grid, 1, 1).performClick();
        waitFor("purchase answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String said = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(said, said.startsWith("Error purchasing") && said.contains("game_chess, it stays unpaid"));
        assertNull(shadowOf(chooser).peekNextStartedActivity());

        item(R.id.w_iab_grid, 0, 1).performClick();
        JSONObject start = partner.expect(START);
        assertEquals(TicTacToe.class.getName(), start.getString("INTENT_KEY_GAME_CLASS"));
        JSONObject state = new JSONObject(start.getString("INTENT_KEY_GAME_STATE"));
        // The players are compared as sets because either one may be dealt p1.
        assertEquals(new HashSet<String>(Arrays.asList(ann.getObjectId(), bob.getObjectId())),
                new HashSet<String>(Arrays.asList(state.getString("p1"), state.getString("p2"))));
        // Copies only board and moves: an empty 3×3 board with zero moves.
        assertEquals("{\"board\":[[\"\",\"\",\"\"],[\"\",\"\",\"\"],[\"\",\"\",\"\"]],\"moves\":0}",
                new JSONObject(state, new String[] {"board", "moves"}).toString());
        Intent here = shadowOf(chooser).peekNextStartedActivity();
        // The local game gets the same state string as the partner, so both sides start from the
        // same deal.
        assertEquals(start.getString("INTENT_KEY_GAME_STATE"), here.getStringExtra("INTENT_KEY_GAME_STATE"));
        play();
        assertEquals("one loop draws the game", 1, loops());
        boolean annFirst = state.getString("p1").equals(ann.getObjectId());
        // The turn text depends on whether the user was dealt p1.
        assertTrue(frame().texts.contains(annFirst ? "Your turn" : "Opponent's turn"));

        chooser.findViewById(R.id.button_back).performClick();
        partner.expect("com.torlazo.qualitytime.CALL_CLOSE_GAMES");
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void aCatalogueThatFailsToLoadSaysSo() throws Exception {
        signUp("Ann");
        // Deleting the session makes the catalogue load fail.
        ParseSession.getQuery().getFirst().delete(); // the backend ends the session
        chooser = Robolectric.buildActivity(ChooseGameActivity.class).setup();
        View overlay = chooser.get().findViewById(R.id.id_overlay);
        // The overlay is hidden once the catalogue has answered, even when it fails.
        waitFor("the catalogue's answer", () -> overlay.getVisibility() == View.GONE);
        assertNotNull("an error is shown", ShadowAlertDialog.getLatestAlertDialog());
        String said = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(said, said.startsWith("Failed to load the games"));
    }
}
