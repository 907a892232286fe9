/*
 * Holds three boolean flags on an authentication service's state, mapped by Jackson to snake_case
 * JSON properties written in alphabetical order under the root name
 * "authentication_service_status". The getters have no get or is prefix, so their @JsonGetter
 * annotations are what expose them as properties. Each setter uses the same property name, so JSON
 * written from this class reads back into it.
 */
package hec.serversuite.data;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;

@JsonPropertyOrder(alphabetic = true)
@JsonRootName("authentication_service_status")
public final class AuthenticationServiceStatus implements Serializable {
    private static final long serialVersionUID = -5113999634789506071L;

    private boolean _serviceAccountActive;
    private boolean _adminAccountActive;
    private boolean _serviceInitialized;

    /**
     * Leaves all three flags false until Jackson, or other code, calls the setters.
     */
    public AuthenticationServiceStatus() {}

    public AuthenticationServiceStatus(boolean serviceAccountActive, boolean adminAccountActive, boolean serviceInitialized) {
        this._serviceAccountActive = serviceAccountActive;
        this._adminAccountActive = adminAccountActive;
        this._serviceInitialized = serviceInitialized;
    }

    /**
     * Without this annotation Jackson would not treat serviceAccountActive() as a property,
     * because its name has no get or is prefix.
     */
    @JsonGetter("service_account_active")
    public boolean serviceAccountActive() {
        return _serviceAccountActive;
    }

    @JsonSetter("service_account_active")
    public void setServiceAccountActive(boolean serviceAccountActive) {
        this._serviceAccountActive = serviceAccountActive;
    }

    @JsonGetter("admin_account_active")
    public boolean adminAccountActive() {
        return _adminAccountActive;
    }

    @JsonSetter("admin_account_active")
    public void setAdminAccountActive(boolean adminAccountActive) {
        this._adminAccountActive = adminAccountActive;
    }

    @JsonGetter("service_initialized")
    public boolean serviceInitialized() {
        return _serviceInitialized;
    }

    @JsonSetter("service_initialized")
    public void setServiceInitialized(boolean serviceInitialized) {
        this._serviceInitialized = serviceInitialized;
    }
}
