package com.brinetec.key6b8903fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brinetec.key6b8903fa.activities.SelectItemActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsSplashSecondSplashThenInitState() throws Exception {
		AppHost host = new AppHost();
		host.serverFile("myeapp/infos.properties", "showmmdads=0\n");
		Activity first = host.start(3000);
		assertEquals(MyeAppMainActivity.class, host.screens.get(0).getClass());
		assertEquals(MyeAppMainActivitySecondSplash.class, host.screens.get(1).getClass());
		assertTrue(AppHost.texts(host.screens.get(1)).contains("Welcome to MyeApp"));
		assertEquals(SelectItemActivity.class, first.getClass());
	}
}
