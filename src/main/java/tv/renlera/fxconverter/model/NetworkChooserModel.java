/*
 * Serializable description of a selectable network host: a display name, an IP address string and
 * a port, set once in the constructor and only read through getters.
 */
package tv.renlera.fxconverter.model;

import java.io.Serializable;

public class NetworkChooserModel implements Serializable {

    private String displayName;
    private String hostIpAddress;
    private int hostPort;

    public NetworkChooserModel(String displayName, String hostIpAddress, int hostPort) {
        this.displayName = displayName;
        this.hostIpAddress = hostIpAddress;
        this.hostPort = hostPort;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getHostIpAddress() {
        return hostIpAddress;
    }

    public int getHostPort() {
        return hostPort;
    }
}
