/*
 * Stand-in for Tencent's XG push service (no registry serves its SDK): it talks to no server. It keeps the
 * device's tags, as the push client would, in the SharedPreferences file "XGPushManager" as a string set
 * under "tags", and logs what it is given.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class XGPushManager {
	private static final String TAG = "XGPushManager";

	public static void registerPush(Context context) {
		Log.i(TAG, "registerPush " + context.getPackageName());
	}

	/**
	 * This stub only logs the builder, while the real SDK applies it to the notifications it shows
	 * under this id.
	 */
	public static void setPushNotificationBuilder(Context context, int id, XGBasicPushNotificationBuilder builder) {
		Log.i(TAG, "setPushNotificationBuilder " + id + ": " + builder);
	}

	public static void setTag(Context context, String tag) {
		changeTags(context, tag, true);
	}

	public static void deleteTag(Context context, String tag) {
		changeTags(context, tag, false);
	}

	private static synchronized void changeTags(Context context, String tag, boolean add) {
		SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		Set<String> tags = new HashSet<String>(sp.getStringSet("tags", new HashSet<String>()));
		if (add) {
			tags.add(tag);
		} else {
			tags.remove(tag);
		}
		sp.edit().putStringSet("tags", tags).commit();
		Log.i(TAG, (add ? "setTag " : "deleteTag ") + tag + " -> " + tags);
	}
}
