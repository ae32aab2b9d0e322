/*
 * holds the state of one submitted job: its kind, status, target host, command, file lists, worker
 * thread, cleanup list, error text and scheduler IDs. The constructor fixes kind, command, host,
 * directories, file lists and thread, while status, cleanup list, error text, job file and
 * scheduler IDs change later through setters.
 */
package de.fendedor.iais.kd.djm;

import java.util.ArrayList;

/**
 * a job that the server runs for a user, kept in DistributedJobManagement.jobs
 */
public class JobDescription {

	public enum JobType {
		fileExecution, condorJob, globusJob
	}

	public enum Status {
		waitingForInputFiles, submitted, done, uploadResult, errorNew, error
	}

	protected JobType jobType;
	/**
	 * volatile so that a status set by one thread is seen by other threads that read it without
	 * locking.
	 */
	protected volatile Status status;
	protected String localVar;
	protected String executable;
	protected String execIp;
	protected String arguments;
	protected String remoteDir;
	protected String username;
	protected ArrayList<OutputFile> outputFiles;
	protected ArrayList<InputFile> inputFiles;
	protected Thread thread;
	/**
	 * starts as an empty list, unlike the file lists, which are whatever the constructor receives
	 * and may be null.
	 */
	protected ArrayList<String> toDelete = new ArrayList<String>();
	protected String error;
	protected String jobFile;
	/**
	 * condorId and globusId stay at -1 and null until their setters are called.
	 */
	protected int condorId = -1;
	protected String globusId = null;
	protected String globusEprFile;

	/**
	 * stores the lists and the thread by reference, so later changes the caller makes to those
	 * lists show up in this job.
	 */
	public JobDescription(JobType jobType, Status status, String localVar,
			String executable, String execIp, String arguments,
			String remoteDir, String username,
			ArrayList<OutputFile> outputFiles, ArrayList<InputFile> inputFiles,
			Thread thread) {
		this.jobType = jobType;
		this.status = status;
		this.localVar = localVar;
		this.executable = executable;
		this.execIp = execIp;
		this.arguments = arguments;
		this.remoteDir = remoteDir;
		this.username = username;
		this.outputFiles = outputFiles;
		this.inputFiles = inputFiles;
		this.thread = thread;
	}

	public JobType getJobType() {
		return this.jobType;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getLocalVar() {
		return this.localVar;
	}

	public String getExecutable() {
		return this.executable;
	}

	public String getExecIp() {
		return this.execIp;
	}

	public String getArguments() {
		return this.arguments;
	}

	public String getRemoteDir() {
		return this.remoteDir;
	}

	public String getUsername() {
		return this.username;
	}

	public ArrayList<OutputFile> getOutputFiles() {
		return this.outputFiles;
	}

	public ArrayList<InputFile> getInputFiles() {
		return this.inputFiles;
	}

	public Thread getThread() {
		return this.thread;
	}

	public ArrayList<String> getToDelete() {
		return this.toDelete;
	}

	public void setToDelete(ArrayList<String> toDelete) {
		this.toDelete = toDelete;
	}

	public String getError() {
		return this.error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setJobFile(String jobFile) {
		this.jobFile = jobFile;
	}

	public int getCondorId() {
		return this.condorId;
	}

	public void setCondorId(int condorId) {
		this.condorId = condorId;
	}

	public String getGlobusId() {
		return this.globusId;
	}

	public void setGlobusId(String globusId) {
		this.globusId = globusId;
	}

	public String getGlobusEprFile() {
		return this.globusEprFile;
	}

	public void setGlobusEprFile(String globusEprFile) {
		this.globusEprFile = globusEprFile;
	}
}
