/*
 * Runs a two-player tic-tac-toe round on a 3x3 grid of string cells, draws it on a canvas, and
 * keeps the partner in step by sending the encoded state as a PubnubManager call signal. Touch
 * handling only records points, and update() later turns a released point into a move when it is
 * this player's turn and the cell is empty, then encodes and sends the new state. render()
 * recomputes boardRect, cellWidth, cellHeight and restartRect every frame, and update() and
 * onTouchEvent() read these for hit testing. decodeGameState() must run before render or update,
 * because board stays null until then.
 */
package com.torlazo.qualitytime.call.games.tictactoe;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.games.Game;
import com.torlazo.qualitytime.call.games.GamePanel;
import com.torlazo.qualitytime.call.games.GameState;
import com.torlazo.qualitytime.call.games.GameUtils;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;
import com.parse.ParseUser;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicTacToe extends Game {
	
	/**
	 * Kind of line hasWinner() found; winDesc says which row, column or diagonal it is.
	 */
	private enum WINTYPE {
		WINROW, WINCOL, WINDIAG
	};
	
	private static final int NROWS = 3;
	private static final int NCOLS = 3;
	private static final String CELL_X = "X";
	private static final String CELL_O = "O";
	private static final String CELL_EMPTY = "";

	/**
	 * Each cell holds CELL_X, CELL_O or CELL_EMPTY; decodeGameState() allocates it.
	 */
	private String[][] board;
	boolean isPlayer1;
	/**
	 * Count of marks placed; its parity after the increment in update() picks the mark, and
	 * isMyTurn reads it together with isPlayer1.
	 */
	private int nMoves;
	
	private float cellWidth;
	private float cellHeight;

	private RectF boardRect;
	private Rect panelRect;
	private Rect restartRect;
	/**
	 * Hover point for the hint cell; (-1,-1) means no finger down, tested through x >= 0.
	 */
	private PointF curPoint;
	/**
	 * Release point waiting for update() to act on it, with (-1,-1) meaning nothing pending.
	 */
	private PointF chosenPoint;
	
	private WINTYPE winType;
	/**
	 * Row or column index for WINROW and WINCOL; for WINDIAG, 0 is the top-left diagonal and 1 is
	 * the one starting at bottom-left.
	 */
	private int winDesc;
	
	private Bitmap boardBmp;
	private Bitmap panelBmp;
	private Bitmap markX;
	private Bitmap markO;
	private Bitmap line;
	private Drawable restartButton;

	public TicTacToe(Context context, GameState gameState) {
		super(context, TicTacToe.class.getName(), gameState);

		Resources res = context.getResources();
		boardBmp = BitmapFactory.decodeResource(res, R.drawable.ttt_board);
		panelBmp = BitmapFactory.decodeResource(res, R.drawable.ttt_panel);
		markX = BitmapFactory.decodeResource(res, R.drawable.ttt_mark_x);
		markO = BitmapFactory.decodeResource(res, R.drawable.ttt_mark_o);
		line = BitmapFactory.decodeResource(res, R.drawable.ttt_line);
		restartButton = res.getDrawable(R.drawable.game_restart);
		
		curPoint = new PointF(-1, -1);
		chosenPoint = new PointF(-1, -1);
	}

	@Override
	public String getName() {
		return TicTacToe.class.getName();
	}

	@Override
	public void update() {
		// The chosen point is used once and then cleared whether or not a move was made, so a tap
		// out of turn or on a taken cell is dropped, not queued.
		if (chosenPoint.x >= 0) {
			// only consider actions on my turn
			if (GameUtils.isMyTurn(isPlayer1, nMoves)) {
				int r = GameUtils.getCellRow(boardRect, cellWidth, cellHeight, chosenPoint);
				int c = GameUtils.getCellCol(boardRect, cellWidth, cellHeight, chosenPoint);
				if (isValid(r, c)) {
					// do the move
					String mark = ((++nMoves & 1) == 1) ? CELL_X : CELL_O;
					board[r][c] = mark;
					// Encoding runs after board and nMoves change, so it sees the new line and the
					// passed turn when deciding whether to notify the winner listener.
					String encodedGameState = encodeGameState();
					// playing a game also means sending a call (signal) to the partner
					String key = "INTENT_KEY_GAME_STATE";
					PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_PLAY_GAME", null, new String[] {key, encodedGameState});
				}	
			}
			// clear the chosen point
			chosenPoint.set(-1, -1);
		}
	}

	private boolean isValid(int r, int c) {
		// Bounds come first so a tap outside the grid never indexes board.
		if (GameUtils.insideBoard(r, c, NROWS, NCOLS)) {
			if (board[r][c].equals(CELL_EMPTY)) return true;
		}
		return false;
	}

	@Override
	public void render(Canvas canvas, GamePanel gamePanel) {
		synchronized (gamePanel.getHolder()) {
			// Clearing to transparent stops earlier frames' hint and marks from staying on screen.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		    Paint pnt = new Paint();

			int marginBoard = 20;
			canvas.drawBitmap(boardBmp, null, GameUtils.transform(new Rect(161, 2, 741, 585), canvas), pnt);
			// The hit-test rectangle starts from the same source rectangle as the board bitmap,
			// with marginBoard applied, before it is transformed to canvas space.
			boardRect = GameUtils.rectWithMargin(161, 2, 741, 585, marginBoard);
			boardRect = GameUtils.transform(boardRect, canvas);

			// Draw info panel
			panelRect = GameUtils.transform(new Rect(749, 5, 1020, 583), canvas);
			canvas.drawBitmap(panelBmp, null, panelRect, pnt);

			// Draw status text
			String text;
			if (isEndState()) {
				text = "End Game";
			}
			else if (GameUtils.isMyTurn(isPlayer1, nMoves)) {
				text = "Your turn";
			}
			else {
				text = "Opponent's turn";
			}
			GameUtils.drawText(text, 25, panelRect.width() - 20, panelRect.left + 10, panelRect.height() / 2, Color.BLACK, canvas);

			// Cell size comes from the current boardRect; for example a 540-wide board gives 180
			// per column.
			cellWidth = boardRect.width() / NCOLS;
			cellHeight = boardRect.height() / NROWS;

			int marginCell = 20;
			// Draw hint cell
			if (!isEndState() && curPoint.x >= 0) {
				int r = GameUtils.getCellRow(boardRect, cellWidth, cellHeight, curPoint);
				int c = GameUtils.getCellCol(boardRect, cellWidth, cellHeight, curPoint);
				if (GameUtils.insideBoard(r, c, NROWS, NCOLS)) {
					RectF cellRect = GameUtils.cellRectWithMargin(boardRect, r, c, cellWidth, cellHeight, marginCell);
					pnt.setColor(Color.parseColor("#33000000"));
					canvas.drawRect(cellRect, pnt);
				}
			}

			// Draw all X, O
			for (int r = 0; r < NROWS; r++) {
				for (int c = 0; c < NCOLS; c++) {
					RectF cellRect = GameUtils.cellRectWithMargin(boardRect, r, c, cellWidth, cellHeight, marginCell);

					// Draw mark
					if (board[r][c].equals(CELL_X)) {
						canvas.drawBitmap(markX, null, cellRect, pnt);
					}
					else if (board[r][c].equals(CELL_O)) {
						canvas.drawBitmap(markO, null, cellRect, pnt);
					}
				}
			}

			if (isEndState()) {
				int marginBtn = 10;
				int offsetX = 90;
				int offsetY = -60;
				// Draw restart button
				canvas.save();
				canvas.translate(panelRect.left + marginBtn, panelRect.bottom - 100);
				// Bounds are relative to the translated origin, while restartRect below is
				// computed separately in view coordinates for onTouchEvent, so the two must be
				// changed together.
				restartButton.setBounds(offsetX, offsetY, 240, 90);
				restartButton.draw(canvas);
				canvas.restore();
				
				// Get view coordinates of restart button
				restartRect = new Rect(panelRect.left + offsetX-10, panelRect.bottom - 120, panelRect.right - offsetX + 10, panelRect.bottom - 30);
				
				// draw winning line mark
				if (hasWinner()) {
					switch (winType) {
						case WINROW: {
							// WINROW draws the vertical line rotated 90 degrees about the board
							// centre, so the translate along the rotated x axis moves it
							// vertically: winDesc 0 shifts it up one cell, 1 leaves it centred, 2
							// moves it down.
							RectF lineRect  = new RectF(boardRect.centerX() - 6, boardRect.top + 30, boardRect.centerX() + 6, boardRect.bottom - 30);
							canvas.save();
							canvas.rotate(90, boardRect.centerX(), boardRect.centerY());
							canvas.translate(cellHeight * (winDesc - 1), 0);
							canvas.drawBitmap(line, null, lineRect, pnt);
							canvas.restore();
							break;
						}
						case WINCOL: {
							RectF lineRect  = new RectF(boardRect.centerX() - 6, boardRect.top + 30, boardRect.centerX() + 6, boardRect.bottom - 30);
							canvas.save();
							// Column 0 shifts the vertical line one cell left, 1 keeps it centred,
							// 2 moves it right.
							canvas.translate(cellWidth * (winDesc - 1), 0);
							canvas.drawBitmap(line, null, lineRect, pnt);
							canvas.restore();
							break;
						}
						case WINDIAG: {
							RectF lineRect  = new RectF(boardRect.centerX() - 6, boardRect.top, boardRect.centerX() + 6, boardRect.bottom);
							canvas.save();
							// Rotating the vertical line by -45 degrees makes it run from top-left
							// to bottom-right; +45 gives bottom-left to top-right.
							if (winDesc == 0) {
								canvas.rotate(-45, boardRect.centerX(), boardRect.centerY());
							} else if (winDesc == 1) {
								canvas.rotate(45, boardRect.centerX(), boardRect.centerY());
							}
							canvas.drawBitmap(line, null, lineRect, pnt);
							canvas.restore();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Checks rows, then columns, then both diagonals, and reports the first line found; it also
	 * stores winType and winDesc, which render() relies on after calling it.
	 */
	@Override
	public boolean hasWinner() {
		// check for rows
		for (int r = 0; r < NROWS; r++) {
			// A line counts only when its first cell is non-empty and every other cell equals it,
			// so an empty row never wins.
			if (!board[r][0].equals(CELL_EMPTY)) {
				String mark = board[r][0];
				boolean won = true;
				// each row check all columns
				for (int c = 1; c < NCOLS; c++) {
					if (!board[r][c].equals(mark)) {
						won = false;
						break;
					}
				}
				if (won) {
					winType = WINTYPE.WINROW;
					winDesc = r;
					return true;
				}
			}
		}

		// check columns
		boolean win = false;
		// Columns use a flag and break instead of returning early, with the same result.
		for (int c = 0; c < NCOLS; c++) {
			if (!board[0][c].equals(CELL_EMPTY)) {
				String mark = board[0][c];
				boolean won = true;
				// each column check all rows
				for (int r = 1; r < NROWS; r++) {
					if (!board[r][c].equals(mark)) {
						won = false;
						break;
					}
				}
				if (won) {
					win = true;
					winType = WINTYPE.WINCOL;
					winDesc = c;
					break;
				}
			}
		}
		if (win) return true;

		// check diagonals
		if (!board[0][0].equals(CELL_EMPTY)) {
			String mark = board[0][0];
			boolean won = true;
			for (int r = 1; r < NROWS; r++) {
				if (!board[r][r].equals(mark)) {
					won = false;
					break;
				}
			}
			if (won) {
				winType = WINTYPE.WINDIAG;
				winDesc = 0;
				return true;
			}
		}
		if (!board[2][0].equals(CELL_EMPTY)) {
			String mark = board[2][0];
			boolean won = true;
			// Walks from (1,1) to (0,2) after (2,0), covering the anti-diagonal.
			for (int r = NROWS-2, c = 1; r >= 0; r--, c++) {
				if (!board[r][c].equals(mark)) {
					won = false;
					break;
				}
			}
			if (won) {
				winType = WINTYPE.WINDIAG;
				winDesc = 1;
				return true;
			}
		}

		
		return false;
	}

	@Override
	public boolean isEndState() {
		if (hasWinner()) return true;
		for (int r = 0; r < NROWS; r++) {
			for (int c = 0; c < NCOLS; c++) {
				if (board[r][c].equals(CELL_EMPTY)) return false;
			}
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Once the game has ended only the restart button reacts
		if (isEndState()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP: {
				// restartRect is set only by render() in the end state, so this relies on a frame
				// having been drawn since the game ended.
				if (restartRect.contains((int)event.getX(), (int)event.getY())) {
					String gameState = getInitialState();
					// Resets the local board first, then sends the same initial string so the
					// partner resets too.
					decodeGameState(gameState);
					// Game Play call signals
					String key = "INTENT_KEY_GAME_STATE";
					PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_PLAY_GAME", null, new String[] {key, gameState});
				}
				break;
			}
			}
		}
		else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Only DOWN and MOVE move the hint; the move itself waits for ACTION_UP and the
				// next update().
				curPoint.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP: {
				curPoint.set(-1, -1);
				chosenPoint.set(event.getX(), event.getY());
				break;
			}
			}
		}

		// Every event is consumed, including those ignored above.
		return true;
	}

	/**
	 * Static, so an initial state can be built without an instance; every cell starts as
	 * CELL_EMPTY.
	 */
	public static String getInitialState() {
		String[][] board = new String[NROWS][NCOLS];
		for (int i = 0; i < NROWS; i++) {
			Arrays.fill(board[i], CELL_EMPTY);
		}
		JSONArray boardEncode = GameUtils.boardToJsonArray(board);
		GameState gameState = GameState.createInitialState(boardEncode);
		return gameState.toString();
	}

	@Override
	public void decodeGameState(String gameStateStr) {
		try {
			JSONObject gameState = new JSONObject(gameStateStr);
			
			// parse board array
			board = new String[NROWS][NCOLS];
			// Pre-filling with empty means short or missing rows in the JSON leave empty cells,
			// while extra rows or columns are cut off by the NROWS and NCOLS bounds.
			for (int i = 0; i < NROWS; i++) {
				Arrays.fill(board[i], CELL_EMPTY);
			}
			JSONArray boardEncode = gameState.getJSONArray("board");
			for (int r = 0; r < boardEncode.length() && r < NROWS; r++) {
				JSONArray row = boardEncode.getJSONArray(r);
				for (int c = 0; c < row.length() && c < NCOLS; c++) {
					board[r][c] = row.getString(c);
				}
			}
			
			// parse other informations
			nMoves = gameState.getInt("moves");
			
			// get the player ids
			String p1 = gameState.getString("p1");
			// The player whose id matches "p1" is player 1, which, together with nMoves, decides
			// whose turn it is.
			isPlayer1 = p1.equals(ParseUser.getCurrentUser().getObjectId());

		} catch (JSONException e) {
			// A parse error is only printed: fields assigned before the failing read keep their
			// new values and the rest keep their old ones.
			e.printStackTrace();
		}
	}

	@Override
	public String encodeGameState() {
		// The winner listener fires only when the board has a winning line and isMyTurn reports
		// that the turn has passed from this player; a draw has no winner.
		if (hasWinner()) {
			// update() increments nMoves before calling here, so a winning move by this player is
			// checked with the turn already passed.
			if (!GameUtils.isMyTurn(isPlayer1, nMoves)) {
				if (mOnWinnerListener != null) {
					mOnWinnerListener.isWinner();
				}
			}
		}
		
		// encode game state
		JSONObject gameState = new JSONObject();
		// convert board array
		JSONArray boardEncode = new JSONArray();
		for (int r = 0; r < NROWS; r++) {
			JSONArray row = new JSONArray();
			for (int c = 0; c < NCOLS; c++) {
				row.put(board[r][c]);
			}
			boardEncode.put(row);
		}
		try {
			gameState.put("board", boardEncode);
			// Only board and moves are written here.
			gameState.put("moves", nMoves);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return gameState.toString();
	}

	@Override
	public void release() {
		// Drops the bitmap and drawable references, so render() must not run after this.
		boardBmp = null;
		panelBmp = null;
		markX = null;
		markO = null;
		line = null;
		restartButton = null;
	}
}
