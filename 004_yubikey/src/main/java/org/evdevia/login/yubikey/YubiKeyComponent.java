/*
 * Registers a one-time-password checker as a TokenOtpChecker and rebuilds it on every
 * configuration. Each callback drops the previous registration and adds a new checker with the
 * verify location, requestor id and connect timeout from that configuration. stop closes the
 * listener and then removes whatever registration is left.
 */
package org.evdevia.login.yubikey;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentSupport;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.evdevia.util.sec.TokenOtpChecker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a YubiKey OTP checker, built anew from each configuration under CONFIG_PID, under the
 * key "yubikey" that the HTTP login's MFA listens for.
 */
public class YubiKeyComponent extends ComponentSupport implements Component {
	private static final Logger log = LoggerFactory.getLogger(YubiKeyComponent.class);

	public static final String CONFIG_PID = "org.evdevia.login.yubikey";
	public static final String SERVICE_KEY = "yubikey";

	/**
	 * Used when the configuration has no connectTimeout.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 60000;

	@Override
	public void start(ServiceContext context) throws Exception {
		var serviceRegistry = context.getService(ServiceRegistry.class).get();
		var ce = context.getService(ConfigurationEngine.class).get();
		var componentManager = context.getService(ComponentManager.class).get();

		addListener(ce.listen(CONFIG_PID, config -> {
			// Keeps each remove and re-register pair together, so two configuration callbacks
			// cannot interleave and leave two checkers or none.
			synchronized (this) {
				// Without this, every configuration would add one more registration under the same
				// key.
				removeAllServices(serviceRegistry);
				var checker = new YubiKeyOtpCheckerImpl();
				checker.setYubikeyVerifyLocation(config.getString("yubikeyVerifyLocation"));
				checker.setYubikeyRequestorId(config.getString("yubikeyRequestorId"));
				checker.setConnectTimeout(config.getInt("connectTimeout", DEFAULT_CONNECT_TIMEOUT));
				log.info("Registering [{}].", checker);
				addService(serviceRegistry, SERVICE_KEY, TokenOtpChecker.class, checker);
			}
		}));

		componentManager.commit();
	}

	@Override
	public void stop(ServiceContext context) throws Exception {
		closeAllListeners((c, e) -> log.warn("Error closing YubiKey listener [{}]", c, e));
		removeAllServices(context.getService(ServiceRegistry.class).get());
	}
}
