/*
 * Stand-in for Tencent's XG push SDK (no registry serves it): it keeps what the app sets and talks to no server.
 */
package com.tencent.android.tpush;

import android.net.Uri;

public class XGBasicPushNotificationBuilder {
	int icon;
	Uri sound;
	int defaults;

	public XGBasicPushNotificationBuilder setIcon(int icon) {
		this.icon = icon;
		return this;
	}

	public XGBasicPushNotificationBuilder setSound(Uri sound) {
		this.sound = sound;
		return this;
	}

	public XGBasicPushNotificationBuilder setDefaults(int defaults) {
		this.defaults = defaults;
		return this;
	}

	@Override
	public String toString() {
		return "icon=" + icon + " sound=" + sound + " defaults=" + defaults;
	}
}
