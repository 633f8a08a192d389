package org.evvanor.libersign;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// The program started as the README starts it (java -jar target/libersign.jar), the browser's side of its pipes
public class HostProcess implements AutoCloseable {

    public final File home;
    private final Process process;
    private final DataInputStream in;
    private final OutputStream out;

    // With no arguments: java -jar target/libersign.jar; else java with these arguments (the store's stand-in)
    public HostProcess(String... args) throws IOException {
        this(false, args);
    }

    // fromFirefox: started with FROMFIREFOX set, requests and answers in that framing
    public HostProcess(boolean fromFirefox, String... args) throws IOException {
        home = Files.createTempDirectory("libersign").toFile();
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home));
        command.addAll(args.length > 0 ? Arrays.asList(args) : Arrays.asList("-jar", "target/libersign.jar"));
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("LocalAppData", new File(home, "data").getPath());
        // Removed first, so an inherited FROMFIREFOX cannot switch the framing.
        builder.environment().remove("FROMFIREFOX");
        if (fromFirefox) {
            builder.environment().put("FROMFIREFOX", "1");
        }
        process = builder.start();
        in = new DataInputStream(process.getInputStream());
        out = process.getOutputStream();
    }

    // The file that $LocalAppData\LiberSign\<name> names on this system
    public File storeFile(String name) {
        // Backslashes give home\data\LiberSign\name on Windows, under the LocalAppData set at
        // start.
        return new File(home, "data\\LiberSign\\" + name);
    }

    public JSONObject request(String json) throws IOException {
        // The length counts UTF-8 bytes, not characters: été is 3 characters but 5 bytes.
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        out.write(Sender.getBytes(bytes.length));
        out.write(bytes);
        out.flush();
        return answer();
    }

    // Writes this text as it is, then gives all the program writes until it ends
    public String exchange(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
        // Blocks until the program closes its output.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public JSONObject answer() throws IOException {
        return read(in);
    }

    // One framed message: 4-byte little-endian length, then UTF-8 JSON
    public static JSONObject read(DataInputStream in) throws IOException {
        byte[] length = new byte[4];
        in.readFully(length);
        // Low byte first: 0x10 0x00 0x00 0x00 is a 16-byte message.
        byte[] message = new byte[(length[0] & 0xFF) | (length[1] & 0xFF) << 8 | (length[2] & 0xFF) << 16 | (length[3] & 0xFF) << 24];
        in.readFully(message);
        return new JSONObject(new String(message, StandardCharsets.UTF_8));
    }

    // True when the program has ended by itself, with nothing more written
    public boolean ended() throws Exception {
        // Not ending within 20 seconds gives false, not an error.
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            return false;
        }
        try {
            // A further full message means the program wrote more. Only end of stream with exit
            // code 0 counts as ended.
            answer();
            return false;
        } catch (EOFException e) {
            return process.exitValue() == 0;
        }
    }

    public void closeInput() throws IOException {
        out.close();
    }

    @Override
    public void close() {
        // Kills the process whether or not it has ended. The temporary home is left in place.
        process.destroyForcibly();
    }
}
