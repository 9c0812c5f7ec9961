// Stand-in for chesspresso's IllegalMoveException: a move that is not legal in the position.
package chesspresso.move;

public class IllegalMoveException extends Exception {
    public IllegalMoveException(String message) {
        super(message);
    }
}
