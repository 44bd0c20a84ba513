// Stand-in for the camera itself (a device): it keeps its own state (mode, recording, battery, SD
// card, language, light level, every menu setting, version text, UUID) and answers the phone's
// command channel from it on TCP port 3333, one UTF-8 line per message (the protocol is in the SDK
// stand-in's CommandHub). A request "REQ <type> <cmd>" or a command "CMD <type> <cmd> <args>" is
// answered "<cmd> <params>", a heartbeat "HB" with "HB"; changes of its own (set) go to every phone
// as the same line. Menu settings (src/main/assets/menu.txt, starting at option 0) answer
// "<cmd> <value> <cmd>" (the language, 3006, also goes to every phone as "0037 <value>"); commands
// it does not know answer "<cmd> -1". The live picture (0050 open, 0051 close) goes through
// CameraStream to the phone's UDP port 2224; photos (0013) and videos (0014/0015) go into the media
// folder, which is served over FTP (CameraFtp) while it runs; a phone logged in there puts it in
// browse mode (0031 counts its files, 0032 leaves); 0036 powers it off. A firmware upgrade: 0033
// asks (allowed unless it records), the phone puts JL_AC51.bfu into its folder over FTP and 0035
// makes it take the version that file holds (a release file is the version as text).
// Run as a program: Camera [mediaDir [product]].
package standin.camera;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Camera {
	public static final int COMMAND_PORT = 3333;
	private static final String PRODUCT = "SelfieDV";
	// status commands of its own (the app names them in IConstant)
	public static final String UUID_CMD = "0091";
	private static final String VERSION = "0090", SDCARD = "0092";
	public static final File MENU = new File("src/main/assets/menu.txt");

	private final File mediaDir;
	private final String product;
	public volatile String firmware = "1.0.3";
	// the value of each status and setting by command number
	private final Map<String, String> state = new ConcurrentHashMap<String, String>();
	private final Set<String> settings = new HashSet<String>();
	private final ServerSocket server;
	private final Thread acceptor;
	private final List<Socket> phones = new CopyOnWriteArrayList<Socket>();
	public final CameraStream stream = new CameraStream();
	private final CameraFtp ftp;
	// in browse mode: a phone logged in to its files over FTP and has not left (0032)
	private volatile boolean browsing;

	public static Camera start(File mediaDir) throws IOException {
		return start(mediaDir, PRODUCT);
	}

	/** A camera whose version text names product. */
	public static Camera start(File mediaDir, String product) throws IOException {
		return new Camera(mediaDir, product);
	}

	private Camera(File mediaDir, String product) throws IOException {
		this.mediaDir = mediaDir;
		this.product = product;
		mediaDir.mkdirs();
		state.put("0001", "0"); // video mode
		state.put("0012", "3"); // battery full
		state.put("0027", "0"); // not recording
		state.put("0037", "0"); // language
		state.put(SDCARD, "1");
		state.put("0054", "0"); // stream voice off
		state.put("0057", "0"); // light level
		// its own id, the same for the same media folder
		state.put(UUID_CMD, UUID.nameUUIDFromBytes(mediaDir.getAbsolutePath().getBytes(StandardCharsets.UTF_8)).toString());
		for (String line : Files.readAllLines(MENU.toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && Character.isDigit(line.charAt(0))) {
				String cmd = line.split(" ")[0];
				settings.add(cmd);
				state.put(cmd, "0");
			}
		}
		ftp = CameraFtp.start(mediaDir, () -> browsing = true);
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(COMMAND_PORT));
		acceptor = new Thread(this::accept, "camera-commands");
		acceptor.start();
	}

	public void stop() {
		stream.stop();
		stream.stopRecording();
		ftp.stop();
		try {
			server.close();
			// the port is free once its thread has left accept
			acceptor.join();
			for (Socket phone : phones) {
				phone.close();
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

	public String get(String cmd) {
		return state.get(cmd);
	}

	public boolean isBrowsing() {
		return browsing;
	}

	/** A change made by the camera itself (battery, card, its buttons): every phone is told. */
	public void set(String cmd, String value) {
		state.put(cmd, value);
		for (Socket phone : phones) {
			send(phone, line(cmd));
		}
	}

	private void accept() {
		try {
			while (true) {
				final Socket phone = server.accept();
				phones.add(phone);
				new Thread(() -> serve(phone), "camera-phone").start();
			}
		} catch (IOException e) {
			// stopped
		}
	}

	private void serve(Socket phone) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = line.trim().split(" ");
				if ("HB".equals(f[0])) {
					send(phone, "HB");
				} else if (f.length >= 3) {
					send(phone, answer(phone, f[2], "CMD".equals(f[0]) && f.length > 3 ? Arrays.copyOfRange(f, 3, f.length) : null));
				}
			}
		} catch (IOException e) {
			// the phone went away
		}
		phones.remove(phone);
	}

	// carries out command cmd with its arguments (null for a status request) from phone and
	// answers it
	private String answer(Socket phone, String cmd, String[] args) {
		switch (cmd) {
		case "0031":
			// while a phone is in its files and it does not record: the count of its files
			return "0031 " + (browsing && "0".equals(state.get("0027")) ? mediaDir.list().length : 0);
		case "0032":
			browsing = false;
			return "0032 0";
		}
		if (args != null) {
			String arg = args[0];
			switch (cmd) {
			case "0001":
			case "0037":
			case "0054":
				state.put(cmd, arg);
				break;
			case "0050":
				stream.start(phone.getInetAddress(), 2224, Integer.parseInt(arg), Integer.parseInt(args[1]));
				break;
			case "0051":
				stream.stop();
				return "0051 0";
			case "0013":
				try {
					Files.write(next("JPG", ".JPG").toPath(), stream.latestJpeg());
				} catch (IOException e) {
					return "0013 -1";
				}
				return "0013 0";
			case "0014":
				stream.startRecording(mediaDir);
				send(phone, "0014 1");
				state.put("0027", "1");
				return line("0027");
			case "0015":
				stream.stopRecording();
				// the recorder's file gets the camera's own kind of name
				for (File f : mediaDir.listFiles((dir, name) -> name.endsWith(".avi"))) {
					f.renameTo(next("VID", ".AVI"));
				}
				send(phone, "0015 0");
				state.put("0027", "0");
				return line("0027");
			case "0036":
				// powered off: the phone's connection and every other part end
				stop();
				return "0036 0";
			case "3102":
				stream.setFlip("1".equals(arg));
				state.put(cmd, arg);
				break;
			case "0033":
				// an upgrade is allowed ("0") unless it records
				return "0033 " + state.get("0027");
			case "0035":
				// the uploaded firmware is flashed: its version is now the camera's
				File bfu = new File(mediaDir, "JL_AC51.bfu");
				try {
					firmware = new String(Files.readAllBytes(bfu.toPath()), StandardCharsets.UTF_8).trim();
				} catch (IOException e) {
					return "0035 -1";
				}
				bfu.delete();
				return "0035 0";
			case "3006":
				// its menu language is its language: every phone is told
				state.put(cmd, arg);
				set("0037", arg);
				break;
			default:
				if (settings.contains(cmd)) {
					state.put(cmd, arg);
				}
				break;
			}
		}
		return line(cmd);
	}

	private String line(String cmd) {
		if (VERSION.equals(cmd)) {
			return cmd + " product=" + product + ";firmware=" + firmware;
		}
		if ("0050".equals(cmd)) {
			return cmd + " 0 " + stream.level() + " " + (stream.isRunning() ? 1 : 0) + " " + stream.width() + " "
					+ stream.height() + " " + state.get("0057") + " " + stream.frameTime();
		}
		if ("0054".equals(cmd)) {
			return cmd + " 0 " + state.get(cmd);
		}
		String value = state.getOrDefault(cmd, "-1");
		return settings.contains(cmd) ? cmd + " " + value + " " + cmd : cmd + " " + value;
	}

	// the first free <prefix><5 digits><ext> in the media folder
	private File next(String prefix, String ext) {
		File f;
		int n = 0;
		do {
			f = new File(mediaDir, String.format("%s%05d%s", prefix, ++n, ext));
		} while (f.exists());
		return f;
	}

	private static void send(Socket phone, String line) {
		try {
			OutputStream out = phone.getOutputStream();
			synchronized (out) {
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
			// the phone went away
		}
	}

	public static void main(String[] args) throws IOException {
		Camera camera = start(new File(args.length > 0 ? args[0] : "camera-media"), args.length > 1 ? args[1] : PRODUCT);
		System.out.println("Camera " + camera.product + " " + camera.get(UUID_CMD) + ", commands on port " + COMMAND_PORT);
	}
}
