// Stand-in for the game platform's SDK, which no registry serves.
package com.renribex.sdkcommunication.listener;

import android.content.Context;

public interface SdkExitListener {
    void onExit(Context context);

    void cancelExit();
}
