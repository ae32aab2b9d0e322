/*
 * Describes a file on a host by its name, address, remote directory, size and id, with size and id
 * at -1 until set; convertToString joins these as ip:remDir/filename:size:id.
 */
package de.fendedor.iais.kd.djm;

public class OutputFile {
	
	protected String filename;
	protected String ip;
	protected int size = -1;
	protected int id = -1;
	protected String remDir;
	
	public String convertToString(){
		return ip+":"+remDir+"/"+filename+":"+size+":"+id;
	}

	public String getFilename() {
		return this.filename;
	}

	public String getIp() {
		return this.ip;
	}
	
	public int getId() {
		return this.id;
	}

	public int getSize() {
		return this.size;
	}
	
	public void setSize(int size) {
		this.size = size;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	OutputFile(String filename, String ip, String remDir) {
		this.filename = filename;
		this.remDir = remDir;
		this.ip = ip;
	}
}
