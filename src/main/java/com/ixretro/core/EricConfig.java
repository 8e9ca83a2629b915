package com.ixretro.core;

/**
 * Compile-time feature switches; because they are constants, flipping one needs a rebuild.
 */
public class EricConfig {
	public static final boolean HIDE_OPTIMISTIC_MENTIONS = true;
	public static final boolean HIDE_OPTIMISTIC_REPLIES_IN_STREAMS = true;
	/**
	 * Delay in milliseconds.
	 */
	public static final int NEW_YAPPS_TAP_HOLD_DELAY = 3000;
	public static final boolean REQUIRE_VERIFIED_EMAIL_TO_YAPP = true;

	public static final boolean SHOW_FOOTBALL_POSSESSION = false;

	// Should we scroll to the yapp that isn't a reply when a push
	// notification comes in and we're in the thread already?
	public static final boolean SCROLL_TO_NON_REPLY_YAPP = true;

	// keep web service calling while composing a yapp in the thread
	public static final boolean KEEP_LONG_POLL_WHILE_YAPPING = true;

	public static final boolean PLAY_BY_PLAY_ENABLED = false;
	public static final boolean YAPP_AFTER_CHECKING_IN = false;
	public static final boolean LOCK_STREAM_ALWAYS = true;

	public static final boolean NEW_USERS_LAND_ON_ALL_YAPPERS = true;

	public static final boolean TRUNCATE_YAPPS = false;
}
