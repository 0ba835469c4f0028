/*
 * Treats null the same as a collection with no elements.
 */
package com.miritec.notificationreader.util;

import java.util.Collection;

/**
 * 集合工具类
 */
public final class CollectionUtils {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.size() == 0;
	}

}
