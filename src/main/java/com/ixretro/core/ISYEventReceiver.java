/*
 * Callback contract for objects that receive SYAppEvent instances through onEventReceived.
 */
package com.ixretro.core;

public interface ISYEventReceiver {
	void onEventReceived(SYAppEvent event);
}
