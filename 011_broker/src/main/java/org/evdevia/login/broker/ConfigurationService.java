/*
 * Keeps a registry of DomainPasswordLoginService instances, indexed both by the mechanism each was
 * bound under and by every domain it covers, along with a configurable default domain.
 * serviceBound and serviceUnbound, called through ServiceMapListener, add entries to and remove
 * them from both maps, and the first service to claim a domain keeps it. getLoginService looks up
 * a domain and, on a miss, calls rescanLoginServices to re-read the domains of every bound service
 * before trying again. updated receives configuration through ManagedService and sets the default
 * domain. Every public method except the constructor is synchronized on the instance, so both maps
 * and the default domain are guarded by one lock.
 */
package org.evdevia.login.broker;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.evdevia.util.osgi.ServiceMapListener;
import org.evdevia.util.sec.DomainPasswordLoginService;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationService implements ServiceMapListener, ManagedService {

  private static final Logger log = LoggerFactory.getLogger(ConfigurationService.class);

  /**
   * Null when the configuration has no defaultDomain entry or no configuration at all;
   * setDefaultDomain can also overwrite it directly.
   */
  private String                       defaultDomain          = null;

  /**
   * Each domain maps to the first service that claimed it. Later claimants for the same domain are
   * ignored until this entry is removed.
   */
  private Map<String, DomainPasswordLoginService> loginServicesByDomain  = new HashMap<String, DomainPasswordLoginService>();
  /**
   * A second bind under the same mechanism replaces the earlier entry here but leaves the domain
   * map untouched.
   */
  private Map<String, DomainPasswordLoginService> loginServicesByMechanism  = new HashMap<String, DomainPasswordLoginService>();

  public ConfigurationService() {
  }

  @Override
  public synchronized void updated(Dictionary properties) throws ConfigurationException {
    // A null dictionary is treated like a missing key and resets the default to null. A non-string
    // value is stored through toString.
    Object s = (properties == null) ? null : properties.get("defaultDomain");
    if (s != null) {
      defaultDomain = s.toString();
      if (log.isDebugEnabled()) {
        log.debug("Setting default domain to [{}].", defaultDomain);
      }
    } else {
      defaultDomain = null;
      if (log.isDebugEnabled()) {
        log.debug("Setting default domain to default [{}].", defaultDomain);
      }
    }
  }

  public synchronized String getDefaultDomain() {
    return defaultDomain;
  }

  public synchronized void setDefaultDomain(String defaultDomain) {
    this.defaultDomain = defaultDomain;
  }

  @Override
  public synchronized void serviceBound(String mechanism, Object service) {
    // Skipping the broker's own mechanism keeps it out of both maps, so no domain lookup can
    // resolve to the broker itself.
    if (BrokerLoginComponent.LOGIN_MECHANISM.equals(mechanism)) {
      // !! we obviously must not register myself !!
      log.info("Not registering myself, with mechanism [{}]", mechanism);
      return;
    }
    // Throws ClassCastException if the bound object is not a DomainPasswordLoginService.
    DomainPasswordLoginService domainPasswordLoginService = (DomainPasswordLoginService) service;
    log.info("Remembering DomainPasswordLoginService for mechanism [{}]", mechanism);
    // The service is stored by mechanism before the domain check. A service that covers no domains
    // is still remembered, so rescanLoginServices can pick it up later if it starts reporting
    // domains.
    loginServicesByMechanism.put(mechanism, domainPasswordLoginService);
    
    // The set merges the default domain with the domain list, so a default that is also listed is
    // registered once. For example, default "a" with list ["a","b"] gives {"a","b"}.
    Set<String> dplsDomains = new HashSet<String>();
    String dplsDefaultDomain = domainPasswordLoginService.getDefaultDomain();
    if (dplsDefaultDomain != null && dplsDefaultDomain.length() > 0) {
      dplsDomains.add(dplsDefaultDomain);
    } else {
      log.warn("DomainPasswordLoginService with mechanism [{}] does not have a default domain.", mechanism);
    }
    List<String> domains = domainPasswordLoginService.getDomains();
    if (domains != null) {
      dplsDomains.addAll(domains);
    }
    if (dplsDomains.size() == 0) {
      log.warn("DomainPasswordLoginService with mechanism [{}] does not cover any domain. Ignoring it.", mechanism);
      return;
    }
    
    // First come wins: if service X already holds "a" and service Y also covers "a", "a" stays
    // mapped to X.
    for (String dplsDomain : dplsDomains) {
      DomainPasswordLoginService knownDpls = loginServicesByDomain.get(dplsDomain);
      if (knownDpls == null) {
        log.info("Remebering DomainPasswordLoginService for mechanism [{}] to cover domain [{}]", mechanism, dplsDomain);
        loginServicesByDomain.put(dplsDomain, domainPasswordLoginService);
      } else {
        log.error("A DomainPasswordLoginService for mechanism [{}] covering domain [{}] is already present, ignoring new one.", mechanism,
            dplsDomain);
      }
    }
  }

  @Override
  public synchronized void serviceUnbound(String mechanism, Object service) {
    if (BrokerLoginComponent.LOGIN_MECHANISM.equals(mechanism)) {
      // !! we obviously must not unregister myself !!
      log.info("Not unregistering myself, with mechanism [{}]", mechanism);
      return;
    }
    DomainPasswordLoginService domainPasswordLoginService = (DomainPasswordLoginService) service;
    
    log.info("Forgetting about DomainPasswordLoginService for mechanism [{}]", mechanism);
    // The mechanism entry is removed whatever object is stored under it.
    DomainPasswordLoginService removedDpls = loginServicesByMechanism.remove(mechanism);
    if (removedDpls == null) {
      log.info("Had no knowledge about DomainPasswordLoginService for mechanism [{}]", mechanism);
    }

    // Domains are read from the service as it is now. Domains it has stopped reporting since it
    // was bound stay in the domain map.
    Set<String> dplsDomains = new HashSet<String>();
    String dplsDefaultDomain = domainPasswordLoginService.getDefaultDomain();
    if (dplsDefaultDomain != null && dplsDefaultDomain.length() > 0) {
      dplsDomains.add(dplsDefaultDomain);
    } else {
      log.warn("DomainPasswordLoginService with mechanism [{}] does not have a default domain.", mechanism);
    }
    List<String> domains = domainPasswordLoginService.getDomains();
    if (domains != null) {
      dplsDomains.addAll(domains);
    }
    if (dplsDomains.size() == 0) {
      log.warn("DomainPasswordLoginService with mechanism [{}] does not cover any domain. Ignoring it.", mechanism);
      return;
    }

    for (String dplsDomain : dplsDomains) {
      log.info("Forgetting about DomainPasswordLoginService for mechanism [{}] covering domain [{}]", mechanism, dplsDomain);
      // Removes the domain entry even when it points to another service that claimed the domain
      // first. For example, X owns "a" and Y's claim to "a" was ignored; unbinding Y removes "a",
      // and X covers it again only after a rescan.
      removedDpls = loginServicesByDomain.remove(dplsDomain);
      if (removedDpls == null) {
        log.info("Had no knowledge about DomainPasswordLoginService for mechanism [{}] covering domain [{}]", mechanism, dplsDomain);
      }
    }
  }

  /**
   * On a miss it runs a full rescan and retries once, returning null if the domain is still
   * uncovered. Each miss costs a pass over every bound service.
   */
  public synchronized DomainPasswordLoginService getLoginService(String domain) {
    DomainPasswordLoginService domainPasswordLoginService = loginServicesByDomain.get(domain);
    if (domainPasswordLoginService == null) { 
      log.info("Request for DomainPasswordLoginService for domain [{}] cannot be covered from cache, searching all known services by mechanism", domain);
      rescanLoginServices();
      domainPasswordLoginService = loginServicesByDomain.get(domain);
    }
    if (domainPasswordLoginService == null) {
      log.warn("Request for DomainPasswordLoginService for domain [{}] cannot be satisfied.", domain);
    }
    return domainPasswordLoginService;
  }

  /**
   * Only fills in missing domain entries and never replaces or removes existing ones. This is how
   * domains dropped by serviceUnbound get reassigned to the services that remain.
   */
  public synchronized void rescanLoginServices() {
    for (String mechanism : loginServicesByMechanism.keySet()) {
      log.info("Re-Scanning DomainPasswordLoginService for mechanism [{}]", mechanism);
      DomainPasswordLoginService loginService = loginServicesByMechanism.get(mechanism);
      Set<String> dplsDomains = new HashSet<String>();
      String dplsDefaultDomain = loginService.getDefaultDomain();
      if (dplsDefaultDomain == null || dplsDefaultDomain.length() == 0) {
        log.warn("DomainPasswordLoginService for mechanism [{}] has no default domain", mechanism);
      } else {
        dplsDomains.add(dplsDefaultDomain);
      }
      List<String> domains = loginService.getDomains();
      if (domains != null) {
        dplsDomains.addAll(domains);
      }
      if (dplsDomains.size() == 0) {
        log.warn("DomainPasswordLoginService for mechanism [{}] does not cover any domains, skipping it...", mechanism);
        continue;
      }

      for (String dplsDomain : dplsDomains) {
        DomainPasswordLoginService knownDpls = loginServicesByDomain.get(dplsDomain);
        if (knownDpls == null) {
          log.info("Found out about known DomainPasswordLoginService for mechanism [{}] to cover the additional domain [{}]", mechanism, dplsDomain);
          loginServicesByDomain.put(dplsDomain, loginService);
        } else {
          log.debug("I already known about DomainPasswordLoginService for mechanism [{}] to cover the domain [{}]", mechanism, dplsDomain);
        }
      }
    }
  }

  /**
   * Builds the union of domains currently reported by all mechanism-bound services, read live
   * rather than from the domain map. Its order follows the HashSet and is unspecified.
   */
  public synchronized List<String> getDomains() {
    Set<String> dplsDomains = new HashSet<String>();
    for (String mechanism : loginServicesByMechanism.keySet()) {
      DomainPasswordLoginService loginService = loginServicesByMechanism.get(mechanism);

      String dplsDefaultDomain = loginService.getDefaultDomain();
      if (dplsDefaultDomain != null && dplsDefaultDomain.length() > 0) {
        dplsDomains.add(dplsDefaultDomain);
      }
      List<String> domains = loginService.getDomains();
      if (domains != null) {
        dplsDomains.addAll(domains);
      }
    }
    
    Vector<String> domains = new Vector<String>(dplsDomains.size());
    domains.addAll(dplsDomains);
    return domains;
  }

}
