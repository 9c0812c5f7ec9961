/*
 * Lets the user pick a game during a call and starts it on both ends. Once in-app billing is set
 * up, a Parse query loads the game items into a GameAdapter. Their SKUs are then checked against
 * the billing inventory, and the loading overlay is hidden. Tapping a bought game builds its
 * initial state by reflection, sends the class name and state to the peer over Pubnub, and opens
 * PlayGameActivity locally with the same two values. Tapping an unbought game starts a purchase,
 * and a successful purchase re-queries the inventory so the grid shows the new ownership.
 */
package com.torlazo.qualitytime.call.games;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.call.CallActivity;
import com.torlazo.qualitytime.utils.ImageUtils;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.iab.Inventory;
import com.torlazo.qualitytime.utils.iab.Purchase;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.parse.objects.ParsePurchaseItem;
import com.torlazo.qualitytime.utils.pubnub.PubnubManager;
import com.torlazo.qualitytime.utils.views.GridIabAdapter;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ChooseGameActivity extends CallActivity {
    private GameAdapter mAdapter;

    private Button vBackButton;
    private View vCarpet;
    private View vOverlay;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_choose_game;
    }

    @Override
    public void setupViews(Bundle savedInstanceState) {
        vCarpet = findViewById(R.id.carpet);
        vBackButton = (Button) findViewById(R.id.button_back);
        vOverlay = findViewById(R.id.id_overlay);

        // setupListeners and the billing callbacks use mAdapter without a null check, so it must
        // be created here before either runs.
        mAdapter = new GameAdapter(this);

        Drawable carpet = ImageUtils.createDrawableRawResource(this, R.drawable.vintage_pattern_1);
        vCarpet.setBackground(carpet);
    }

    @Override
    public void setupListeners(Bundle savedInstanceState) {
        vBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tells the peer to close its game chooser, then closes this one.
                PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_CLOSE_GAMES", null);
                finish();
            }
        });
        mAdapter.setOnItemClickListener(new GridIabAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final int pos) {
                // isBought relies on the inventory set in onIabQueryInventorySuccess, and decides
                // between starting the game and buying it.
                if (mAdapter.isBought(pos)) {
                    // get other user
                    ParseManager.getOther();
                    ParsePurchaseItem game = (ParsePurchaseItem) mAdapter.getItem(pos);
                    if (game != null) {
                        // The item's extras hold the fully qualified Game subclass name, which is
                        // used for reflection here and again in PlayGameActivity.
                        String gameClassName = game.getExtras();
                        String gameState = "";
                        try {
                            // Calls the class's public static getInitialState(). If a subclass
                            // declares none, getMethod finds Game's version, which throws; that
                            // arrives as InvocationTargetException and gameState keeps its
                            // default.
                            Class<?> gameClass = Class.forName(gameClassName);
                            Method getInitialState = gameClass.getMethod("getInitialState");
                            gameState = (String) getInitialState.invoke(null);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                        // Alternating key/value pairs that mirror the two Intent extras
                        // onStartGame sets.
                        String[] extras = {
                                "INTENT_KEY_GAME_CLASS", gameClassName,
                                "INTENT_KEY_GAME_STATE", gameState
                        };
                        PubnubManager.getInstance().sendCallSignal("com.torlazo.qualitytime.CALL_START_GAME", null, extras);
                        // The local game starts from the exact state string that was just sent, so
                        // the initial state is built only once per start.
                        onStartGame(gameClassName, gameState);
                    }
                }else {
                    ParsePurchaseItem game = (ParsePurchaseItem) mAdapter.getItem(pos);
                    if (game != null) {
                        purchase(game);
                    }
                }
            }
        });
    }

    @Override
    public void onCloseGameChooser() {
        finish();
    }

    @Override
    public void onStartGame(String gameClassName, String gameState) {
        Intent intent = new Intent(this, PlayGameActivity.class);
        // CLEAR_TOP removes any activities above an existing PlayGameActivity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("INTENT_KEY_GAME_CLASS", gameClassName);
        intent.putExtra("INTENT_KEY_GAME_STATE", gameState);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the carpet drawable from its view and releases the adapter when the screen is
        // destroyed.
        vCarpet.setBackground(null);

        mAdapter.release();
    }

    @Override
    public boolean hasIab() {
        return true;
    }

    @Override
    public void onIabSetupSuccess() {
        // Games are fetched only after billing setup succeeds, because the next step queries the
        // billing inventory for their SKUs.
        ParseQuery<ParsePurchaseItem> query = ParseManager.createPurchaseItemQuery("GAME");
        query.findInBackground(new FindCallback<ParsePurchaseItem>() {
            @Override
            public void done(List<ParsePurchaseItem> games, ParseException e) {
                if (e != null) {
                    // The alert does not stop the update: setItems and the inventory query below
                    // still run with whatever list came back.
                    Utilities.alert(ChooseGameActivity.this, "Failed to load the games: " + e.getMessage());
                }
                mAdapter.setItems(games);
                mAdapter.notifyDataSetChanged();
                // Chains to the inventory query, whose success callback below fills in ownership
                // and hides the overlay.
                queryInventory(ParsePurchaseItem.createSkuList(games));
            }
        });
    }

    @Override
    public void onIabQueryInventorySuccess(Inventory inventory) {
        mAdapter.setInventory(inventory);
        mAdapter.notifyDataSetChanged();
        // The overlay stays up until the first inventory result arrives.
        vOverlay.setVisibility(View.GONE);
    }

    @Override
    public void onIabPurchaseSuccess(Purchase purchase) {
        // Re-queries with the adapter's current SKU list so that the newly bought item reports
        // isBought on the next tap.
        queryInventory(mAdapter.getSkuList());
    }
}
