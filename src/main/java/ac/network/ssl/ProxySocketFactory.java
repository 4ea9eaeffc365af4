/*
 * Every createSocket overload passes its arguments unchanged to the wrapped factory, then runs the
 * returned socket through prepare before handing it back. The cipher suite queries answer straight
 * from the wrapped factory. The only state is the delegate, fixed at construction, so calls need
 * no set order.
 */
package ac.network.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a TLS socket factory: each socket it makes has every protocol the platform supports
 * enabled.
 */
public class ProxySocketFactory extends SSLSocketFactory {
    /**
     * This performs the real socket creation for every overload and supplies every cipher suite
     * answer.
     */
    private final SSLSocketFactory delegate;

    public ProxySocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * A socket that is not an SSLSocket is returned unchanged. For an SSLSocket, the enabled list
     * becomes that socket's own supported list, so the widening is decided per socket.
     */
    private Socket prepare(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This layers TLS over the already connected socket s; when autoClose is true, closing the
        // returned socket also closes s.
        return prepare(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return prepare(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return prepare(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return prepare(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return prepare(delegate.createSocket(address, port, localAddress, localPort));
    }
}
