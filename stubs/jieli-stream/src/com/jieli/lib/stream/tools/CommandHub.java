// Stand-in for the camera maker's stream SDK: the command channel to the camera, a TCP
// connection carrying one UTF-8 text line per message.
//   to the camera:   "CMD <type> <cmd> <arg> [<arg2>]", "REQ <type> <cmd>", "HB" (heartbeat)
//   from the camera: "<cmd> <param0> <param1> ..." (replies, and notifications of its own
//                    changes), "HB" (heartbeat answer)
// Lines are written by one thread, in order; a heartbeat goes out whenever nothing was sent for
// one heartbeat interval. More than getHeartbeatTimeout heartbeats without any line back, or a
// lost socket, ends the connection and tells the listener.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.util.Dbug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CommandHub {
	private static final String TAG = "CommandHub";
	/** Reasons given to OnConnectionListener.onConnectionLost. */
	public static final int LOST_HEARTBEAT = 1, LOST_SOCKET = 2;

	private static CommandHub instance = null;

	// heartbeats that may go unanswered before the connection counts as lost
	private volatile int heartbeatTimeout = 4;
	// milliseconds between heartbeats
	private volatile int heartbeatInterval = 7000;
	private volatile Link link;
	private volatile OnConnectionListener listener;

	public interface OnConnectionListener {
		/** A line from the camera, on the channel's reading thread. */
		void onReply(StateInfo stateInfo);

		/** The connection ended without close(): LOST_HEARTBEAT or LOST_SOCKET. */
		void onConnectionLost(int reason);
	}

	private CommandHub() {

	}

	public synchronized static CommandHub getInstance() {
		if (instance == null) {
			instance = new CommandHub();
		}
		return instance;
	}

	public void setOnConnectionListener(OnConnectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Opens the channel (blocking; not on the main thread). Does nothing while one is open.
	 */
	public synchronized void connect(String ip, int port) throws IOException {
		if (isActive()) {
			return;
		}
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(ip, port), 5000);
		link = new Link(socket);
	}

	/**
	 * Closes the channel; the listener is not told.
	 */
	public void close() {
		Link l = link;
		if (l != null) {
			l.end(0);
		}
	}

	/**
	 * Sends command cmd of the given type with one argument.
	 *
	 * @return whether it was sent
	 */
	public boolean sendCommand(String type, String cmd, String arg) {
		return send("CMD " + type + " " + cmd + " " + arg);
	}

	/**
	 * Sends command cmd of the given type with two arguments.
	 *
	 * @return whether it was sent
	 */
	public boolean sendCommand(String type, String cmd, String arg1, String arg2) {
		return send("CMD " + type + " " + cmd + " " + arg1 + " " + arg2);
	}

	/**
	 * Asks the camera for the current value of cmd.
	 *
	 * @return whether the request was sent
	 */
	public boolean requestStatus(String type, String cmd) {
		return send("REQ " + type + " " + cmd);
	}

	private boolean send(String line) {
		Link l = link;
		if (l == null || !l.open) {
			Dbug.w(TAG, "not connected, dropped " + line);
			return false;
		}
		return l.queue.offer(line);
	}

	/**
	 * @return whether the channel to the camera is open
	 */
	public boolean isActive() {
		Link l = link;
		return l != null && l.open;
	}

	public void setHeartbeatTimeout(int heartbeatTimeout) {
		this.heartbeatTimeout = heartbeatTimeout;
	}

	public int getHeartbeatTimeout() {
		return heartbeatTimeout;
	}

	/**
	 * @param intervalMs milliseconds between heartbeats
	 */
	public void setHeartbeat(int intervalMs) {
		this.heartbeatInterval = intervalMs;
	}

	// one connection: its socket, its queue of lines to send, a writing and a reading thread
	private class Link {
		final Socket socket;
		final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
		volatile boolean open = true;
		// heartbeats sent since the last line came back
		volatile int missed;

		Link(Socket socket) {
			this.socket = socket;
			new Thread(this::write, "CommandHub-write").start();
			new Thread(this::read, "CommandHub-read").start();
		}

		private void write() {
			try {
				OutputStream out = socket.getOutputStream();
				while (open) {
					String line = queue.poll(heartbeatInterval, TimeUnit.MILLISECONDS);
					if (line == null) {
						if (++missed > heartbeatTimeout) {
							end(LOST_HEARTBEAT);
							return;
						}
						line = "HB";
					}
					out.write((line + "\n").getBytes("UTF-8"));
					out.flush();
				}
			} catch (IOException | InterruptedException e) {
				end(LOST_SOCKET);
			}
		}

		private void read() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					missed = 0;
					String[] f = line.trim().split(" ");
					OnConnectionListener l = listener;
					if (f.length > 1 && l != null) {
						l.onReply(new StateInfo(f[0], Arrays.copyOfRange(f, 1, f.length)));
					}
				}
			} catch (IOException e) {
				Dbug.w(TAG, e.toString());
			}
			end(LOST_SOCKET);
		}

		// reason 0: closed on purpose
		synchronized void end(int reason) {
			if (!open) {
				return;
			}
			open = false;
			try {
				socket.close();
			} catch (IOException e) {
				Dbug.w(TAG, e.toString());
			}
			OnConnectionListener l = listener;
			if (reason != 0 && l != null) {
				l.onConnectionLost(reason);
			}
		}
	}
}
