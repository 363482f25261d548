package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Starts the server as the README does, from a copy of the shipped server home, and stops it with SIGTERM.
public class BootstrapTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void serverStartsFromShippedHomeAndStopsOnSigterm() throws Exception
	{
		File home = temp.newFolder("server-home");
		File conf = new File(home, "conf");
		conf.mkdirs();
		for (File file : new File("server-home/conf").listFiles())
			Files.copy(file.toPath(), new File(conf, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);

		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("-D" + Bootstrap.PROPERTY_SERVERHOME + "=" + home.getPath());
		command.add("-Dlog4j.configuration=" + new File(conf, "log4j.properties").toURI());
		command.add(Bootstrap.class.getName());
		File log = new File(temp.getRoot(), "server.log");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		try
		{
			String started = waitForLine(log, "Server started");
			assertTrue(started, started.endsWith("Server started: 0 virtual host(s) running"));
			assertTrue(new File(conf, "Server.guid").isFile());

			process.destroy();
			assertTrue(process.waitFor(20, TimeUnit.SECONDS));
			assertEquals(143, process.exitValue());
			assertTrue(waitForLine(log, "Server stopped").contains("Server stopped after"));
		}
		finally
		{
			process.destroyForcibly();
		}
	}

	private static String waitForLine(File log, String text) throws Exception
	{
		for (int i = 0; i < 300; i++)
		{
			for (String line : Files.readAllLines(log.toPath()))
			{
				if (line.contains(text))
					return line;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no '" + text + "' in the server output:\n" + new String(Files.readAllBytes(log.toPath())));
	}
}
