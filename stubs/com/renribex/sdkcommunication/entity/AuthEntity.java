// Stand-in for the game platform's SDK, which no registry serves.
package com.renribex.sdkcommunication.entity;

/** The sign-in's answer: the game's URL, whether its server is open, and the notice when it is not. */
public class AuthEntity {
    private final String gameurl;
    private final boolean open;
    private final String openContent;

    public AuthEntity(String gameurl, boolean open, String openContent) {
        this.gameurl = gameurl;
        this.open = open;
        this.openContent = openContent;
    }

    public String getGameurl() {
        return gameurl;
    }

    public boolean isOpen() {
        return open;
    }

    public String getOpenContent() {
        return openContent;
    }
}
