/*
 * Reports whether WeChat is installed by scanning every installed package for an exact
 * package-name match, returning false when the list is null or empty.
 */
package com.miritec.notificationreader.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * 包工具类
 */
public final class PackageUtils {

	public static boolean hasWeChatInstalled(Context context) {
		PackageManager pMgr = context.getPackageManager();
		List<PackageInfo> pkgInfos = pMgr.getInstalledPackages(0);
		if (!CollectionUtils.isEmpty(pkgInfos)) {
			for (int i = 0; i < pkgInfos.size(); i++) {
				PackageInfo pkgInfo = pkgInfos.get(i);
				if ("com.tencent.mm".equals(pkgInfo.packageName)) {
					return true;
				}
			}
		}
		return false;
	}

}
