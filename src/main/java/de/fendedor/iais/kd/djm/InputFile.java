/*
 * Pairs a file path with its byte length, which FileTransfer fills in and reads; convertToString
 * renders it as path:size, e.g. a.txt:10.
 */
package de.fendedor.iais.kd.djm;

public class InputFile {

	protected String filename;
	protected long size;
	
	public String convertToString() {
		return this.filename+":"+this.size;
	}

	public String getFilename() {
		return this.filename;
	}
	
	public long getSize() {
		return this.size;
	}
	
	public InputFile(String filename, int filesize){
		this.filename = filename;
		this.size = filesize;
	}
	public InputFile(String filename){
		this.filename = filename;
		this.size = 0;
	}
	
}
