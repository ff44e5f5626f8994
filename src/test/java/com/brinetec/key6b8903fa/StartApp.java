package com.brinetec.key6b8903fa;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app from its launcher, on an optional configuration (-Dconfig=FILE), against
 * the local server replacement on port 8765 with its data folder (-Ddata=DIR, default target/server-data).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() throws Exception {
		java.io.File data = new java.io.File(System.getProperty("data", "target/server-data"));
		data.mkdirs();
		// Started before the app on port 8765, the port the configurations' serverlist names. The
		// data folder is created first.
		AppHost.server = myeappserver.MyeAppServer.start(8765, data);
		AppHost host = new AppHost();
		String config = System.getProperty("config", "");
		if (!config.isEmpty())
			host.useConfig(new String(Files.readAllBytes(Paths.get(config)), "UTF-8"));
		// Run time in seconds, 4 by default.
		host.start(Long.getLong("seconds", 4) * 1000);
	}
}
