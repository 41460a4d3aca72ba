// Stand-in for the currency type of the card-terminal SDK (payment side); only what the app uses.
package com.fenlalio.smartsdk;

public enum Currency {
    EUR
}
