/*
 * Holds a user's account and notification settings as bound by Jackson from JSON. Each field has a
 * getter and setter whose name keeps the snake_case key after the is, get or set prefix, so
 * Jackson maps them straight to the JSON keys. Unknown keys are ignored.
 */
package com.ixretro.api.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SYSettings implements Serializable {
	/**
	 * The notify_push_ booleans are separate per-event switches. Any key missing from the JSON
	 * leaves its flag at the Java default of false.
	 */
	private boolean notify_push_checkin;
	private boolean notify_push_reminder;
	private boolean notify_push_eventstart;
	private boolean notify_push_eventend;
	private boolean notify_push_highfive;
	private boolean notify_push_reply;
	private boolean notify_push_new_follower;
	private boolean notify_push_yapper_updates;
	/**
	 * The string fields stay null when their keys are absent or null in the JSON.
	 */
	private String email_address;
	/**
	 * Both social ids are stored as strings, so their values are kept exactly as the server sends
	 * them.
	 */
	private String twitter_id;
	private String facebook_id;
	/**
	 * Jackson binds this through isHas_verified_email, which maps to the key has_verified_email.
	 */
	private boolean has_verified_email;
	/**
	 * Both approve_followers and private_account are plain flags set independently here; nothing
	 * in this class links them.
	 */
	private boolean approve_followers;
	private boolean private_account;
	private String phone_number;
	/**
	 * verified_phone is a separate flag from phone_number, so a number can be present while this
	 * is false.
	 */
	private boolean verified_phone;
	private boolean verified_account;
	/**
	 * The two refresh flags are set only from the response or by a setter; nothing in this class
	 * clears them.
	 */
	private boolean twitter_refresh_required;
	private boolean facebook_refresh_required;

	public boolean isNotify_push_checkin() {
		return notify_push_checkin;
	}

	public void setNotify_push_checkin(boolean notify_push_checkin) {
		this.notify_push_checkin = notify_push_checkin;
	}

	public boolean isNotify_push_reminder() {
		return notify_push_reminder;
	}

	public void setNotify_push_reminder(boolean notify_push_reminder) {
		this.notify_push_reminder = notify_push_reminder;
	}

	public boolean isNotify_push_eventstart() {
		return notify_push_eventstart;
	}

	public void setNotify_push_eventstart(boolean notify_push_eventstart) {
		this.notify_push_eventstart = notify_push_eventstart;
	}

	public boolean isNotify_push_eventend() {
		return notify_push_eventend;
	}

	public void setNotify_push_eventend(boolean notify_push_eventend) {
		this.notify_push_eventend = notify_push_eventend;
	}

	public boolean isNotify_push_highfive() {
		return notify_push_highfive;
	}

	public void setNotify_push_highfive(boolean notify_push_highfive) {
		this.notify_push_highfive = notify_push_highfive;
	}

	public boolean isNotify_push_reply() {
		return notify_push_reply;
	}

	public void setNotify_push_reply(boolean notify_push_reply) {
		this.notify_push_reply = notify_push_reply;
	}

	public boolean isNotify_push_new_follower() {
		return notify_push_new_follower;
	}

	public void setNotify_push_new_follower(boolean notify_push_new_follower) {
		this.notify_push_new_follower = notify_push_new_follower;
	}

	public String getEmail_address() {
		return email_address;
	}

	public void setEmail_address(String email_address) {
		this.email_address = email_address;
	}

	public String getTwitter_id() {
		return twitter_id;
	}

	public void setTwitter_id(String twitter_id) {
		this.twitter_id = twitter_id;
	}

	public String getFacebook_id() {
		return facebook_id;
	}

	public void setFacebook_id(String facebook_id) {
		this.facebook_id = facebook_id;
	}

	public boolean isTwitter_refresh_required() {
		return twitter_refresh_required;
	}

	public void setTwitter_refresh_required(boolean twitter_refresh_required) {
		this.twitter_refresh_required = twitter_refresh_required;
	}

	public boolean isFacebook_refresh_required() {
		return facebook_refresh_required;
	}

	public void setFacebook_refresh_required(boolean facebook_refresh_required) {
		this.facebook_refresh_required = facebook_refresh_required;
	}

	/**
	 * Sits apart from the other notify accessors but follows the same pattern; Jackson matches by
	 * name, not by order.
	 */
	public boolean isNotify_push_yapper_updates() {
		return notify_push_yapper_updates;
	}

	public void setNotify_push_yapper_updates(boolean notify_push_yapper_updates) {
		this.notify_push_yapper_updates = notify_push_yapper_updates;
	}

	/**
	 * The is prefix is dropped when Jackson derives the property name, which leaves
	 * has_verified_email.
	 */
	public boolean isHas_verified_email() {
		return has_verified_email;
	}

	public void setHas_verified_email(boolean has_verified_email) {
		this.has_verified_email = has_verified_email;
	}

	public boolean isApprove_followers() {
		return approve_followers;
	}

	public void setApprove_followers(boolean approve_followers) {
		this.approve_followers = approve_followers;
	}

	public boolean isPrivate_account() {
		return private_account;
	}

	public void setPrivate_account(boolean private_account) {
		this.private_account = private_account;
	}

	public String getPhone_number() {
		return phone_number;
	}

	public void setPhone_number(String phone_number) {
		this.phone_number = phone_number;
	}

	public boolean isVerified_phone() {
		return verified_phone;
	}

	public void setVerified_phone(boolean verified_phone) {
		this.verified_phone = verified_phone;
	}

	public boolean isVerified_account() {
		return verified_account;
	}

	public void setVerified_account(boolean verified_account) {
		this.verified_account = verified_account;
	}
}
