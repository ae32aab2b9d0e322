/*
 * Starts the job management server on the port given as the first argument, or on 4444 if no
 * argument is given.
 */
package de.fendedor.iais.kd.djm;

import java.io.IOException;

public class ServerStartup{
	
	public static void main(String[] args) {
		
		DistributedJobManagement djm = new DistributedJobManagement();
		
		try {
			if (args.length>0) {
				djm.startup(Integer.parseInt(args[0]));
			} else
				djm.startup(4444);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
