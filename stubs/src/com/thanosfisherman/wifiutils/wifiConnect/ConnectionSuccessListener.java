/* Stand-in for WifiUtils (com.thanosfisherman.wifiutils, not served): only the members this project calls. */
package com.thanosfisherman.wifiutils.wifiConnect;

import androidx.annotation.NonNull;

/** Told once whether the join succeeded. */
public interface ConnectionSuccessListener {
    void success();

    void failed(@NonNull ConnectionErrorCode errorCode);
}
