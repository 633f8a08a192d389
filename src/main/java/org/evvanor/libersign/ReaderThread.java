/*
 * Reads JSON messages from standard input on a background thread and queues them for the main
 * thread. The FROMFIREFOX environment variable picks the framing: when set, each line is one
 * message; otherwise each message is a 4-byte little-endian length followed by that many UTF-8
 * bytes. run adds to the shared list and notifies the static lock, while getLastMessage waits on
 * it and removes the newest entry, so queued messages are taken last-in first-out. Empty input or
 * an empty JSON object ends the process.
 */
package org.evvanor.libersign;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

import org.evvanor.libersign.utils.ExceptionUtils;
import org.json.JSONObject;

public class ReaderThread extends Thread{
    private static final Object lock = new Object();
    private CopyOnWriteArrayList<JSONObject> readed;
    private BufferedReader br;

    public ReaderThread(){
        super();
        readed = new CopyOnWriteArrayList<JSONObject>();
    }

    /**
     * Little-endian decode with masks that strip sign extension, e.g. bytes {5, 1, 0, 0} give 5 +
     * 256 = 261, and a byte of -56 contributes 200.
     */
    private int getInt(byte b[]) {
        int v = b[3] << 24 & 0xFF000000 | // it could also be 0xFFFFFFFF
                b[2] << 16 & 0x00FF0000 |
                b[1] << 8 & 0x0000FF00 |
                b[0] & 0x000000FF;

        return v;
    }

    public JSONObject getLastMessage(){
        JSONObject toReturn;
        synchronized (lock ) {
            if (readed.isEmpty()) {
                try {
                    // wait releases the lock so run can enter its synchronized block and call
                    // notifyAll after adding a message.
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Takes the last element, so if several messages arrived, the most recent is handled
        // first.
        int lastIndex = readed.size() - 1;
        toReturn = readed.get(lastIndex);
        readed.remove(lastIndex);
        return toReturn;
    }

    private static void kill_request(){
        System.exit(0);
    }

    private String readFromChrome() throws IOException {
        byte[] lengthByte = new byte[4];
        // At end of stream nothing is read, the header stays all zeros, the length is 0 and an
        // empty string is returned, which makes run exit.
        System.in.read(lengthByte, 0, 4);
        int text_length = getInt(lengthByte);
        byte[] messageBytes = new byte[text_length];
        // readFully blocks until exactly text_length bytes have arrived, so a body split across
        // reads is still assembled whole.
        new DataInputStream(System.in).readFully(messageBytes);
        return new String(messageBytes, StandardCharsets.UTF_8);
    }

    private String readFromFirefox() throws IOException {
        String line;

        // The reader is created once and reused, because a new reader per call would lose bytes
        // already buffered by the old one.
        if(br == null) {
            br = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        }
        line = br.readLine();
        return line == null ? "" : line;
    }

    @Override
    public void run(){
        while (true) {
            try {
                String received;
                if(System.getenv("FROMFIREFOX") != null ) {
                    received = readFromFirefox();
                } else {
                    received = readFromChrome();
                }
                // An empty string means end of input here, so the process exits.
                if (received.isEmpty()) {
                    kill_request();
                }
                JSONObject obj = new JSONObject(received);
                System.out.println("RECV: " + obj.toString());
                if (obj.length() == 0) {
                    kill_request();
                    continue;
                }
                // Added before notifying so a woken consumer finds the element in the list.
                readed.add(obj);
                synchronized (lock) {
                    lock.notifyAll();
                }

            } catch (IOException e) {
                // Read errors are logged and the loop keeps reading.
                ExceptionUtils.handle(e,"");
            }
        }
    }
}
