/*
 * Provides one shared, lazily created object whose methods for both callback interfaces are empty,
 * so it can be passed wherever such a listener is required and every event does nothing.
 */
package com.torlazo.qualitytime.utils;

import com.torlazo.qualitytime.call.eat.Table;
import com.torlazo.qualitytime.call.story.StoryBookManager;

public class DummyCallbacks implements 
	Table.Callbacks, 
	StoryBookManager.Callbacks {

    private static DummyCallbacks singleton;
    
    public static DummyCallbacks getInstance() {
        if (singleton == null) {
            singleton = new DummyCallbacks();
        }
        return singleton;
    }

	@Override
	public void onFinishLoading() {
	}

	@Override
	public void onPanelUpdate(boolean isExpanded) {
	}

    @Override
    public void onPurchase(String iabId) {
    }
    
}
