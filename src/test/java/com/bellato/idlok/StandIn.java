package com.bellato.idlok;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs the stand-in server of stubs/server (IDComplete and door-access services) for the tests: each start()
 * gives a fresh server with the seeded state. Its log goes to target/stand-in.log.
 */
public class StandIn {

    private static final int PORT = 443;

    private static Process sServer;
    private static Object sPortLock;
    private static boolean sHookAdded;

    public static synchronized void start() throws Exception {
        stop();
        if (sPortLock == null) {
            // One test JVM on this machine at a time owns port 443, until it ends
            sPortLock = new RandomAccessFile("/tmp/idlok-stand-in.lock", "rw").getChannel().lock();
        }
        // Another build on this machine may hold the port for a while
        long free = System.currentTimeMillis() + 120000;
        while (accepts()) {
            if (System.currentTimeMillis() > free) {
                throw new IllegalStateException("Port " + PORT + " is taken by a program these tests did not start");
            }
            Thread.sleep(500);
        }
        if (!sHookAdded) {
            Runtime.getRuntime().addShutdownHook(new Thread(StandIn::stop));
            sHookAdded = true;
        }
        new File("target").mkdirs();
        sServer = new ProcessBuilder("/usr/bin/python3", "stubs/server/server.py")
                .redirectError(ProcessBuilder.Redirect.appendTo(new File("target/stand-in.log")))
                .start();
        // The server prints one line once it listens, and nothing more on stdout
        String banner = new BufferedReader(new InputStreamReader(sServer.getInputStream(), "UTF-8")).readLine();
        if (banner == null) {
            stop();
            throw new IllegalStateException("The stand-in server did not start; see target/stand-in.log");
        }
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.destroy();
            try {
                if (!sServer.waitFor(5, TimeUnit.SECONDS)) {
                    sServer.destroyForcibly().waitFor();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            sServer = null;
        }
    }

    /**
     * Posts json to the server's test route, e.g. post("/Test/CreateOperation", "{...}"), and returns the reply text.
     */
    public static String post(String path, String json) throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (InputStream pem = new FileInputStream("stubs/server/cert.pem")) {
            trusted.setCertificateEntry("stand-in",
                    java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(pem));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);

        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://backend.example" + path).openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        in.transferTo(reply);
        in.close();
        return reply.toString("UTF-8");
    }

    /**
     * Waits for a reply that comes on a pool thread and is delivered through the paused main looper.
     */
    static Object await(AtomicReference<Object> result) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    private static boolean accepts() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
