// Stand-in for the card-terminal SDK's connection callback. Its only caller passes null, so the
// argument's type cannot be seen; Object takes any.
package com.fenlalio.slavesdk;

public interface ConnectionListener {
    void onConnected(Object connection);
}
