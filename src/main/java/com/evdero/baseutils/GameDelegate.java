package com.evdero.baseutils;

import java.util.HashMap;

/**
 * The game's side of the Facebook sign-in: it keeps the signed-in payload until the web view has
 * resized, and then fires it to the page as "onPayload".
 */
public interface GameDelegate {
    void initFBPayload();

    void setFBPayload(HashMap<String, Object> map);

    HashMap<String, Object> getFBPayload();

    boolean hasResizeHappenned();

    void invalidadeFBPayload();
}
