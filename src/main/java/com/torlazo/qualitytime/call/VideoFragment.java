/*
 * Runs a two-party OpenTok video call between the current Parse user and the "other" user from
 * ParseManager. onStart looks up a stored session for the pair; if the lookup fails or the session
 * is expired, it asks the createTokboxSession cloud function for one, then connects. Once
 * connected, it publishes the local camera into the publisher container. Streams from the session
 * and from its own publisher are collected, and at most one remote stream is shown in the
 * subscriber container. onPause and onResume are forwarded to the session, onStop disconnects, and
 * onDisconnected clears views and state so a later onStart can connect again.
 */
package com.torlazo.qualitytime.call;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.torlazo.qualitytime.utils.parse.objects.ParseTokboxSession;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("ValidFragment")
public class VideoFragment extends Fragment implements PublisherKit.PublisherListener, Session.SessionListener, SubscriberKit.SubscriberListener {

	/**
	 * Host activity, set in onAttach and cleared in onDetach; async callbacks check it so no
	 * session or toast is created after detaching.
	 */
	private Activity mContext;
	private RelativeLayout publisherViewContainer, subscriberViewContainer;
	private Session mSession;
	private Publisher mPublisher;
	private Subscriber mSubscriber;
	
	/**
	 * Layout inflated by onCreateView; the no-argument constructor leaves it 0, so setResId must
	 * be called before the view is created.
	 */
	private int mResId;
	private ParseUser mSelf, mOther;
	/**
	 * Every stream reported by the session or by our publisher, in arrival order; used to pick a
	 * replacement when the shown stream drops.
	 */
	private ArrayList<Stream> mStreams;

	public VideoFragment() {
	}

	public VideoFragment(int resId) {
		mResId = resId;
	}
	
	public void setResId(int resId) {
		mResId = resId;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout attributes are not resolved against the
		// container.
		View view = inflater.inflate(mResId, null);
		
		publisherViewContainer = (RelativeLayout)view.findViewById(R.id.publisherview);
		subscriberViewContainer = (RelativeLayout)view.findViewById(R.id.subscriberview);
		
		// Default background for both video views
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inScaled = false;
		// The same Drawable instance becomes the background of both containers.
		Drawable bg = Drawable.createFromResourceStream(getResources(), null, getResources().openRawResource(R.drawable.video_bg), "", opts);
		publisherViewContainer.setBackground(bg);
		subscriberViewContainer.setBackground(bg);
		
		mStreams = new ArrayList<Stream>();
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		mSelf = ParseUser.getCurrentUser();
		// With no other user, onStart does nothing and no call is set up.
		mOther = ParseManager.getOther();
		
		if(mOther != null) {
			ParseQuery<ParseTokboxSession> query = ParseManager.createTokboxSessionQuery(mSelf, mOther);
			query.getFirstInBackground(new GetCallback<ParseTokboxSession>() {
				@Override
				public void done(ParseTokboxSession session, ParseException e) {
					// Any query error or an expired stored session falls through to creating a
					// fresh session through the cloud function.
					if(e == null && !session.isExpired()) {
						String sessionId = session.getSessionId();
						String token = session.getToken();
						sessionConnect(sessionId, token);
					} else {
						// Call the cloud function
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("userId", mOther.getObjectId());
						ParseCloud.callFunctionInBackground("createTokboxSession", params, new FunctionCallback<ParseTokboxSession>() {
							@Override
							public void done(ParseTokboxSession session, ParseException e) {
								if(e == null && !session.isExpired()) {
									String sessionId = session.getSessionId();
									String token = session.getToken();
									Utilities.logD("[Tokbox] >>> sessionId = " + sessionId);
									sessionConnect(sessionId, token);
								} else if(mContext != null) {
									Toast.makeText(mContext, "Failed to start tokbox session", Toast.LENGTH_SHORT).show();
								}
							}
						});
						
					}
				}
			});
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mContext = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mSession != null) {
			mSession.onPause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(mSession != null) {
			mSession.onResume();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(mSession != null) {
			mSession.disconnect();
		}
	}
	
	private void sessionConnect(String sessionId, String token) {
		// Update the session object
		if(mSession == null && mContext != null) {
			mSession = new Session(mContext, "YOUR_TOKBOX_API_KEY", sessionId);
			mSession.setSessionListener(this);
			mSession.connect(token);
		}
    }
	
	// Session
	@Override
	public void onConnected(Session session) {
		Log.i("VIDEO_LOG", "Connected to the session.");
		// Created once per connection; onDisconnected nulls it so a reconnect builds a new
		// publisher.
		if (mPublisher == null) {
			mPublisher = new Publisher(mContext);
			mPublisher.setPublisherListener(this);
			mPublisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
			// Sized from the container's measured size at connect time, so a container not yet
			// measured gives a 0×0 view.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					publisherViewContainer.getMeasuredWidth(),
					publisherViewContainer.getMeasuredHeight());
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			publisherViewContainer.addView(mPublisher.getView(), params);
			mSession.publish(mPublisher);
		}
	}

	@Override
	public void onDisconnected(Session session) {
		if (mPublisher != null) {
			publisherViewContainer.removeView(mPublisher.getView());
		}
		if (mSubscriber != null) {
			subscriberViewContainer.removeView(mSubscriber.getView());
		}
		mPublisher = null;
		mSubscriber = null;
		mStreams.clear();
		// Clearing mSession lets the next sessionConnect create a new Session.
		mSession = null;
	}
	
	private void subscribeToStream(Stream stream) {
		if(mContext == null || mSession == null || mSession.getConnection() == null || stream == null || stream.getConnection() == null ) {
			return;
		}
		// Our own published stream also arrives here through onStreamCreated. Comparing
		// connections skips it, so the user never subscribes to their own video and mSubscriber
		// stays null.
		boolean isMyStream = mSession.getConnection().equals(stream.getConnection());
		if (!isMyStream) {
			mSubscriber = new Subscriber(mContext, stream);
			mSubscriber.setSubscriberListener(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(subscriberViewContainer.getMeasuredWidth(), subscriberViewContainer.getMeasuredHeight());
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			subscriberViewContainer.addView(mSubscriber.getView(), params);
			mSession.subscribe(mSubscriber);
		}
    }
	
	private void unsubscribeFromStream(Stream stream) {
		mStreams.remove(stream);
		// Only when the dropped stream is the one being shown is the view torn down and the first
		// remaining stream tried. For example, with streams [A, B] and A shown, dropping A
		// subscribes to B.
		if(mSubscriber.getStream().getStreamId().equals(stream.getStreamId())) {
			subscriberViewContainer.removeView(mSubscriber.getView());
			mSubscriber = null;
			if(!mStreams.isEmpty()) {
				subscribeToStream(mStreams.get(0));
			}
		}
	}

	@Override
	public void onError(Session session, OpentokError exception) {
		Log.i("VIDEO_LOG", "Session exception: " + exception.getMessage());
	}

	@Override
	public void onStreamReceived(Session session, Stream stream) {
		mStreams.add(stream);
		if (mSubscriber == null) {
			// Only the first stream is shown; later ones wait in mStreams as replacements.
			subscribeToStream(stream);
		}
	}

	@Override
	public void onStreamDropped(Session session, Stream stream) {
		if (mSubscriber != null) {
			unsubscribeFromStream(stream);
		}
	}
	
	// Publisher
	@Override
	public void onStreamCreated(PublisherKit publisher, Stream stream) {
		// Recording our own stream keeps mStreams complete; subscribeToStream ignores it because
		// it shares our connection.
		mStreams.add(stream);
		if (mSubscriber == null) {
			subscribeToStream(stream);
		}
	}

	@Override
	public void onStreamDestroyed(PublisherKit publisher, Stream stream) {}

	@Override
	public void onError(PublisherKit publisher, OpentokError exception) {
		Log.i("VIDEO_LOG", "Publisher exception: " + exception.getMessage());
	}

	// Subscriber
	@Override
	public void onConnected(SubscriberKit subscriber) {}
	@Override
	public void onDisconnected(SubscriberKit subscriber) {}
	@Override
	public void onError(SubscriberKit subscriber, OpentokError error) {}
}
