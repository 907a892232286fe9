package hec.serversuite;

import com.google.common.flogger.FluentLogger;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * RMI SocketFactory which creates SSL sockets from the given SSLContext and
 * requires client authentication on its server sockets.
 */
public final class CwmsServerRmiSocketFactory extends RMISocketFactory implements Serializable {
	private static final FluentLogger LOGGER = FluentLogger.forEnclosingClass();
	private static final long serialVersionUID = 4953267006397545251L;
	/**
	 * These fields are transient, so after deserialization they are null and both create methods
	 * fall back to the globally installed RMI factory.
	 */
	private final transient SSLSocketFactory _socketFactory;
	private final transient SSLServerSocketFactory _serverSocketFactory;
	private final transient SSLContext _sslContext;

	public CwmsServerRmiSocketFactory(SSLContext sslContext) {
		super();
		_sslContext = sslContext;
		_socketFactory = _sslContext.getSocketFactory();
		_serverSocketFactory = _sslContext.getServerSocketFactory();
	}

	/**
	 * Create a client socket connected to the specified host and port.
     *
     * @return a socket connected to the specified host and port.
	 * @exception IOException
	 *  if an I/O error occurs during socket creation
	*/
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		LOGGER.atFinest().log("Create socket: " + host + ":" + port);
		if (_socketFactory != null) {
			return _socketFactory.createSocket(host, port);
		} else {
			return RMISocketFactory.getSocketFactory().createSocket(host, port);
		}
	}

	/**
	 * Create a server socket on the specified port (port 0 indicates an
	 * anonymous port).
	 *
	 * @param port
	 * 	the port number
	 * @return the server socket on the specified port
	 * @exception IOException
	 * 			if an I/O error occurs during server socket creation
	 */
	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		if (_serverSocketFactory != null) {
			LOGGER.atFinest().log("Create server socket at port: " + port);
			SSLServerSocket serverSocket = (SSLServerSocket) _serverSocketFactory.createServerSocket(port);
			// Comma-separated protocol names, split without trimming, so entries must not have
			// spaces. Example: "TLSv1.3,TLSv1.2".
			String supportedProtocols = System.getProperty("cwms.servers.rmi.socket.protocols", "TLSv1.3,TLSv1.2");
			// Logged at most once per day, since a server socket may be created often.
			LOGGER.atFine().atMostEvery(1, TimeUnit.DAYS)
					.log("RMI Socket factory configured protocols: " + supportedProtocols);
			serverSocket.setEnabledProtocols(supportedProtocols.split(","));
			// Enables the provider's default suites only, not the weak, null or anonymous ones it
			// merely supports.
			serverSocket.setEnabledCipherSuites(_serverSocketFactory.getDefaultCipherSuites());
			// Clients must present a certificate, or the handshake fails.
			serverSocket.setNeedClientAuth(true);
			return serverSocket;
		} else {
			return RMISocketFactory.getSocketFactory().createServerSocket(port);
		}
	}

	/**
	 * Return the SSLContext used by this socket factory
     *
     * @return the SSLContext used by this socket factory
	 */
	public SSLContext getSSLContext() {
		return _sslContext;
	}

}
