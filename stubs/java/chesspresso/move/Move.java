// Stand-in for chesspresso's Move: a move packed into a short, with static helpers to read it.
package chesspresso.move;

/**
 * Bits 0-5 hold the target square, bits 6-11 the source square (a1 = 0, b1 = 1, ..., h8 = 63),
 * bits 12-15 the type: 0 quiet, 1 capture, 2 en passant, 8 + (piece - 1) a promotion to piece
 * (knight 1, bishop 2, rook 3, queen 4), 12 + (piece - 1) a capturing promotion.
 */
public class Move {
    public static final short NO_MOVE = 0;

    private static final int CAPTURE = 1, EN_PASSANT = 2, PROMOTION = 8, PROMOTION_CAPTURE = 12;

    private final short mMove;

    public Move(short move) {
        mMove = move;
    }

    /**
     * promoPiece is 0 for a move that does not promote.
     */
    public static short getMove(int fromSqi, int toSqi, boolean capturing, boolean enPassant,
            int promoPiece) {
        int type;
        if (promoPiece != 0) {
            type = (capturing ? PROMOTION_CAPTURE : PROMOTION) + promoPiece - 1;
        } else if (enPassant) {
            type = EN_PASSANT;
        } else {
            type = capturing ? CAPTURE : 0;
        }
        return (short) ((type << 12) | (fromSqi << 6) | toSqi);
    }

    private static int getType(short move) {
        return (move >> 12) & 0xF;
    }

    public static int getFromSqi(short move) {
        return (move >> 6) & 0x3F;
    }

    public static int getToSqi(short move) {
        return move & 0x3F;
    }

    public static boolean isPromotion(short move) {
        return getType(move) >= PROMOTION;
    }

    public static int getPromotionPiece(short move) {
        return isPromotion(move) ? (getType(move) & 3) + 1 : 0;
    }

    public static boolean isCapturing(short move) {
        int type = getType(move);
        return type == CAPTURE || type == EN_PASSANT || type >= PROMOTION_CAPTURE;
    }

    public static boolean isEPMove(short move) {
        return getType(move) == EN_PASSANT;
    }

    public int getFromSqi() {
        return getFromSqi(mMove);
    }

    public int getToSqi() {
        return getToSqi(mMove);
    }

    @Override
    public String toString() {
        return square(getFromSqi()) + (isCapturing(mMove) ? "x" : "-") + square(getToSqi())
                + (isPromotion(mMove) ? "=" + "NBRQ".charAt(getPromotionPiece(mMove) - 1) : "");
    }

    private static String square(int sqi) {
        return "" + (char) ('a' + (sqi & 7)) + (char) ('1' + (sqi >> 3));
    }
}
