/*
 * A food source that holds one Food per portion and switches the current food as portions are
 * eaten. After eatPart, mFoods[nParts] becomes the food handed out. A null slot hands out nothing,
 * and for type "bca" it plays a cheer. getFood searches every slot, and release frees each food.
 */
package com.torlazo.qualitytime.call.eat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.torlazo.qualitytime.QtlApplication;
import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.Utilities;

import java.util.List;

public class MultiFoodSource extends FoodSource {

	private Food[] mFoods;
	
	public MultiFoodSource(Resources res, String name, String type,
			Bitmap bitmap, int spriteLength, boolean inPanel, Food... foods) {
		// foods[0] becomes the initial current food, so at least one food must be passed.
		super(res, name, type, bitmap, spriteLength, inPanel, foods[0]);
		// The sprite needs one more frame than there are foods. This keeps mFoods[nParts] in range
		// after eatPart, since nParts is then at most foods.length - 1.
		assert(foods.length+1 == spriteLength);
        // The array is kept as passed, and getItemHit hands the same array to each new source it
        // creates.
        mFoods = foods;
	}

	@Override
    public TableDrawable getItemHit(float x, float y, List<TableDrawable> list) {
        TableDrawable ret = this;

        if (mFirstDrag) {
            mFood.setLocation(new RectF(mCurLoc));
            ret = new MultiFoodSource(mRes, mName, mType, mBitmap,
                    mSpriteLength, false, mFoods);
            ret.setId(AddPanel.generateRandomId());
            ret.setLocation(new RectF(mCurLoc));
        } else if (nParts > 0) {
            eatPart();
            // Example: a 4-frame strip with 3 foods at nParts 3 drops to 2 and selects mFoods[2].
            mFood = mFoods[nParts];
            if (mFood != null) {
                mFood.setLocation(new RectF(mCurLoc));
                ret = mFood.copy(this);
            }
            else {
                // A null slot means there is nothing left to hand out, so the caller gets null
                // instead of an item.
                ret = null;
                
                if (mType.equals("bca")) {
                	Utilities.playSound(QtlApplication.getInstance(), R.raw.birthday_cheer);
                }
            }
        }
        return ret;
    }
	@Override
	public Food getFood(String type) {
		// Returns the first non-null food whose type matches, or null if none does.
		for(Food f : mFoods)
			if(f != null && f.getType().equals(type))
				return f;
		return null;
	}

	@Override
    public void release() {
		super.release();
		if(mFoods != null)
			for(Food f : mFoods)
				if(f != null)
					f.release();
		mFoods = null;
	}
}
