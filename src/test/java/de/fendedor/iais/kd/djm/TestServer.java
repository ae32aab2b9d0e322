package de.fendedor.iais.kd.djm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * runs ServerStartup in its own process, as the README starts it, and talks to it over sockets
 */
class TestServer implements AutoCloseable {

	Process process;
	final int port;
	final File log;

	/** starts the server and waits until it logs that it listens; retries while another process holds the port */
	TestServer(Integer port) throws Exception {
		this.port = port != null ? port : 4444;
		log = File.createTempFile("djm-server", ".log");
		List<String> command = new ArrayList<String>(List.of(
				java(), "-cp", System.getProperty("java.class.path"), ServerStartup.class.getName()));
		if (port != null)
			command.add(port.toString());
		for (int attempt = 0; attempt < 60; attempt++) {
			process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
			while (process.isAlive()) {
				if (Files.readString(log.toPath()).contains("server listening on port " + this.port))
					return;
				Thread.sleep(100);
			}
			Thread.sleep(1000);
		}
		throw new IOException("server did not start on port " + this.port + ": " + Files.readString(log.toPath()));
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static String java() {
		return System.getProperty("java.home") + "/bin/java";
	}

	/** sends one request and returns all that the server answers before it closes the connection */
	String request(String request) throws IOException {
		try (Socket socket = connect(request)) {
			socket.shutdownOutput();
			return read(socket.getInputStream());
		}
	}

	Socket connect(String request) throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(120000);
		socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().flush();
		return socket;
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		in.transferTo(reply);
		return reply.toString(StandardCharsets.UTF_8);
	}

	static String doc(String... elements) {
		StringBuilder doc = new StringBuilder("<performDocument>");
		for (int i = 0; i < elements.length; i += 2)
			doc.append('<').append(elements[i]).append('>').append(elements[i + 1]).append("</").append(elements[i]).append('>');
		return doc.append("</performDocument>").toString();
	}

	@Override
	public void close() {
		process.destroy();
	}
}
