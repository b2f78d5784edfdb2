/*
 * Operations a notification session exposes: saving state, dismissing, expiry, refreshing and its
 * name.
 */
package com.evririo.lockscreen.notifications;

import android.os.Bundle;

public interface NotificationSession {
	void saveState(Bundle outState);
	void dismiss(boolean fromUser, String initiator);
	boolean isExpired();
	void refresh();
	String getName();
}
