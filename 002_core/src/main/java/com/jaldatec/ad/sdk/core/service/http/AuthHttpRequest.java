package com.jaldatec.ad.sdk.core.service.http;

import com.github.kevinsawicki.http.HttpRequest;
import com.jaldatec.ad.sdk.core.data.DeviceToken;
import com.jaldatec.common.sdk.util.Hashing;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class AuthHttpRequest extends HttpRequest {

    /**
     * Formats timestamps in GMT with Locale.US, so digits and layout do not depend on the device
     * locale.
     */
    static final transient SimpleDateFormat dateFormat;

    static {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setCalendar(calendar);
    }

    private DeviceToken deviceToken;

    private Object tag;

    public AuthHttpRequest(CharSequence url, String method) {
        super(url, method);
    }

    /**
     * Signs "id,appId,path?query,date" with the token. Because the query string is part of
     * the signature, the URL must be final before this call. A null token leaves the request
     * unsigned.
     */
    public final AuthHttpRequest authorize(DeviceToken deviceToken) {
        this.deviceToken = deviceToken;
        if (deviceToken != null) {
            String date;
            // SimpleDateFormat is not thread-safe, and requests are signed on several threads.
            synchronized (AuthHttpRequest.dateFormat) {
                date = AuthHttpRequest.dateFormat.format(new Date());
            }
            String fingerprint = String.format("%s,%s,%s,%s", deviceToken.getId(), deviceToken.getAppId(), this.url().getFile(), date);
            String sign = Hashing.sha1(deviceToken.getToken(), fingerprint);
            this.header("Authorization", String.format("ApiAuth %s:%s", deviceToken.getId(), sign));
            // X-Date carries the same stamp that went into the signature.
            this.header("X-Date", date);
        }
        return this;
    }

    public final void setTag(Object tag) {
        this.tag = tag;
    }

    public final Object getTag() {
        return this.tag;
    }
}
