package com.priratia.yingyu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The rules the login, registration and cache-backed screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void cacheKeepsValuesUntilTheirExpiryAndClearEmptiesIt() throws Exception {
		ACache cache = ACache.get(ctx);
		ArrayList<String> user = new ArrayList<String>();
		user.add("13800000001");
		cache.put("13800000001", user, 1);
		cache.put("OFFLINE_MY_CONTACT", "[]");
		assertEquals(user, ACache.get(ctx).getAsObject("13800000001"));
		Thread.sleep(1100);
		assertNull(ACache.get(ctx).getAsObject("13800000001"));
		assertEquals("[]", ACache.get(ctx).getAsString("OFFLINE_MY_CONTACT"));
		cache.clear();
		assertNull(ACache.get(ctx).getAsString("OFFLINE_MY_CONTACT"));
	}

	@Test
	public void autoLoginReadsWhatLoginWrote() {
		assertFalse(ShareUtils.getloginSharePreBoolean(ctx, "AUTO_LOGIN"));
		ShareUtils.putSharePre(ctx, "AUTO_LOGIN", true);
		assertTrue(ShareUtils.getloginSharePreBoolean(ctx, "AUTO_LOGIN"));
		assertEquals("", ShareUtils.getSharePreStr(ctx, "CHAT_FIRST_POS"));
	}

	@Test
	public void registrationTakesTheSmsCodeAndChecksThePhone() {
		assertEquals("482913", SMSUtils.getDynamicPassword("【营语】验证码482913，10分钟内有效，客服4008123"));
		assertTrue(AppUtils.RegexMatches("13800000001"));
		assertFalse(AppUtils.RegexMatches("1380000000"));
	}
}
