package hec.serversuite;

import com.google.common.flogger.FluentLogger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import rma.net.HostNameIPChecker;

/**
 * RMI SocketFactory which skips encryption when connecting to localhost and
 * for server sockets, unless configured otherwise.
 */
public final class CwmsClientRmiSocketFactory extends RMISocketFactory {
	private static final FluentLogger LOGGER = FluentLogger.forEnclosingClass();
	/**
	 * Boolean.getBoolean reads these flags once at class load; only the text "true", in any case,
	 * enables them.
	 */
	private static final boolean ENCRYPT_SERVER = Boolean.getBoolean("cwms.rmi.client.socketfactory.encrypt.server");
	private static final boolean ENCRYPT_LOCALHOST = Boolean.getBoolean("cwms.rmi.client.socketfactory.encrypt.localhost");
	private static CwmsClientRmiSocketFactory socketFactory;
	
	private final Map<String, Boolean> _localHostCheck = new ConcurrentHashMap<>();
	private SSLContext _sslContext;
	
	private CwmsClientRmiSocketFactory(SSLContext sslContext) {
		_sslContext = sslContext;
	}

	public static synchronized CwmsClientRmiSocketFactory getInstance() throws ClientCacException {
        return getInstance(CwmsCacUtil.getSslContext(null));
	}

	public static synchronized CwmsClientRmiSocketFactory getInstance(String certificateAlias) throws ClientCacException {
        return getInstance(CwmsCacUtil.getSslContext(certificateAlias));
	}

	/**
	 * Process-wide singleton. Each call swaps its context, so sockets created afterward use the
	 * newest context for every holder.
	 */
	public static synchronized CwmsClientRmiSocketFactory getInstance(SSLContext sc) {
		if (socketFactory == null) {
			socketFactory = new CwmsClientRmiSocketFactory(sc);
		}
		socketFactory._sslContext = sc;
		return socketFactory;
	}


	@Override
	public Socket createSocket(String host, int port) throws IOException {
		LOGGER.atFinest().log("Create socket: " + host + ":" + port);
		// Whether a host is local is computed once per host name and cached for the factory's
		// lifetime. Local hosts get plain sockets unless encryption is forced.
		if (!ENCRYPT_LOCALHOST && _localHostCheck.computeIfAbsent(host, HostNameIPChecker::isLocalhost)) {
			return RMISocketFactory.getDefaultSocketFactory().createSocket(host, port);
		} else {
			return _sslContext.getSocketFactory().createSocket(host, port);
		}
	}

	/**
	 * createServerSocket -- Create a server Socket on the specified port (port
	 * 0 indicates an anonymous port).
	 *
	 * @param port
	 * 	the port number
	 * @return the server socket on the specified port
	 * @exception IOException
	 * 			if an I/O error occurs during server socket creation
	 */
	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		LOGGER.atFinest().log("Create server socket at port: " + port);
		if (ENCRYPT_SERVER) {
			return _sslContext.getServerSocketFactory().createServerSocket(port);
		}
		// Server sockets are unencrypted unless the encrypt-server property is set.
		return RMISocketFactory.getDefaultSocketFactory().createServerSocket(port);
	}

}
