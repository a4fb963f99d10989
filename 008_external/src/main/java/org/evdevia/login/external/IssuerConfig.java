/*
 * Holds one issuer's revocation state, an optional subject DN blacklist and a CRL, and decides per
 * certificate whether it is accepted. The same object is the scheduled CRL job. The scheduler asks
 * getNextExecutionDelay, and run downloads and verifies the CRL. It then hands the result to
 * setCrl, which computes the next load time. The CRL and the next load time are guarded by this
 * object's lock, because the job thread writes them while request threads call checkCertStatus.
 * Without a distribution point there is no delay and no CRL, and only the blacklist applies.
 */
package org.evdevia.login.external;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.evdevia.util.sched.ITimedJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssuerConfig implements Runnable, ITimedJob {
	private static final Logger log = LoggerFactory.getLogger(IssuerConfig.class);

	private final String crlDistributionPoint;
	private final String crlVerificationCertificate;
	private final Set<String> subjectDnBlacklist;
	private final long refreshCrlMinutes;
	private final long refreshCrlMinutesOnFailure;
	
	/**
	 * Epoch milliseconds of the next planned load; null when there is no distribution point.
	 */
	private Long nextCrlLoad;
	private X509CRL crl;

	public IssuerConfig(final String crlDistributionPoint, final String crlVerificationCertificate, final Set<String> subjectDnBlacklist, final long refreshCrlMinutes, final long refreshCrlMinutesOnFailure) {
		this.crlDistributionPoint = crlDistributionPoint;
		this.crlVerificationCertificate = crlVerificationCertificate;
		this.subjectDnBlacklist = subjectDnBlacklist;
		this.refreshCrlMinutes = refreshCrlMinutes;
		this.refreshCrlMinutesOnFailure = refreshCrlMinutesOnFailure;
		// The first load is due about one second after construction.
		nextCrlLoad = crlDistributionPoint == null ? null : Long.valueOf(System.currentTimeMillis() + 1000L);
	}

	public synchronized X509CRL getCrl() {
		return crl;
	}

	public synchronized void setCrl(final X509CRL crl) {
		// A null CRL is stored as well, so that a reload is attempted after
		// refreshCrlMinutesOnFailure minutes.
		if (crl == null) {
			// For example, a failure interval of 5 minutes sets the next load to now + 300000 ms.
			nextCrlLoad = System.currentTimeMillis() + this.refreshCrlMinutesOnFailure * 60_000L;
		} else {
			long now = System.currentTimeMillis();
			// With 1440 minutes this is now + 86400000 ms. A nextUpdate of six hours ahead is
			// earlier and is used instead. A nextUpdate already in the past falls back to the
			// failure interval, and a null or later nextUpdate keeps the regular interval.
			long updateMillis = System.currentTimeMillis() + this.refreshCrlMinutes * 60_000L;
			final Date d = crl.getNextUpdate();
			if(d != null && d.getTime() < updateMillis) {
				if(d.getTime() > now) {
					updateMillis = d.getTime();
				} else {
					log.warn("Next update [{}] of CRL for [{}] is in the past, using failure refresh interval.", d, crl.getIssuerX500Principal());
					updateMillis = System.currentTimeMillis() + this.refreshCrlMinutesOnFailure * 60_000L;					
				}
			} 
			log.info("Next CRL refresh for [{}] is [{}].", crl.getIssuerX500Principal(), new Date(updateMillis));
			nextCrlLoad = updateMillis;
		}
		// A failed reload replaces the previous CRL with null, so certificates are rejected until
		// a later load succeeds.
		this.crl = crl;
	}

	public String getCrlDistributionPoint() {
		return crlDistributionPoint;
	}

	public Set<String> getSubjectDnBlacklist() {
		return subjectDnBlacklist;
	}

	public boolean checkCertStatus(final X509CertRef ref) {
		// Checked before the CRL and by exact string match of the subject DN from the request.
		if (this.subjectDnBlacklist != null) {
			if (this.subjectDnBlacklist.contains(ref.getSubjectDn())) {
				log.error("Certificate [{}] is blacklisted.", ref);
				return false;
			}
		}

		final X509CRLEntry entry;
		// The lock covers only the CRL read and lookup; logging happens outside it.
		synchronized (this) {
			// With no CRL, certificates are rejected if a distribution point is configured (load
			// pending or last load failed) and accepted if none is configured.
			if (crl == null) {
				if(crlDistributionPoint != null) {
					log.error("Certificate [{}] is rejected, because the issuer CRL is not yet loaded.", ref);
					return false;
				}
				return true;
			}
			entry = crl.getRevokedCertificate(ref.getSerial());
		}
		if (entry == null)
			return true;
		log.error("Certificate [{}] has been revoked at [{}] with reason [{}].", ref, entry.getRevocationDate(), entry.getRevocationReason());
		return false;
	}

	@Override
	public synchronized Long getNextExecutionDelay() {
		// Reaches zero or below once the planned load time has passed.
		return nextCrlLoad == null ? null : Long.valueOf(nextCrlLoad.longValue() - System.currentTimeMillis());
	}
	
	@Override
	public void run() {
		// Stays null on every failure path, so setCrl plans a retry after the failure interval.
		X509CRL verifiedCrl = null;
		try {
			log.info("Loading CRL from [{}]", crlDistributionPoint);
			final URL url = new URL(crlDistributionPoint);
			final URLConnection conn = url.openConnection();
			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			final X509CRL crl;
			try (final InputStream is = conn.getInputStream()) {
				crl = (X509CRL) cf.generateCRL(is);
			}
			log.info("Successfully loaded CRL from [{}]", crlDistributionPoint);
			// Without a configured certificate, the CRL is checked against the JVM's default trust
			// store, looking for a certificate whose subject equals the CRL issuer.
			if (crlVerificationCertificate == null) {
				final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init((KeyStore) null);
				for (final TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
					if (trustManager instanceof X509TrustManager) {
						final X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
						for (final X509Certificate cert : x509TrustManager.getAcceptedIssuers()) {
							// If the matching certificate is expired or the signature check
							// throws, control goes to the catch and no further candidates are
							// tried.
							if (cert.getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
								log.info("Verifying CRL from [{}] with Certificate [{}].", crlDistributionPoint, cert.getSubjectX500Principal());
								cert.checkValidity();
								crl.verify(cert.getPublicKey());
								log.info("Successfully verified CRL from [{}]", crlDistributionPoint);
								verifiedCrl = crl;
								break;
							}
						}
					}
				}
			} else {
				final X509Certificate cert;
				// The setting is a file path to a certificate readable by the X.509
				// CertificateFactory.
				try (final InputStream is = new FileInputStream(crlVerificationCertificate)) {
					cert = (X509Certificate) cf.generateCertificate(is);
				}
				log.info("Verifying CRL from [{}] with Certificate [{}] from [{}].", crlDistributionPoint, cert.getSubjectX500Principal(), crlVerificationCertificate);
				cert.checkValidity();
				crl.verify(cert.getPublicKey());
				log.info("Successfully verified CRL from [{}]", crlDistributionPoint);
				verifiedCrl = crl;
			}
			// Reached when no trusted certificate has the CRL issuer as its subject.
			if(verifiedCrl == null) {
				log.error("Cannot find a signing certificate for CRL from [{}].", crlDistributionPoint);
			}
		} catch (Exception e) {
			log.error("Error loading CRL from URL [" + crlDistributionPoint + "]", e);
		}
		// Called outside the try, so every run, successful or not, plans the next load.
		setCrl(verifiedCrl);		
	}
}
