/*
 * Adds request signing to HttpRequest. authorize builds a string from the token id, the app id,
 * the URL path with its query and the current GMT time. It hashes that string with Hashing.sha1
 * and the token value and sends the result in the Authorization header, with the time in X-Date. A
 * tag object is also kept on the request for log correlation.
 */
package com.jaldatec.ad.sdk.core.service.http;

import com.github.kevinsawicki.http.HttpRequest;
import com.jaldatec.ad.sdk.core.data.DeviceToken;
import com.jaldatec.common.sdk.util.Hashing;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SignedHttpRequest extends HttpRequest {

    /**
     * Second-precision UTC time with a literal Z; a single shared instance, hence the lock in
     * authorize.
     */
    private transient static final SimpleDateFormat DATE_FORMAT;

    static {
        Calendar GMT = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        DATE_FORMAT.setCalendar(GMT);
    }


    public SignedHttpRequest(final CharSequence url, final String method) {
        super(url, method);
    }

    private DeviceToken deviceToken;
    private Object tag;

    public SignedHttpRequest authorize(DeviceToken token) {
        this.deviceToken = token;

        if (token != null) {
            String date;
            // SimpleDateFormat is not thread-safe, and requests are signed on several threads.
            synchronized (DATE_FORMAT) {
                date = DATE_FORMAT.format(new Date());
            }

            // Example: id 7, app id a and URL path "/v1/ads/rotation?x=1" sign
            // "7,a,/v1/ads/rotation?x=1,<date>", so any query must be in the URL before this call.
            String stringToSign = String.format("%s,%s,%s,%s",
                    token.getId(), token.getAppId(), url().getFile(), date);

            String signature = Hashing.sha1(token.getToken(), stringToSign);

            header("Authorization", String.format("ApiAuth %s:%s", token.getId(), signature));
            header("X-Date", date);
        }
        return this;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return this.tag;
    }


}
