/*
 * Tests FtpClient against an in-process Apache FtpServer that listens on the loopback address, is
 * started once for the class and is stopped after all tests. The server's SYST, RETR and STOR
 * commands are replaced so tests can see a host that claims to run MVS, a transfer reported as
 * failed after its data went through, and a first download that stalls. Two users share one
 * temporary home directory, so tests check server-side effects by reading that directory and
 * client-side effects by reading the per-test local directory. The stall counter is static and
 * shared by all tests.
 */
package bellano.ftp;

import static org.junit.jupiter.api.Assertions.*;

import bellano.util.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.RETR;
import org.apache.ftpserver.command.impl.STOR;
import org.apache.ftpserver.ftplet.DataConnection;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpClientTest {

	/**
	 * The faked lost.txt download also sends this text, so comparing files with it checks whole
	 * transfers.
	 */
	private static final byte[] TEXT = "bellano transfer test 0123456789".getBytes();

	/**
	 * Static, so it is created once and is the server home of both users; files one test writes
	 * there stay visible to the others.
	 */
	@TempDir
	static Path home;
	/**
	 * A fresh directory for each test, used as the client's local directory.
	 */
	@TempDir
	Path local;

	private static FtpServer server;
	/**
	 * Set only after the server has started, because the listener asks for port 0 and the real
	 * port is chosen when it binds.
	 */
	private static int port;
	/**
	 * Counts cut.txt requests across all tests, so only the first one ever stalls.
	 */
	private static int cuts;

	// The user "mvs" is told by SYST that the host runs MVS.
	@BeforeAll
	static void startServer() throws Exception {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(0);
		Listener listener = listenerFactory.createListener();
		serverFactory.addListener("default", listener);
		CommandFactoryFactory commands = new CommandFactoryFactory();
		// Replies 215 with a text that the client is expected to turn into a systemType of "MVS"
		// for the user mvs.
		Command syst = (session, context, request) -> {
			session.resetState();
			// Reads the logged-in user, so SYST must come after login.
			boolean mvs = session.getUser().getName().equals("mvs");
			session.write(new DefaultFtpReply(215, mvs ? "MVS is the operating system of this server" : "UNIX Type: L8"));
		};
		commands.addCommand("SYST", syst);
		// The wrappers hand every other file name to the real command unchanged.
		commands.addCommand("RETR", failing(new RETR()));
		commands.addCommand("STOR", failing(new STOR()));
		serverFactory.setCommandFactory(commands.createCommandFactory());
		for (String name : new String[] { "tester", "mvs" }) {
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setPassword("secret");
			user.setHomeDirectory(home.toString());
			// Write permission lets both users create and remove directories and store and delete
			// files in the home directory.
			user.setAuthorities(Collections.singletonList(new WritePermission()));
			serverFactory.getUserManager().save(user);
		}
		server = serverFactory.createServer();
		server.start();
		port = listener.getPort();
	}

	// The real command, except that "lost.txt" goes through the data connection whole and is then
	// reported as failed, and that the first "cut.txt" sends nothing for 2 s, past a 1 s timeout.
	private static Command failing(Command real) {
		return (session, context, request) -> {
			String name = request.getArgument();
			// Because of the short circuit, cuts only grows for cut.txt: the first request sees 0
			// and stalls, leaving 1, and every later one runs the real command.
			boolean cut = name.equals("cut.txt") && cuts++ == 0;
			if (!cut && !name.equals("lost.txt")) {
				real.execute(session, context, request);
				return;
			}
			session.write(new DefaultFtpReply(150, "Opening the data connection"));
			try {
				// Opens whichever active or passive data connection the client prepared.
				DataConnection data = session.getDataConnection().openConnection();
				// Sends no data for 2 s, so a client with a 1 s timeout gives up and has to
				// request the file again.
				if (cut)
					Thread.sleep(2000);
				else if (request.getCommand().equals("STOR"))
					data.transferFromClient(session.getFtpletSession(), OutputStream.nullOutputStream());
				else
					data.transferToClient(session.getFtpletSession(), new String(TEXT));
			} catch (Exception e) {
				// Command.execute can only throw IOException or FtpException, so the sleep's
				// InterruptedException and any transfer error are wrapped.
				throw new IOException(e);
			}
			// The data connection is closed before the 451 reply, so the client has all of the
			// data before it learns of the failure.
			session.getDataConnection().closeDataConnection();
			session.write(new DefaultFtpReply(451, "The transfer failed"));
		};
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	private FtpClient login(String user) throws Exception {
		return login(new FtpClient(), user);
	}

	private FtpClient login(FtpClient client, String user) throws Exception {
		// Long enough for ordinary transfers; only the stall test lowers it.
		client.timeout = 10000;
		client.connect("127.0.0.1", port);
		client.login(user, "secret");
		// Set after login, so downloads land in this test's directory.
		client.changeLocalDirectory(local.toString());
		return client;
	}

	@Test
	void connectsLogsInAndDisconnects() throws Exception {
		FtpClient client = login("tester");
		assertEquals(2, client.state);
		client.disconnect();
		// After disconnect, calls fail with a state error before anything is sent.
		FtpException notConnected = assertThrows(FtpStateException.class, () -> client.makeDirectory("x"));
		assertEquals("Not connected.", notConnected.getMessage());
	}

	@Test
	void refusesAWrongPasswordAndCallsBeforeLogin() throws Exception {
		FtpClient client = new FtpClient();
		client.connect("127.0.0.1", port);
		FtpException wrong = assertThrows(FtpException.class, () -> client.login("tester", "wrong"));
		// The message is the client's text followed by the server's 530 reply.
		assertTrue(wrong.getMessage().startsWith("The password of the user tester was rejected. 530"), wrong.getMessage());

		assertEquals("Not logged in.", assertThrows(FtpStateException.class, () -> client.deleteFile("x")).getMessage());
		// With this bundle the same state failure uses the bundle's text instead of the default
		// message.
		client.setResManager(new ResourceManager("bellano.ftp.testmessages"));
		assertEquals("Log in before this call.", assertThrows(FtpStateException.class, () -> client.makeDirectory("x")).getMessage());
		client.disconnect();
	}

	@Test
	void managesRemoteDirectoriesAndFiles() throws Exception {
		FtpClient client = login("tester");
		client.makeDirectory("docs");
		assertTrue(Files.isDirectory(home.resolve("docs")));
		client.changeWorkingDirectory("docs");
		// remoteDir holds the server's path after the change.
		assertEquals("/docs", client.remoteDir);
		Files.write(home.resolve("docs/old.txt"), TEXT);
		client.deleteFile("old.txt");
		assertFalse(Files.exists(home.resolve("docs/old.txt")));
		client.changeWorkingDirectory("/");
		client.removeDirectory("docs");
		assertFalse(Files.exists(home.resolve("docs")));

		// A second removal fails, and the server's 550 reply is appended to the message.
		FtpException missing = assertThrows(FtpException.class, () -> client.removeDirectory("docs"));
		assertTrue(missing.getMessage().startsWith("Cannot remove the directory docs. 550"), missing.getMessage());
		client.disconnect();
	}

	@Test
	void transfersFilesInActiveAndPassiveMode() throws Exception {
		Files.write(local.resolve("up.txt"), TEXT);
		Files.write(home.resolve("cut.txt"), TEXT);
		for (boolean passive : new boolean[] { false, true }) {
			List<ServerSocket> listening = new ArrayList<>();
			// Records every server socket opened for a PORT command, so the test can later check
			// that each was closed.
			FtpClient client = new FtpClient() {
				protected void sendPortCommand(ServerSocket socket) throws FtpException {
					listening.add(socket);
					super.sendPortCommand(socket);
				}
			};
			client.setPassiveMode(passive);
			login(client, "tester");
			client.uploadFile("up.txt");
			client.uploadFileTo("up.txt", "other" + passive + ".txt");
			assertArrayEquals(TEXT, Files.readAllBytes(home.resolve("up.txt")));
			assertArrayEquals(TEXT, Files.readAllBytes(home.resolve("other" + passive + ".txt")));

			// Longer than the remote file, so the exact comparison below shows the download
			// replaces the whole file instead of overwriting only its start.
			Files.write(local.resolve("copy" + passive + ".txt"), "an older local file, longer than the remote one".getBytes());
			client.downloadFile("other" + passive + ".txt");
			client.downloadFileTo("up.txt", "copy" + passive + ".txt");
			assertArrayEquals(TEXT, Files.readAllBytes(local.resolve("other" + passive + ".txt")));
			assertArrayEquals(TEXT, Files.readAllBytes(local.resolve("copy" + passive + ".txt")));

			// a failure the server reports once the data is through fails the transfer
			FtpException lost = assertThrows(FtpException.class, () -> client.downloadFile("lost.txt"));
			// The full server reply is appended to the client's text even though all the data
			// arrived.
			assertEquals("The download of lost.txt failed. 451 The transfer failed", lost.getMessage());
			lost = assertThrows(FtpException.class, () -> client.uploadFileTo("up.txt", "lost.txt"));
			assertEquals("The upload of up.txt failed. 451 The transfer failed", lost.getMessage());
			// Failed transfers must leave the mode as it was set.
			assertEquals(passive, client.passiveMode);
			for (ServerSocket socket : listening)
				assertTrue(socket.isClosed());

			if (passive) {
				// a stalled download is fetched again once
				client.timeout = 1000;
				client.downloadFile("cut.txt");
				assertArrayEquals(TEXT, Files.readAllBytes(local.resolve("cut.txt")));
				// The first attempt times out after 1 s; the second gets the real RETR because
				// cuts is now nonzero.
				assertEquals(1, client.retryCount);
			} else {
				// a local file that cannot be written fails the download
				client.changeLocalDirectory("/dev");
				assertThrows(FtpException.class, () -> client.downloadFileTo("up.txt", "full"));
			}
			client.disconnect();
		}
	}

	@Test
	void keepsDownloadsInTheLocalDirectory() throws Exception {
		FtpClient client = new FtpClient();
		client.changeLocalDirectory(local.toString());
		// The client was never connected, yet the error names the download and not "Not
		// connected.", so the path check comes first.
		FtpException outside = assertThrows(FtpException.class, () -> client.downloadFile(".." + File.separator + "x"));
		assertEquals("The download of .." + File.separator + "x failed.", outside.getMessage());

		Files.createDirectory(local.resolve("sub"));
		// A relative name is resolved against the current local directory, and ".." is normalised
		// back to the parent.
		client.changeLocalDirectory("sub");
		assertEquals(local.resolve("sub").toString(), client.getLocalDir());
		client.changeLocalDirectory("..");
		assertEquals(local.toString(), client.getLocalDir());
	}

	@Test
	void translatesEbcdicForAnMvsHostAndSwitchesBackToAscii() throws Exception {
		byte[] ebcdic = { (byte) 0xC8, (byte) 0xC5, (byte) 0xD3, (byte) 0xD3, (byte) 0xD6 };
		Files.write(home.resolve("mvs.txt"), ebcdic);
		Files.write(local.resolve("hello.txt"), "HELLO".getBytes());
		FtpClient client = login("mvs");
		// Set from the SYST reply during login.
		assertEquals("MVS", client.systemType);

		client.downloadFileTo("mvs.txt", "ascii.txt");
		assertArrayEquals("HELLO".getBytes(), Files.readAllBytes(local.resolve("ascii.txt")));
		// transferType is 1 after every transfer here, whether a download, an upload or a passive
		// download.
		assertEquals(1, client.transferType);

		client.uploadFileTo("hello.txt", "hello.txt");
		// The upload is expected to store the same bytes as the remote file, so the translation
		// works in both directions.
		assertArrayEquals(ebcdic, Files.readAllBytes(home.resolve("hello.txt")));
		assertEquals(1, client.transferType);

		client.setPassiveMode(true);
		client.downloadFileTo("mvs.txt", "passive.txt");
		assertEquals(1, client.transferType);
		client.disconnect();
	}
}
