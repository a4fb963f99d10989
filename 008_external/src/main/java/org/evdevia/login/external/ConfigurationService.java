/*
 * Rebuilds all lookup state each time a configuration arrives through accept: a map from issuer DN
 * to IssuerConfig, a map from context name to whitelisted subject DNs, and the global settings.
 * Blacklists are collected by issuer label and handed to the issuer entry with the same label.
 * After rebuilding, the previous CRL jobs are cancelled and each issuer with a distribution point
 * is scheduled as its own job. The scheduler must be set before a configuration naming a
 * distribution point arrives, because scheduling goes through it. Request threads read through the
 * synchronized getters while accept swaps the state.
 */
package org.evdevia.login.external;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.function.Consumer;

import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.util.sched.IOneTimeScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the issuers, context whitelists and global settings from the "org.evdevia.login.external"
 * configuration, and runs one CRL refresh job per issuer that has a distribution point.
 */
public class ConfigurationService implements Consumer<ConfigWrapper> {
	private static final Logger log = LoggerFactory.getLogger(ConfigurationService.class);
	/**
	 * One day, 24 * 60 = 1440 minutes.
	 */
	private static final long DEFAULT_REFRESH_CRL_MINUTES = 24L * 60L;
	private static final long DEFAULT_REFRESH_CRL_MINUTES_ON_FAILURE = 5L;

	/**
	 * Keyed by the configured "dn" value, not by the issuer label, so lookups need the exact DN
	 * string from the request.
	 */
	private final Map<String,IssuerConfig> issuers = new HashMap<String,IssuerConfig>();
	private final Map<String,Set<String>> contexts = new HashMap<String,Set<String>>();
	
	private IOneTimeScheduler oneTimeScheduler;
	/**
	 * IDs of the scheduled CRL jobs, so the next accept or destroy can cancel them.
	 */
	private final List<UUID> jobIds = new ArrayList<>();
	
	/**
	 * Defaults apply until a configuration arrives; a null configuration keeps the previous global
	 * settings.
	 */
	private GlobalConfig globalConfig = GlobalConfig.ofDefault();
	
	private void stopJobs() {
		if(jobIds != null) {
			for(final UUID jobId: jobIds) {
				log.info("Cancelling CRL update job with ID [{}].", jobId);
				oneTimeScheduler.cancelJob(jobId, true);
			}
		}
	}
	
	public synchronized void destroy() {
		this.issuers.clear();
		this.contexts.clear();
		stopJobs();
	}

	@Override
	public synchronized void accept(final ConfigWrapper config) {
		// State is cleared before reading, so a null configuration leaves no issuers, no
		// whitelists and no running CRL jobs.
		this.issuers.clear();
		this.contexts.clear();
		stopJobs();
		jobIds.clear();
		if (config != null) {
			this.globalConfig = GlobalConfig.ofConfig(config);

			final long refreshCrlMinutes = config.getLong("refreshCrlMinutes", DEFAULT_REFRESH_CRL_MINUTES);
			final long refreshCrlMinutesOnFailure = config.getLong("refreshCrlMinutesOnFailure", DEFAULT_REFRESH_CRL_MINUTES_ON_FAILURE);
						
			log.info("Using refreshCrlMinutes [{}].", refreshCrlMinutes);			
			log.info("Using refreshCrlMinutesOnFailure [{}].", refreshCrlMinutesOnFailure);

			final ConfigWrapper wlConfig = config.getSubTree("whitelist");
			final ConfigWrapper blConfig = config.getSubTree("blacklist");
			final ConfigWrapper issConfig = config.getSubTree("issuer");
			// Keyed by issuer label, the child name under "blacklist", and matched to the issuer
			// subtree of the same name below.
			final Map<String, Set<String>> blacklists = new HashMap<>();

			if (wlConfig != null) {
				for (final String ctxt: wlConfig.keySet()) {
					// A context listed with an empty subtree still gets an empty set, so every
					// subject is refused for it.
					Set<String> whitelist = contexts.get(ctxt);
					if (whitelist == null) {
						whitelist = new HashSet<String>();
						contexts.put(ctxt, whitelist);
					}
					
					final ConfigWrapper wlDns = wlConfig.getSubTree(ctxt);
					if (wlDns != null) {
						for (String key: wlDns.keySet()) {
							// Only the values are DNs; the keys merely tell the entries apart.
							final String wdn = wlDns.getMandatoryString(key);
							log.info("Adding [{}] to whitelist for context [{}]", wdn, ctxt);
							whitelist.add(wdn);
						}
					}
				}
			}

			if (blConfig != null) {
				for (final String label: blConfig.keySet()) {
					Set<String> blacklist = blacklists.get(label);
					if (blacklist == null) {
						blacklist = new HashSet<String>();
						blacklists.put(label, blacklist);
					}

					final ConfigWrapper blDns = blConfig.getSubTree(label);
					if (blDns != null) {
						for (String key: blDns.keySet()) {
							final String bdn = blDns.getMandatoryString(key);
							log.info("Adding [{}] to blacklist for issuer [{}]", bdn, label);
							blacklist.add(bdn);
						}
					}
				}
			}

			if (issConfig != null) {
				for (final String label: issConfig.keySet()) {
					final ConfigWrapper iCfg = issConfig.getSubTree(label);
					Set<String> blacklist = blacklists.get(label);
					// Issuers without a blacklist get an immutable empty set, so IssuerConfig can
					// call contains without a null check.
					if (blacklist == null)
						blacklist = Collections.emptySet();
					// For example, label "corp" with dn "CN=Corp CA" is stored under "CN=Corp CA"
					// and takes its blacklist from "blacklist.corp".
					final String dn = iCfg.getMandatoryString("dn");
					log.info("Setting DN for issuer [{}] to [{}].", label, dn);
					// May be absent; such an issuer gets no job, and only its blacklist is
					// applied.
					final String crlDistributionPoint = iCfg.getString("crlDistributionPoint");
					final String crlVerificationCertificate = iCfg.getString("crlVerificationCertificate");
					issuers.put(dn, new IssuerConfig(crlDistributionPoint, crlVerificationCertificate, blacklist, refreshCrlMinutes, refreshCrlMinutesOnFailure));
				}
			}
		} 
		
		// Runs after the null check as well; with a null configuration the map is empty and
		// nothing is scheduled.
		for (final Map.Entry<String, IssuerConfig> e : issuers.entrySet()) {
			if(e.getValue().getCrlDistributionPoint() != null) {
				// The IssuerConfig itself is the job; its getNextExecutionDelay supplies the
				// timing.
				final UUID jobId = oneTimeScheduler.scheduleJob(e.getValue());
				log.info("Started CRL background job for issuer [{}] with job ID [{}]", e.getKey(), jobId);
				jobIds.add(jobId);
			}
		}
	}
	
	public synchronized List<String> getIssuerDns() {
		// Returns a new list, so callers can iterate it without holding this object's lock.
		final Vector<String> issuerDns = new Vector<>(this.issuers.size());
		issuerDns.addAll(this.issuers.keySet());
		return issuerDns;
	}

	public synchronized IssuerConfig getIssuerConfig(final String issuerDn) {
		return this.issuers.get(issuerDn); 
	}
	
	public synchronized Set<String> getWhiteList(final String context) {
		// Returns null for an unknown context.
		return this.contexts.get(context);
	}
	
	public synchronized GlobalConfig getGlobalConfig() {
		return globalConfig;
	}
	
	public void setOneTimeScheduler(IOneTimeScheduler oneTimeScheduler) {
		this.oneTimeScheduler = oneTimeScheduler;
	}
}
