// Stand-in for the currency type of the card-terminal SDK (terminal link side); only what the app
// uses.
package com.fenlalio.slavesdk;

public enum Currency {
    EUR
}
