/*
 * Holds a game's shared state as a JSON object: the two players' user ids under p1 and p2, a move
 * count under moves, and an optional board. Off a call, both player slots hold the current user,
 * so one person plays both sides. On a call, the current user and the other party get the slots in
 * random order.
 */
package com.torlazo.qualitytime.call.games;

import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.parse.ParseUser;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GameState extends JSONObject {
    public GameState() {}

    public GameState(String string) throws JSONException {
        super(string);
    }

    public static GameState createInitialState() {
        GameState obj = new GameState();
        try {
            if (!ParseManager.isOnCall()) {
                obj.put("p1", ParseUser.getCurrentUser().getObjectId());
                obj.put("p2", ParseUser.getCurrentUser().getObjectId());
            }else {
                // random who will be player 1
                boolean first = new Random().nextBoolean();
                if (first) {
                    obj.put("p1", ParseUser.getCurrentUser().getObjectId());
                    obj.put("p2", ParseManager.getOther().getObjectId());
                }else {
                    obj.put("p1", ParseManager.getOther().getObjectId());
                    obj.put("p2", ParseUser.getCurrentUser().getObjectId());
                }
            }
            // Starts at 0. With GameUtils.isMyTurn, moves 0 gives player 1 the turn ((0&1)==1 is
            // false, and XOR with true gives true), and moves 1 gives it to player 2.
            obj.put("moves", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static GameState createInitialState(Object board) {
        GameState state = createInitialState();
        try {
            state.put("board", board);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return state;
    }

    public boolean getIsPlayer1() throws JSONException {
        if (!ParseManager.isOnCall()) {
            return true;
        }
        // On a call, p1 and p2 hold different users, so this is true on exactly one of the two
        // devices.
        return getString("p1").equals(ParseUser.getCurrentUser().getObjectId());
    }

    public void setBoard(String board) {
        try {
            put("board", board);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getBoard() {
        String board = null;
        try {
            // A missing board key is caught here, and null is returned.
            board = getString("board");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return board;
    }
}
