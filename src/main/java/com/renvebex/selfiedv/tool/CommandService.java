package com.renvebex.selfiedv.tool;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.jieli.lib.stream.beans.DeviceVersionInfo;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.tools.ParseHelper;
import com.renvebex.selfiedv.MainApplication;
import com.renvebex.selfiedv.beans.Events;
import com.renvebex.selfiedv.util.Dbug;
import com.renvebex.selfiedv.util.IConstant;
import com.renvebex.selfiedv.util.PreferencesHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

/**
 * Holds the camera's command channel (CommandHub). Command 1 opens it, off the main thread, when
 * it is not open. Every reply goes into CommandManager and out as the broadcast its receivers
 * listen for; on connection it learns the device version, UUID and SD card state.
 */
public class CommandService extends Service implements CommandHub.OnConnectionListener {
	private static final String TAG = "CommandService";
	public static final String EXTRA_COMMAND = "command";
	private static final String ACTION = "com.jieli.stream.player_";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getIntExtra(EXTRA_COMMAND, 0) == 1) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					connect();
				}
			}, "CommandService-connect").start();
		}
		return START_NOT_STICKY;
	}

	private void connect() {
		CommandHub hub = CommandHub.getInstance();
		hub.setOnConnectionListener(this);
		try {
			if (!hub.isActive()) {
				CommandManager.getInstance().clearDeviceStatus();
				hub.connect(System.getProperty("selfiedv.device.ip", IConstant.DEVICE_IP), IConstant.CTP_PORT);
			}
		} catch (IOException e) {
			Dbug.e(TAG, "connect: " + e);
			onConnectionLost(CommandHub.LOST_SOCKET);
			return;
		}
		MainApplication.getApplication().setIsOffLineMode(false);
		mVersionPending = true; // "connected" follows the version reply, after any "other device"
		hub.requestStatus("1", IConstant.CMD_DEVICE_VERSION);
		hub.requestStatus("1", IConstant.CMD_DEVICE_UUID);
		hub.requestStatus("1", IConstant.CMD_SDCARD_STATE);
	}

	private volatile boolean mVersionPending;

	// replies are handled on the main thread, where their receivers register: the answer to a
	// request a screen sends while it starts then finds the receiver it registers in onStart
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onReply(final StateInfo stateInfo) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				handleReply(stateInfo);
			}
		});
	}

	private void handleReply(StateInfo stateInfo) {
		String cmd = stateInfo.getCmdNumber();
		String value = stateInfo.getParam()[0];
		String known = CommandManager.getInstance().getDeviceStatus(cmd);
		CommandManager.getInstance().setDeviceStatus(cmd, value);
		MainApplication app = MainApplication.getApplication();
		switch (cmd) {
		case IConstant.CMD_DEVICE_VERSION:
			PreferencesHelper.putStringValue(app, "device_version_msg", value);
			DeviceVersionInfo info = ParseHelper.parseDeviceVersionText(value);
			if (!IConstant.PRODUCT_TYPE.equals(info.getProductType())) {
				broadcast("connect_other_device", null, null);
			}
			if (mVersionPending) {
				mVersionPending = false;
				broadcast("init_ctp_socket_success", null, null);
			}
			break;
		case IConstant.CMD_DEVICE_UUID:
			app.setDeviceUUID(value);
			EventBus.getDefault().post(new Events.UuidChange());
			break;
		case IConstant.CMD_SDCARD_STATE:
			app.setSdcardState("1".equals(value));
			if (app.isSdcardState()) {
				broadcast("sdcard_online", null, null);
			}
			break;
		case "0033":
			broadcast("allow_firmware_upgrade", "sdcard_state", stateInfo);
			break;
		case "0037":
			// a known language that changed; the answer to the live view's own language command
			// is none (the live view would re-read its mode and close the settings it opens)
			if (known != null && !known.equals(value)) {
				broadcast("device_language_changed", null, null);
			}
			break;
		default:
			if (cmd.startsWith("00")) {
				broadcast("special_data", "special_state", stateInfo);
			} else {
				broadcast("generic_data", "generic_state", stateInfo);
			}
			break;
		}
	}

	@Override
	public void onConnectionLost(int reason) {
		Dbug.e(TAG, "connection lost: " + reason);
		Intent intent = new Intent(ACTION + "device_connection_error");
		intent.putExtra("device_connection_error", reason);
		sendBroadcast(intent);
	}

	private void broadcast(String action, String extra, StateInfo stateInfo) {
		Intent intent = new Intent(ACTION + action);
		if (extra != null) {
			intent.putExtra(extra, stateInfo);
		}
		sendBroadcast(intent);
	}
}
