// Stand-in for the card-terminal SDK's status message: a text and a numeric status.
package com.fenlalio.slavesdk;

public class StatusMessageModel {
    private String infoMessage;
    private int infoStatus;

    public void setInfoMessage(String infoMessage) {
        this.infoMessage = infoMessage;
    }

    public void setInfoStatus(int infoStatus) {
        this.infoStatus = infoStatus;
    }
}
