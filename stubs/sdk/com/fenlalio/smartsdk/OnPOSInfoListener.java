// Stand-in for the card-terminal SDK's listener for terminal information.
package com.fenlalio.smartsdk;

import com.fenlalio.smartsdk.data.POSInfo;

public interface OnPOSInfoListener {
    void onReceive(POSInfo posInfo);
}
