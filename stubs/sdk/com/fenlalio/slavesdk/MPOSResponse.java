// Stand-in for the card-terminal SDK's response frame. It keeps the bytes of the frame from
// offset up to length (the caller passes the whole buffer length as the end).
package com.fenlalio.slavesdk;

import java.util.Arrays;

public class MPOSResponse {
    private byte[] data;

    public static MPOSResponse Parse(byte[] data, int offset, int length) {
        MPOSResponse response = new MPOSResponse();
        response.data = Arrays.copyOfRange(data, offset, length);
        return response;
    }
}
