/*
 * Runs CommunityServer.java in a separate JVM in source-file mode on a free port, waits until it
 * accepts connections, and stores its base URL in the witze.server property. Because start()
 * checks that property first, one server serves the whole test JVM.
 */
package com.brarizo.deutschewitzexxl;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the community server replacement (stubs/server) once per test JVM on a free loopback port
 * and points the app at it through the system property witze.server.
 */
public class TestServer {

    public static synchronized String start() throws Exception {
        String running = System.getProperty("witze.server");
        if (running != null) return running;
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The source path and the log path are relative, so tests must run with the project root
        // as the working directory.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "stubs/server/CommunityServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/community-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                // Gives up if the child process exits or 30 s pass without a connection; otherwise
                // it retries every 100 ms.
                if (!process.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("server did not start", e);
                Thread.sleep(100);
            }
        }
        String url = "http://127.0.0.1:" + port;
        System.setProperty("witze.server", url);
        return url;
    }
}
