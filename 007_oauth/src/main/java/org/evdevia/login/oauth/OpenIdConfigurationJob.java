/*
 * Refreshes one domain's OpenID discovery document and JWKS public keys and stores both in the
 * shared DomainConfig. call() does the fetch and records an absolute next-run time in
 * nextExecution, which getNextExecutionDelay() turns into a wait relative to now. Before the first
 * run the wait is serial seconds. After a successful run it falls within two hours after the
 * coming local midnight, and after any failure it is one minute.
 */
package org.evdevia.login.oauth;

import java.net.URI;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.evdevia.login.jbo.jwt.JWKPubKey;
import org.evdevia.util.datetime.ISO8601Format;
import org.evdevia.util.sched.ITimedJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenIdConfigurationJob implements ITimedJob, Callable<Void> {

    private static final Logger             log = LoggerFactory.getLogger(OpenIdConfigurationJob.class);

    private static final ISO8601Format      DF  = new ISO8601Format(
                                                        ISO8601Format.DATETIME_FORMAT);

    private final DomainConfig              domainConfig;

    private final OAuthHttpClient           oauthHttpClient;

    private final int                       serial;

    /**
     * Epoch milliseconds of the next run, or null until call() has finished once.
     */
    private Long                            nextExecution;

    public OpenIdConfigurationJob(final int serial, final OAuthHttpClient oauthHttpClient,
            final DomainConfig domainConfig) {
        this.serial = serial;
        this.oauthHttpClient = oauthHttpClient;
        this.domainConfig = domainConfig;
    }

    @Override
    public Void call() throws Exception {
        try {
            log.info("Fetching configuration of domain [{}] from [{}]...", this.domainConfig.getDomain(),
                    this.domainConfig.getConfigurationLocation());
            @SuppressWarnings("unchecked")
            final Map<String, Object> config = this.oauthHttpClient.loadConfiguration(this.domainConfig
                    .getConfigurationLocation());
            log.info("Successfully fetched configuration of domain [{}] from [{}].", this.domainConfig.getDomain(),
                    this.domainConfig.getConfigurationLocation());
            // The configuration is stored before the keys are fetched, so if the JWKS fetch fails,
            // the new configuration is kept and setOpenIdKeys is not called.
            this.domainConfig.setOpenIdConfiguration(config);
            final Object jwksUriObject = config.get("jwks_uri");
            if (jwksUriObject == null) {
                log
                        .warn(
                                "OpenID onfiguration of domain [{}] does not contain a jwks_uri, ID tokens may not be validated.",
                                this.domainConfig.getDomain());
            }
            else {
                final URI jwksUri = new URI(jwksUriObject.toString());

                log.info("Fetching JWKS public keys of domain [{}] from [{}]...", this.domainConfig.getDomain(), jwksUri);
                final List<JWKPubKey> keys = this.oauthHttpClient.loadPublicKeys(jwksUri);
                log.info("Successfully fetched JWKS public keys of domain of domain [{}] from [{}].", this.domainConfig
                        .getDomain(), jwksUri);

                // Keys are indexed by key ID, and a later key with the same ID replaces the
                // earlier one in the map.
                final Map<String, JWKPubKey> keysById = new HashMap<String, JWKPubKey>();
                for (final JWKPubKey key : keys) {
                    final JWKPubKey old = keysById.put(key.getPubKeyInfo().getKeyId(), key);
                    if (old != null) {
                        log.warn("Ignoring Duplicate key ID [{}] for domain [{}].", key.getPubKeyInfo().getKeyId(),
                                this.domainConfig.getDomain());
                    }
                }
                this.domainConfig.setOpenIdKeys(keysById);
            }

            // next update at a random time within the first two hours after the coming midnight
            final Calendar nextRun = Calendar.getInstance();
            nextRun.set(Calendar.MILLISECOND, 0);
            nextRun.set(Calendar.SECOND, 0);
            nextRun.set(Calendar.MINUTE, 0);
            nextRun.set(Calendar.HOUR_OF_DAY, 0);
            // With all time fields zeroed first, adding one day gives the next midnight in the
            // default time zone.
            nextRun.add(Calendar.DAY_OF_MONTH, 1);
            // 2000 * 3600 = 7,200,000 ms, or two hours, which fits in an int. For example, a
            // random value of 0.5 gives 01:00 the next day.
            nextRun.add(Calendar.MILLISECOND, (int) (Math.random() * 2000 * 3600));
            log.info("Successfully loaded OpenID configuration of domain [{}], next configuration update will be at [{}].",
                    this.domainConfig.getDomain(), DF.format(nextRun));
            this.nextExecution = nextRun.getTimeInMillis();
        }
        catch (final Exception e) {
            log.error("Fetching configuration of domain [" + this.domainConfig.getDomain()
                    + "] failed, retrying in a minute.", e);
            this.nextExecution = System.currentTimeMillis() + 60000;
        }
        return null;
    }

    @Override
    public Long getNextExecutionDelay() {
        if (this.nextExecution == null) {
            // Serial 3 gives a 3000 ms first delay, which staggers the first fetch of each job by
            // its serial.
            return this.serial * 1000l;
        }
        // This is negative if the scheduled time has already passed.
        return this.nextExecution - System.currentTimeMillis();
    }
}
