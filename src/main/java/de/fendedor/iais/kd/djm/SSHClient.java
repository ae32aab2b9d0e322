/*
 * wraps one SSH connection to an execution host. connect must run before send; it opens and
 * authenticates the connection but only logs failures, so callers are not told whether it
 * succeeded. Each send opens its own session on the shared connection and closes it afterwards.
 */
package de.fendedor.iais.kd.djm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;
import com.trilead.ssh2.StreamGobbler;

/**
 * a connection to an execution host, authenticated with a private key,
 * that runs one command per session
 */
public class SSHClient {

	private static Logger logger		= Logger.getLogger(SSHClient.class);

	private String ip;
	private String username;
	private String keyFile;
	private Connection connection;

	public SSHClient(String ip, String username, String keyFile) {
		this.ip = ip;
		this.username = username;
		this.keyFile = keyFile;
		this.connection = new Connection(ip);
	}

	public void connect() {
		try {
			connection.connect();
			if (!connection.authenticateWithPublicKey(username, new File(keyFile), null))
				logger.error("authentication of " + username + "@" + ip + " with key " + keyFile + " failed");
		} catch (IOException e) {
			logger.error("cannot connect to " + username + "@" + ip + ": " + e.getMessage());
		}
	}

	/**
	 * runs the command and returns its stdout, each line ending in \n,
	 * followed by its stderr behind "Error: "
	 */
	public String send(String command) throws IOException {
		Session session = connection.openSession();
		try {
			session.execCommand(command);
			// the gobblers read each stream in the background, so draining stdout first cannot
			// stall while the command blocks on a full stderr buffer.
			InputStream stdout = new StreamGobbler(session.getStdout());
			InputStream stderr = new StreamGobbler(session.getStderr());
			String result = readLines(stdout);
			String error = readLines(stderr);
			// for stdout a and stderr b the result is "a\nError: b\n"; an empty stderr adds
			// nothing.
			if (error.length() > 0)
				result += "Error: " + error;
			return result;
		} finally {
			// closes only the session; the connection stays open for the next command.
			session.close();
		}
	}

	private String readLines(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder lines = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null)
			lines.append(line).append("\n");
		return lines.toString();
	}

	public Connection getConnection() {
		return this.connection;
	}
}
