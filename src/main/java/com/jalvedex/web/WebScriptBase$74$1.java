package com.jalvedex.web;

import com.jalvedex.core.ReflectUtil;
import com.jalvedex.social.PPYUser;

import java.util.Comparator;

/**
 * Orders friends by nickname, ignoring case; a missing nickname sorts first.
 */
final class WebScriptBase$74$1 implements Comparator<PPYUser> {

	WebScriptBase$74$1() {
	}

	@Override
	public final int compare(PPYUser a, PPYUser b) {
		return ReflectUtil.nullAsEmpty(a.getNickname()).compareToIgnoreCase(ReflectUtil.nullAsEmpty(b.getNickname()));
	}
}
