/*
 * Moves files over socket streams with no separators between them, so each side must agree on the
 * byte counts beforehand. setFileSizesAndSend writes the local sizes as one newline-terminated
 * line, and receiveSizesAndSave reads that line into the matching InputFile list. downloadFilesTo
 * then reads exactly each announced size, in list order, from one stream. uploadFiles writes file
 * contents back to back. The upload and download methods both close their stream when done.
 */
package de.fendedor.iais.kd.djm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class FileTransfer {

	static private Logger logger			= Logger.getLogger(ClientConnection.class);

	public static void downloadFilesTo(
			ArrayList<InputFile> inputFiles,
			String downloadDir,
			DataInputStream fis) throws IOException {	
	
		// A path counts as relative unless it starts with a slash or backslash or has a colon at
		// index 1, as in a drive letter; for example "jobs" becomes the home directory plus
		// "/jobs".
		if ( !downloadDir.startsWith("/") &&
			 !downloadDir.startsWith("\\") &&
			 !downloadDir.startsWith(":", 1)){
			downloadDir = System.getProperty("user.home") + "/" + downloadDir;
		}
		
		if (!new File(downloadDir).isDirectory())
			new File(downloadDir).mkdirs();
		
		for (InputFile inputFile : inputFiles) {
			try {
				logger.debug("Downloading file " + 
						inputFile.getFilename() + ":"+inputFile.getSize()+
						" to "+downloadDir);
				
				long size = inputFile.getSize();
				// Only the last name component of the sender's path is kept, so "/tmp/a/data.txt"
				// is saved as downloadDir/data.txt.
				FileOutputStream fos = new FileOutputStream(
						downloadDir + "/" + new File(inputFile.filename).getName());
	
				byte[] b = new byte[1024];
				
				long transfered = 0;
				int bytes;
				while(transfered < size) {
					bytes = 0;
					// When less than a full buffer remains, the read goes into an array of exactly
					// that size, so bytes belonging to the next file in the stream are not
					// consumed.
					int rest = (int) (size - transfered);
					if ( rest >= 1024){
						// A read may return fewer than 1024 bytes, and only the filled prefix is
						// written.
						bytes = fis.read(b);
						if (bytes > 0) {
							if (bytes == 1024) {
								fos.write(b);
							} 
							else {
								byte b2[]=new byte[bytes];
								System.arraycopy(b, 0, b2, 0,bytes);
								fos.write(b2);
							}
						} else 
							throw new IOException("cannot read from socket. missing:"+(size-transfered)+" needed: "+size+" read: "+bytes);
					} else {
						byte b2[] = new byte[rest];
						bytes = fis.read(b2);
						// A negative count means the stream ended before the file was complete.
						if (bytes < 0)
							throw new IOException("cannot read from socket. missing:"+(size-transfered)+" needed: "+size+" read: "+bytes);
						if (bytes == rest) {
							fos.write(b2);
						} 
						else {
							byte b3[]=new byte[bytes];
							System.arraycopy(b2, 0, b3, 0,bytes);
							fos.write(b3);
						}
					}
					// A zero-size file skips the loop and leaves an empty file.
					transfered += bytes;
				}
				fos.close();
			} catch (Exception e) {
				logger.error("cannot save File "+
						downloadDir + "/" + new File(inputFile.filename).getName()+"\n"+e.getMessage());
				// Rethrowing stops the loop, so files after a failed one are not downloaded.
				throw new IOException(e);
			}
		}
		// The stream is closed here, so the caller cannot read anything further from it.
		fis.close();
		
	}

	public static void uploadFiles(DataOutputStream fos,ArrayList<InputFile> inputFiles, String username) throws IOException {
		for (InputFile inputFile : inputFiles){
			try {
				System.out.println("uploading file "+inputFile.getFilename());
				
				// The receiver reads exactly the size sent earlier by setFileSizesAndSend, so the
				// file must not change length in between.
				long size = new File(inputFile.getFilename()).length();
				FileInputStream fis = new FileInputStream(inputFile.getFilename());
	
				byte[] b = new byte[1024];
				
				long transfered = 0;
				int bytes;
				while(transfered < size) {
					bytes = fis.read(b);
					if (bytes > 0) {
						if (bytes == 1024) {
							fos.write(b);
						} 
						else {
							byte b2[]=new byte[bytes];
							System.arraycopy(b, 0, b2, 0,bytes);
							fos.write(b2);
							System.err.println("Rest of transferring is: "+bytes);
						}
					} else 
						throw new IOException("cannot read from file. missing:"+(size-transfered)+" needed: "+size+" read: "+bytes);
					
					transfered += bytes;
				}
				fis.close();
				System.out.println("wrote "+transfered+" bytes to socket");
			} catch (Exception e) {
				logger.error("cannot upload file "+inputFile.getFilename()+"\n"+e.getMessage());
			}
		}
		
		fos.close();
		
	}

	public static ArrayList<InputFile> setFileSizesAndSend(
			DataOutputStream fos,
			ArrayList<InputFile> inputFiles)
			throws IOException {
		
		String sizes = "";
	
		for (int i = 0; i < inputFiles.size(); i++) {
			InputFile inputFile = inputFiles.get(i);
			long size = new File(inputFile.getFilename()).length();
			inputFile.size = size;
			sizes += size+" ";
			inputFiles.set(i, inputFile);
		}
		
		// Sizes are sent as UTF-16 chars through writeChars, separated by spaces and ending in a
		// newline; for example, sizes 10 and 2048 give "10 2048\n", which receiveSizesAndSave
		// reads back with readChar.
		fos.writeChars(sizes.trim()+"\n");
		return inputFiles;
	}

	public static ArrayList<InputFile> receiveSizesAndSave(
			DataInputStream fis,
			ArrayList<InputFile> inputFiles)
			throws IOException {

		String line = "";
		try {
			char c='\0';
			boolean contin = true;
			// Reading stops at the first newline; if the stream ends first, readChar throws and
			// the method returns null.
			while(contin && (c = fis.readChar())>=0) {
				if (c!='\n') {
					line = line + c;
				} else {
					String[] sizes = line.split(" ");
					// A count that differs from the list length returns null and leaves every size
					// unchanged.
					if (sizes.length!=inputFiles.size()){
						logger.error("wrong size of "+
								" received number of sizes: "+
								"it is "+sizes.length+
								" inputFiles size is "+inputFiles.size());
						return null;
					} else {
						for (int i = 0; i < inputFiles.size(); i++) {
							InputFile inputFile = inputFiles.get(i);
							// A token that is not a number throws, and the catch below returns
							// null.
							inputFile.size = new Long(sizes[i]);
							inputFiles.set(i, inputFile);
							line = "";
							contin = false;
						}
					}
				}
			}
			return inputFiles;
		} catch(Exception e) {
			System.err.println(line);
			logger.error("Cannot receive and set inputFile sizes "+e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
}
