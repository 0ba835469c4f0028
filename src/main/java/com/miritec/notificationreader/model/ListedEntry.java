package com.miritec.notificationreader.model;

import java.util.Objects;

/**
 * 条目
 */
public final class ListedEntry {

	public String name;
	public boolean enabled = false;
	public int type = 2;
	public int level;

	public ListedEntry(String name) {
		this.name = name;
	}

	/**
	 * Identity is the name alone; enabled, type and level are ignored, so contains() matches by
	 * name.
	 */
	@Override
	public final boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ListedEntry that = (ListedEntry) o;
		return Objects.equals(name, that.name);
	}

	@Override
	public final int hashCode() {
		return Objects.hash(name);
	}

}
