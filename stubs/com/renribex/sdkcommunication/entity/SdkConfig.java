// Stand-in for the game platform's SDK, which no registry serves.
package com.renribex.sdkcommunication.entity;

public class SdkConfig {
    private int assit_showing;
    private int scrren_oritentation;

    public void setAssit_showing(int assit_showing) {
        this.assit_showing = assit_showing;
    }

    public void setScrren_oritentation(int scrren_oritentation) {
        this.scrren_oritentation = scrren_oritentation;
    }
}
