/*
 * Accepts or rejects a one-time password in two stages: the first 12 characters must equal one of
 * the caller's known IDs, and then a remote verification service must confirm the whole password
 * over HTTP. checkOTP builds the request URL from yubikeyVerifyLocation, the password,
 * yubikeyRequestorId and a fresh random nonce. It parses the service's line-based key=value reply
 * and succeeds only when status is OK and the echoed otp and nonce match what was sent. The
 * location and requestor ID start out null and are set through their setters before checkOTP reads
 * them.
 */
package org.evdevia.login.yubikey;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.LineNumberReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.evdevia.util.http.UrlHelper;
import org.evdevia.util.sec.HashTools;
import org.evdevia.util.sec.TokenOtpChecker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YubiKeyOtpCheckerImpl implements TokenOtpChecker {

    private static final Logger log = LoggerFactory.getLogger(YubiKeyOtpCheckerImpl.class);

    /**
     * Milliseconds, so the default allows 60 seconds, and it is applied as the whole request's
     * timeout when the request is built.
     */
    private int connectTimeout = 60000;
    private String yubikeyVerifyLocation;
    private String yubikeyRequestorId;

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    @Override
    public boolean checkOTP(String otp, String[] knownIds) throws IOException {
        // A password shorter than 12 characters cannot hold the ID prefix, so it is rejected
        // before any network call.
        if (otp == null || otp.length() < 12) {
            return false;
        }

        // 1. Check, if the yubikey ID is among the ones we know
        String id = otp.substring(0, 12);
        // Every entry is compared without stopping early, and an empty knownIds array leaves this
        // false and rejects the password.
        boolean idKnown = false;
        for (String knownId : knownIds) {
            idKnown |= knownId.equals(id);
        }
        if (!idKnown) {
            log.error("Yubikey ID [{}] is not in the list of known YubiKe IDs [{}].", id, Arrays.toString(knownIds));
            return false;
        }

        // 2. If we know the id, check against the yubikey verification
        // service
        String nonce = HashTools.randomSalt(20, "0123456789abcdef");
        String url = UrlHelper.appendQueryParameterToUrl(yubikeyVerifyLocation, "otp", otp);
        url = UrlHelper.appendQueryParameterToUrl(url, "id", yubikeyRequestorId);
        url = UrlHelper.appendQueryParameterToUrl(url, "nonce", nonce);

        URI uri = URI.create(url);
        HttpRequest req = HttpRequest.newBuilder(uri).timeout(Duration.of(connectTimeout, ChronoUnit.MILLIS)).build();
        if (log.isDebugEnabled()) {
            log.debug("Performing Yubikey check request to [{}]...", url);
        }
        // A new client is created on each call, so no connection state is kept between checks.
        HttpClient client = HttpClient.newHttpClient();
        HttpResponse<InputStream> resp;
        try {
            resp = client.send(req, HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            // Wrapping the interruption keeps the method within its declared IOException.
            throw new InterruptedIOException("OTP Request to [" + url + "] has been interrupted.");
        }

        // try-with-resources closes the response body on every return path, including the early
        // return for a non-200 status.
        try (InputStream is = resp.body()) {
            int status = resp.statusCode();

            if (status != 200) {
                log.error("Yubikey check request to [{}] failed with HTTP reponse code [{}].", url, status);
                return false;
            }

            // The response from the yubikey server is a set of <key>=<value> pairs, one per line
            String line;
            Map<String, String> kvs = new HashMap<String, String>();

            try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(is, "UTF-8"));) {
                while ((line = reader.readLine()) != null) {
                    if (line.length() == 0) {
                        continue;
                    }
                    // Only the first '=' splits the line, so "h=abc=" yields key "h" and value
                    // "abc=".
                    int epos = line.indexOf('=');
                    if (epos < 0) {
                        // A line without '=' is stored as a key with a null value, and a repeated
                        // key keeps its last value.
                        kvs.put(line, null);
                    } else {
                        kvs.put(line.substring(0, epos), line.substring(epos + 1));
                    }
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("Yubikey check request to [{}] returned [{}]", url, kvs);
            }

            // A missing status key gives null, which fails this comparison.
            if (!"OK".equals(kvs.get("status"))) {
                log.error("Yubikey check request to [{}] returned negative status [{}].", url, kvs.get("status"));
                return false;
            }

            if (!otp.equals(kvs.get("otp"))) {
                log.error("Yubikey check request to [{}] returned non-matching OTP [{}].", url, kvs.get("otp"));
                return false;
            }
            if (!nonce.equals(kvs.get("nonce"))) {
                log.error("Yubikey check request to [{}] returned non-matching nonce [{}].", url, kvs.get("nonce"));
                return false;
            }

            log.info("Yubikey check request to [{}] succeeded.", url);
            return true;
        }

    }

    public void setYubikeyVerifyLocation(String yubikeyVerifyLocation) {
        this.yubikeyVerifyLocation = yubikeyVerifyLocation;
    }

    public void setYubikeyRequestorId(String yubikeyRequestorId) {
        this.yubikeyRequestorId = yubikeyRequestorId;
    }

    @Override
    public String toString() {
        return "YubiKeyOtpCheckerImpl [connectTimeout=" + connectTimeout + ", yubikeyVerifyLocation=" + yubikeyVerifyLocation + ", yubikeyRequestorId=" + yubikeyRequestorId + "]";
    }

}
