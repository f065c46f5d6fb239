package com.prilador.sdk.basic;

import android.content.Context;
import android.text.TextUtils;

import com.prilador.sdk.utils.AdCacheStore;
import com.prilador.sdk.utils.AppUtils;

import java.text.SimpleDateFormat;

/**
 * When a slot may ask for an ad, and whether an ad's package rules hold on this device.
 */
public class RuleManage {

	/** Failures in a row before a slot waits, and how long it waits (s), unless the server says. */
	static final int NOADNUM = 5;
	static final int NOADWAIT = 3600;

	private static final RuleManage instance = new RuleManage();

	public static RuleManage getInstance() {
		return instance;
	}

	/**
	 * False while the slot waits: it has failed noadnum times in a row and its last failure is
	 * less than noadwait seconds old. A noadnum of 0 or less never makes it wait.
	 */
	public boolean isSend(Context context, String slotId) {
		AdCacheStore store = AdCacheStore.getInstance(context);
		int noadnum = store.getNoadnum(slotId, NOADNUM);
		String time = store.getSlotTime(slotId);
		if (noadnum <= 0 || store.getSlotCont(slotId) < noadnum || TextUtils.isEmpty(time)) {
			return true;
		}
		try {
			long failed = new SimpleDateFormat("yyyy-M-d HH:mm:ss").parse(time).getTime();
			return System.currentTimeMillis() - failed >= store.getNoadwait(slotId, NOADWAIT) * 1000L;
		} catch (Exception e) {
			return true;
		}
	}

	/** False when a package of denypkg is installed or one of havepkg is not (comma-separated). */
	public boolean isValid(Context context, String denypkg, String havepkg, String ruleurl) {
		for (String pkg : TextUtils.split(denypkg == null ? "" : denypkg, ",")) {
			if (!pkg.trim().isEmpty() && AppUtils.isPkgInstalled(context, pkg.trim())) {
				return false;
			}
		}
		for (String pkg : TextUtils.split(havepkg == null ? "" : havepkg, ",")) {
			if (!pkg.trim().isEmpty() && !AppUtils.isPkgInstalled(context, pkg.trim())) {
				return false;
			}
		}
		return true;
	}
}
