package bellano.ftp;

import static org.junit.jupiter.api.Assertions.*;

import bellano.util.ResourceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.command.CommandFactoryFactory;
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

	private static final byte[] TEXT = "bellano transfer test 0123456789".getBytes();

	@TempDir
	static Path home;
	@TempDir
	Path local;

	private static FtpServer server;
	private static int port;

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
		Command syst = (session, context, request) -> {
			session.resetState();
			boolean mvs = session.getUser().getName().equals("mvs");
			session.write(new DefaultFtpReply(215, mvs ? "MVS is the operating system of this server" : "UNIX Type: L8"));
		};
		commands.addCommand("SYST", syst);
		serverFactory.setCommandFactory(commands.createCommandFactory());
		for (String name : new String[] { "tester", "mvs" }) {
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setPassword("secret");
			user.setHomeDirectory(home.toString());
			user.setAuthorities(Collections.singletonList(new WritePermission()));
			serverFactory.getUserManager().save(user);
		}
		server = serverFactory.createServer();
		server.start();
		port = listener.getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	private FtpClient login(String user) throws Exception {
		FtpClient client = new FtpClient();
		client.timeout = 10000;
		client.connect("127.0.0.1", port);
		client.login(user, "secret");
		client.changeLocalDirectory(local.toString());
		return client;
	}

	@Test
	void connectsLogsInAndDisconnects() throws Exception {
		FtpClient client = login("tester");
		assertEquals(2, client.state);
		client.disconnect();
		FtpException notConnected = assertThrows(FtpStateException.class, () -> client.makeDirectory("x"));
		assertEquals("Not connected.", notConnected.getMessage());
	}

	@Test
	void refusesAWrongPasswordAndCallsBeforeLogin() throws Exception {
		FtpClient client = new FtpClient();
		client.connect("127.0.0.1", port);
		FtpException wrong = assertThrows(FtpException.class, () -> client.login("tester", "wrong"));
		assertTrue(wrong.getMessage().startsWith("The password of the user tester was rejected. 530"), wrong.getMessage());

		assertEquals("Not logged in.", assertThrows(FtpStateException.class, () -> client.deleteFile("x")).getMessage());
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
		assertEquals("/docs", client.remoteDir);
		Files.write(home.resolve("docs/old.txt"), TEXT);
		client.deleteFile("old.txt");
		assertFalse(Files.exists(home.resolve("docs/old.txt")));
		client.changeWorkingDirectory("/");
		client.removeDirectory("docs");
		assertFalse(Files.exists(home.resolve("docs")));

		FtpException missing = assertThrows(FtpException.class, () -> client.removeDirectory("docs"));
		assertTrue(missing.getMessage().startsWith("Cannot remove the directory docs. 550"), missing.getMessage());
		client.disconnect();
	}

	@Test
	void transfersFilesInActiveAndPassiveMode() throws Exception {
		Files.write(local.resolve("up.txt"), TEXT);
		for (boolean passive : new boolean[] { false, true }) {
			FtpClient client = login("tester");
			client.setPassiveMode(passive);
			client.uploadFile("up.txt");
			client.uploadFileTo("up.txt", "other" + passive + ".txt");
			assertArrayEquals(TEXT, Files.readAllBytes(home.resolve("up.txt")));
			assertArrayEquals(TEXT, Files.readAllBytes(home.resolve("other" + passive + ".txt")));

			Files.write(local.resolve("copy" + passive + ".txt"), "an older local file, longer than the remote one".getBytes());
			client.downloadFile("other" + passive + ".txt");
			client.downloadFileTo("up.txt", "copy" + passive + ".txt");
			assertArrayEquals(TEXT, Files.readAllBytes(local.resolve("other" + passive + ".txt")));
			assertArrayEquals(TEXT, Files.readAllBytes(local.resolve("copy" + passive + ".txt")));
			client.disconnect();
		}
	}

	@Test
	void keepsDownloadsInTheLocalDirectory() throws Exception {
		FtpClient client = new FtpClient();
		client.changeLocalDirectory(local.toString());
		FtpException outside = assertThrows(FtpException.class, () -> client.downloadFile(".." + File.separator + "x"));
		assertEquals("The download of .." + File.separator + "x failed.", outside.getMessage());

		Files.createDirectory(local.resolve("sub"));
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
		assertEquals("MVS", client.systemType);

		client.downloadFileTo("mvs.txt", "ascii.txt");
		assertArrayEquals("HELLO".getBytes(), Files.readAllBytes(local.resolve("ascii.txt")));
		assertEquals(1, client.transferType);

		client.uploadFileTo("hello.txt", "hello.txt");
		assertArrayEquals(ebcdic, Files.readAllBytes(home.resolve("hello.txt")));
		assertEquals(1, client.transferType);

		client.setPassiveMode(true);
		client.downloadFileTo("mvs.txt", "passive.txt");
		assertEquals(1, client.transferType);
		client.disconnect();
	}
}
