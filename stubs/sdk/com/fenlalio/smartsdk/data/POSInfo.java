// Stand-in for the card-terminal SDK's terminal information. The app only logs it (toString);
// with no terminal here, none is ever made.
package com.fenlalio.smartsdk.data;

public class POSInfo {
}
