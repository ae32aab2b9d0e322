package de.fendedor.iais.kd.djm;

import static de.fendedor.iais.kd.djm.TestServer.doc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * jobs on the SSH execution host that stubs/ssh-host starts at 127.0.0.1
 */
class RemoteJobsTest {

	/**
	 * the local login, so SSH logins and job ownership both use the user running the tests.
	 */
	static final String USER = System.getProperty("user.name");

	TestServer server;

	@TempDir
	Path dir;

	@BeforeEach
	void start() throws Exception {
		server = new TestServer(TestServer.freePort());
		Files.writeString(dir.resolve("in.txt"), "12345");
	}

	@AfterEach
	void stop() {
		server.close();
	}

	/**
	 * splits the command at its first space into executable and arguments, so it must contain one.
	 * Extra element pairs are spliced in before the closing root tag: job("execFile", "/bin/cp
	 * in.txt out.txt", "block", "true") sends executable /bin/cp, arguments "in.txt out.txt" and a
	 * trailing block element.
	 */
	private String job(String mode, String command, String... more) {
		String[] split = command.split(" ", 2);
		String request = doc("username", USER, "mode", mode, "execIp", "127.0.0.1", "executable", split[0],
				"arguments", split[1], "remoteDir", dir.toString(), "outputFile", "out.txt");
		return request.replace("</performDocument>", doc(more).replace("<performDocument>", ""));
	}

	private String ask(String mode, int id) throws Exception {
		return ask(USER, mode, id);
	}

	private String ask(String user, String mode, int id) throws Exception {
		return server.request(doc("username", user, "mode", mode, "id", "" + id));
	}

	private int submit(String request) throws Exception {
		String reply = server.request(request);
		// an asynchronous submit answers nothing but the job ID and a newline.
		assertTrue(reply.matches("\\d+\n"), reply);
		return Integer.parseInt(reply.trim());
	}

	/**
	 * polls every 100 ms for up to 600 tries, about a minute, and returns the last reply even if
	 * the condition never held, so the following assertion shows what the server said.
	 */
	private String await(int id, Predicate<String> until) throws Exception {
		String reply = "";
		for (int i = 0; i < 600 && !until.test(reply); i++) {
			Thread.sleep(100);
			reply = ask("checkResult", id);
		}
		return reply;
	}

	private String done(int id) {
		// the result line is host:path:size:id; the size 5 is the length of the five bytes in the
		// file.
		return "job done\n127.0.0.1:" + dir + "/out.txt:5:" + id + "\n";
	}

	private static boolean running(String command) {
		// compares each /proc cmdline, with its NUL separators turned into spaces, to the command;
		// processes whose cmdline cannot be read count as no match.
		return ProcessHandle.allProcesses().anyMatch(process -> {
			try {
				return Files.readString(Path.of("/proc/" + process.pid() + "/cmdline")).replace('\0', ' ').trim().equals(command);
			} catch (IOException e) {
				return false;
			}
		});
	}

	private static void awaitRunning(String command, boolean running) throws InterruptedException {
		// waits up to about 20 s for the state to change before asserting it.
		for (int i = 0; i < 200 && running(command) != running; i++)
			Thread.sleep(100);
		assertEquals(running, running(command), command);
	}

	private long serverSshConnections() throws IOException {
		Process ss = new ProcessBuilder("ss", "-Htnp", "state", "established", "dport", "=", ":22").start();
		// ss -p tags each socket with pid=N, and the trailing comma keeps pid 12, for example,
		// from matching pid 123.
		return TestServer.read(ss.getInputStream()).lines().filter(line -> line.contains("pid=" + server.process.pid() + ",")).count();
	}

	@Test
	void blockingExecFileAnswersIdThenOutputFilesAndKeepsItsSshConnection() throws Exception {
		String reply = server.request(job("execFile", "/bin/cp in.txt out.txt", "block", "true"));
		assertTrue(reply.matches("\\d+\nout.txt\n"), reply);
		assertEquals("12345", Files.readString(dir.resolve("out.txt")));
		server.request(job("execFile", "/bin/cp in.txt out.txt", "block", "true"));
		// the second blocking job must reuse the first job's connection to the host, so only one
		// is open.
		assertEquals(1, serverSshConnections());
	}

	@Test
	void execFileWaitsForItsInputFileToBeUploaded() throws Exception {
		Path upload = Files.createDirectory(dir.resolve("client")).resolve("in.txt");
		Files.writeString(upload, "abcde");
		Files.delete(dir.resolve("in.txt"));
		// the name:size form declares a five-byte input file that does not exist yet, so the job
		// must wait: checkResult still answers empty 1.5 s later.
		int id = submit(job("execFile", "/bin/cp in.txt out.txt", "inputFile", "in.txt:5"));
		Thread.sleep(1500);
		assertEquals("", ask("checkResult", id));

		ArrayList<InputFile> files = new ArrayList<InputFile>();
		files.add(new InputFile(upload.toString(), 5));
		try (Socket socket = server.connect(doc("username", USER, "mode", "uploadFiles",
				"inputFile", files.get(0).convertToString(), "remoteDir", dir.toString()))) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// readChar reads two bytes per char, so the ok line arrives as three two-byte chars.
			assertEquals("ok\n", "" + in.readChar() + in.readChar() + in.readChar());
			FileTransfer.uploadFiles(new DataOutputStream(socket.getOutputStream()), files, USER);
		}
		assertEquals(done(id), await(id, reply -> reply.startsWith("job done")));
		assertEquals("abcde", Files.readString(dir.resolve("out.txt")));
	}

	@Test
	void failingCommandIsReportedToItsOwnerOnly() throws Exception {
		String reply = server.request(job("execFile", "/bin/ls missing.txt", "block", "true"));
		int id = Integer.parseInt(reply.split("\n")[0]);
		// the text SSHClient.send builds from stderr; the blocking reply shows it with its newline
		// turned into a space, and another user is refused.
		String error = "Error: /bin/ls: cannot access 'missing.txt': No such file or directory\n";
		assertEquals(id + "\nJob had an error: " + error.replace("\n", " ") + "\n", reply);
		assertEquals("you are not the owner of this job, aborting\n", ask("mallory", "checkResult", id));
		assertEquals("Job had Error: " + error + " Job ID: " + id + "\n", server.request(doc("username", USER, "mode", "checkAllResults")));
		assertEquals("ERROR: Job had an error : " + error + "\n", ask("checkResult", id));
	}

	@Test
	void jobTablesListTheUsersJobsUntilDeleted() throws Exception {
		int id = Integer.parseInt(server.request(job("execFile", "/bin/cp in.txt out.txt", "block", "true", "localVar", "first")).split("\n")[0]);
		assertEquals(id + " first\n", server.request(doc("username", USER, "mode", "getJobs")));
		assertEquals(done(id).substring("job done\n".length()), server.request(doc("username", USER, "mode", "checkAllResults")));
		assertEquals("no job found\n", ask("checkResult", id + 1));

		// a delete by another user leaves the job listed; the owner's delete forgets it but leaves
		// its output file.
		ask("mallory", "deleteJob", id);
		assertEquals(id + " first\n", server.request(doc("username", USER, "mode", "getJobs")));
		ask("deleteJob", id);
		assertEquals("no job found\n", ask("checkResult", id));
		assertTrue(Files.exists(dir.resolve("out.txt")));
	}

	@ParameterizedTest
	@ValueSource(strings = { "execCondorJob", "execGlobusJob" })
	void condorAndGlobusJobsRunThroughTheirCommands(String mode) throws Exception {
		int id = submit(job(mode, "/bin/cp in.txt out.txt"));
		assertEquals(done(id), await(id, reply -> reply.startsWith("job done")));

		int failing = submit(job(mode, "/bin/ls missing.txt"));
		assertEquals("ERROR: Job had an error : /bin/ls: cannot access 'missing.txt': No such file or directory\n\n",
				await(failing, reply -> reply.startsWith("ERROR")));
	}

	@Test
	void deleteFilesRemovesTheJobsFilesAndForgetsIt() throws Exception {
		// inputFile, outputFile and toDelete name all three files in the directory, so after
		// deleteFiles it must be empty.
		int id = submit(job("execCondorJob", "/bin/cp in.txt out.txt", "inputFile", "in.txt", "toDelete", "extra.txt"));
		Files.writeString(dir.resolve("extra.txt"), "x");
		await(id, reply -> reply.startsWith("job done"));
		ask("deleteFiles", id);
		try (var files = Files.list(dir)) {
			assertEquals(0, files.count());
		}
		assertEquals("no job found\n", ask("checkResult", id));
	}

	@ParameterizedTest
	@ValueSource(strings = { "execCondorJob", "execGlobusJob" })
	void stopJobEndsTheRunningJobAndForgetsIt(String mode) throws Exception {
		// a sleep length derived from the mode and this process's ID makes the command line
		// unlikely to match other sleep processes, including the other parameter's run.
		String command = "/bin/sleep " + (1000 + (mode.hashCode() + ProcessHandle.current().pid()) % 1000);
		int id = submit(job(mode, command));
		await(id, reply -> reply.equals("submitted\n"));
		awaitRunning(command, true);
		// another user's stopJob must leave the job submitted.
		ask("mallory", "stopJob", id);
		assertEquals("submitted\n", ask("checkResult", id));
		ask("stopJob", id);
		awaitRunning(command, false);
		assertEquals("no job found\n", ask("checkResult", id));
	}

	@Test
	void restartJobRunsTheCondorJobAgainUnderItsId() throws Exception {
		int id = submit(job("execCondorJob", "/bin/cp in.txt out.txt"));
		await(id, reply -> reply.startsWith("job done"));
		Files.delete(dir.resolve("out.txt"));
		// restartJob answers the same ID and runs the job again, recreating the deleted output.
		assertEquals(id + "\n", ask("restartJob", id));
		assertEquals(done(id), await(id, reply -> reply.startsWith("job done")));
		assertTrue(Files.exists(dir.resolve("out.txt")));
	}

	@Test
	void restartForgetsAllJobs() throws Exception {
		int id = Integer.parseInt(server.request(job("execFile", "/bin/cp in.txt out.txt", "block", "true")).split("\n")[0]);
		// restart answers nothing and empties the job table, so the earlier ID is gone from
		// checkResult and getJobs.
		assertEquals("", server.request(doc("username", USER, "mode", "restart")));
		assertEquals("no job found\n", ask("checkResult", id));
		assertFalse(server.request(doc("username", USER, "mode", "getJobs")).contains(id + " "));
	}
}
