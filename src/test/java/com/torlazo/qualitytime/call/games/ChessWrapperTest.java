/*
 * Plays chess on the game panel that GameCall draws into recorded Frames, tapping computed screen
 * points and reading pieces, shading and texts back from the frames. Square names become
 * chesspresso indexes through sq, and then screen cells through the board rectangle and
 * ChessUtils.fromApiToDisplay, which depends on the user's colour. The white flag must therefore
 * be set from the dealt state's p1 before any cell lookup. The partner's moves are played on a
 * separate Position that each test keeps in step with the user's moves.
 */
package com.torlazo.qualitytime.call.games;

import static org.junit.Assert.*;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.ImageView;

import chesspresso.move.Move;
import chesspresso.position.Position;

import com.android.vending.billing.BillingService;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.games.chess.ChessUtils;
import com.torlazo.qualitytime.call.games.chess.ChessWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ChessWrapperTest extends GameCall {
    /**
     * True when the user is p1 of the current deal; the restart test recomputes it because a fresh
     * deal can swap the players.
     */
    private boolean white;

    /**
     * File plus eight times rank: "e2" gives (2 − 1) * 8 + 4 = 12, "a1" gives 0 and "h8" gives 63.
     */
    static int sq(String name) {
        return (name.charAt(1) - '1') * 8 + name.charAt(0) - 'a';
    }

    private RectF board() {
        // The board's design rectangle with its margins, mapped through the transform of the frame
        // currently shown.
        return GameUtils.transform(GameUtils.rectWithMargin(231, 0, 811, 585, 10, 10, 10, 15), screen().shown);
    }

    private RectF cell(int sqi, int margin) {
        RectF board = board();
        Point p = ChessUtils.fromApiToDisplay(sqi, white);
        // Each cell is one eighth of the board in both directions, shrunk by margin.
        return GameUtils.cellRectWithMargin(board, p.x, p.y, board.width() / 8, board.height() / 8, margin);
    }

    private PointF at(String square) {
        return centre(cell(sq(square), 0));
    }

    /** The piece the frame shows on a square, e.g. "chess_wq"; "" for none. */
    private String piece(Frame f, String square) {
        // Uses the cell inset by 2 and returns the first bitmap whose centre and width match it
        // within a pixel.
        List<String> drawn = f.names(cell(sq(square), 2));
        return drawn.isEmpty() ? "" : drawn.get(0);
    }

    /** The pieces the frame lists left of the board. */
    private List<String> taken(Frame f) {
        List<String> taken = new ArrayList<String>();
        // Pieces are the 8-character names such as "chess_bp" drawn entirely left of the board.
        for (Drawn d : f.bitmaps) if (d.name.length() == 8 && d.at().right <= board().left) taken.add(d.name);
        return taken;
    }

    /** The partner's phone plays a move on its board and sends it as its game encodes it. */
    private void partnerPlays(Position board, String from, String to) throws Exception {
        // Finds the legal move between the two squares on the partner's own board, applies it, and
        // sends the new FEN with the move's short code. It then waits until the user's screen
        // shows the moved piece on the target square and nothing on the source square.
        for (short m : board.getAllMoves()) {
            if (Move.getFromSqi(m) == sq(from) && Move.getToSqi(m) == sq(to)) {
                board.doMove(m);
                partner.send(PLAY, "INTENT_KEY_GAME_STATE", new JSONObject().put("board", board.getFEN()).put("last_move", m).toString());
                String moved = "chess_" + ChessUtils.getChessPiece(board, sq(to));
                waitFor("partner's move shown", () -> piece(screen().shown, to).equals(moved) && piece(screen().shown, from).isEmpty());
                return;
            }
        }
        fail("no move " + from + to);
    }

    @Test
    public void ownedChessIsPlayedToMateWithMovesMirroredAndRestarts() throws Exception {
        // Marks chess as owned, so its pin is absent and a click starts the game instead of a
        // purchase.
        BillingService.markOwned("game_chess");
        openChooser();
        assertNull(((ImageView) item(R.id.w_iab_grid_pins, 1, 1)).getDrawable());
        item(R.id.w_iab_grid, 1, 1).performClick();
        JSONObject start = new JSONObject(partner.expect(START).getString("INTENT_KEY_GAME_STATE"));
        play();
        white = start.getString("p1").equals(ann.getObjectId());
        Position partnersBoard = new Position(start.getString("board"));

        // Seven plies ending with the queen taking f7 for mate.
        String[] plies = {"e2e4", "e7e5", "f1c4", "b8c6", "d1h5", "g8f6", "h5f7"};
        for (int i = 0; i < plies.length; i++) {
            String from = plies[i].substring(0, 2), to = plies[i].substring(2);
            // Even plies are white's, so a ply belongs to the partner when its parity differs from
            // the user's colour; with white false, ply 0 goes to the partner.
            if ((i % 2 == 0) != white) {
                partnerPlays(partnersBoard, from, to);
                continue;
            }
            Frame chosen = tap(at(from));
            if (i < 2) { // the pawn's first move: one or two squares ahead, nothing aside
                int ahead = (sq(to) - sq(from)) / 2, aside = sq(from) + ahead + 1;
                assertTrue(chosen.shaded(cell(sq(from) + ahead, 0)) && chosen.shaded(cell(sq(to), 0)));
                assertFalse(chosen.shaded(cell(aside, 0)));
                Frame refused = tap(centre(cell(aside, 0)));
                assertFalse(refused.shaded(cell(sq(to), 0)));
                assertEquals(white ? "chess_wp" : "chess_bp", piece(refused, from));
                tap(at(from));
            }
            Frame moved = tap(at(to));
            short m = (short) sent(PLAY).getInt("last_move");
            // Move's text such as "e2-e4" or "h5xf7" loses its "-" or "x" to match the ply; the
            // partner's board then takes the same move.
            assertEquals(plies[i], new Move(m).toString().replaceAll("[-x]", ""));
            partnersBoard.doMove(m);
            assertEquals("", piece(moved, from));
        }
        Frame mate = frame();
        assertTrue(mate.texts.containsAll(Arrays.asList("Checkmate!", "End Game")));
        assertEquals(Arrays.asList("chess_bp"), taken(mate));
        assertEquals("chess_wq", piece(mate, "f7"));
        // The sound is expected exactly when the user is white, the side that mates.
        assertEquals("only the mating player hears it", white, played(R.raw.noti));

        tap(restartButton(mate.find("chess_panel")));
        JSONObject fresh = sent(PLAY);
        assertEquals(Position.createInitialPosition().getFEN(), fresh.getString("board"));
        white = fresh.getString("p1").equals(ann.getObjectId());
        Frame dealt = frame();
        assertFalse(dealt.texts.contains("Checkmate!"));
        assertEquals("chess_wp", piece(dealt, "f2"));
        assertEquals(Arrays.asList(), taken(dealt));
    }

    @Test
    public void promotionTakesThePickedPieceAndCheckAndStalemateAreShown() throws Exception {
        openChooser();
        white = true;
        // Black king on a8, white pawn on e7, white king on e1, white to move; the user is p1 and
        // plays white.
        partnerStarts(ChessWrapper.class, annFirst("k7/4P3/8/8/8/8/8/4K3 w - - 0 1"));
        tap(at("e7"));
        Frame picker = tap(at("e8"));
        assertNotNull(picker.find("chess_promote"));
        // the picker's boxes from the left: queen, knight, rook, bishop (design x 304 + 110 i, y 342 to 542)
        Frame promoted = tap(centre(GameUtils.transform(new RectF(304 + 220, 342, 414 + 220, 542), picker)));
        JSONObject state = sent(PLAY);
        assertEquals(3, Move.getPromotionPiece((short) state.getInt("last_move")));
        // The rook on e8 gives check along rank 8 to the king on a8.
        assertTrue(state.getString("board").startsWith("k3R3/8/"));
        assertEquals("chess_wr", piece(promoted, "e8"));
        assertNull(promoted.find("chess_promote"));
        assertTrue(promoted.texts.contains("Check!"));

        // Black king h8, white king g6, white queen f1, sent as a fresh board.
        partner.send(PLAY, "INTENT_KEY_GAME_STATE", annFirst("7k/8/6K1/8/8/8/8/5Q2 w - - 0 1").toString());
        waitFor("the partner's new board", () -> piece(screen().shown, "f1").equals("chess_wq"));
        tap(at("g6"));
        tap(at("g7")); // next to the other king: refused
        tap(at("f1"));
        Frame stalemate = tap(at("f7"));
        // The move code is from << 6 | to, here 5 * 64 + 53 = 373. Queen f7 leaves the h8 king no
        // square and no check, which is stalemate.
        assertEquals(sq("f1") << 6 | sq("f7"), sent(PLAY).getInt("last_move"));
        assertEquals("chess_wk", piece(stalemate, "g6"));
        assertTrue(stalemate.texts.containsAll(Arrays.asList("Stalemate!", "End Game")));
        assertFalse(stalemate.texts.contains("Checkmate!"));
        assertFalse("a stalemate has no winner", played(R.raw.noti));
    }

    @Test
    public void aTapBesideTheBoardSelectsNothing() throws Exception {
        openChooser();
        white = true;
        partnerStarts(ChessWrapper.class, annFirst(Position.createInitialPosition().getFEN()));
        RectF h1 = cell(sq("h1"), 0);
        // Half a cell right of h1 lies outside the board; wrapped into the next rank, it would
        // land on a2.
        Frame beside = tap(new PointF(h1.right + h1.width() / 2, h1.centerY())); // a2, were the rank wrapped
        assertFalse(beside.shaded(cell(sq("a3"), 0)));
        assertTrue("the pawn itself is chosen", tap(at("a2")).shaded(cell(sq("a3"), 0)));
    }
}
