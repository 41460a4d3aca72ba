// Stand-in for the card-terminal SDK's status request. There is no terminal protocol here, so
// nothing is sent.
package com.fenlalio.slavesdk;

public class CommandGetStatus {

    public void sendCommand() {
    }
}
