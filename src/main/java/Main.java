/*
 * Starts a host that talks over standard input and output: the real standard output is handed to
 * Sender for replies before System.out is redirected to a log file in the user's home directory.
 * It then registers Bouncy Castle as a security provider, sets up a proxy, applies a patch only on
 * Windows, starts a ReaderThread and loops, passing each message it takes from that thread to
 * ActionHandler.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.Security;

import org.evvanor.libersign.ReaderThread;
import org.evvanor.libersign.Sender;
import org.evvanor.libersign.actions.ActionHandler;
import org.evvanor.libersign.utils.ExceptionUtils;
import org.evvanor.libersign.utils.OSUtil;
import org.evvanor.libersign.utils.PatchUtils;
import org.evvanor.libersign.utils.ProxyUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

public class Main {

    /**
     * Picks a .txt name with a backslash on Windows and a .log name elsewhere, and deletes any old
     * file so each run starts an empty log even though the stream is opened in append mode. If the
     * file cannot be opened, it returns a stream that discards every byte.
     */
    protected static PrintStream outputFile() {
        PrintStream stream = null;
        try {
            String outputFile;

            if (OSUtil.isWindows()){
                outputFile = System.getProperty("user.home") + "\\LiberSign.txt";
            }
            else {
                outputFile = System.getProperty("user.home") + "/LiberSign.log";
            }


            File file = new File(outputFile);
            if (file.exists()){
                file.delete();
            }

            stream = new PrintStream(new FileOutputStream(outputFile, true), false, "UTF-8");

        } catch (FileNotFoundException e) {
            ExceptionUtils.handle(e,"");
            stream = new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {}
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return stream;
    }

    public static void main(String[] args) throws IOException {
        ReaderThread th;
        JSONObject received;

        // Must run before setOut on the next line, otherwise Sender would capture the log stream
        // and replies would go to the file instead of the caller.
        Sender.useStream(System.out);
        System.setOut(outputFile());

        Security.addProvider(new BouncyCastleProvider());
        ProxyUtils.searchAndDefineProxy();
        if (OSUtil.isWindows()) {
            PatchUtils.doPatch();
        }

        th = new ReaderThread();
        th.start();

        System.out.println("----- Application launched -----");

        try {
            // getLastMessage blocks until the reader thread queues a message.
            while (th.isAlive()) {
                received = th.getLastMessage();

                if (received == null){
                    break;
                }
                ActionHandler.doAction(received);
            }
        } catch (Exception e){
            System.out.println("Catch exception in main !");
            ExceptionUtils.handle(e,"");
            System.exit(0);
        }
    }
}
