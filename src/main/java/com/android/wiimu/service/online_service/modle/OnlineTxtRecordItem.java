package com.android.wiimu.service.online_service.modle;

import java.io.Serializable;

/**
 * The address and port a resolved mDNS record carries, kept beside its
 * OnlineResolvedServiceInfoItem. Fields start empty rather than null, like the holder's.
 */
public class OnlineTxtRecordItem implements Serializable {
    /**
     * The empty defaults keep toString from printing "null" when nothing sets a field.
     */
    public String apc_ip = "";
    public String bind_port = "";

    @Override
    public String toString() {
        return "apc_ip=" + apc_ip + ",bind_port=" + bind_port;
    }
}
