// Stand-in for chesspresso's Position: hands the chess rules on to io.github.wolfraam:chessgame.
package chesspresso.position;

import chesspresso.move.IllegalMoveException;
import chesspresso.move.Move;

import io.github.wolfraam.chessgame.ChessGame;
import io.github.wolfraam.chessgame.board.Piece;
import io.github.wolfraam.chessgame.board.PieceType;
import io.github.wolfraam.chessgame.board.Side;
import io.github.wolfraam.chessgame.board.Square;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Squares are 0..63 with a1 = 0, b1 = 1, ..., h8 = 63. Colours: white 0, black 1, none -1.
 * Pieces: none 0, knight 1, bishop 2, rook 3, queen 4, pawn 5, king 6. A stone is a piece with
 * its colour: negative for white, positive for black.
 * Its methods are synchronized: the game renders on its loop thread while moves arrive on the main
 * thread, and chessgame plays and rolls back moves on its board to answer a read.
 */
public class Position {
    public static final int WHITE = 0, BLACK = 1, NOBODY = -1;

    private static final PieceType[] PIECES = { null, PieceType.KNIGHT, PieceType.BISHOP,
            PieceType.ROOK, PieceType.QUEEN, PieceType.PAWN, PieceType.KING };

    private final ChessGame mGame;
    private final List<Short> mMoves = new ArrayList<Short>();
    /** The legal moves of the current position, worked out once per position. */
    private Set<io.github.wolfraam.chessgame.move.Move> mLegal;

    public Position(String fen) {
        mGame = new ChessGame(fen);
    }

    public static Position createInitialPosition() {
        return new Position(ChessGame.STANDARD_INITIAL_FEN);
    }

    public synchronized String getFEN() {
        return mGame.getFen();
    }

    private static Square square(int sqi) {
        return Square.fromCoordinates(sqi & 7, sqi >> 3);
    }

    private static int sqi(Square square) {
        return square.y * 8 + square.x;
    }

    private static int piece(PieceType type) {
        for (int i = 1; i < PIECES.length; i++) {
            if (PIECES[i] == type) return i;
        }
        return 0;
    }

    public synchronized boolean isSquareEmpty(int sqi) {
        return mGame.getPiece(square(sqi)) == null;
    }

    public synchronized int getStone(int sqi) {
        Piece p = mGame.getPiece(square(sqi));
        if (p == null) return 0;
        return p.side == Side.WHITE ? -piece(p.pieceType) : piece(p.pieceType);
    }

    public synchronized int getPiece(int sqi) {
        return Math.abs(getStone(sqi));
    }

    public synchronized int getColor(int sqi) {
        Piece p = mGame.getPiece(square(sqi));
        if (p == null) return NOBODY;
        return p.side == Side.WHITE ? WHITE : BLACK;
    }

    public synchronized int getToPlay() {
        return mGame.getSideToMove() == Side.WHITE ? WHITE : BLACK;
    }

    /**
     * Half-moves since the game's start, from the FEN's move number: 0 with white to play on move 1.
     */
    public synchronized int getPlyNumber() {
        return (mGame.getFullMoveCount() - 1) * 2 + getToPlay();
    }

    private short toShort(io.github.wolfraam.chessgame.move.Move m) {
        Piece mover = mGame.getPiece(m.from);
        boolean enPassant = mover.pieceType == PieceType.PAWN && m.from.x != m.to.x
                && mGame.getPiece(m.to) == null;
        boolean capturing = enPassant || mGame.getPiece(m.to) != null;
        int promo = m.promotion == null ? 0 : piece(m.promotion);
        return Move.getMove(sqi(m.from), sqi(m.to), capturing, enPassant, promo);
    }

    private Set<io.github.wolfraam.chessgame.move.Move> legalMoves() {
        if (mLegal == null) {
            mLegal = mGame.getLegalMoves();
        }
        return mLegal;
    }

    public synchronized short[] getAllMoves() {
        Set<io.github.wolfraam.chessgame.move.Move> legal = legalMoves();
        short[] moves = new short[legal.size()];
        int i = 0;
        for (io.github.wolfraam.chessgame.move.Move m : legal) {
            moves[i++] = toShort(m);
        }
        return moves;
    }

    public synchronized void doMove(short move) throws IllegalMoveException {
        for (io.github.wolfraam.chessgame.move.Move m : legalMoves()) {
            if (toShort(m) == move) {
                mGame.playMove(m);
                mLegal = null;
                mMoves.add(move);
                return;
            }
        }
        throw new IllegalMoveException("Illegal move " + new Move(move) + " in " + getFEN());
    }

    public synchronized short getLastShortMove() {
        return mMoves.isEmpty() ? Move.NO_MOVE : mMoves.get(mMoves.size() - 1);
    }

    /**
     * Null until a move is played on this position.
     */
    public synchronized Move getLastMove() {
        return mMoves.isEmpty() ? null : new Move(getLastShortMove());
    }

    public synchronized boolean isCheck() {
        return mGame.isKingAttacked();
    }

    public synchronized boolean isMate() {
        return isCheck() && legalMoves().isEmpty();
    }

    public synchronized boolean isStaleMate() {
        return !isCheck() && legalMoves().isEmpty();
    }

    /**
     * The game is over by the rules: mate, stalemate, or a draw chessgame recognises (fifty
     * moves, insufficient material, threefold repetition).
     */
    public synchronized boolean isTerminal() {
        return mGame.getGameResult() != null;
    }

    @Override
    public synchronized String toString() {
        return getFEN();
    }
}
