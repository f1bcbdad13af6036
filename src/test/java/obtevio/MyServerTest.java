/*
 * Tests the server through its socket protocol. Helper connect launches a server, reads the port
 * it reports and opens a UTF-8 line connection, storing the process, socket and streams in fields
 * that send, the tests and stop all use. It must run first in every test, and stop tears down both
 * ends afterwards.
 */
package obtevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/**
 * Each test starts the server as its users do, in a process of its own on the built grammar
 * directory, under a C locale, and talks to it over loopback.
 */
public class MyServerTest 
{
	Process server;
	Socket connection;
	BufferedReader in;
	Writer out;

	private int connect() throws Exception
	{
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "obtevio.Main", "target/grammar");
		builder.environment().put("LC_ALL", "C");
		builder.redirectError(ProcessBuilder.Redirect.INHERIT);
		server = builder.start();
		// Only the first stdout line is read. It must start with the six-character prefix, so
		// "PORT: 5001" gives 5001.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertTrue(line, line.startsWith("PORT: "));
		int port = Integer.parseInt(line.substring(6));
		connection = new Socket(InetAddress.getLoopbackAddress(), port);
		// A missing reply fails the read after sixty seconds instead of hanging the test.
		connection.setSoTimeout(60000);
		in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
		out = new OutputStreamWriter(connection.getOutputStream(), "utf-8");
		return port;
	}

	private void send(String line) throws Exception
	{
		out.write(line + "\n");
		out.flush();
	}

	@After
	public void stop() throws Exception
	{
		connection.close();
		server.destroy();
		// Waiting ensures the server is gone before the next test starts another.
		server.waitFor();
	}

	@Test
	public void startTakesALaterPortWhen5000IsHeldAndQuitEndsWithStatusZero() throws Exception
	{
		// Port 5000 stays taken while the server starts, so it must bind a higher port.
		try(ServerSocket held = new ServerSocket(5000, 1, InetAddress.getLoopbackAddress()))
		{
			assertTrue(connect() > 5000);
		}
		send("!quit");
		assertEquals("Exiting.", in.readLine());
		assertEquals(0, server.waitFor());
	}

	@Test
	public void loadAnswersLoadedAndAnUnknownNameAnswersNothing() throws Exception
	{
		connect();
		// The unknown name sends no reply, so the one line read answers the second load.
		send("!load_grammar klingon");
		send("!load_grammar portuguese");
		assertEquals("loaded.", in.readLine());
	}

	@Test
	public void parseAnswersAnEmptyLineBeforeAGrammarThenTheTreeOfTheWords() throws Exception
	{
		connect();
		send("I like the café .");
		// Before any grammar is loaded, a sentence gets just an empty line.
		assertEquals("", in.readLine());
		send("!load_grammar english");
		assertEquals("loaded.", in.readLine());
		send("I like the café .");
		StringBuilder tree = new StringBuilder();
		// The tree spans lines up to an empty one, and they are joined without separators.
		for(String line = in.readLine(); !line.isEmpty(); line = in.readLine())
		{
			tree.append(line);
		}
		assertTrue(tree.toString(), tree.toString().contains("(NN café)"));
	}
}
