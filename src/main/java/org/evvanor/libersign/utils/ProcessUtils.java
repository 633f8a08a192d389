package org.evvanor.libersign.utils;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;

public final class ProcessUtils {

   private ProcessUtils() {
       // Utility class, not instantiable
   }

   public static List<WinDef.HWND> getProcessWindows(final int processId) throws Exception {

       final List<WinDef.HWND> processWindows = new ArrayList<>();
       boolean result = User32.INSTANCE.EnumWindows(
       new WinUser.WNDENUMPROC() {

               @Override
               public boolean callback(WinDef.HWND hwnd, Pointer data) {
                   IntByReference windowPid = new IntByReference();
                   User32.INSTANCE.GetWindowThreadProcessId(hwnd, windowPid);
                   if (windowPid.getValue() == processId) {
                       processWindows.add(hwnd);
                   }
                   // Returning true keeps the enumeration going, so every window is visited.
                   return true;
               }
           }, null);

       // Only a false result with a non-zero last error throws. A false result with error code 0
       // still returns the list.
       if(!result && Kernel32.INSTANCE.GetLastError()!=0) {
           throw new Exception("Couldn't enumerate windows.");
       }
       return processWindows;
   }

}
