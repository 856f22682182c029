// Stand-in for the game platform's SDK, which no registry serves.
package com.renribex.sdkcommunication.listener;

import com.renribex.sdkcommunication.entity.AuthEntity;

public interface SdkLoginListener {
    void onLoginSuccess(AuthEntity user);

    void onError(String errorMessage);

    void onLogout();

    void onLoginCancel();

    void onAccoutSwitch(AuthEntity user);
}
