/*
 * carries one client request as plain fields. PerformDocParser writes each field straight from the
 * element of the same name and appends to the three lists, which is why mode, id, key and block
 * have getters but no setters; the setters that exist replace a single value or a whole list.
 */
package de.fendedor.iais.kd.djm;

import java.util.ArrayList;

/**
 * one request of a client, as PerformDocParser reads it
 */
public class PerformDocument {

	protected String username;
	protected ClientConnection.Mode mode;
	/**
	 * stays -1 when the request has no id element.
	 */
	protected int id = -1;
	protected String key;
	protected String localVar;
	protected String execIp;
	protected String executable;
	protected String arguments;
	protected String remoteDir;
	/**
	 * only the text true, in any letter case, turns this on, as Boolean.parseBoolean reads it.
	 */
	protected boolean block = false;
	/**
	 * the lists start empty so the parser can append without null checks; output files are built
	 * after all elements are read, each with the document's execIp and remoteDir, so those
	 * elements may come after outputFile.
	 */
	protected ArrayList<InputFile> inputFiles = new ArrayList<InputFile>();
	protected ArrayList<OutputFile> outputFiles = new ArrayList<OutputFile>();
	protected ArrayList<String> toDelete = new ArrayList<String>();

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public ClientConnection.Mode getMode() {
		return this.mode;
	}

	public int getId() {
		return this.id;
	}

	public String getKey() {
		return this.key;
	}

	public String getLocalVar() {
		return this.localVar;
	}

	public void setLocalVar(String localVar) {
		this.localVar = localVar;
	}

	public String getExecIp() {
		return this.execIp;
	}

	public void setExecIp(String execIp) {
		this.execIp = execIp;
	}

	public String getExecutable() {
		return this.executable;
	}

	public void setExecutable(String executable) {
		this.executable = executable;
	}

	public String getArguments() {
		return this.arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	public String getRemoteDir() {
		return this.remoteDir;
	}

	public void setRemoteDir(String remoteDir) {
		this.remoteDir = remoteDir;
	}

	public boolean isBlock() {
		return this.block;
	}

	public ArrayList<InputFile> getInputFiles() {
		return this.inputFiles;
	}

	public void setInputFiles(ArrayList<InputFile> inputFiles) {
		this.inputFiles = inputFiles;
	}

	public ArrayList<OutputFile> getOutputFiles() {
		return this.outputFiles;
	}

	public void setOutputFiles(ArrayList<OutputFile> outputFiles) {
		this.outputFiles = outputFiles;
	}

	public ArrayList<String> getToDelete() {
		return this.toDelete;
	}

	public void setToDelete(ArrayList<String> toDelete) {
		this.toDelete = toDelete;
	}
}
