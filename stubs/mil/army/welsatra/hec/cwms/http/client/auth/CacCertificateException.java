// Stand-in for the maker's CacCertificateException, which no registry serves.
package mil.army.welsatra.hec.cwms.http.client.auth;

public class CacCertificateException extends Exception {

    public CacCertificateException(String message) {
        super(message);
    }

    public CacCertificateException(String message, Throwable cause) {
        super(message, cause);
    }
}
