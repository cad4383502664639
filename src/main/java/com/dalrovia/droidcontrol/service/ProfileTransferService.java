/*
 * Runs a TCP server on a background thread that accepts one client at a time and imports the
 * profile bundles they push. Each client gets a TransferSession; its "push profile" command goes
 * to a PushDataCommandHandler, which creates a BundleReceiver that writes a cache file and imports
 * it through ProfileManager. The running service, the listener and the main-thread handler are
 * static, so the static helpers can reach them. start() sends a start command that opens the
 * socket, stop() calls stopSelf(), and onDestroy closes the socket, which ends the accept loop.
 */
package com.dalrovia.droidcontrol.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dalrovia.app.AppContext;
import com.dalrovia.command.server.CommandServerSession;
import com.dalrovia.command.server.CommandSession;
import com.dalrovia.command.server.DataReceiver;
import com.dalrovia.command.server.FilePushDataReceiver;
import com.dalrovia.command.server.PushDataCommandHandler;
import com.dalrovia.droidcontrol.ProfileImportResult;
import com.dalrovia.droidcontrol.ProfileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on a TCP port of the device for profile bundles pushed by the desktop editor and
 * imports them. Line protocol of the command server: greeting, "push profile", "total N", then
 * "chunk N" and the raw bytes until the bundle is complete; "quit" ends the session.
 */
public class ProfileTransferService extends Service {

	private static final Logger logger = LoggerFactory.getLogger("ProfileTransferService");

	public static final int defaultPort = 34813;
	public static final String portExtra = "port";
	public static final String pushProfileCommand = "push profile";
	/**
	 * 64 * 1024 * 1024 = 67,108,864 bytes, the bound given to each session's
	 * PushDataCommandHandler.
	 */
	private static final int maxBundleSize = 64 * 1024 * 1024;

	/** Told about each transfer on the main thread. */
	public interface TransferListener {
		void onServerStarted(int port);

		void onProfileImported();

		void onImportFailed(ProfileImportResult result);

		void onProfilesChanged();
	}

	/**
	 * Bound to the main looper, so every listener callback posted here runs on the main thread,
	 * whichever thread posts it.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set by onStartCommand and cleared by onDestroy; the static methods copy it into a local
	 * first because it can change between reads.
	 */
	private static ProfileTransferService instance;
	private static TransferListener listener;

	private ServerSocket serverSocket;
	private Thread serverThread;

	public static void start(Context context, int port) {
		Intent intent = new Intent(context, ProfileTransferService.class);
		intent.putExtra(portExtra, port);
		context.startService(intent);
	}

	/** Stops the running server, if any. */
	public static void stop() {
		ProfileTransferService service = instance;
		if (service != null) {
			service.stopSelf();
		}
	}

	public static void setListener(TransferListener transferListener) {
		listener = transferListener;
		ProfileTransferService service = instance;
		// A listener set while the server is already running is told the port at once, on the
		// caller's thread rather than through mainHandler.
		if (transferListener != null && service != null && service.serverSocket != null) {
			transferListener.onServerStarted(service.serverSocket.getLocalPort());
		}
	}

	/** The port the server listens on, or -1 while it is not running. */
	public static int getPort() {
		ProfileTransferService service = instance;
		return service != null && service.serverSocket != null ? service.serverSocket.getLocalPort() : -1;
	}

	/** Called by ProfileManager after a bundle was imported. */
	public static void onProfileImported() {
		logger.info("Profile imported");
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onProfileImported();
				}
			}
		});
	}

	/** Called after a profile was deleted. */
	public static void notifyProfilesChanged() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onProfilesChanged();
				}
			}
		});
	}

	private static void notifyImportFailed(final ProfileImportResult result) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onImportFailed(result);
				}
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		instance = this;
		// A later start command finds the socket already open, so its port extra is ignored and no
		// second server is opened.
		if (serverSocket == null) {
			// The system can pass a null intent, in which case defaultPort is used.
			int port = intent != null ? intent.getIntExtra(portExtra, defaultPort) : defaultPort;
			try {
				// A requested port of 0 lets the system choose a free port, which is why the
				// actual port is read back from the socket below.
				serverSocket = new ServerSocket(port);
			} catch (IOException e) {
				logger.error("Error opening port {}", port, e);
				// With no socket the service has nothing to do, so it stops itself.
				stopSelf();
				return START_NOT_STICKY;
			}
			final int localPort = serverSocket.getLocalPort();
			logger.info("Profile transfer server listening on port {}", localPort);
			serverThread = new Thread(new Runnable() {
				@Override
				public void run() {
					serve(serverSocket);
				}
			}, "ProfileTransferService");
			serverThread.start();
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onServerStarted(localPort);
					}
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static reference only if it still points to this service, so a newer instance
		// is never cleared.
		if (instance == this) {
			instance = null;
		}
		if (serverSocket != null) {
			try {
				// Closing makes the blocked accept() in serve throw and isClosed() return true,
				// which ends the loop.
				serverSocket.close();
			} catch (IOException e) {
				logger.warn("Error closing server socket", e);
			}
		}
	}

	/** Serves one client after the other until the server socket is closed. */
	private static void serve(ServerSocket socket) {
		while (!socket.isClosed()) {
			try {
				Socket client = socket.accept();
				// The session runs on the server thread itself, so a second client is not served
				// until the first session returns.
				new TransferSession(client).run();
			} catch (IOException e) {
				// Once the socket is closed, the exception from accept() is the normal shutdown
				// path and is not logged.
				if (!socket.isClosed()) {
					logger.warn("Profile transfer session failed", e);
				}
			}
		}
		logger.info("Profile transfer server stopped");
	}

	private static final class TransferSession extends CommandServerSession {

		private final PushDataCommandHandler pushHandler = new PushDataCommandHandler(maxBundleSize) {
			@Override
			protected DataReceiver createReceiver(int totalSize) {
				try {
					return new BundleReceiver(totalSize);
				} catch (FileNotFoundException e) {
					logger.warn("Error creating bundle file", e);
					return null;
				}
			}
		};

		TransferSession(Socket socket) throws IOException {
			super(socket);
		}

		@Override
		protected boolean handleCommand(String commandLine, CommandSession session) throws IOException {
			if (commandLine.equals(pushProfileCommand)) {
				// The push command takes no arguments, so an empty array is passed.
				pushHandler.handle(session, new String[0]);
				return true;
			}
			return false;
		}
	}

	/** Writes the pushed bundle to a cache file and imports it once it is complete. */
	private static final class BundleReceiver extends FilePushDataReceiver {

		BundleReceiver(int expectedSize) throws FileNotFoundException {
			super(expectedSize);
		}

		@Override
		protected File createFile(int expectedSize) {
			// A random UUID gives every push its own file in the cache directory.
			return new File(AppContext.getContext().getCacheDir(), "push-" + UUID.randomUUID() + ".a3z");
		}

		@Override
		protected boolean onFileReceived(File file) {
			// On failure the listener is told on the main thread, and the result's success flag is
			// returned to the caller.
			ProfileImportResult result = ProfileManager.importFile(file);
			if (!result.isSuccess()) {
				logger.warn("Pushed profile not imported: {}", result.getError());
				notifyImportFailed(result);
			}
			return result.isSuccess();
		}
	}
}
