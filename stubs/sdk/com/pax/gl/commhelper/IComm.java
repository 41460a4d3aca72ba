// Stand-in for the USB comm helper's link interface; only the members the tree calls.
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

public interface IComm {

    enum EConnectStatus {
        CONNECTED,
        DISCONNECTED
    }

    EConnectStatus getConnectStatus();

    void connect() throws CommException;

    void disconnect() throws CommException;

    void reset();

    void cancelRecv();

    void send(byte[] data) throws CommException;

    byte[] recv(int length) throws CommException;

    void setRecvTimeout(int timeout);
}
