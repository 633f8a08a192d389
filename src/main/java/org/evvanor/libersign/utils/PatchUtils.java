package org.evvanor.libersign.utils;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.evvanor.libersign.actions.ActionHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public class PatchUtils {

    public static void doPatch() throws IOException {
        patchAllFiles();
        // Runs after patchAllFiles, so a failure while extracting stops before the manifest step.
        patchFirefox57();
    }

    private static void patchFirefox57() throws IOException {
        String path = System.getenv("LOCALAPPDATA") + "\\LiberSign\\org.evvanor.libersign-win.json";
        String newpath = System.getenv("LOCALAPPDATA") + "\\LiberSign\\org.evvanor.libersign-firefox.json";

        // The source manifest must already exist. Otherwise readAllBytes throws before any
        // registry key is written.
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        String jsonContent = new String(encoded);
        JSONObject jsonfile = new JSONObject(jsonContent);

        // The Firefox manifest's presence marks this step as done, and if it exists nothing is
        // changed.
        if (!new File(newpath).exists()) {
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, "SOFTWARE\\Mozilla\\NativeMessagingHosts\\org.evvanor.libersign");
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, "SOFTWARE\\Mozilla\\NativeMessagingHosts\\org.evvanor.libersign", "", newpath);

            JSONArray allowedExtensions = new JSONArray();
            allowedExtensions.put("@libersign");

            jsonfile.put("allowed_extensions", allowedExtensions);
            // Firefox manifests list allowed extension IDs instead of origins, so the copied
            // origin list is dropped and the "@libersign" ID takes its place.
            jsonfile.remove("allowed_origins");

            try (FileWriter file = new FileWriter(newpath)) {
                file.write(jsonfile.toString());
            }
        }
    }

    private static void patchAllFiles() throws IOException {
        CodeSource src = PatchUtils.class.getProtectionDomain().getCodeSource();

        if (src != null) {
            URL jar = src.getLocation();
            // The code-source URL is percent-decoded so that, for example, "%20" in the jar path
            // becomes a space before the jar is opened as a zip.
            String pathDecoded = URLDecoder.decode(jar.getPath(), "utf-8");
            ZipFile zipFile = new ZipFile(pathDecoded);

            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                if (entry == null) {
                    return;
                }

                String name = entry.getName();
                if (name.endsWith(".patch")) {
                    // We take the new filename
                    String newFilename = name.replace("patch/", "");
                    newFilename = newFilename.replace(".patch", "");

                    String filePath = ActionHandler.STOREPATH + newFilename;
                    File newFile = new File(filePath);
                    if (!newFile.exists()) {
                        // We set the directory structure
                        boolean createdDirs = newFile.getParentFile().mkdirs();
                        System.out.println("Directories " + (createdDirs ? "created" : "no created"));
                        System.out.println("Patching : " + filePath);

                        // We get the patched file
                        InputStream stream = zipFile.getInputStream(entry);

                        // We copy it as a new file
                        Files.copy(stream, Paths.get(filePath));
                    }
                }
            }
        }
    }
}
