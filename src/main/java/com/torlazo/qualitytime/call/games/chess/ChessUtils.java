/*
 * Converts between the on-screen 8x8 grid and the chess library's square indices, and reads piece,
 * turn and ownership facts from a Position. Every conversion applies the same mirroring test on
 * ParseManager.isOnCall() and isPlayer1, so the display-to-square and square-to-display methods
 * stay exact inverses.
 */
package com.torlazo.qualitytime.call.games.chess;

import android.graphics.Point;

import chesspresso.position.Position;

import com.torlazo.qualitytime.utils.parse.ParseManager;

public class ChessUtils {
	/**
	 * Indexed by the absolute stone value; the sign of the stone carries the colour, and index 0
	 * is the empty square.
	 */
	public static final char[] stoneToPiece = { '-', 'n', 'b', 'r', 'q',
			'p', 'k' };

	// converts the user's view (row, col) to the square index used by the chess library.
	// Depending on the side, either the row or the column is mirrored (7 - row or 7 - col),
	// then the index is row * 8 + col.
	public static int fromDisplayToApi(int row, int col, boolean isPlayer1) {
		// The row is mirrored when isOnCall() equals isPlayer1; otherwise the column is mirrored.
		if (!(ParseManager.isOnCall() ^ isPlayer1)) {
			row = 7 - row;
		} else {
			col = 7 - col;
		}
		return (row << 3) + col;
	}

	/**
	 * Inverse of fromDisplayToApi, with x holding the row and y the column. With the row mirrored,
	 * square 10 gives (7 - 1, 2) = (6, 2), and fromDisplayToApi(6, 2) gives 1 * 8 + 2 = 10 again.
	 */
	public static Point fromApiToDisplay(int sqi, boolean isPlayer1) {
		if (!(ParseManager.isOnCall() ^ isPlayer1))
			return new Point(7 - (sqi >> 3), sqi & 7);
		else
			return new Point(sqi >> 3, 7 - (sqi & 7));
	}

	public static int fromApiToDisplayRow(int sqi, boolean isPlayer1) {
		if (!(ParseManager.isOnCall() ^ isPlayer1))
			return 7 - (sqi >> 3);
		else
			return sqi >> 3;
	}

	public static int fromApiToDisplayCol(int sqi, boolean isPlayer1) {
		if (!(ParseManager.isOnCall() ^ isPlayer1))
			return sqi & 7;
		return 7 - (sqi & 7);
	}

	public static int getStone(Position position, int sqi) {
		return position.getStone(sqi);
	}

	public static boolean isEmpty(Position position, int sqi) {
		return position.isSquareEmpty(sqi);
	}

	public static String getChessPiece(Position position, int sqi) {
		int stone = getStone(position, sqi);
		// An empty square (stone 0) would give "w-", which has no image, so callers test isEmpty
		// first.
		char color = stone > 0 ? 'b' : 'w';
		char piece = stoneToPiece[Math.abs(stone)];
		return "" + color + piece;
	}

	/**
	 * Off a call, both sides play on one device, so it is always this user's turn. On a call, ply
	 * 0 with isPlayer1 gives false ^ true = true, so player 1 moves on even plies.
	 */
	public static boolean isMyTurn(Position position, boolean isPlayer1) {
		boolean result = true;
		if (ParseManager.isOnCall()) {
			result = position.getPlyNumber() % 2 == 1;
			result ^= isPlayer1;
		}
		return result;
	}

	/**
	 * Off a call, any piece of the side to move counts as mine; on a call, player 1 owns colour 0.
	 */
	public static boolean isMyPiece(Position position, int sqi, boolean isPlayer1) {
		if (!ParseManager.isOnCall()) {
			return position.getColor(sqi) == position.getToPlay();
		} else {
			return !((position.getColor(sqi) == 0) ^ isPlayer1);
			// 0 is White
		}
	}
}
