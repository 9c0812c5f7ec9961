/*
 * Sends app email through the Campaign Monitor v3 API as a chain of POSTs: it subscribes addresses
 * to a master list, creates a fresh list, imports subscribers into it, creates a campaign from a
 * template aimed at that list, and sends it. The two AsyncTasks run this chain off the main
 * thread, one for a welcome mail to the current Parse user and one for invitations to two
 * addresses. Each step's ID feeds the next, so the order is fixed: list before campaign, campaign
 * before send. Every request goes through getCampaignMonitorResponse, and each one builds its URL
 * from a string resource read through QtlApplication.getInstance().
 */
package com.torlazo.qualitytime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.torlazo.qualitytime.call.eat.AddPanel;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.parse.ParseUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin client for the Campaign Monitor (createsend) v3 API. Every call is a blocking HTTP POST, so
 * callers go through the two AsyncTasks. JSONException only comes from building request bodies;
 * network failures never throw out of here: a failed call yields a null ID or false.
 */
public class CampaignMonitorHelper {

	/**
	 * Sends the welcome campaign to the signed-in Parse user, whose username is used as their
	 * email address.
	 */
	static class AddPersonTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			ParseUser user = ParseUser.getCurrentUser();
			String email = user.getUsername();
			String name = ParseManager.getUserName(user);
			String randomId = AddPanel.generateRandomId();

			try {

				String listName = "Welcome to " + email + "(list) " + randomId;
				String campaignName = "Welcome to " + email + "(campaign) " + randomId;
				String emailSubject = "Welcome to Quality Time, " + name + "! You're all set!";
				String templateId = "a929fc0f46e5c568be067f43c40a923f";

				// Runs the chain in order: the master-list subscription's result is ignored, and
				// createList's ID and then createCampaign's ID feed the following calls.
				addPersonToMasterList(email, name);
				String listId = createList(randomId, listName, email);
				String campaignId = createCampaign(randomId, campaignName, templateId, listId, emailSubject);
				sendCampaign(campaignId);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Expects exactly three strings in this order: the first invitee address, the second invitee
	 * address, and the inviter text shown in the mail. The context is used only to reach the
	 * default SharedPreferences.
	 */
	public static class SendInviteEmailAsyncTask extends AsyncTask<String, Void, Void> {

		private Context mContext;

		public SendInviteEmailAsyncTask(Context context) {
			mContext = context;
		}

		@Override
		protected Void doInBackground(String... emails) {

			String email1 = emails[0];
			String email2 = emails[1];
			String from = emails[2];
			String randomId = AddPanel.generateRandomId();

			try {

				// Invitees are subscribed with their address also as their name.
				addPersonToMasterList(email1, email1);
				addPersonToMasterList(email2, email2);

				String emailSubject = "You've Been Invited to Play Quality Time Dinner";
				String listTitle = "Invited by " + from + " " + randomId;
				String campaignName = "Invitation from " + from + " " + randomId;
				String templateId = "6ee7599c7448a690df4ff0869ffe0148";

				// Builds template content of the form {"Singlelines":[{"Content": from}]}, which
				// fills the template's first single-line region with the inviter text.
				JSONObject templateContent = new JSONObject()
						.put("Singlelines", new JSONArray()
								.put(new JSONObject().put("Content", from)));

				// Both invitees go into the one new list through createList's varargs.
				String listId = createList(randomId, listTitle, email1, email2);
				String campaignId =
						createCampaign(randomId, campaignName, templateId, listId, emailSubject, templateContent);
				// The flag is set only once the campaign was accepted for sending; a failed call
				// leaves it unset, so the invites are asked for again.
				if (sendCampaign(campaignId)) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("PREFS_INVITES_SENT", true);
					editor.commit();
				}


			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Starts the welcome chain in the background. The task reads the current user only when it
	 * runs.
	 */
	public static void addPerson() {
		new AddPersonTask().execute();
	}

	/**
	 * Posts obj as UTF-8 JSON with Basic auth, using the API key as user name and "x" as password.
	 * A successful body is returned with its lines joined without newlines. Returns null on an
	 * error status or IOException.
	 */
	private static String getCampaignMonitorResponse(String url, JSONObject obj) {

		try {

			String source = "YOUR_CAMPAIGN_MONITOR_API_KEY:x";
			// The key-colon-x pair is Base64-encoded with NO_WRAP because a line break inside the
			// header value would corrupt it.
			String authHeader = "Basic " + Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);

			HttpPost post = new HttpPost(url);
			post.setEntity(new StringEntity(obj.toString(), "UTF-8"));
			post.setHeader("Authorization", authHeader);

			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse resp = httpclient.execute(post);
			// Any status of 300 or more counts as failure, redirects included. For example, 201 is
			// read as success and 400 returns null.
			if (resp.getStatusLine().getStatusCode() >= 300) {
				return null;
			}

			InputStream iStream = resp.getEntity().getContent();
			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine drops line breaks, so a multi-line body comes back as one line. This does
			// not change the meaning of JSON.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			return sb.toString();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Resubscribe set to true adds back an address that had unsubscribed. The response is
	 * discarded, so a failure here stops nothing that follows.
	 */
	public static void addPersonToMasterList(String email, String name) throws JSONException {

		String url = QtlApplication.getInstance().getString(R.string.campaign_monitor_url) + "subscribers/YOUR_MASTER_LIST_ID.json";
		JSONObject obj = new JSONObject();

		obj.put("EmailAddress", email);
		obj.put("Name", name);
		obj.put("Resubscribe", "true");
		obj.put("RestartSubscriptionBasedAutoresponders", true);

		getCampaignMonitorResponse(url, obj);
	}

	/**
	 * Makes two requests: it creates the list, then imports the given addresses into it. randomId
	 * is not used. The method returns null only when list creation fails, and it still returns the
	 * list ID when the import fails.
	 */
	public static String createList(String randomId, String listName, String... emails) throws JSONException {

		String url = QtlApplication.getInstance().getString(R.string.campaign_monitor_url) + "lists/YOUR_CLIENT_ID.json";

		JSONObject obj = new JSONObject();
		obj.put("Title", listName);
		obj.put("ConfirmedOptIn", "false");

		String response = getCampaignMonitorResponse(url, obj);
		if (response == null) {
			return null;
		}

		// The API returns the new ID as a JSON string, so the surrounding quotes are cut off. For
		// example, "abc" becomes abc.
		if (response.startsWith("\"")) {
			response = response.substring(1, response.length() - 1);
		}

		String listId = response;
		url = QtlApplication.getInstance().getString(R.string.campaign_monitor_url) + "subscribers/" + listId + "/import.json";
		obj = new JSONObject();
		JSONArray arr = new JSONArray();

		// Each address is used as both email and name. With no addresses, an empty Subscribers
		// array is still posted.
		for (String email : emails) {

			JSONObject obj1 = new JSONObject();
			obj1.put("EmailAddress", email);
			obj1.put("Name", email);

			arr.put(obj1);
		}

		obj.put("Resubscribe", true);
		obj.put("QueueSubscriptionBasedAutoResponders", false);
		obj.put("RestartSubscriptionBasedAutoresponders", true);
		obj.put("Subscribers", arr);

		getCampaignMonitorResponse(url, obj);

		return listId;
	}


	/**
	 * Creates a campaign from templateId addressed to the single listId, and returns its unquoted
	 * ID or null on failure. randomId is not used.
	 */
	public static String createCampaign(String randomId, String campaignName,
	                                    String templateId, String listId, String emailSubject, JSONObject templateContent)
			throws JSONException {

		String url = QtlApplication.getInstance().getString(R.string.campaign_monitor_url) + "campaigns/YOUR_CLIENT_ID/fromtemplate.json";

		JSONObject obj = new JSONObject();
		obj.put("Name", campaignName);
		obj.put("Subject", emailSubject);
		obj.put("FromName", "Dinner Game Team");
		obj.put("FromEmail", "info@sender.example");
		obj.put("ReplyTo", "info@sender.example");

		JSONArray arr = new JSONArray();
		arr.put(listId);

		obj.put("ListIDs", arr);
		obj.put("TemplateID", templateId);
		obj.put("TemplateContent", templateContent);

		String response = getCampaignMonitorResponse(url, obj);
		if (response == null) {
			return null;
		}

		if (response.startsWith("\"")) {
			response = response.substring(1, response.length() - 1);
		}

		String campaignId = response;
		return campaignId;
	}

	/**
	 * Overload for templates that need no content; it passes an empty object. The welcome path
	 * uses this one.
	 */
	public static String createCampaign(String randomId, String campaignName,
	                                    String templateId, String listId, String emailSubject)
			throws JSONException {
		return createCampaign(randomId, campaignName, templateId, listId, emailSubject, new JSONObject());
	}

	/**
	 * Asks for the campaign to be sent immediately. It returns true for any response below 300 and
	 * ignores the body.
	 */
	public static boolean sendCampaign(String campaignId) throws JSONException {

		String url = QtlApplication.getInstance().getString(R.string.campaign_monitor_url) + "campaigns/" + campaignId + "/send.json";

		JSONObject obj = new JSONObject();
		obj.put("ConfirmationEmail", "info@sender.example");
		obj.put("SendDate", "Immediately");

		return getCampaignMonitorResponse(url, obj) != null;
	}

}
