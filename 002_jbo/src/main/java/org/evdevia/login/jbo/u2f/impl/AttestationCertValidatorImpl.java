/*
 * Checks authenticator attestation certificates and server TLS certificate chains by PKIX path
 * building. An attestation leaf is first parsed into extension values and public key info, then
 * offered to each registered device registry. The first registry whose selector recognises it
 * supplies the trust anchors for building and validating a path. Server chains are checked instead
 * against the platform's default trust anchors for a given DNS name. Registries and the validation
 * date are per-instance state, while the PKIX engines and default anchors are shared statics.
 */
package org.evdevia.login.jbo.u2f.impl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.evdevia.login.jbo.bc.BCTools;
import org.evdevia.login.jbo.common.Algorithm;
import org.evdevia.login.jbo.common.ExtensionFormat;
import org.evdevia.login.jbo.common.IExtensionConsumer;
import org.evdevia.login.jbo.common.PubKeyInfo;
import org.evdevia.login.jbo.u2f.AttestationCertInfo;
import org.evdevia.login.jbo.u2f.AttestationCertValidator;
import org.evdevia.login.jbo.u2f.AttestationResult;
import org.evdevia.login.jbo.u2f.AttestationType;
import org.evdevia.login.jbo.u2f.DeviceInfo;
import org.evdevia.login.jbo.u2f.DeviceRegistry;
import org.evdevia.login.jbo.u2f.json.DeviceRegistryParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttestationCertValidatorImpl implements AttestationCertValidator {
	private static final Logger log = LoggerFactory.getLogger(AttestationCertValidatorImpl.class);
	private static final DeviceRegistry yubicoRegistry;
	private static final CertPathBuilder certPathBuilder;
	private static final CertPathValidator certPathValidator;
	private static final TrustManagerFactory trustManagerFactory;
	private static final Set<TrustAnchor> jceTrustAnchors;
	static {
		try {
			yubicoRegistry = DeviceRegistryParser.parseJson(AttestationCertValidatorImpl.class
					.getResourceAsStream("yubico-metadata.json"));
		} catch (IOException e) {
			throw new RuntimeException("Yubico device registry could not be instantiated.", e);
		}
		try {
			certPathValidator = CertPathValidator.getInstance("PKIX");
			certPathBuilder = CertPathBuilder.getInstance("PKIX");
			trustManagerFactory = TrustManagerFactory.getInstance("PKIX");
			// Initialising with a null KeyStore makes the factory use the platform's default trust
			// store, whose accepted issuers become the anchors for server chains.
			trustManagerFactory.init((KeyStore)null);
			jceTrustAnchors = new HashSet<TrustAnchor>();
			for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
				if (tm instanceof X509TrustManager xtm) {
					for (X509Certificate ca : xtm.getAcceptedIssuers()) {
						jceTrustAnchors.add(new TrustAnchor(ca,  null));
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("PKIX TrustManagerFactory could not be instantiated.", e);
		}
	}
	/**
	 * Maps each extension OID the parser should report to the encoding the extractor is told to
	 * expect.
	 */
	private static final Map<String, ExtensionFormat> extensionFormats = new HashMap<>();
	static {
		extensionFormats.put("1.3.6.1.4.1.45724.1.1.4", ExtensionFormat.OCTET_STRING);
		extensionFormats.put("1.3.6.1.4.1.45724.2.1.1", ExtensionFormat.BIT_STRING);
		extensionFormats.put("1.3.6.1.4.1.41482.2",     ExtensionFormat.RAW_DATA);
	}
	
	@Override
	public AttestationCertInfo parseCertificate(final Algorithm algorithm, X509Certificate cert) throws CertificateEncodingException {
		final Map<String,Object> extensionValues = new HashMap<>();
		// The subject distinguished name serves as the key identifier passed to the public key
		// extraction.
		String keyId = cert.getSubjectX500Principal().getName();
		// The anonymous consumer only receives callbacks; it fills extensionValues, which is then
		// packed with the key info into the result.
		PubKeyInfo pubKeyInfo = BCTools.getPubKeyInfo(algorithm, keyId, cert, new IExtensionConsumer() {
			@Override
			public void consumeOctetString(String oid, byte[] data) {
				if ("1.3.6.1.4.1.45724.1.1.4".equals(oid)) {
					extensionValues.put(oid, data);
				} else if ("1.3.6.1.4.1.41482.2".equals(oid)) {
					try {
						// This extension is kept as an ASCII string, while the other octet-string
						// OID is kept as raw bytes.
						extensionValues.put(oid, new String(data, "US-ASCII"));
					} catch (UnsupportedEncodingException e) {
						throw new RuntimeException("US-ASCII not supported.", e);
					}
				}
			}
			
			@Override
			public void consumeBitString(String oid, byte[] data, int padBits) {
				if ("1.3.6.1.4.1.45724.2.1.1".equals(oid)) {
					// the first bit of the bit string becomes the lowest flag bit
					extensionValues.put(oid, Integer.reverse((data[0] & 0xff) << 24));
				}
			}
			
			@Override
			public Iterator<String> getSupportedOids() {
				return extensionFormats.keySet().iterator();
			}
			
			@Override
			public ExtensionFormat getExtensionFormat(String oid) {
				return extensionFormats.get(oid);
			}
		});
		
		return new AttestationCertInfo(extensionValues, pubKeyInfo);
	}
	
	private final Map<UUID,DeviceRegistry> deviceRegistries = new HashMap<>();
	private final Map<UUID,Set<TrustAnchor>> trustAnchorsByRegistryUUID = new HashMap<>();
	private Date validationDate;
	
	/**
	 * Registries and their anchor sets are keyed by the registry identifier, so adding a registry
	 * with an existing identifier replaces both entries.
	 */
	public void addDeviceRegistry(DeviceRegistry deviceRegistry) {
		deviceRegistries.put(deviceRegistry.getIdentifier(), deviceRegistry);
		// Trust anchors are built once per registry so validation does not rebuild them for every
		// chain.
		HashSet<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
		for (X509Certificate cert : deviceRegistry.getTrustedCertificates()) {
			trustAnchors.add(new TrustAnchor(cert, null));
		}
		trustAnchorsByRegistryUUID.put(deviceRegistry.getIdentifier(), trustAnchors);
	}
	
	public AttestationCertValidatorImpl() {
		this(true);
	}
	
	/**
	 * With false, no registry is loaded and every attestation fails until addDeviceRegistry is
	 * called.
	 */
	public AttestationCertValidatorImpl(boolean loadDefaultRegistries) {
		if (loadDefaultRegistries) {
			addDeviceRegistry(yubicoRegistry);
		}
	}

	@Override
	public AttestationResult validateCertificateChain(Algorithm algorithm, X509Certificate[] chain) throws Exception {
		if (chain == null || chain.length < 1) {
			throw new IllegalArgumentException("Attestation certificate chain is empty.");
		}
		AttestationCertInfo aci = parseCertificate(algorithm, chain[0]);
		
		DeviceInfo di = null;
		Set<TrustAnchor> trustAnchors = null;
		DeviceRegistry registry = null;
		// Registries are held in a HashMap, so when several could match, the winner depends on
		// iteration order, not insertion order.
		for (Map.Entry<UUID,DeviceRegistry> e : deviceRegistries.entrySet()) {
			di = e.getValue().selectDevice(aci);
			if (di != null) {
				trustAnchors = trustAnchorsByRegistryUUID.get(e.getKey());
				registry = e.getValue();
				break;
			}
		}
		if (di != null && trustAnchors != null) {
			log.info("Found device [{}] for attestation certificate [{}] in registry [{}].", 
					di.getDisplayName(), aci, registry.getVendorInfo().getName());
			// All chain certificates go into the store, so intermediates can be found in any
			// order, and the selector pins the leaf as the path target.
			CollectionCertStoreParameters cp = new CollectionCertStoreParameters(Arrays.asList(chain));
			CertStore store = CertStore.getInstance("Collection", cp);

			X509CertSelector cs = new X509CertSelector();
			cs.setCertificate(chain[0]);

			PKIXBuilderParameters pbp = new PKIXBuilderParameters(trustAnchors, cs);
			pbp.addCertStore(store);
			// Revocation checking is off and no date is set, so certificate validity is checked at
			// the current time.
			pbp.setRevocationEnabled(false);
			CertPathBuilderResult certPath = certPathBuilder.build(pbp);

			// The built path is validated again with the same anchors and target constraint.
			PKIXParameters params = new PKIXParameters(trustAnchors);
			params.addCertStore(store);
			params.setTargetCertConstraints(cs);
			params.setRevocationEnabled(false);
			certPathValidator.validate(certPath.getCertPath(), params);
			log.info("Successfully validated attestion certificate chain for device [{}].", di.getDisplayName());
			return new AttestationResult(aci, registry.getIdentifier(), di, registry.getVendorInfo(), AttestationType.CERTIFICATE);
		} else {
			throw new SecurityException("Device for attestation certificate [" + aci + "] could not be found.");
		}
	}

	@Override
	public void validateServerCertificateChain(X509Certificate[] chain, String fqdn) throws Exception {
		CollectionCertStoreParameters cp = new CollectionCertStoreParameters(Arrays.asList(chain));
		CertStore store = CertStore.getInstance("Collection", cp);

		X509CertSelector cs = new X509CertSelector();
		// Type 2 is the dNSName alternative name, so the target certificate must carry fqdn as a
		// DNS SAN.
		cs.addSubjectAlternativeName(2, fqdn);
	
		PKIXBuilderParameters pbp = new PKIXBuilderParameters(jceTrustAnchors, cs);
		pbp.addCertStore(store);
		pbp.setRevocationEnabled(false);
		// A null validationDate makes both PKIX steps check validity at the current time.
		pbp.setDate(validationDate);
		CertPathBuilderResult certPath = certPathBuilder.build(pbp);

		PKIXParameters params = new PKIXParameters(jceTrustAnchors);
		params.addCertStore(store);
		params.setTargetCertConstraints(cs);
		params.setRevocationEnabled(false);
		params.setDate(validationDate);
		certPathValidator.validate(certPath.getCertPath(), params);
	}

	public Date getValidationDate() {
		return validationDate;
	}

	public void setValidationDate(Date validationDate) {
		this.validationDate = validationDate;
	}
}
