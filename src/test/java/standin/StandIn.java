/*
 * JUnit rule that gives each test a fresh temporary folder and a StandInServer serving it. It
 * routes plain HTTP from this JVM through that server by setting http.proxyHost and
 * http.proxyPort. after() stops the server and clears both properties, and file() puts content
 * into the folder for the server to serve.
 */
package standin;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.file.Files;

/** Runs the stand-in server on a new folder and points the JVM's proxy at it. */
public class StandIn extends ExternalResource {
    public File folder;
    public StandInServer server;

    @Override
    protected void before() throws Exception {
        folder = Files.createTempDirectory("stand-in").toFile();
        server = new StandInServer(folder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port 0 lets the server pick a free port, and the proxy setting uses the port it got.
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Writes a file of the stand-in's folder. */
    public File file(String path, byte[] content) throws Exception {
        File file = new File(folder, path);
        // Parent folders are created, so a nested path such as "scripts/a.sh" works in a new
        // folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }
}
