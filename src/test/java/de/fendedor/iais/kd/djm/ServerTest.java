/*
 * checks request parsing, file transfer and shutdown against one server process shared by all
 * tests, with test files written to a per-test temporary directory. The stop test starts its own
 * server on the default port, so the shared one keeps running.
 */
package de.fendedor.iais.kd.djm;

import static de.fendedor.iais.kd.djm.TestServer.doc;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {

	static TestServer server;

	@TempDir
	Path tmp;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer(TestServer.freePort());
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	private Path file(String name, int size) throws IOException {
		byte[] data = new byte[size];
		// seeding with the size makes the contents repeatable: file("b.txt", 7) always holds the
		// same seven bytes.
		new Random(size).nextBytes(data);
		return Files.write(tmp.resolve(name), data);
	}

	@Test
	void requestThatIsNoXmlOrNamesNoUserIsRefused() throws Exception {
		assertTrue(server.request("no xml at all\n").startsWith("Error: "));
		assertTrue(server.request("<performDocument><mode>getJobs</mode>").startsWith("Error: "));
		assertTrue(server.request(doc("username", "ann", "mode", "noSuchMode")).startsWith("Error: "));
		assertEquals("<username> not specified\n", server.request(doc("mode", "getJobs")));
	}

	@Test
	void getJobsOfUserWithoutJobsAnswersEmptyLine() throws Exception {
		// a user with no jobs gets just an empty line.
		assertEquals("\n", server.request(doc("username", "nobody", "mode", "getJobs")));
	}

	@Test
	void uploadFilesStoresEachFileInRemoteDirUnderHome() throws Exception {
		ArrayList<InputFile> files = new ArrayList<InputFile>();
		// each inputFile element carries the text convertToString gives for the file; the server
		// stores the files under the home directory, in a relative remoteDir made unique with
		// nanoTime.
		String request = "<?xml version=\"1.0\"?>\n<performDocument><username>ann</username><mode>uploadFiles</mode>";
		for (Path path : new Path[] { file("a.bin", 2500), file("b.txt", 7) }) {
			InputFile inputFile = new InputFile(path.toString(), (int) Files.size(path));
			files.add(inputFile);
			request += "<inputFile>" + inputFile.convertToString() + "</inputFile>";
		}
		String remoteDir = "djm-upload-" + System.nanoTime();
		Path target = Path.of(System.getProperty("user.home"), remoteDir);
		request += "<remoteDir>" + remoteDir + "</remoteDir></performDocument>";
		try (Socket socket = server.connect(request)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			assertEquals("ok\n", "" + in.readChar() + in.readChar() + in.readChar());
			FileTransfer.uploadFiles(new DataOutputStream(socket.getOutputStream()), files, "ann");
			for (InputFile file : files) {
				Path stored = target.resolve(new File(file.getFilename()).getName());
				// the server may still be writing, so each file is polled for up to 5 s until it
				// reaches its declared size.
				for (int i = 0; i < 50 && (!Files.exists(stored) || Files.size(stored) < file.getSize()); i++)
					Thread.sleep(100);
				assertArrayEquals(Files.readAllBytes(Path.of(file.getFilename())), Files.readAllBytes(stored));
			}
			// a file that cannot be stored ends the upload, so that no later file gets its bytes
			Files.delete(target.resolve("a.bin"));
			Files.createDirectory(target.resolve("a.bin"));
			// sends the raw bytes of both files without waiting for ok; a.bin is now a directory,
			// so storing it fails and b.txt must keep the bytes of the first upload rather than
			// any of a.bin's.
			try (Socket failing = server.connect(request)) {
				for (InputFile file : files)
					failing.getOutputStream().write(Files.readAllBytes(Path.of(file.getFilename())));
				failing.shutdownOutput();
				// reading to the end may hit a reset when the server ends the upload early, which
				// the empty catch accepts.
				TestServer.read(failing.getInputStream());
			} catch (SocketException reset) {
			}
			assertArrayEquals(Files.readAllBytes(tmp.resolve("b.txt")), Files.readAllBytes(target.resolve("b.txt")));
		} finally {
			try (var paths = Files.walk(target)) {
				// reverse order lists children before their parents, so each directory is empty
				// when deleted.
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	@Test
	void downloadFilesSendsSizesThenEachFile() throws Exception {
		Path[] served = { file("c.bin", 3000), file("d.txt", 12) };
		ArrayList<InputFile> files = new ArrayList<InputFile>();
		for (Path path : served)
			files.add(new InputFile(path.toString()));
		try (Socket socket = server.connect(doc("username", "ann", "mode", "downloadFiles",
				"inputFile", served[0].toString(), "inputFile", served[1].toString()))) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// the server first sends the sizes, which receiveSizesAndSave stores in the returned
			// list; the file bytes follow in the same order.
			files = FileTransfer.receiveSizesAndSave(in, files);
			assertEquals(3000, files.get(0).getSize());
			FileTransfer.downloadFilesTo(files, tmp.resolve("got").toString(), in);
		}
		for (Path path : served)
			assertArrayEquals(Files.readAllBytes(path), Files.readAllBytes(tmp.resolve("got").resolve(path.getFileName())));
	}

	@Test
	void stopClosesTheDefaultPortAndEndsTheServer() throws Exception {
		// null omits the port argument, so the server must listen on 4444; a stop request gets an
		// empty reply, the process exits with 0 and its log shows no exception.
		try (TestServer defaultServer = new TestServer(null)) {
			assertEquals("", defaultServer.request(doc("username", "ann", "mode", "stop")));
			assertTrue(defaultServer.process.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, defaultServer.process.exitValue());
			assertFalse(Files.readString(defaultServer.log.toPath()).contains("Exception"));
		}
	}
}
