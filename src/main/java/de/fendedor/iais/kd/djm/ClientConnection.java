/*
 * Serves one client request per accepted socket, on its own thread, against the shared job tables
 * in DistributedJobManagement (jobs, userJobs, sshConnections). run parses a request document from
 * the socket into a PerformDocument and dispatches on its mode. The job-running modes register a
 * JobDescription under an id and send that id back, closing the connection at once unless blocking
 * was requested. They then wait over SSH for the input files, submit or run the job, and poll the
 * remote directory for output files, updating the job's status along the way. The check modes read
 * those statuses later and report them as newline-terminated text on the same kind of connection.
 */
package de.fendedor.iais.kd.djm;

import com.trilead.ssh2.Session;
import com.trilead.ssh2.StreamGobbler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * One instance handles exactly one connection; the streams and writer are only created inside run,
 * so every helper below, notNull included, depends on run having set them first.
 */
public class ClientConnection extends Thread {
    private static Logger logger = Logger.getLogger(ClientConnection.class);
    /**
     * Closed at the end of run, or earlier by the exec methods when the client asked not to block;
     * closing an already closed Socket has no effect.
     */
    private Socket connectedSocket;
    /**
     * Raw byte stream to the client. It is used directly for the uploadFiles acknowledgement,
     * where writeChars emits two bytes per character, and for downloadFiles transfers.
     */
    private DataOutputStream out;
    /**
     * Text reply channel wrapping out. Closing it closes out and with it the socket's output
     * stream, which in turn closes the socket itself, so most replies end the connection.
     */
    private BufferedWriter bw;


    /**
     * Only stores the socket; nothing is read or written until the thread runs.
     */
    public ClientConnection(Socket connectedSocket) {
        this.connectedSocket = connectedSocket;
    }

    /**
     * On null, writes "<name> not specified" to the client, closes the writer and throws
     * XMLFormatException, which run catches and just logs. For a missing mode, for example, the
     * client reads "<mode> not specified". An IOException while reporting is swallowed, so the
     * XMLFormatException is still thrown.
     */
    public void notNull(Object param, String name) throws XMLFormatException {
        if (param == null) {
            try {
                bw.write("<" + name + "> not specified\n");
                bw.flush();
                bw.close();
            } catch (IOException e) {
            }
            throw new XMLFormatException("<" + name + "> not specified");
        }
    }

    @Override
    public void run() {

        // Outer handler split: format errors were already reported to the client, IOExceptions get
        // one more reply attempt, and anything else is only printed and the socket closed.
        try {
            PerformDocument performDoc;
            // The same input stream is later handed to FileTransfer for uploadFiles, so file bytes
            // follow the request document on this stream.
            DataInputStream in = new DataInputStream(connectedSocket.getInputStream());
            out = new DataOutputStream(connectedSocket.getOutputStream());
            bw = new BufferedWriter(new OutputStreamWriter(out));

            PerformDocParser parser = new PerformDocParser();
            try {
                // A parse failure sends "Error: <message>" and returns. Closing the writer also
                // closes the socket, so no separate socket close is needed on this path.
                performDoc = parser.parseInputDoc(in);
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage());
                bw.write("Error: " + e.getLocalizedMessage() + "\n");
                bw.flush();
                bw.close();
                return;
            }


            // Mode must be checked before the switch, because switching on a null enum value
            // throws NullPointerException.
            notNull(performDoc.getUsername(), "username");
            notNull(performDoc.getMode(), "mode");


            // =====================================================================
            // begin of mode specified code
            // =====================================================================
            switch (performDoc.getMode()) {

                // The three exec modes allocate a fresh id; restartJob reuses an existing one
                // through the two-argument overloads.
                case execFile:
                    execFile(performDoc);
                    break;

                case execCondorJob:
                    execCondorJob(performDoc);
                    break;

                case execGlobusJob:
                    execGlobusJob(performDoc);
                    break;

                // Both check modes only read job records and report them; they never contact the
                // remote host.
                case checkAllResults:
                    checkAllResults(performDoc);
                    break;

                case checkResult:
                    checkResult(performDoc);
                    break;

                case getJobs:
                    getJobs(performDoc);
                    break;

                // ServerSocket.close makes a thread blocked in accept on that socket throw
                // SocketException, and the shutdown flag is set first so that failure can be told
                // apart from a real error.
                case stop:
                    logger.debug("stopping Server");
                    DistributedJobManagement.shutdown = true;
                    DistributedJobManagement.serverSocket.close();
                    break;

                // Replaces the three shared tables with empty ones. Job threads still running keep
                // their own JobDescription objects, but lookups by id through the new tables no
                // longer find them, and cached SSH clients are dropped from the cache.
                case restart:
                    logger.debug("restarting Server");
                    DistributedJobManagement.sshConnections = new ConcurrentHashMap<String, SSHClient>();
                    DistributedJobManagement.jobs = new ConcurrentHashMap<Integer, JobDescription>();
                    DistributedJobManagement.userJobs = new HashMap<String, ArrayList<Integer>>();
                    break;

                case deleteFiles:
                    deleteFiles(performDoc);
                    break;

                case deleteJob:
                    deleteJob(performDoc);
                    break;

                case stopJob:
                    stopJob(performDoc);
                    break;

                case restartJob:
                    restartJob(performDoc);
                    break;

                // Sends "ok" before reading, so the client knows the server is ready to receive
                // the file bytes that follow on the input stream.
                case uploadFiles:
                    out.writeChars("ok\n");
                    out.flush();
                    FileTransfer.downloadFilesTo(performDoc.getInputFiles(), performDoc.getRemoteDir(), in);
                    break;

                // Sizes are sent before contents so the receiver knows how many bytes belong to
                // each file.
                case downloadFiles:
                    FileTransfer.setFileSizesAndSend(out, performDoc.getInputFiles());
                    FileTransfer.uploadFiles(out, performDoc.getInputFiles(), performDoc.getUsername());
                    break;

            }


            // Reached after every case; when a handler has already closed the writer, the socket
            // is closed too and this call changes nothing.
            if (connectedSocket != null)
                connectedSocket.close();

        } catch (XMLFormatException e) {
            // The client already received the "not specified" message from notNull, so only
            // logging is left.
            logger.info(e.getMessage());
        } catch (IOException ioe) {
            // The writer may already be closed at this point, in which case the write throws and
            // the inner catch swallows it.
            logger.error("IOException in ClientConnection: " + ioe);
            try {
                bw.write("Error: IOException in ClientConnection: " + ioe.getLocalizedMessage() + "\n");
                bw.flush();
                bw.close();
                connectedSocket.close();
            } catch (IOException e) {
            }
        } catch (Exception e) {
            // Covers runtime failures such as NullPointerException from a handler; the client gets
            // no text, only the closed socket.
            e.printStackTrace();
            try {
                connectedSocket.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Re-executes a known job under the same id: stopJob checks ownership, cancels the remote work
     * and removes the record, then the stored parameters are copied into the request and the
     * matching exec overload registers the job again with the same jobID.
     */
    private void restartJob(PerformDocument performDoc) throws Exception {
        if (performDoc.getId() == -1) {
            logger.error("no id specified in restartJob");
            return;
        }
        logger.debug("restart job " + performDoc.getId());
        int jobID = performDoc.getId();
        JobDescription job = DistributedJobManagement.jobs.get(jobID);
        if (job == null) {
            logger.error("no Jobdescription found for id " + jobID);
            return;
        }


        // Checked before anything is stopped, so a missing key leaves the running job untouched
        // and gives the client an error.
        SSHClient sshClient = createSshClient(performDoc.getKey(), job.getUsername(), job.getExecIp());
        if (sshClient == null) {
            String err = "Error, no sshKey added, and key at ~/.ssh/id_rsa doesnt exists";
            bw.write(err + "\n");
            bw.flush();
            bw.close();
            throw new IOException(err);
        }

        // stop the job
        if (!stopJob(performDoc)) return;

        // The job is re-run with its stored parameters, overwriting whatever the request carried
        // for these fields; username equals the requester's, since stopJob already checked
        // ownership.
        performDoc.setExecutable(job.getExecutable());
        performDoc.setLocalVar(job.getLocalVar());
        performDoc.setExecIp(job.getExecIp());
        performDoc.setArguments(job.getArguments());
        performDoc.setRemoteDir(job.getRemoteDir());
        performDoc.setUsername(job.getUsername());
        performDoc.setOutputFiles(job.getOutputFiles());
        performDoc.setInputFiles(job.getInputFiles());
        performDoc.setToDelete(job.getToDelete());


        // Runs on this connection's thread with the request's block flag, so the client receives
        // the same id again as the first reply line.
        switch (job.getJobType()) {
            case condorJob:
                execCondorJob(performDoc, jobID);
                break;
            case globusJob:
                execGlobusJob(performDoc, jobID);
                break;
            case fileExecution:
                execFile(performDoc, jobID);
                break;
        }
    }

    /**
     * Cancels a job and removes its record; returns true once cancellation was attempted. A condor
     * job with no saved cluster id is only logged, yet still reaches deleteJob and returns true,
     * and the same holds for a globus job with no id.
     */
    private boolean stopJob(PerformDocument performDoc) throws Exception {
        if (performDoc.getId() == -1) {
            logger.info("no id specified in stopJob");
            return false;
        }

        logger.debug("stop job " + performDoc.getId());
        int jobID = performDoc.getId();
        // The record must exist and belong to the requester before any thread or remote process is
        // touched.
        JobDescription job = DistributedJobManagement.jobs.get(jobID);
        if (job == null) {
            logger.error("no Jobdescription found for id " + jobID);
            return false;
        }
        if (!performDoc.getUsername().equals(job.getUsername())) {
            logger.info("People != owner of job (" + jobID + " ) are not allowed to stop the job\n");
            return false;
        }

        // The stored thread is the connection thread that created the job, so stopping it ends its
        // polling loops for input and output files.
        job.getThread().stop();

        SSHClient sshClient = createSshClient(performDoc.getKey(), job.getUsername(), job.getExecIp());
        if (sshClient == null) {
            String err = "Error, no sshKey added, and key at ~/.ssh/id_rsa doesnt exists";
            bw.write(err + "\n");
            bw.flush();
            bw.close();
            throw new IOException(err);
        }
        // stop the job
        switch (job.getJobType()) {
            case condorJob:
                // -1 means no cluster id was parsed from the condor_submit output.
                if (job.getCondorId() != -1)
                    sshClient.send("condor_rm " + job.getCondorId() + "\n");
                else
                    logger.error("cannot stop job, because no condor cluster id is saved");
                break;
            case globusJob:
                // The presence of a globus id is checked, but cancellation uses the EPR file
                // written at submit time, run from the job's remote directory where that file was
                // created.
                if (job.getGlobusId() != null) {
                    sshClient.send("cd " + job.getRemoteDir() + " && globusrun-ws -kill -j " + job.getGlobusEprFile() + "\n");
                } else
                    logger.error("cannot stop job, because no globus job id is saved");
                break;
            case fileExecution:
                // The prefix "CMD BATCH --vanilla " is 20 characters long, so substring(20) is the
                // rest. For arguments "CMD BATCH --vanilla job.R" this gives "job.R", and ps
                // output is searched for "R -f job.R".
                if (job.getArguments().startsWith("CMD BATCH --vanilla ")) {

                    // Each non-grep line must contain the script name, or the stop fails. In ps
                    // aux format the second whitespace-separated field is the PID, and at least 11
                    // fields are required before that field is trusted.
                    String[] processes = sshClient.send("ps aux | grep \"R -f " + job.getArguments().substring(20) + "\"").split("\n");
                    for (int k = 0; k < processes.length; k++) {
                        // The grep command itself shows up in ps output and matches its own
                        // pattern, so it is skipped.
                        if (processes[k].contains("grep"))
                            continue;
                        if (processes[k].contains(job.getArguments().substring(20))) {
                            String[] columns = processes[k].split(" +");
                            if (columns.length < 11) {
                                logger.error("cannot stop Job, Return code is " + processes[k]);
                                return false;
                            }
                            // kill prints nothing on success, so any returned text is treated as
                            // failure and the record is kept.
                            String res = sshClient.send("kill " + columns[1]);
                            if (res.length() > 0) {
                                logger.error("cannot kill the process in stop Job, Return code is " + res);
                                return false;
                            }

                        } else {
                            logger.error("cannot stop Job, Return code: " + processes[k]);
                            return false;
                        }
                    }

                } else {
                    logger.error("cannot stop job, because job has file execuition mode and is not a R CMD BATCH job");
                    return false;
                }
                break;
        }
        // Only the in-memory record is removed here; remote files stay until deleteFiles is
        // called.
        deleteJob(performDoc);

        return true;
    }

    /**
     * New jobs take the next id from DistributedJobManagement; restartJob calls the two-argument
     * form directly to keep its id.
     */
    private void execGlobusJob(PerformDocument performDoc) throws IOException, XMLFormatException {
        int id = DistributedJobManagement.getNewID();
        execGlobusJob(performDoc, id);
    }

    /**
     * Runs a job through globusrun-ws. The sequence is: register the job, reply with its id,
     * optionally drop the connection, wait for inputs, write the job description, submit while
     * reading the tool's stderr, then poll for output files. The final status is done or errorNew,
     * and a blocking client gets the outcome on the still-open connection.
     */
    private void execGlobusJob(PerformDocument performDoc, int id) throws IOException, XMLFormatException {

        logger.debug("mode: execGlobusJob");
        notNull(performDoc.getExecIp(), "execIp");
        notNull(performDoc.getExecutable(), "executable");
        notNull(performDoc.getArguments(), "arguments");
        notNull(performDoc.getRemoteDir(), "remoteDir");


        SSHClient sshClient = createSshClient(performDoc.getKey(), performDoc.getUsername(), performDoc.getExecIp());
        if (sshClient == null) {
            String err = "Error, no sshKey added, and key at ~/.ssh/id_rsa doesnt exists";
            bw.write(err + "\n");
            bw.flush();
            bw.close();
            throw new IOException(err);
        }

        try {

            // The current thread is stored so stopJob can stop this thread while it is waiting or
            // polling.
            JobDescription job = new JobDescription(JobDescription.JobType.globusJob, JobDescription.Status.waitingForInputFiles,
                    performDoc.getLocalVar(), performDoc.getExecutable(), performDoc.getExecIp(),
                    performDoc.getArguments(), performDoc.getRemoteDir(), performDoc.getUsername(),
                    performDoc.getOutputFiles(), performDoc.getInputFiles(), Thread.currentThread());
            DistributedJobManagement.jobs.put(id, job);
            // userJobs is a plain HashMap, so every update is made while synchronized on the map
            // itself.
            synchronized (DistributedJobManagement.userJobs) {
                if (DistributedJobManagement.userJobs.containsKey(performDoc.getUsername())) {
                    ArrayList<Integer> ids = DistributedJobManagement.userJobs.get(performDoc.getUsername());
                    ids.add(id);
                } else {
                    ArrayList<Integer> ids = new ArrayList<Integer>();
                    ids.add(id);
                    DistributedJobManagement.userJobs.put(performDoc.getUsername(), ids);
                }
            }

            logger.debug("created new Job with id:" + id + "\nrunning jobs: " + DistributedJobManagement.jobs.size());
            // The id is always the first reply line; a non-blocking client must keep it to poll
            // with checkResult or checkAllResults.
            bw.write(id + "\n");
            bw.flush();

            // After this close, everything below runs with no client attached, and results are
            // kept only in the job record.
            if (performDoc.isBlock() == false) {
                bw.close();
                connectedSocket.close();
            }
            // Blocks until every input file with a nonzero declared size shows that exact size in
            // the remote directory.
            waitForInputFiles(performDoc, sshClient, job);

            // Each name takes its own currentTimeMillis call, so the four timestamps can differ by
            // a millisecond; the EPR name has no "globus" prefix.
            String globusJobFile = "globus" + System.currentTimeMillis();
            String globusStdoutFile = "globus" + System.currentTimeMillis() + ".stdout";
            String globusStderrFile = "globus" + System.currentTimeMillis() + ".stderr";
            String globusEpr = System.currentTimeMillis() + ".epr";

            createGlobusJobFile(job.getExecutable(), job.getArguments(), performDoc.getRemoteDir(), globusStdoutFile, globusStderrFile, job.getInputFiles(), job.getOutputFiles(), globusJobFile, sshClient, performDoc.getRemoteDir());
            ArrayList<String> toDelete = job.getToDelete();

            // All generated names go into toDelete so that deleteFiles removes them from the
            // remote directory later.
            toDelete.add(globusJobFile);
            toDelete.add(globusStdoutFile);
            toDelete.add(globusStderrFile);
            toDelete.add(globusEpr);

            for (String file : performDoc.getToDelete())
                toDelete.add(file);

            job.setToDelete(toDelete);


            // A separate session is opened so that stderr can be read line by line while the
            // submission is still running; StreamGobbler buffers both streams so neither fills up
            // and stalls the remote command.
            Session sess = sshClient.getConnection().openSession();
            // Stored before submission so stopJob can cancel through this file as soon as it
            // exists.
            job.setGlobusEprFile(globusEpr);

            String msg = "cd " + performDoc.getRemoteDir() + " && globusrun-ws -submit -S -f " + globusJobFile + " -o " + globusEpr;
            sess.execCommand(msg);


            InputStream stdout = new StreamGobbler(sess.getStdout());
            InputStream stderr = new StreamGobbler(sess.getStderr());
            BufferedReader br = new BufferedReader(new InputStreamReader(stdout));
            BufferedReader stderrReader = new BufferedReader(new InputStreamReader(stderr));
            logger.debug("Globus output:");
            String result = "";
            String line;
            // Reads stderr until it closes. An "Active" state marks the job submitted, a "Job ID:
            // " line supplies the globus id, and a failure line ends the job with an error; every
            // line is also kept in result for the final check.
            while (true) {
                if ((line = stderrReader.readLine()) == null)
                    break;

                result += line + "\n";
                if (line.contains("Current job state: Active")) {
                    job.setStatus(JobDescription.Status.submitted);
                    logger.debug("job " + id + " submitted");
                } else if (line.contains("Job ID: ")) {
                    try {
                        // substring starts at the last space itself, so for "Job ID: uuid:abc" the
                        // stored id is " uuid:abc", including its leading space.
                        String globusId = line.substring(line.lastIndexOf(" "));
                        job.setGlobusId(globusId);
                    } catch (Exception e) {
                        logger.error("cannot extract Globus job id from line: " + line);
                    }
                } else if (line.contains("Submitting job...Failed.") || line.contains("error")) {
                    logger.error("Globus job failed");
                    String err = line;
                    // The rest of stderr is drained and appended, separated by three spaces, so
                    // the whole message fits on one reply line.
                    while ((line = stderrReader.readLine()) != null)
                        err = err + "   " + line;

                    job.setError(err);
                    job.setStatus(JobDescription.Status.errorNew);
                    if (performDoc.isBlock()) {
                        bw.write("Job had an error: " + err + "\n");
                        bw.flush();
                        bw.close();
                    }
                    // In non-blocking mode the socket is already closed, so this call has no
                    // effect.
                    connectedSocket.close();
                    sess.close();
                    return;
                } else {
                    logger.debug(line);
                }
            }
            // Each stdout line is recorded with an "Error:" prefix, which later makes the success
            // check fail.
            while (true) {
                String stdoutLine = br.readLine();
                if (stdoutLine == null)
                    break;
                result += "Error: following line on stdout: " + stdoutLine + "\n";
            }


            sess.close();
            // Passing the globus stderr file lets the poll stop early if that file becomes
            // non-empty, returning its contents as the error.
            String res = waitForOutputFileSetSizesAndId(sshClient, job, id, globusStderrFile);
            if (!res.isEmpty()) {
                logger.error("job " + id + " has an error\n" + res);
                job.setError(res);
                job.setStatus(JobDescription.Status.errorNew);
                if (performDoc.isBlock()) {
                    bw.write("Job had an error: " + res.replaceAll("\n", " ") + "\n");
                    bw.flush();
                    bw.close();
                }
                return;
            }


            // Success needs a "Done" state line and no "Error" or "ERROR" anywhere in the
            // collected output, so a single stdout line from the submit turns the job into an
            // error.
            if (result.contains("Current job state: Done") && !result.contains("Error") && !result.contains("ERROR")) {

                job.setStatus(JobDescription.Status.done);
                logger.debug("job " + id + " has finished");
                if (performDoc.isBlock()) {
                    String send = "";
                    // A blocking client receives the output file names, one per line, as the final
                    // reply.
                    for (int i = 0; i < performDoc.getOutputFiles().size(); i++) {
                        send += performDoc.getOutputFiles().get(i).getFilename() + "\n";
                    }
                    bw.write(send);
                    bw.flush();
                    bw.close();
                    return;
                } else {
                    return;
                }
            } else {
                job.setError("Error: " + result.replaceAll("\n", " "));
                job.setStatus(JobDescription.Status.errorNew);
                logger.debug("job " + id + " has error: " + result);
                if (performDoc.isBlock()) {
                    bw.write("Job had an error: " + result.replaceAll("\n", " ") + "\n");
                    bw.flush();
                    bw.close();
                }
                return;
            }


        } catch (Exception e) {
            // Every exception after the key check lands here, including parsing and remote command
            // failures, under the same "cannot connect" text. In non-blocking mode the writer is
            // already closed, so this write throws IOException out to run.
            logger.error("Error: cannot connect to host " + performDoc.getExecIp());
            e.printStackTrace();
            bw.write("Error: cannot connect to host " + performDoc.getExecIp() + "\n");
            bw.flush();
            bw.close();
            connectedSocket.close();
        }

    }

    private void deleteFiles(PerformDocument performDoc) throws IOException {
        if (performDoc.getId() == -1) {
            logger.info("no id specified in deleteFiles");
            return;
        }

        logger.debug("delete files of job " + performDoc.getId());
        int jobID = performDoc.getId();
        JobDescription job = DistributedJobManagement.jobs.get(jobID);
        if (job == null) {
            logger.error("no Jobdescription found for id " + jobID);
            return;
        }

        SSHClient sshClient = createSshClient(performDoc.getKey(), job.getUsername(), job.getExecIp());
        if (sshClient == null) {
            String err = "Error, no sshKey added, and key at ~/.ssh/id_rsa doesnt exists";
            // Unlike the other handlers, nothing is written to the client here; the exception goes
            // to run, which sends the IOException text.
            throw new IOException(err);
        }

        try {
            // The ownership check sits inside the try, so a non-owner returns before any rm and
            // before the record is removed.
            if (!performDoc.getUsername().equals(job.getUsername())) {
                logger.info("People != owner of job (" + jobID + " ) are not allowed to delete the job\n");
                return;
            }

            for (OutputFile file : job.getOutputFiles()) {
                if (file.getFilename().startsWith("gsiftp://") || file.getFilename().startsWith("file://"))
                    continue;
                logger.debug("delete output file " + file.getFilename());
                String res = sshClient.send("cd " + job.getRemoteDir() + " && rm " + new File(file.getFilename()).getName());
                if (res.length() > 0) {
                    logger.error("Error: " + res);
                }
            }
            for (InputFile file : job.getInputFiles()) {
                if (file.getFilename().startsWith("gsiftp://") || file.getFilename().startsWith("file://"))
                    continue;
                logger.debug("delete input file " + file.getFilename());
                String res = sshClient.send("cd " + job.getRemoteDir() + " && rm " + new File(file.getFilename()).getName());
                if (res.length() > 0) {
                    logger.error("Error: " + res);
                }
            }
            for (String file : job.getToDelete()) {
                logger.debug("delete generated file " + file);
                String res = sshClient.send("cd " + job.getRemoteDir() + " && rm " + file);
                if (res.length() > 0) {
                    logger.error("Error: " + res);
                }
            }
        } catch (Exception e) {
            logger.error("cannot delete files on server:\n" + e.getLocalizedMessage());
        }
        // delete the job from database
        DistributedJobManagement.jobs.remove(jobID);
        // The list is taken under the map lock because job threads add ids to it concurrently.
        synchronized (DistributedJobManagement.userJobs) {
            ArrayList<Integer> ids = DistributedJobManagement.userJobs.get(performDoc.getUsername());
            if (!ids.isEmpty())
                ids.remove(Integer.valueOf(jobID));
            DistributedJobManagement.userJobs.put(performDoc.getUsername(), ids);
        }
    }

    /**
     * Removes only the in-memory record and the id from the owner's list after the same ownership
     * check as deleteFiles; no remote command is sent and nothing is written to the client.
     */
    private void deleteJob(PerformDocument performDoc) {
        if (performDoc.getId() == -1) {
            logger.info("no id specified in deleteFiles");
            return;
        }

        logger.debug("delete files of job " + performDoc.getId());
        int jobID = performDoc.getId();
        JobDescription job = DistributedJobManagement.jobs.get(jobID);
        if (job == null) {
            logger.error("no Jobdescription found for id " + jobID);
            return;
        }
        if (!performDoc.getUsername().equals(job.getUsername())) {
            logger.info("People != owner of job (" + jobID + " ) are not allowed to delete the job\n");
            return;
        }
        // delete the job from database
        DistributedJobManagement.jobs.remove(jobID);
        synchronized (DistributedJobManagement.userJobs) {
            ArrayList<Integer> ids = DistributedJobManagement.userJobs.get(performDoc.getUsername());
            if (!ids.isEmpty())
                ids.remove(Integer.valueOf(jobID));
            DistributedJobManagement.userJobs.put(performDoc.getUsername(), ids);
        }
    }

    /**
     * Replies with one "id localVar" line per job of the requester; a user with no entry gets a
     * single empty line, so the client still reads a complete reply.
     */
    private void getJobs(PerformDocument performDoc) throws IOException {
        String ownerJobs = "";
        ArrayList<Integer> ids = DistributedJobManagement.userJobs.get(performDoc.getUsername());
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                int id = ids.get(i);
                JobDescription jd = DistributedJobManagement.jobs.get(id);
                ownerJobs += id + " " + jd.getLocalVar() + "\n";
            }
        } else
            ownerJobs = "\n";

        bw.write(ownerJobs);
        bw.flush();
        bw.close();
    }

    /**
     * Allocates a fresh id; restartJob calls the two-argument form to reuse one.
     */
    private void execCondorJob(PerformDocument performDoc) throws IOException, XMLFormatException {
        int id = DistributedJobManagement.getNewID();
        execCondorJob(performDoc, id);
    }

    /**
     * Runs a job through Condor. After registering the job and waiting for inputs, it writes a
     * submit file, runs condor_submit and parses the cluster id. Completion is then detected by
     * polling for the output files, so at least one output file is required up front. Any text in
     * the Condor error file instead turns the job into errorNew.
     */
    private void execCondorJob(PerformDocument performDoc, int id) throws IOException, XMLFormatException {

        logger.debug("mode: execCondorJob");
        notNull(performDoc.getExecIp(), "execIp");
        notNull(performDoc.getExecutable(), "executable");
        notNull(performDoc.getArguments(), "arguments");
        notNull(performDoc.getRemoteDir(), "remoteDir");
        if (performDoc.getOutputFiles().size() == 0) {
            bw.write("<outputFile> not specified\n");
            bw.flush();
            bw.close();
            throw new IOException("<outputFile> not specified");
        }

        SSHClient sshClient = createSshClient(performDoc.getKey(), performDoc.getUsername(), performDoc.getExecIp());
        if (sshClient == null) {
            String err = "Error, no sshKey added, and key at ~/.ssh/id_rsa doesnt exists";
            bw.write(err + "\n");
            bw.flush();
            bw.close();
            throw new IOException(err);
        }


        try {
            JobDescription job = new JobDescription(JobDescription.JobType.condorJob, JobDescription.Status.waitingForInputFiles,
                    performDoc.getLocalVar(), performDoc.getExecutable(), performDoc.getExecIp(),
                    performDoc.getArguments(), performDoc.getRemoteDir(), performDoc.getUsername(),
                    performDoc.getOutputFiles(), performDoc.getInputFiles(), Thread.currentThread());
            DistributedJobManagement.jobs.put(id, job);
            synchronized (DistributedJobManagement.userJobs) {
                if (DistributedJobManagement.userJobs.containsKey(performDoc.getUsername())) {
                    ArrayList<Integer> ids = DistributedJobManagement.userJobs.get(performDoc.getUsername());
                    ids.add(id);
                } else {
                    ArrayList<Integer> ids = new ArrayList<Integer>();
                    ids.add(id);
                    DistributedJobManagement.userJobs.put(performDoc.getUsername(), ids);
                }
            }
            logger.debug("created new Job with id:" + id + "\nrunning jobs: " + DistributedJobManagement.jobs.size());
            bw.write(id + "\n");
            bw.flush();
            if (performDoc.isBlock() == false) {
                bw.close();
                connectedSocket.close();
            }
            waitForInputFiles(performDoc, sshClient, job);


            // The status becomes submitted before condor_submit actually runs; a failed submit
            // below overwrites it with errorNew.
            job.setStatus(JobDescription.Status.submitted);
            logger.debug("job " + id + " submitted");
            // The error file name goes into the submit file's Error line and is also what the
            // output poll watches for nonzero size.
            String condorErrorFile = "condor" + System.currentTimeMillis() + ".err";
            String condorFile = "condor" + System.currentTimeMillis();
            job.setJobFile(condorFile);

            ArrayList<String> toDelete = job.getToDelete();
            toDelete.add(condorFile);
            toDelete.add(condorErrorFile);
            for (String file : performDoc.getToDelete())
                toDelete.add(file);
            job.setToDelete(toDelete);

            createCondorJobFile(job.getExecutable(), job.getArguments(), condorErrorFile, job.getInputFiles(), condorFile, sshClient, job.getRemoteDir());
            String result = sshClient.send("cd " + performDoc.getRemoteDir() + " && condor_submit " + condorFile);
            // Output without " submitted to cluster " is treated as a failed submit, and the whole
            // output becomes the error text on one line.
            if (!result.contains(" submitted to cluster ")) {
                job.setError(result.replaceAll("\n", " "));
                job.setStatus(JobDescription.Status.errorNew);
                logger.debug("job " + id + " has error: " + job.getError() + "|");
                if (performDoc.isBlock()) {
                    bw.write("Job had an error: " + job.getError() + "\n");
                    bw.flush();
                    bw.close();
                }
                return;
            }
            try {
                // Takes the text after the last space and drops its final two characters. If the
                // output ends with "cluster 42." followed by a newline, the result is "42". Any
                // parse failure only logs, leaving the cluster id unset for stopJob.
                int clusterId = Integer.valueOf(result.substring(result.lastIndexOf(" ") + 1, result.length() - 2));
                job.setCondorId(clusterId);
            } catch (Exception e) {
                logger.error("cannot extract Condor cluster id");
            }


            // Returns the contents of the Condor error file as soon as it has a nonzero size while
            // outputs are still missing, and an empty string once every output file is present.
            String res = waitForOutputFileSetSizesAndId(sshClient, job, id, condorErrorFile);
            if (!res.isEmpty()) {
                logger.error("job " + id + " has an error\n" + res);
                job.setError(res);
                job.setStatus(JobDescription.Status.errorNew);
                if (performDoc.isBlock()) {
                    bw.write("Job had an error: " + res.replaceAll("\n", " ") + "\n");
                    bw.flush();
                    bw.close();
                }
                return;
            }
            job.setStatus(JobDescription.Status.done);
            logger.debug("job " + id + " has finished");
            // A blocking client receives the declared output file names, one per line, as the
            // final reply.
            if (performDoc.isBlock()) {
                String send = "";
                for (int i = 0; i < performDoc.getOutputFiles().size(); i++) {
                    send += performDoc.getOutputFiles().get(i).getFilename() + "\n";
                }
                bw.write(send);
                bw.flush();
                bw.close();
            }


        } catch (Exception e) {
            // Covers every failure after registration, not only connection problems. In
            // non-blocking mode the writer is already closed, so this write throws IOException out
            // to run.
            logger.error("Error: cannot connect to host " + performDoc.getExecIp());
            e.printStackTrace();
            bw.write("Error: cannot connect to host " + performDoc.getExecIp() + "\n");
            bw.flush();
            bw.close();
            connectedSocket.close();
        }


    }

    /**
     * Allocates a fresh id for a direct execution; restartJob reuses an existing one through the
     * overload.
     */
    private void execFile(PerformDocument performDoc) throws IOException, XMLFormatException {
        int id = DistributedJobManagement.getNewID();
        execFile(performDoc, id);
    }

    /**
     * Runs the executable directly over SSH in the remote directory, after the same registration,
     * id reply and input wait as the other exec modes. Any text returned by the command counts as
     * an error; otherwise the method polls until every output file exists and then marks the job
     * done.
     */
    private void execFile(PerformDocument performDoc, int jobId) throws IOException, XMLFormatException {

        logger.debug("mode: exec File");
        notNull(performDoc.getExecIp(), "execIp");
        notNull(performDoc.getExecutable(), "executable");
        notNull(performDoc.getArguments(), "arguments");
        notNull(performDoc.getRemoteDir(), "remoteDir");
        if (performDoc.getOutputFiles().size() == 0) {
            bw.write("<outputFile> not specified\n");
            bw.flush();
            bw.close();
            throw new IOException("<outputFile> not specified");
        }

        SSHClient sshClient = createSshClient(performDoc.getKey(), performDoc.getUsername(), performDoc.getExecIp());
        if (sshClient == null) {
            String err = "Error, no sshKey added, and key at ~/.ssh/id_rsa doesnt exists";
            bw.write(err + "\n");
            bw.flush();
            bw.close();
            throw new IOException(err);
        }

        try {
            JobDescription job = new JobDescription(JobDescription.JobType.fileExecution, JobDescription.Status.waitingForInputFiles,
                    performDoc.getLocalVar(), performDoc.getExecutable(), performDoc.getExecIp(),
                    performDoc.getArguments(), performDoc.getRemoteDir(), performDoc.getUsername(),
                    performDoc.getOutputFiles(), performDoc.getInputFiles(), Thread.currentThread());
            DistributedJobManagement.jobs.put(jobId, job);
            synchronized (DistributedJobManagement.userJobs) {
                if (DistributedJobManagement.userJobs.containsKey(performDoc.getUsername())) {
                    ArrayList<Integer> ids = DistributedJobManagement.userJobs.get(performDoc.getUsername());
                    ids.add(jobId);
                } else {
                    ArrayList<Integer> ids = new ArrayList<Integer>();
                    ids.add(jobId);
                    DistributedJobManagement.userJobs.put(performDoc.getUsername(), ids);
                }
            }
            logger.debug("created new Job with id:" + jobId + "running jobs: " + DistributedJobManagement.jobs.size());
            bw.write(jobId + "\n");
            bw.flush();
            if (performDoc.isBlock() == false) {
                bw.close();
                connectedSocket.close();
            }

            waitForInputFiles(performDoc, sshClient, job);

            job.setStatus(JobDescription.Status.submitted);
            logger.debug("job " + jobId + " submitted");
            // Executable and arguments are joined into one shell command run after cd, so the
            // arguments are interpreted by the remote shell.
            String result = sshClient.send("cd " + performDoc.getRemoteDir() + " && " + performDoc.getExecutable() + " " + performDoc.getArguments());
            if (!result.isEmpty()) {
                job.setError(result);
                job.setStatus(JobDescription.Status.errorNew);
                logger.debug("job " + jobId + " has error: " + result.replaceAll("\n", " "));
                if (performDoc.isBlock()) {
                    bw.write("Job had an error: " + result.replaceAll("\n", " ") + "\n");
                    bw.flush();
                    bw.close();
                }
                return;
            }
            // With a null error file the poll only looks for output files, so it returns an empty
            // string or throws, and its result does not need checking.
            waitForOutputFileSetSizesAndId(sshClient, job, jobId, null);

            job.setStatus(JobDescription.Status.done);
            logger.debug("job " + jobId + " has finished");
            if (performDoc.isBlock()) {
                String send = "";
                for (int i = 0; i < performDoc.getOutputFiles().size(); i++) {
                    send += performDoc.getOutputFiles().get(i).getFilename() + "\n";
                }
                bw.write(send);
                bw.flush();
                bw.close();
            }


        } catch (Exception e) {
            logger.error("Error: cannot connect to host " + performDoc.getExecIp());
            e.printStackTrace();
            bw.write("Error: cannot connect to host " + performDoc.getExecIp() + "\n");
            bw.flush();
            bw.close();
            connectedSocket.close();
        }


    }

    /**
     * Reports one job's status to its owner. submitted, done, error and errorNew each produce a
     * reply; errorNew is switched to error so checkAllResults will not report it again. Any other
     * status, such as waitingForInputFiles or uploadResult, writes nothing, and the client just
     * sees run close the socket.
     */
    private void checkResult(PerformDocument performDoc) throws IOException, XMLFormatException {

        notNull(performDoc.getId(), "id");

        logger.debug("check result of id: " + performDoc.getId());
        // The id is read from the request as-is; an unknown id gets "no job found".
        JobDescription jd = DistributedJobManagement.jobs.get(performDoc.getId());
        if (jd == null) {
            bw.write("no job found\n");
            bw.flush();
            bw.close();
            return;
        }

        // Only the job's owner may read its status or error text.
        if (!jd.getUsername().equals(performDoc.getUsername())) {
            bw.write("you are not the owner of this job, aborting\n");
            bw.flush();
            bw.close();
            return;
        }
        logger.debug(jd.status);

        switch (jd.status) {
            case submitted:
                bw.write("submitted\n");
                bw.flush();
                bw.close();
                break;

            case done:
                logger.debug("job " + performDoc.getId() + " done");
                ArrayList<OutputFile> outputFiles = jd.outputFiles;
                if (outputFiles.size() == 0) {
                    bw.write("job done, no output added\n");
                    bw.flush();
                    bw.close();
                    return;
                }
                // The reply is "job done" followed by each output file's convertToString form on
                // its own line.
                String send = "job done\n";
                for (int i = 0; i < outputFiles.size(); i++) {
                    send += outputFiles.get(i).convertToString() + "\n";
                }
                bw.write(send);
                bw.flush();
                bw.close();
                break;
            case error:
                bw.write("ERROR: Job had an error : " + jd.getError() + "\n");
                bw.flush();
                bw.close();
                break;
            case errorNew:
                jd.status = JobDescription.Status.error;
                bw.write("ERROR: Job had an error : " + jd.getError() + "\n");
                bw.flush();
                bw.close();
                break;
        }

    }

    /**
     * Reports, for the requester, the output files of every job whose status is done, then moves
     * those jobs to uploadResult so each is reported only once. At the first job in errorNew it
     * marks that job error, writes only that error line and returns without closing; done jobs
     * visited before it were already moved to uploadResult. A user with no entry gets nothing
     * written.
     */
    private void checkAllResults(PerformDocument performDoc) throws IOException {
        logger.debug("checking result. Jobs in database: " + DistributedJobManagement.jobs.size());

        String jobsDone = "";
        // The whole scan runs under the map lock, so new jobs for this user cannot be added to the
        // list while it is being iterated.
        synchronized (DistributedJobManagement.userJobs) {
            ArrayList<Integer> userIds = DistributedJobManagement.userJobs.get(performDoc.getUsername());
            if (userIds == null)
                return;
            for (Integer jobID : userIds) {
                JobDescription jd = DistributedJobManagement.jobs.get(jobID);
                if (jd.status.equals(JobDescription.Status.done)) {
                    jd.status = JobDescription.Status.uploadResult;
                    ArrayList<OutputFile> outputFiles = jd.outputFiles;
                    for (int i = 0; i < outputFiles.size(); i++) {
                        jobsDone += outputFiles.get(i).convertToString() + "\n";
                    }
                } else if (jd.status.equals(JobDescription.Status.errorNew)) {
                    jd.status = JobDescription.Status.error;
                    bw.write("Job had Error: " + jd.getError() + " Job ID: " + jobID + "\n");
                    logger.error("Job had Error: " + jd.getError() + " Job ID: " + jobID + "\n");
                    bw.flush();
                    return;
                }

            }
            bw.write(jobsDone);
            if (!jobsDone.isEmpty())
                logger.debug("Output files: " + jobsDone);
            bw.flush();
            bw.close();

        }
    }


    /**
     * Builds the globus XML job description and writes it to the remote directory with echo inside
     * double quotes, creating the directory first with mkdir -p. Arguments are split on single
     * spaces, one element each, so "a b" gives two argument elements and a double space gives an
     * empty one. Any output from the remote command is only logged, never thrown.
     */
    private void createGlobusJobFile(String executable, String arguments, String remDir, String stdout, String stderr, ArrayList<InputFile> inputFiles, ArrayList<OutputFile> outputFiles, String globusJobFile, SSHClient sshClient, String remoteDir) throws Exception {
        logger.debug("creating remote file " + globusJobFile);
        String[] argsSplit = arguments.split(" ");

        String job = "<job>\n" +
                "<executable>" + executable + "</executable>\n" +
                "<directory>" + remDir + "</directory>\n";
        for (int i = 0; i < argsSplit.length; i++) {
            job += "<argument>" + argsSplit[i] + "</argument>\n";
        }
        job += "<stdout>" + stdout + "</stdout>\n" +
                "<stderr>" + stderr + "</stderr>\n";
        job += "</job>\n";


        String result = sshClient.send("mkdir -p " + remoteDir + " && cd " + remoteDir + " && echo \"" + job + "\" > " + globusJobFile + "\n");
        if (result.length() != 0) {
            logger.error("Error, cannot create GlobusJob File: \n" + result);
        }
    }

    /**
     * Builds a vanilla-universe Condor submit description and writes it with echo into remDir. The
     * input files are listed comma-separated right after "=", so two files give
     * "transfer_input_files =a.csv, b.csv", and an empty list leaves nothing after "=". A write
     * failure is only logged.
     */
    private void createCondorJobFile(String executable, String arguments, String errFile, ArrayList<InputFile> inputFiles, String condorFile, SSHClient sshClient, String remDir) throws Exception {
        logger.debug("creating remote file " + condorFile);

        String job = "Executable     = " + executable + "\n" +
                "Universe       = vanilla\n" +
                "should_transfer_files = YES\n" +
                "when_to_transfer_output = ON_EXIT\n" +
                "arguments      = " + arguments + "\n" +
                "Error          = " + errFile + "\n" +
                "transfer_input_files =";
        for (int i = 0; i < inputFiles.size(); i++) {
            job = job.concat(inputFiles.get(i).getFilename());
            if (i < inputFiles.size() - 1)
                job = job.concat(", ");
        }

        job = job.concat("\nQueue\n");
        String result = sshClient.send("cd " + remDir + " && echo \"" + job + "\" > " + condorFile + "\n");
        if (result.length() != 0) {
            logger.error("Error, cannot create Condor File: \n" + result);
        }
    }

    /**
     * Returns the cached client for "user@host" when one exists, regardless of the key passed.
     * Otherwise it resolves a key, null meaning $HOME/.ssh/id_rsa and then id_dsa, and returns
     * null when neither is available. A new client is connected and cached only once
     * authentication completes; an unauthenticated client is still returned, but not cached.
     */
    private SSHClient createSshClient(String key, String username, String Ip) {
        SSHClient sshClient = null;
        if (!DistributedJobManagement.sshConnections.containsKey(username + "@" + Ip)) {

            if (key == null) {
                String home = System.getenv("HOME");
                if (home != null) {
                    String rsa = home + "/.ssh/id_rsa";
                    String dsa = home + "/.ssh/id_dsa";
                    if (new File(rsa).exists())
                        key = rsa;
                    else if (new File(dsa).exists())
                        key = dsa;
                    else
                        key = "";
                } else
                    key = "";
            }


            // An empty key string marks the case where no key file exists or HOME is not set.
            if (key.equals("")) {
                logger.debug("no key found, aborting");
                return null;
            }
            logger.debug("specified or default key is availible");

            // This lookup repeats the earlier check because another connection thread may have
            // cached a client in the meantime.
            sshClient = DistributedJobManagement.sshConnections.get(username + "@" + Ip);
            if (sshClient == null) {
                sshClient = new SSHClient(Ip, username, key);
                sshClient.connect();
                if (sshClient.getConnection().isAuthenticationComplete())
                    DistributedJobManagement.sshConnections.put(username + "@" + Ip, sshClient);
            }

        } else {
            logger.debug("found sshClient in database");
            sshClient = DistributedJobManagement.sshConnections.get(username + "@" + Ip);
        }

        return sshClient;
    }


    /**
     * Handles each declared output file in turn. It gives the file the job id, then lists the
     * remote directory every second until a line contains the file's base name as a substring. The
     * size comes from the fifth field: "-rw-r--r-- 1 u g 1234 ..." gives 1234. It returns the cat
     * of the error file if that file shows a nonzero size first, and otherwise waits with no time
     * limit.
     */
    private String waitForOutputFileSetSizesAndId(SSHClient sshClient, JobDescription job, int id, String condorErrFile) throws Exception {

        for (OutputFile outputFile : job.getOutputFiles()) {
            outputFile.setId(id);
            boolean outputFound = false;
            boolean errorOccured = false;
            while (outputFound == false) {
                for (String line : sshClient.send("ls -l " + job.getRemoteDir()).split("\n")) {
                    if (!line.contains(new File(outputFile.getFilename()).getName())) {

                        // With no error file, every line not naming the current output file is
                        // skipped.
                        if (condorErrFile == null || !line.contains(condorErrFile))
                            continue;
                        // check if errorfile is <>0
                        String[] split = line.split(" +");
                        try {
                            // A size that cannot be parsed as an int, such as an unexpected ls
                            // format or a value beyond 2147483647, throws the IOException below,
                            // which the exec method's catch reports.
                            if (Integer.parseInt(split[4]) != 0) {
                                errorOccured = true;
                                break;
                            }
                        } catch (Exception e) {
                            throw new IOException("ls -l returns wrong output on serverside \nreturned string is:" + line + "\n");
                        }
                        continue;
                    }
                    // read the size of the output file
                    String[] split = line.split(" +");

                    outputFound = true;
                    try {
                        outputFile.setSize(Integer.parseInt(split[4]));
                    } catch (Exception e) {
                        throw new IOException("ls -l returns wrong output on serverside \nreturned string is:" + line + "\n");
                    }
                    break;
                }
                if (errorOccured) {
                    // The error file is read from the job's remote directory, and its full text
                    // becomes the job's error.
                    String result = sshClient.send("cd " + job.getRemoteDir() + " && cat " + condorErrFile + "\n");
                    logger.error("Condor error occured: " + result);
                    return result;
                }
                logger.debug("waiting for output file " + outputFile.getFilename() + " " + id);
                // Sleeps only while the current output file has not been found; the outer loop
                // then moves on to the next file without waiting.
                Thread.sleep(1000);
            }
        }

        return "";
    }


    /**
     * Polls each input file with a nonzero declared size until ls -l reports exactly that size,
     * sleeping one second between rounds and never timing out. Files declared with size 0 count as
     * finished at once. Output containing "Error" yields size -1, which never matches, so the file
     * is polled again.
     */
    private void waitForInputFiles(PerformDocument performDoc, SSHClient sshClient, JobDescription job) throws Exception {
        if (performDoc.getInputFiles().size() == 0) return;

        boolean allFinished = false;
        boolean[] finished = new boolean[performDoc.getInputFiles().size()];
        for (int i = 0; i < finished.length; i++)
            finished[i] = false;


        while (allFinished == false) {
            for (int i = 0; i < performDoc.getInputFiles().size(); i++) {
                if (finished[i] == true) continue;
                InputFile inputFile = performDoc.getInputFiles().get(i);
                if (inputFile.getSize() == 0) {
                    finished[i] = true;
                } else {

                    String stdout = sshClient.send("cd " + job.getRemoteDir() + " && ls -l " + inputFile.getFilename());

                    String size;
                    if (stdout.contains("Error"))
                        size = "-1";
                    else {
                        String[] split = stdout.split(" ");
                        // Takes the fifth field of the output split on single spaces as the size;
                        // a value that does not parse ends the wait with an IOException.
                        size = split[4];
                    }

                    // check if file has correct size
                    try {
                        if (Integer.parseInt(size) == inputFile.getSize()) {
                            finished[i] = true;
                        } else {
                            logger.debug("File " + performDoc.getInputFiles().get(i).filename + " has size on server: " + size
                                    + " needed size: " + inputFile.getSize());
                        }
                    } catch (Exception e) {
                        throw new IOException("ls -l returns wrong output on serverside \nreturned string is:" + stdout);
                    }
                }

                // Completion is recomputed after every file, so the outer loop ends as soon as the
                // last unfinished file matches.
                allFinished = true;
                for (int j = 0; j < finished.length; j++) {
                    if (finished[j] == false)
                        allFinished = false;
                }
            }
            if (allFinished == false)
                Thread.sleep(1000);
        }
    }

    /**
     * Request modes; run's switch has one case for each of the fourteen constants.
     */
    public enum Mode {
        execFile, execCondorJob, execGlobusJob, checkAllResults, checkResult, getJobs, stop, restart, deleteFiles, deleteJob, stopJob, restartJob, uploadFiles, downloadFiles
    }


}
