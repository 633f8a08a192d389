package org.evvanor.libersign.utils;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.util.Logger;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ProxyUtils {
    public static void searchAndDefineProxy() {
        Logger.setBackend(new MyLog());
        LiberSignProxySelector ps = new LiberSignProxySelector();
        ProxySelector.setDefault(ps);
    }

    public static class MyLog implements Logger.LogBackEnd {

        @Override
        public void log(Class<?> aClass, Logger.LogLevel logLevel, String s, Object ... objects) {
            System.out.println("[" + aClass.getSimpleName() + "] " + MessageFormat.format(s, objects));
        }

        @Override
        public boolean isLogginEnabled(Logger.LogLevel logLevel) {
            // Every level reports as enabled, so all of the library's messages are printed.
            return true;
        }
    }

    public static class LiberSignProxySelector extends ProxySelector {

        private ProxySelector proxySelector = null;

        LiberSignProxySelector() {
            // The search runs once, here at construction. A null result is handled in select by
            // falling back to no proxy.
            proxySelector = ProxySearch.getDefaultProxySearch().getProxySelector();

        }

        @Override
        public List<Proxy> select(URI uri) {
            System.out.println("[LiberSignProxySelector] select for " + uri.toString());
            if (proxySelector != null) {
                // The delegate is queried twice, once for the log line and once for the result.
                System.out.println(proxySelector.select(uri));
                return proxySelector.select(uri);
            } else {
                ArrayList<Proxy> l = new ArrayList<>();
                l.add(Proxy.NO_PROXY);
                System.out.println(l);
                return l;
            }
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            // Null arguments are rejected, as ProxySelector's contract requires.
            if(uri == null || sa == null || ioe == null) {
                throw new IllegalArgumentException("Arguments can't be null.");
            }

            System.out.println("[LiberSignProxySelector] failed to connect to " + uri.toString() + " with " + ioe.getMessage());
            if (proxySelector != null) {
                proxySelector.connectFailed(uri, sa, ioe);
            }
        }
    }
}
