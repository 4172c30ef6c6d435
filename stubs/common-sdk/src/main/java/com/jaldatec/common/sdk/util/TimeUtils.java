/*
 * Stand-in for the maker's common library (com.jaldatec.common.sdk), which no registry serves:
 * only the members that the SDK calls.
 */
package com.jaldatec.common.sdk.util;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Clock corrected by an NTP server. The server is a setting: the system properties
 * "jaldatec.ntp.host" and "jaldatec.ntp.port" (123 if unset); with no host set, no server is asked.
 */
public final class TimeUtils {

    public static final String NTP_HOST_PROPERTY = "jaldatec.ntp.host";
    public static final String NTP_PORT_PROPERTY = "jaldatec.ntp.port";

    private static volatile Long ntpOffset;

    private TimeUtils() {
    }

    public static boolean isNtpOffsetSynced() {
        return ntpOffset != null;
    }

    /**
     * Asks the NTP server for the time and keeps the offset of the local clock from it.
     */
    public static void syncNtpTimestampOffset() throws IOException {
        String host = System.getProperty(NTP_HOST_PROPERTY);
        if (host == null || host.isEmpty()) {
            throw new IOException("No NTP server set: system property " + NTP_HOST_PROPERTY);
        }
        int port = Integer.parseInt(System.getProperty(NTP_PORT_PROPERTY, "123"));
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(5000);
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(host), port);
            info.computeDetails();
            if (info.getOffset() == null) {
                throw new IOException("NTP answer without an offset: " + info.getComments());
            }
            ntpOffset = info.getOffset();
        } finally {
            client.close();
        }
    }

    /**
     * The system clock plus the NTP offset, once there is one.
     */
    public static long currentTimeMillis() {
        Long offset = ntpOffset;
        return System.currentTimeMillis() + (offset == null ? 0L : offset);
    }
}
