// Stand-in for the camera's FTP service (a device: plain stand-in): Apache FtpServer on port 21
// serving the camera's media folder to user FTPX, who may read and write it (the app lists and
// downloads photos and videos and uploads firmware there).
package standin.camera;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CameraFtp {
	private static final int PORT = 21;
	private static final String USER = "FTPX";
	// The app names two passwords for this user (file browser and firmware upload); both are let in
	private static final String[] PASSWORDS = { "<ftp-password>", "FTP_PASSWORD_PLACEHOLDER" };

	private FtpServer server;

	/**
	 * Returns a running server over mediaDir; onLogin runs when a phone logs in.
	 */
	public static CameraFtp start(File mediaDir, final Runnable onLogin) throws IOException {
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor() {
			@Override
			public boolean matches(String passwordToCheck, String storedPassword) {
				return Arrays.asList(PASSWORDS).contains(passwordToCheck);
			}
		});
		UserManager userManager = users.createUserManager();
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORDS[0]);
		user.setHomeDirectory(mediaDir.getAbsolutePath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));

		ListenerFactory listener = new ListenerFactory();
		listener.setPort(PORT);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(userManager);
		Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>(); // the server clears it on stop
		ftplets.put("login", new DefaultFtplet() {
			@Override
			public FtpletResult onLogin(FtpSession session, FtpRequest request) {
				onLogin.run();
				return FtpletResult.DEFAULT;
			}
		});
		factory.setFtplets(ftplets);
		CameraFtp ftp = new CameraFtp();
		ftp.server = factory.createServer();
		try {
			userManager.save(user);
			ftp.server.start();
		} catch (FtpException e) {
			throw new IOException(e);
		}
		return ftp;
	}

	public void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
