/*
 * keeps the server's shared state in static fields: the listening socket, the shutdown flag, the
 * SSH connections, the job table, each user's list of job IDs and the ID counter. startup binds
 * the port and hands control to the client connection loop; a SocketException from that loop ends
 * startup quietly only when shutdown was set beforehand, otherwise it propagates to the caller.
 */
package de.fendedor.iais.kd.djm;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class DistributedJobManagement {

	private static Logger logger		= Logger.getLogger(DistributedJobManagement.class);

	public static ServerSocket serverSocket;
	public static volatile boolean shutdown = false;
	public static ConcurrentHashMap<String, SSHClient> sshConnections = new ConcurrentHashMap<String, SSHClient>();
	public static ConcurrentHashMap<Integer, JobDescription> jobs = new ConcurrentHashMap<Integer, JobDescription>();
	public static HashMap<String, ArrayList<Integer>> userJobs = new HashMap<String, ArrayList<Integer>>();

	private static int lastID = 0;

	/**
	 * opens the server socket on the given port and serves clients
	 * until a stop request closes it
	 * @throws IOException
	 */
	public void startup(int port) throws IOException {
		serverSocket = new ServerSocket(port);
		logger.info("server listening on port " + port);
		try {
			new ClientConnectionManager().waitForClientConnections();
		} catch (SocketException e) {
			if (!shutdown)
				throw e;
		}
		logger.info("server stopped");
	}

	/**
	 * synchronized so that concurrent clients never get the same ID; the first call returns 1.
	 */
	public static synchronized int getNewID() {
		return ++lastID;
	}
}
