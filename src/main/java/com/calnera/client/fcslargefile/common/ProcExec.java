/*
 * Starts a process and reads its standard output and error on two separate threads, so that
 * neither pipe can fill up and block the child. It then waits for the exit code and collects both
 * texts. A non-zero exit throws ProcessFailureException, whose message holds the code and both
 * outputs.
 */
package com.calnera.client.fcslargefile.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

public class ProcExec {

	static class ProcessFailureException extends IOException {
		public ProcessFailureException(String pvErrorStr) {
			super(pvErrorStr);
		}

		/**
		 * Returns only the message without the class name, so it reads cleanly when embedded in
		 * another error text.
		 */
		public String toString() {
			return super.getMessage();
		}
	}

	static class ThreadReader implements Runnable {

		private final InputStream inputStream;
		String ret;

		ThreadReader( InputStream pvBuffReader) {
			this.inputStream = pvBuffReader;
		}

		@Override
		public void run() {
			// Reads with the platform default charset until end of stream, joining lines with "\n"
			// without a trailing newline.
			ret = new BufferedReader(new InputStreamReader(this.inputStream)).lines()
					.collect(Collectors.joining("\n")); 
		}

	}

	String stdout;
	String stderr;
	String msg;
	int exitVal;

	static ProcExec exec(ProcessBuilder pb) throws InterruptedException, IOException {

		Process process = pb.start();

		ThreadReader threadReader = new ThreadReader( process.getInputStream());
		ThreadReader threadErr = new ThreadReader( process.getErrorStream());
		
		Thread outThread = new Thread(threadReader);
		Thread errThread = new Thread(threadErr);
		outThread.start();
		errThread.start();
		
		ProcExec ret = new ProcExec();
		ret.exitVal = process.waitFor();
		// Joining both readers after waitFor ensures their ret fields are complete and visible
		// before use.
		outThread.join();
		errThread.join();
		ret.stdout =threadReader.ret;
		ret.stderr =threadErr.ret;

		// For example, "RC: 1, out: , err: permission denied".
		ret.msg =   "RC: " + ret.exitVal + ", out: " + ret.stdout +  ", err: " + ret.stderr;

		if (ret.exitVal !=0) {			
			throw new ProcessFailureException(ret.msg);
		}

		return ret;
	}
}
