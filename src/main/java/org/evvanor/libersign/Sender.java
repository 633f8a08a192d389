/*
 * Writes reply strings to the stream set by useStream, which must be called before any
 * sendMessage. With FROMFIREFOX set, it writes the character count as decimal text followed by the
 * message; otherwise it writes a 4-byte little-endian count of UTF-8 bytes and then the
 * characters. Each reply is also logged to System.out.
 */
package org.evvanor.libersign;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.evvanor.libersign.utils.ExceptionUtils;

public class Sender {

    private static PrintStream stream;

    /**
     * Little-endian split, e.g. 300 (0x12C) gives {44, 1, 0, 0}.
     */
    public static byte[] getBytes(int length) {

        byte[] bytes = new byte[4];

        bytes[0] = (byte) (length & 0xFF);
        bytes[1] = (byte) ((length >> 8) & 0xFF);
        bytes[2] = (byte) ((length >> 16) & 0xFF);
        bytes[3] = (byte) ((length >> 24) & 0xFF);

        return bytes;
    }

    public static void useStream(PrintStream stream){
        try {
            // Wraps the stream in UTF-8 so the characters appended later encode to exactly the
            // byte count computed by length.
            Sender.stream = new PrintStream(stream, true, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Number of bytes the sequence takes once encoded in UTF-8
    private static int length(CharSequence sequence) {
        int count = 0;
        for (int i = 0, len = sequence.length(); i < len; i++) {
            char ch = sequence.charAt(i);
            if (ch <= 0x7F) {
                count++;
            } else if (ch <= 0x7FF) {
                count += 2;
            } else if (Character.isHighSurrogate(ch)) {
                count += 4;
                ++i;
            } else {
                count += 3;
            }
        }
        return count;
    }

    private static void sendMessageForChrome(String msg){
        int returnedMessageLength = length(msg);
        try {
            System.out.println(Arrays.toString(getBytes(returnedMessageLength)));
            stream.write(getBytes(returnedMessageLength));
        } catch (IOException e) {
            ExceptionUtils.handle(e,"");
        }
        System.out.println("SEND: " + msg);
        for (char ch: msg.toCharArray()){
            stream.append(ch);
        }
    }


    private static void sendMessageForFirefox(String msg){
        System.out.println("SEND: " + msg);
        // Uses the UTF-16 character count printed as text with no separator, e.g. "{}" is sent as
        // "2{}".
        stream.print(msg.length());
        stream.print(msg);
    }

    public static void sendMessage(String msg){
        if(System.getenv("FROMFIREFOX") != null) {
            sendMessageForFirefox(msg);
        } else {
            sendMessageForChrome(msg);
        }
    }
}
