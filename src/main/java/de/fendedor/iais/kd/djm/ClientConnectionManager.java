package de.fendedor.iais.kd.djm;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

public class ClientConnectionManager {

	private static Logger logger		= Logger.getLogger(ClientConnectionManager.class);
	
	/**
	 * waits for clients to connect
	 * if a client is connected it starts a thread running a ClientConnection
	 * that treats the new client
	 * @throws IOException
	 */
	public void waitForClientConnections() throws IOException {
		logger.debug("waiting for client connections...");
		while ( !DistributedJobManagement.shutdown ) {
			Socket connectedSocket = DistributedJobManagement.serverSocket.accept();
			ClientConnection clientConnection = new ClientConnection(connectedSocket);
			Thread t = new Thread( clientConnection);
			t.start();
		}
	}
	
}
