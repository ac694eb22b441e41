/*
 * Launches the Java server in stubs/server once per JVM and publishes its address and upload
 * folder as system properties. The hicard.server property doubles as the started flag, and start
 * is synchronized so that two callers cannot launch two servers.
 */
package tw.com.cynorix.android.hicard;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Starts stubs/server/HiCardServer.java once for the test run, on a free port of this machine,
 * and points the app at it through the hicard.server property before the app reads it.
 */
final class StandInServer {

	private StandInServer() {
	}

	static synchronized File start() {
		if (System.getProperty("hicard.server") != null) {
			return folder();
		}
		try {
			int port;
			// Binding port 0 lets the system choose a free port; the socket is closed so the child
			// process can bind it.
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			File folder = Files.createTempDirectory("hicard-server").toFile();
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			Process process = new ProcessBuilder(java, "stubs/server/HiCardServer.java", String.valueOf(port),
					folder.getPath()).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			// Polls every 100 ms for up to 30 s, giving up early if the process has exited.
			long end = System.currentTimeMillis() + 30000;
			while (true) {
				try (Socket socket = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException notYet) {
					if (System.currentTimeMillis() > end || !process.isAlive()) {
						throw new IllegalStateException("the stand-in server did not start");
					}
					Thread.sleep(100);
				}
			}
			// The folder is published before the address, so any caller that sees the address set
			// also finds the folder.
			System.setProperty("hicard.server.folder", folder.getPath());
			System.setProperty("hicard.server", "127.0.0.1:" + port);
			return folder;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	static File folder() {
		return new File(System.getProperty("hicard.server.folder"));
	}
}
