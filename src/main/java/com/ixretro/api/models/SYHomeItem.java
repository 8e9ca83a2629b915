/*
 * A fixed logo item with a preset id, short name and icon; init runs after these are set.
 */
package com.ixretro.api.models;

import com.ixretro.models.SYLogoItem;
import com.ixretro.v2.R;

public class SYHomeItem extends SYLogoItem {
	public SYHomeItem() {
		this.navLogo = R.drawable.ic_all_fans;
		this.id = "META STREAM: Home";
		this.short_name = "All Fans";
		init();
	}
}
