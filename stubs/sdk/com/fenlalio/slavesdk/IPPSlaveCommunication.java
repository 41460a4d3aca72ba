// Stand-in for the card-terminal SDK's protocol handler. There is no terminal protocol here, so a
// response is taken and not interpreted.
package com.fenlalio.slavesdk;

public class IPPSlaveCommunication {

    public void processData(MPOSResponse response) {
    }
}
