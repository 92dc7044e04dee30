/*
 * Wraps the socket factory of a newly initialised TLS context and passes each socket it creates
 * through enableTLS. Every create method therefore returns the wrapped factory's socket with
 * TLSv1.1 and TLSv1.2 also enabled where the socket supports them. Cipher suite queries go
 * unchanged to the wrapped factory.
 */
package eu.symevia.sds.client.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory of the default TLS context that enables TLSv1.1 and TLSv1.2 on every socket it
 * creates (Android enables them for client sockets by default only from API 20).
 */
public class TLSSocketFactory extends SSLSocketFactory {

    private static final String[] PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory mFactory;

    public TLSSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the platform
        // defaults for each.
        context.init(null, null, null);
        mFactory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTLS(mFactory.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(mFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(mFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(mFactory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Adds the protocols to those already enabled, keeping any newer ones.
     */
    private Socket enableTLS(Socket socket) {
        // Sockets that aren't SSLSockets are returned untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // The LinkedHashSet keeps the enabled order and drops duplicates: enabled {TLSv1} with
            // both supported becomes {TLSv1, TLSv1.1, TLSv1.2}, and an already enabled TLSv1.2 is
            // not added twice.
            Set<String> protocols = new LinkedHashSet<>(
                    Arrays.asList(sslSocket.getEnabledProtocols()));
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            for (String protocol : PROTOCOLS) {
                // Only supported names are added, since setEnabledProtocols rejects an unsupported
                // name with an IllegalArgumentException.
                if (supported.contains(protocol)) {
                    protocols.add(protocol);
                }
            }
            // Protocols that were already enabled are never removed.
            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}
