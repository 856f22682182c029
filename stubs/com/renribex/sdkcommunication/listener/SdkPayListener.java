// Stand-in for the game platform's SDK, which no registry serves.
package com.renribex.sdkcommunication.listener;

public interface SdkPayListener {
    void paySucess();

    void payError(int errorCode, String errorMessage);
}
