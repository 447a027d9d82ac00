/*
 * Runs lists of shell commands by starting an "su" or "sh" process, writing each command as a line
 * to its standard input and then "exit", and waiting for the process to end. The main exec method
 * reads standard output on a WatchThread and drains standard error on a separate FutureTask
 * thread. It can start a TimeOutWaitRunnable that destroys the process once the time limit passes.
 * It returns the exit code and collected text as a CommandResult. The execJniCmd overloads log
 * each command and hand it to ShellUtil_V2, and isRoot builds on them.
 */
package com.altevia.phone.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ShellUtils {

	/**
	 * Inner, non-static class, so it can only be created through a ShellUtils instance; a result
	 * of -1 means no exit code was obtained, for example on empty input or an exception before
	 * waitFor returned.
	 */
	public class CommandResult {
		public static final int OK = 0;
		public int result;
		public String successMsg;
		public String errorMsg;

		public CommandResult(int result) {
			this.result = result;
		}

		public CommandResult(int result, String successMsg, String errorMsg) {
			this.result = result;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}

		/**
		 * Prefers successMsg, falls back to errorMsg, and returns "" when both are null, so
		 * callers never get null.
		 */
		public String msg() {
			return this.successMsg == null ? this.errorMsg == null ? ""
					: this.errorMsg : this.successMsg;
		}

		@Override
		public String toString() {
			return "-----------CommandResult-----------"+"| result:"+this.result+"|successMsg:"+this.successMsg+"|errorMsg:"+this.errorMsg;
		}
	}

	private static final String TAG = "AlteVia";
	/**
	 * In seconds; used by every overload that takes no timeout argument.
	 */
	private static final int DEFAULT_WAIT_TIME = 30;
	public static final String COMMAND_SU = "su";
	public static final String COMMAND_SH = "sh";
	/**
	 * Written after all commands so the shell ends and waitFor can return.
	 */
	public static final String COMMAND_EXIT = "exit\n";
	public static final String COMMAND_LINE_END = "\n";

	public static ShellUtils newInstance() {
		return new ShellUtils();
	}

	public String execJniCmd(String cmd, int timeOut) {
		return execJniCmd(new String[] { cmd }, false, timeOut, true);
	}

	public String execJniCmd(String cmd, boolean isRoot) {
		return execJniCmd(new String[] { cmd }, isRoot, DEFAULT_WAIT_TIME, true);
	}

	public String execJniCmd(String cmd) {
		return execJniCmd(new String[] { cmd }, false, DEFAULT_WAIT_TIME, true);
	}

	public String execJniCmd(String[] cmds) {
		return execJniCmd(cmds, false, DEFAULT_WAIT_TIME, true);
	}

	public String execJniCmd(String[] cmds, boolean isRoot) {
		return execJniCmd(cmds, isRoot, DEFAULT_WAIT_TIME, true);
	}

	public String execJniCmd(String[] cmds, boolean isRoot, int timeOut) {
		return execJniCmd(cmds, isRoot, timeOut, true);
	}

	/**
	 * Each call creates a fresh ShellUtil_V2 and returns its execCmds result unchanged.
	 */
	public String execJniCmd(String[] cmds, boolean isRoot, int timeOut,
			boolean isNeedReturnMsg) {
		for (String cmd : cmds) {
			MLog.d("Exec cmd:" + cmd);
		}
		return new ShellUtil_V2().execCmds(cmds, isRoot, timeOut,
				isNeedReturnMsg);
	}

	public boolean checkRootPermission() {
		return isRoot();
	}

	/**
	 * Runs "su -c id" through execJniCmd with the root flag false, relying on su itself. Example:
	 * output "uid=0(root) gid=0(root)" gives true, "uid=10123(u0_a123)" gives false, and null
	 * gives false.
	 */
	public boolean isRoot() {
		String ret;
		MLog.i(TAG, "Call isRoot method");
		ret = newInstance().execJniCmd("su -c id");
		if (null != ret)
			return ret.toLowerCase(Locale.getDefault()).contains("uid=0");
		return false;
	}

	public CommandResult exec(String command) {
		return exec(new String[] { command }, false, true, DEFAULT_WAIT_TIME);
	}

	public CommandResult exec(String command, int timeoutSecond) {
		MLog.w(TAG, "Execute command:" + command);
		return exec(new String[] { command }, false, true, timeoutSecond);
	}

	public CommandResult exec(String command, boolean isRoot) {
		return exec(new String[] { command }, isRoot, true, DEFAULT_WAIT_TIME);
	}

	public CommandResult exec(String command, boolean isRoot, int timeOutSecond) {
		return exec(new String[] { command }, isRoot, true, timeOutSecond);
	}

	/**
	 * A null list becomes a null array, which the main exec answers with CommandResult(-1, null,
	 * null).
	 */
	public CommandResult exec(List<String> commands, boolean isRoot) {
		return exec(
				commands == null ? null : commands
						.toArray(new String[0]), isRoot, true, DEFAULT_WAIT_TIME);
	}

	public CommandResult exec(String[] commands, boolean isRoot) {
		return exec(commands, isRoot, true, DEFAULT_WAIT_TIME);
	}

	public CommandResult exec(String command, boolean isRoot,
			boolean isNeedResultMsg) {
		return exec(new String[] { command }, isRoot, isNeedResultMsg, DEFAULT_WAIT_TIME);
	}

	public CommandResult exec(String command, boolean isRoot,
			boolean isNeedResultMsg, int timeOutSecond) {
		return exec(new String[] { command }, isRoot, isNeedResultMsg,
				timeOutSecond);
	}

	public CommandResult exec(List<String> commands, boolean isRoot,
			boolean isNeedResultMsg) {
		return exec(
				commands == null ? null : commands
						.toArray(new String[0]), isRoot, isNeedResultMsg, DEFAULT_WAIT_TIME);
	}

	public CommandResult exec(List<String> commands, boolean isRoot,
			boolean isNeedResultMsg, int timeOutSecond) {
		return exec(
				commands == null ? null : commands
						.toArray(new String[0]), isRoot, isNeedResultMsg,
				timeOutSecond);
	}

	public CommandResult exec(String[] commands, boolean isRoot,
			boolean isNeedResultMsg, int timeOutSecond) {
		return exec(commands, isRoot, isNeedResultMsg, timeOutSecond, null);
	}

	public CommandResult exec(String command, boolean isRoot,
			boolean isNeedResultMsg, int timeOutSecond,
			ShellExecMsgListener listener) {
		return exec(new String[] { command }, isRoot, isNeedResultMsg, timeOutSecond, listener);
	}

	/**
	 * Synchronized on the instance, so calls through the same ShellUtils run one at a time. Calls
	 * made through separate instances, such as those from newInstance, do not wait for each other.
	 */
	public synchronized CommandResult exec(String[] commands, boolean isRoot,
			boolean isNeedResultMsg, int timeOutSecond,
			ShellExecMsgListener listener) {
		int result = -1;
		StringBuffer succeedMsg = null;
		StringBuffer errorMsg = null;
		CommandResult commandResult;
		// Null or empty input returns at once without starting a process.
		if (commands == null || commands.length == 0) {
			commandResult = new CommandResult(result, null, null);
		} else {

			DataOutputStream os = null;
			Process process = null;
			StringBuffer errorMsgBuffer;

			try {
				process = Runtime.getRuntime().exec(isRoot ? COMMAND_SU : COMMAND_SH);
				os = new DataOutputStream(process.getOutputStream());
				// Standard error is drained on its own thread, so a child that writes much of it
				// does not stall on a full pipe.
				final Scanner errorStream = new Scanner(process.getErrorStream()).useDelimiter("\\A");
				// The \A delimiter makes the whole of standard error one token, so the task
				// returns everything up to end of stream, or "" if nothing was written.
				FutureTask<String> errorDrain = new FutureTask<String>(new Callable<String>() {
					@Override
					public String call() {
						return errorStream.hasNext() ? errorStream.next() : "";
					}
				});
				new Thread(errorDrain).start();
				for (String command : commands) {
					// Null entries are skipped. Each other command is encoded with the platform
					// default charset and ended with a newline.
					if (command != null) {
						os.write(command.getBytes());
						os.writeBytes(COMMAND_LINE_END);
						MLog.i("Execut command:" + command);
					}
				}
				os.writeBytes(COMMAND_EXIT);
				os.flush();
				TimeOutWaitRunnable timeOutWaitRunnable = null;
				// A timeout of zero or less starts no watchdog, so waitFor may block until the
				// commands end on their own.
				if (timeOutSecond > 0) {
					timeOutWaitRunnable = new TimeOutWaitRunnable(process,
							timeOutSecond, commands);
					new Thread(timeOutWaitRunnable).start();
				}
				// When false, only the exit code is kept and succeedMsg and errorMsg stay null.
				if (isNeedResultMsg) {

					WatchThread watchThread = new WatchThread(process, listener);
					watchThread.start();

					result = process.waitFor();

					// The watch thread sets isComplete only after reading standard output to its
					// end, so this wait guarantees the buffer is complete before getStream reads
					// it.
					watchThread.setOver(true);
					while (!watchThread.isComplete) {
						// waiting for complete
					}
					// Stops the watchdog from destroying the process; it notices the flag within
					// about a second.
					if (timeOutSecond > 0 && null != timeOutWaitRunnable)
						timeOutWaitRunnable.setComplete(true);
					succeedMsg = watchThread.getStream();
					
					result = process.exitValue();
					// Standard error is parsed only on a non-zero exit. Blank lines are dropped,
					// each kept line gets "\n", and the whole text goes to the listener once, on
					// this thread.
					if (result != 0) {
						// get() blocks until the drain thread has read standard error to its end.
						Scanner errorScanner = new Scanner(errorDrain.get());
						errorMsgBuffer = new StringBuffer();
						while (errorScanner.hasNextLine()) {
							String tempStream = errorScanner.nextLine();
							if (tempStream.trim() != null
									&& !tempStream.trim().equals("")) {
								errorMsgBuffer.append(tempStream);
								errorMsgBuffer.append("\n");
							}
						}
						errorMsg = errorMsgBuffer;
						if (listener != null) {
							listener.outPut(errorMsg.toString());
						}
						errorScanner.close();
					}
				} else {
					result = process.waitFor();

					if (timeOutSecond > 0 && null != timeOutWaitRunnable)
						timeOutWaitRunnable.setComplete(true);
				}
				if (result != 0) {
					MLog.e("命令执行失败：");
					MLog.e(errorMsg == null ? "No Err msg!" : errorMsg.toString());
					MLog.i(succeedMsg == null ? "No succeed Msg" : succeedMsg
							.toString());
				} else {
					MLog.i("命令执行成功：");
					MLog.i(succeedMsg == null ? "No succeed Msg" : succeedMsg
							.toString());
					MLog.e(errorMsg == null ? "No Err msg!" : errorMsg.toString());

				}
			} catch (IOException e) {
				// Any exception is only logged. The result keeps whatever value it had, and the
				// messages collected so far are still returned.
				MLog.e(TAG,e.getMessage(), e);
			} catch (Exception e) {

				MLog.e(TAG,e.getMessage(), e);
			} finally {
				try {
					if (os != null)
						os.close();
				} catch (IOException e) {
					MLog.e(TAG,e.getMessage(), e);
				}
				// Runs in every case, including after a timeout has already destroyed the process.
				if (process != null)
					process.destroy();
			}
			commandResult = new CommandResult(result, succeedMsg == null ? null
					: succeedMsg.toString(), errorMsg == null ? null : errorMsg
					.toString());
		}
		return commandResult;
	}

	/**
	 * Sleeps one second per step up to timeOutSecond steps and stops early once setComplete(true)
	 * is seen. Example: with 30 it waits about 30 s, then destroys the process, which makes
	 * waitFor return. The commands are joined without separators for the log line.
	 */
	private class TimeOutWaitRunnable implements Runnable {
		private Process process;
		private long timeOutSecond;
		private boolean isComplete = false;
		private String[] cmds;

		public TimeOutWaitRunnable(Process process, long timeOutSeconds,
				String[] cmds) {
			this.process = process;
			this.timeOutSecond = timeOutSeconds;
			this.cmds = cmds;
		}

		public void setComplete(boolean isComplete) {
			this.isComplete = isComplete;
		}

		@Override
		public void run() {
			try {
				int i = 0;

				while (i < this.timeOutSecond && !isComplete) {
					Thread.sleep(1000L);
					i++;
				}

				if (!isComplete && process != null) {
					process.destroy();
					String cmdstr = "";
					for (String cmd : cmds) {
						cmdstr += cmd;
					}
					MLog.w("----------执行命令超时（默认30秒）:" + cmdstr);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads standard output line by line, keeping non-blank lines with "\n" and sending each to
	 * the listener prefixed with "msg:". hasNextLine blocks until a line or end of stream arrives.
	 */
	private class WatchThread extends Thread {
		private Process p;
		private volatile boolean over;
		public volatile boolean isComplete = false;
		private StringBuffer buffer = null;
		private ShellExecMsgListener listener = null;

		public WatchThread(Process p, ShellExecMsgListener listener) {
			this.p = p;
			this.over = false;
			this.listener = listener;
		}

		@Override
		public void run() {
			Scanner scanner = null;
			String tempStream = null;
			try {
				if (p == null)
					return;
				scanner = new Scanner(p.getInputStream());
				this.buffer = new StringBuffer();
				while (true) {
					if (p == null) {
						isComplete = true;
						break;
					}
					while (scanner.hasNextLine()) {

						tempStream = scanner.nextLine();

						if (tempStream.trim() != null
								&& !tempStream.trim().equals("")) {
							this.buffer.append(tempStream);
							this.buffer.append("\n");
							if (listener != null) {
								listener.outPut("msg:" + tempStream);
							}
						}
					}
					
					// Checked only after the inner loop finds end of stream, so output already
					// written is never cut off.
					if (over) {
						isComplete = true;
						break;
					}
				}
			} catch (IllegalStateException e) {
				
				MLog.e(TAG,e.getMessage(), e);
			} finally {
				if (scanner != null) {
					scanner.close();
				}
			}
		}

		public void setOver(boolean over) {
			this.over = over;
		}
		
		/**
		 * Returns null if run never reached the point where the buffer is created.
		 */
		public StringBuffer getStream() {
			return buffer;
		}
	}
	
	/**
	 * Receives standard output lines on the watch thread as they arrive, and standard error text
	 * once on the exec caller's thread.
	 */
	public interface ShellExecMsgListener {
		void outPut(String msg);
	}
}
