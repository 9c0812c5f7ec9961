/*
 * Runs a two-player chess game inside a call: touch events record points, update() turns those
 * points into square selection, moves and promotion choices, and render() draws the board,
 * highlights, captured pieces, the promotion picker and the restart button. State is exchanged as
 * JSON holding the board as FEN and the last move. decodeGameState builds the Position the first
 * time, and after that it applies an incoming last_move or rebuilds the board. Every local move is
 * sent on through sendGameData. decodeGameState must run before update or render, because both
 * read mPosition. render sets boardRect, the cell size, promoteRect and restartRect, which update
 * and onTouchEvent use for hit-testing, so a frame must be drawn before taps can be handled.
 */
package com.torlazo.qualitytime.call.games.chess;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;
import chesspresso.position.Position;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.games.Game;
import com.torlazo.qualitytime.call.games.GamePanel;
import com.torlazo.qualitytime.call.games.GameState;
import com.torlazo.qualitytime.call.games.GameUtils;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChessWrapper extends Game {
	// queen, knight, rook, bishop
	private static final int[] promotePiece = { 4, 1, 3, 2 };

	private Bitmap boardBmp;
	private Bitmap panelBmp;
	private Bitmap promoteBmp;
	private Drawable restartButton;
	private Rect panelRect, takenRect;

	private RectF boardRect;
	private float cellWidth, cellHeight;
	private Rect restartRect;

	private HashMap<String, Bitmap> imageMap;

	private Position mPosition;
	/**
	 * Legal moves for the current position. They are refreshed after every doMove and decode, and
	 * they drive both move validation and destination highlights.
	 */
	private short[] posMoves;

	/**
	 * Square indices in library numbering, with -1 meaning nothing is chosen. The first valid tap
	 * sets chosenSrc; the second sets chosenDest.
	 */
	private int chosenSrc = -1, chosenDest = -1;
	/**
	 * Each list holds piece letters from stoneToPiece, and the W or B suffix names the colour of
	 * the captured pieces. Both lists are recreated whenever the board is rebuilt from a decoded
	 * state.
	 */
	private List<Character> takenPiecesW, takenPiecesB;
	private RectF[] promoteRect;
	/**
	 * While true, update() only hit-tests the promotion boxes and ignores the board.
	 */
	private boolean mShowPromote;

	boolean isPlayer1;

	/**
	 * curPoint follows the finger for the hover highlight. chosenPoint holds the release point
	 * until update() consumes it. A value of -1 means none.
	 */
	private PointF curPoint, chosenPoint;

	public ChessWrapper(Context context, GameState gameState) {
		super(context, ChessWrapper.class.getName(), gameState);

		Resources res = context.getResources();
		boardBmp = BitmapFactory.decodeResource(res, R.drawable.chess_board);
		panelBmp = BitmapFactory.decodeResource(res, R.drawable.chess_panel);
		promoteBmp = BitmapFactory.decodeResource(res, R.drawable.chess_promote);
		restartButton = res.getDrawable(R.drawable.game_restart);


		// Keys are a colour letter followed by a piece letter, the same format getChessPiece
		// builds.
		imageMap = new HashMap<String, Bitmap>();
		imageMap.put("wp", BitmapFactory.decodeResource(res, R.drawable.chess_wp));
		imageMap.put("wr", BitmapFactory.decodeResource(res, R.drawable.chess_wr));
		imageMap.put("wn", BitmapFactory.decodeResource(res, R.drawable.chess_wn));
		imageMap.put("wb", BitmapFactory.decodeResource(res, R.drawable.chess_wb));
		imageMap.put("wq", BitmapFactory.decodeResource(res, R.drawable.chess_wq));
		imageMap.put("wk", BitmapFactory.decodeResource(res, R.drawable.chess_wk));

		imageMap.put("bp", BitmapFactory.decodeResource(res, R.drawable.chess_bp));
		imageMap.put("br", BitmapFactory.decodeResource(res, R.drawable.chess_br));
		imageMap.put("bn", BitmapFactory.decodeResource(res, R.drawable.chess_bn));
		imageMap.put("bb", BitmapFactory.decodeResource(res, R.drawable.chess_bb));
		imageMap.put("bq", BitmapFactory.decodeResource(res, R.drawable.chess_bq));
		imageMap.put("bk", BitmapFactory.decodeResource(res, R.drawable.chess_bk));

		// Negative x is the "no point" marker tested by update() and render().
		curPoint = new PointF(-1, -1);
		chosenPoint = new PointF(-1, -1);
	}

	@Override
	public String getName() {
		return ChessWrapper.class.getName();
	}

	@Override
	public void update() {
		// Only a pending release is processed. It is cleared at the end even when it is not this
		// player's turn, so taps made during the opponent's turn are dropped.
		if (chosenPoint.x >= 0) {
			if (ChessUtils.isMyTurn(mPosition, isPlayer1)) {
				if (mShowPromote) {
					// Each promotion square pair has one legal move per promotion piece, so the
					// piece type must match too. A tap outside every box leaves the picker open.
					for (int i = 0; i < promoteRect.length; i++) {
						if (promoteRect[i].contains(chosenPoint.x, chosenPoint.y)) {
							for (short m : posMoves) {
								int from = Move.getFromSqi(m), to = Move.getToSqi(m);
								if (from == chosenSrc && to == chosenDest) {
									if (!Move.isPromotion(m))
										continue;
									if (Move.getPromotionPiece(m) != promotePiece[i])
										continue;
									try {
										doMove(m, isPlayer1);
										chosenSrc = -1;
										chosenDest = -1;
										sendGameData();
									} catch (IllegalMoveException e) {
										e.printStackTrace();
									}
									break;
								}
							}
							showPromote(false);
						}
					}
				} else {
					int row = GameUtils.getCellRow(boardRect, cellWidth, cellHeight, chosenPoint);
					int col = GameUtils.getCellCol(boardRect, cellWidth, cellHeight, chosenPoint);
					if (!GameUtils.insideBoard(row, col, 8, 8)) {
						// A tap beside the board is no square; like an invalid destination, it
						// clears the selection.
						chosenSrc = -1;
						chosenDest = -1;
					} else if (chosenSrc < 0) {
						Utilities.logD(">>> else " + chosenSrc + " "
								+ (!ChessUtils.isEmpty(mPosition, ChessUtils.fromDisplayToApi(row, col, isPlayer1)))
								+ " " + ChessUtils.isMyPiece(mPosition, ChessUtils.fromDisplayToApi(row, col, isPlayer1),
										isPlayer1));

						if (!ChessUtils.isEmpty(mPosition, ChessUtils.fromDisplayToApi(row, col, isPlayer1))
								&& ChessUtils.isMyPiece(mPosition, ChessUtils.fromDisplayToApi(row, col, isPlayer1),
										isPlayer1)) {
							chosenSrc = ChessUtils.fromDisplayToApi(row, col, isPlayer1);
						}
					} else {
						chosenDest = ChessUtils.fromDisplayToApi(row, col, isPlayer1);
						// check if move is valid
						boolean isValid = false;
						short curMove = -1;
						// There is no break, so curMove ends as the last match. For a promotion,
						// any match is enough, because the piece is chosen later in the picker.
						for (short m : posMoves) {
							int from = Move.getFromSqi(m), to = Move.getToSqi(m);
							if (from == chosenSrc && to == chosenDest) {
								isValid = true;
								curMove = m;
							}
						}
						if (isValid) { // valid move
							if (Move.isPromotion(curMove)) {// promotion
								// chosenSrc and chosenDest stay set so the picker branch can find
								// the matching promotion move.
								showPromote(true);
							} else {// not promotion
								try {
									doMove(curMove, isPlayer1);
									chosenSrc = -1;
									chosenDest = -1;
									sendGameData();
								} catch (IllegalMoveException e) {
									e.printStackTrace();
								}
							}
						} else {// not valid move
							// Tapping a different own piece clears the selection instead of
							// switching to it, so a further tap is needed to select that piece.
							chosenSrc = -1;
							chosenDest = -1;
						}
					}
				}
			}
			// Consume the tap so it is handled once.
			chosenPoint.set(-1, -1);
		}
	}

	/**
	 * Capture bookkeeping must happen before mPosition.doMove, because afterwards the destination
	 * holds the moving piece and the side to play has changed.
	 */
	private void doMove(short m, boolean isPlayer1) throws IllegalMoveException {
		if (Move.isCapturing(m)) {
			int stone = mPosition.getPiece(Move.getToSqi(m));
			// an en passant capture leaves the target square empty: the taken piece is a pawn
			if (stone == 0 && Move.isEPMove(m))
				stone = 5;
			// When white is to play (colour 0), the captured piece is black, so it goes to
			// takenPiecesB.
			if (stone != 0)
				if (mPosition.getToPlay() == 0)
					takenPiecesB.add(ChessUtils.stoneToPiece[stone]);
				else
					takenPiecesW.add(ChessUtils.stoneToPiece[stone]);
		}
		Utilities.logD(">>> position (before) = " + mPosition.toString());

		mPosition.doMove(m);
		// The legal move list now belongs to the opponent, which makes the local side's taps fail
		// validation until the next move.
		posMoves = mPosition.getAllMoves();

		Utilities.logD(">>> position (after)  = " + mPosition.toString());
	}

	/**
	 * Matches the exact 16-bit move against the current legal list, and returns false before the
	 * first decode.
	 */
	private boolean isLegalMove(short m) {
		if (posMoves == null)
			return false;
		for (short legal : posMoves) {
			if (legal == m)
				return true;
		}
		return false;
	}

	/**
	 * The encoded state travels as a key/value pair in the call signal's extras.
	 */
	private void sendGameData() {
		String[] extrasPos = { "INTENT_KEY_GAME_STATE", encodeGameState() };
		PubnubManager pn = PubnubManager.getInstance();
		pn.sendCallSignal("com.torlazo.qualitytime.CALL_PLAY_GAME", null, extrasPos);
	}

	private void showPromote(boolean val) {
		mShowPromote = val;
	}

	@Override
	public void render(Canvas canvas, GamePanel gamePanel) {
		synchronized (gamePanel.getHolder()) {
			// Clears to transparent, so nothing from the previous frame remains.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			Paint paint = new Paint();

			// The rectangles are given in fixed layout coordinates and mapped to the canvas by
			// GameUtils.transform. The inner board rectangle trims the board frame, and update()
			// later hit-tests against it.
			canvas.drawBitmap(boardBmp, null,
					GameUtils.transform(new Rect(231, 0, 811, 585), canvas), paint);
			boardRect = GameUtils.rectWithMargin(231, 0, 811, 585, 10, 10, 10, 15);
			boardRect = GameUtils.transform(boardRect, canvas);

			panelRect = GameUtils.transform(new Rect(820, 5, 1103, 583), canvas);
			canvas.drawBitmap(panelBmp, null, panelRect, paint);

			takenRect = GameUtils.transform(new Rect(0, 2, 226, 590), canvas);
			canvas.drawBitmap(panelBmp, null, takenRect, paint);

			{
				String text;
				if (isEndState())
					text = "End Game";
				else if (ChessUtils.isMyTurn(mPosition, isPlayer1))
					text = "Your turn";
				else
					text = "Opponent's turn";
				GameUtils.drawText(text, 25, panelRect.width() - 20, panelRect.left + 10,
						panelRect.height() / 2, Color.BLACK, canvas);
			}

			// draw current location
			cellWidth = boardRect.width() / 8;
			cellHeight = boardRect.height() / 8;
			int margin = 2;

			if (!isEndState() && curPoint.x >= 0) {
				int row = GameUtils.getCellRow(boardRect, cellWidth, cellHeight, curPoint);
				int col = GameUtils.getCellCol(boardRect, cellWidth, cellHeight, curPoint);
				if (GameUtils.insideBoard(row, col, 8, 8)) {
					RectF rectMove = GameUtils.cellRectWithMargin(boardRect, row, col, cellWidth,
							cellHeight, margin);
					paint.setColor(Color.parseColor("#87A80040"));
					canvas.drawRect(rectMove, paint);
					// setColor changed the paint's alpha, so it is restored before the same paint
					// draws opaque bitmaps.
					paint.setAlpha(255);
				}
			}

			if (mPosition.isMate()) {
				GameUtils.drawText("Checkmate!", 25, panelRect.width() - 20, panelRect.left + 10,
						panelRect.top + 10, Color.BLACK, canvas);
			} else if (mPosition.isCheck()) {
				GameUtils.drawText("Check!", 25, panelRect.width() - 20, panelRect.left + 10,
						panelRect.top + 10, Color.BLACK, canvas);
			} else if (mPosition.isStaleMate()) {
				GameUtils.drawText("Stalemate!", 25, panelRect.width() - 20, panelRect.left + 10,
						panelRect.top + 10, Color.BLACK, canvas);
			}

			if (mPosition.getLastMove() != null) {
				paint.setColor(Color.parseColor("#AAA80040"));
				Move lastMove = mPosition.getLastMove();
				// draw square for from;
				Point coor = ChessUtils.fromApiToDisplay(lastMove.getFromSqi(), isPlayer1);
				RectF rect = GameUtils.cellRectWithMargin(boardRect, coor.x, coor.y, cellWidth,
						cellHeight, 0);
				canvas.drawRect(rect, paint);
				// draw square for to;
				coor = ChessUtils.fromApiToDisplay(lastMove.getToSqi(), isPlayer1);
				rect = GameUtils.cellRectWithMargin(boardRect, coor.x, coor.y, cellWidth, cellHeight,
						0);
				canvas.drawRect(rect, paint);
				paint.setAlpha(255);
			}

			// draw background Rect for src and posDest
			if (chosenSrc >= 0) {
				int row = ChessUtils.fromApiToDisplayRow(chosenSrc, isPlayer1);
				int col = ChessUtils.fromApiToDisplayCol(chosenSrc, isPlayer1);
				RectF rect = GameUtils.cellRectWithMargin(boardRect, row, col, cellWidth,
						cellHeight, 0);
				paint.setColor(Color.parseColor("#AAA80040"));
				canvas.drawRect(rect, paint);
				paint.setAlpha(255);
			}

			if (posMoves != null) {
				paint.setColor(Color.parseColor("#AAA80040"));
				for (short m : posMoves) {
					int from = Move.getFromSqi(m);
					// With no selection, chosenSrc is -1, so no move matches and nothing is
					// highlighted.
					if (from != chosenSrc) // not chosen source
						continue;
					int dest = Move.getToSqi(m);
					int row = ChessUtils.fromApiToDisplayRow(dest, isPlayer1);
					int col = ChessUtils.fromApiToDisplayCol(dest, isPlayer1);
					RectF rect = GameUtils.cellRectWithMargin(boardRect, row, col, cellWidth,
							cellHeight, 0);
					canvas.drawRect(rect, paint);
				}
				paint.setAlpha(255);
			}

			// draw chess pieces
			for (int row = 0; row < 8; row++)
				for (int col = 0; col < 8; col++) {
					RectF rect = GameUtils.cellRectWithMargin(boardRect, row, col, cellWidth,
							cellHeight, margin);
					if (!ChessUtils.isEmpty(mPosition,
							ChessUtils.fromDisplayToApi(row, col, isPlayer1))) {
						String pieceName = ChessUtils.getChessPiece(mPosition, ChessUtils
								.fromDisplayToApi(row, col, isPlayer1)); // e.g. wq, wk

						canvas.drawBitmap(imageMap.get(pieceName), null, rect, paint);
					}
				}

			// Centres three columns of piece images in the side panel. For example, a panel 226
			// wide with 60-wide cells leaves (226 - 180) / 2 = 23 on each side.
			float margin1 = (takenRect.width() - 3 * cellWidth) / 2;

			// The pieces of this player's own colour that were captured fill the top half, and the
			// opponent's fill the bottom half.
			List<Character> takenPieces1;
			if (isPlayer1)
				takenPieces1 = takenPiecesW;
			else
				takenPieces1 = takenPiecesB;
			char takenChar1;
			if (isPlayer1)
				takenChar1 = 'w';
			else
				takenChar1 = 'b';
			for (int i = 0; i < takenPieces1.size(); i++) {
				char piece = takenPieces1.get(i);
				// Three images per row. Rows step by half a cell while each image is a full cell
				// tall, so rows overlap; for example, i = 4 is row 1, column 1.
				int row = i / 3;
				int col = i % 3;
				float left = margin1 + col * cellWidth;
				float top = margin1 + row * cellHeight * 0.5f;
				float right = left + cellWidth;
				float bottom = top + cellHeight;
				RectF rect = new RectF(left, top, right, bottom);
				canvas.drawBitmap(imageMap.get("" + takenChar1 + piece), null, rect, paint);
			}

			List<Character> takenPieces2;
			if (isPlayer1)
				takenPieces2 = takenPiecesB;
			else
				takenPieces2 = takenPiecesW;
			char takenChar2;
			if (isPlayer1)
				takenChar2 = 'b';
			else
				takenChar2 = 'w';
			for (int i = 0; i < takenPieces2.size(); i++) {
				char piece = takenPieces2.get(i);
				int row = i / 3;
				int col = i % 3;
				float left = margin1 + col * cellWidth;
				// The second list starts half the panel's height lower.
				float top = margin1 + takenRect.height() / 2 + row * cellHeight * 0.5f;
				float right = left + cellWidth;
				float bottom = top + cellHeight;
				RectF rect = new RectF(left, top, right, bottom);
				canvas.drawBitmap(imageMap.get("" + takenChar2 + piece), null, rect, paint);
			}

			if (mShowPromote) {
				RectF rect = GameUtils.transform(new RectF(241, 10, 801, 570), canvas);
				canvas.drawBitmap(promoteBmp, null, rect, paint);
				// Rebuilt every frame while the picker is shown, for update() to read. In layout
				// units, box i spans from 304 + 110 * i to 110 wider, so box 0 spans 304 to 414
				// and box 3 spans 634 to 744, each from 342 to 542 vertically.
				promoteRect = new RectF[promotePiece.length];
				for (int i = 0; i < promotePiece.length; i++) {
					float left, top, bot, right;

					left = 387 + 110 * i - 83;
					top = 342;
					bot = top + 542 - 342;
					right = left + 110;
					promoteRect[i] = GameUtils.transform(new RectF(left, top, right, bot), canvas);
				}
			}

			if (isEndState()) {
				int left = 90;
				int top = -60;
				canvas.save();
				canvas.translate(panelRect.left + 10, panelRect.bottom - 100);
				restartButton.setBounds(left, top, 240, 90);
				restartButton.draw(canvas);
				canvas.restore();

				// The hit area is set in canvas coordinates, separately from the translated button
				// bounds, and it exists only once an end-state frame has been drawn.
				restartRect = new Rect(panelRect.left + 80, panelRect.bottom - 120,
						panelRect.right - 80, panelRect.bottom - 30);
			}
		}
	}

	@Override
	public boolean isEndState() {
		return mPosition.isMate() || mPosition.isStaleMate() || mPosition.isTerminal();
	}

	@Override
	public boolean hasWinner() {
		// The win is reported instead through mOnWinnerListener in encodeGameState.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// In the end state, only a release on the restart area acts: it resets this board and
		// sends the same initial state to the other side.
		if (isEndState()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				if (restartRect.contains((int) event.getX(), (int) event.getY())) {
					String initialState = getInitialState();
					decodeGameState(initialState);
					String[] s = { "INTENT_KEY_GAME_STATE", initialState };
					PubnubManager pn = PubnubManager.getInstance();
					pn.sendCallSignal("com.torlazo.qualitytime.CALL_PLAY_GAME", null, s);
				}
				break;
			}
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Presses and drags only move the hover point; the release is what update() treats
				// as a tap.
				curPoint.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_UP:
				curPoint.set(-1, -1);
				chosenPoint.set(event.getX(), event.getY());
				break;
			}
		}
		// Every event is consumed.
		return true;
	}

	public static String getInitialState() {
		GameState newGameState = GameState.createInitialState();
		// The board starts as the FEN of the standard starting position.
		String fen = Position.createInitialPosition().getFEN();
		newGameState.setBoard(fen);

		return newGameState.toString();
	}

	@Override
	public void decodeGameState(String gameStateStr) {
		try {
			GameState gameState = new GameState(gameStateStr);
			// The first decode fixes this side's isPlayer1 and starts empty capture lists.
			if (this.mPosition == null) {
				mPosition = new Position(gameState.getBoard());
				isPlayer1 = gameState.getIsPlayer1();
				takenPiecesW = new ArrayList<Character>();
				takenPiecesB = new ArrayList<Character>();
			} else if (gameState.has("last_move")) {
				// The move is sent as its 16-bit form from getLastShortMove, so the cast restores
				// it. A move not in the current legal list is dropped silently, and it is applied
				// as the opponent's move.
				int key = gameState.getInt("last_move");
				short m = (short) key;
				if (isLegalMove(m))
					doMove(m, !isPlayer1);
			} else {
				// Without last_move, the whole board is replaced and the capture history cleared.
				mPosition = new Position(gameState.getBoard());
				isPlayer1 = gameState.getIsPlayer1();
				takenPiecesW = new ArrayList<Character>();
				takenPiecesB = new ArrayList<Character>();
			}
			// Runs for all three branches, so highlights and validation match the new position.
			posMoves = mPosition.getAllMoves();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalMoveException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String encodeGameState() {
		// A mate where it is not this player's turn means this player made the last move, so the
		// winner listener fires; stalemate and other draws have no winner.
		if (mPosition.isMate())
			if (!ChessUtils.isMyTurn(mPosition, isPlayer1)
					&& mOnWinnerListener != null)
				mOnWinnerListener.isWinner();
		JSONObject json = new JSONObject();

		try {
			// The receiver uses last_move once it has a position; the FEN is used for the first
			// load or for a reset.
			json.put("board", mPosition.getFEN());
			json.put("last_move", mPosition.getLastShortMove());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public void release() {
		// This must be the final call: render afterwards would look up images in a null map.
		boardBmp = null;
		panelBmp = null;

		imageMap = null;
		restartButton = null;
		promoteBmp = null;
	}
}
