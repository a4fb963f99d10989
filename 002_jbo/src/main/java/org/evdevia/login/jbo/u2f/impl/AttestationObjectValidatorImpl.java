/*
 * Validates a WebAuthn attestation object: it hashes the raw client data with SHA-256, then hands
 * that hash to one check chosen by the statement format, which is packed, fido-u2f or
 * android-safetynet. Each check verifies the statement signature over bytes built from the
 * authenticator data and the client data hash. The key used is either the credential's own public
 * key (packed self attestation) or the first certificate of a chain already checked by the
 * injected AttestationCertValidator. Devices are looked up in two registries that are loaded once
 * from class-path JSON resources when the class is initialised. setCertValidator must be called
 * before validating, because every path except packed self attestation calls the validator.
 */
package org.evdevia.login.jbo.u2f.impl;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.evdevia.login.jbo.bc.BCTools;
import org.evdevia.login.jbo.common.CurveType;
import org.evdevia.login.jbo.common.PubKeyInfo;
import org.evdevia.login.jbo.u2f.AttestationCertInfo;
import org.evdevia.login.jbo.u2f.AttestationCertValidator;
import org.evdevia.login.jbo.u2f.AttestationObject;
import org.evdevia.login.jbo.u2f.AttestationObjectValidator;
import org.evdevia.login.jbo.u2f.AttestationResult;
import org.evdevia.login.jbo.u2f.AttestationStatement;
import org.evdevia.login.jbo.u2f.AttestationType;
import org.evdevia.login.jbo.u2f.AttestedCredentialData;
import org.evdevia.login.jbo.u2f.AuthenticatorAttestationResponse;
import org.evdevia.login.jbo.u2f.AuthenticatorData;
import org.evdevia.login.jbo.u2f.DeviceInfo;
import org.evdevia.login.jbo.u2f.DeviceRegistry;
import org.evdevia.login.jbo.u2f.FidoU2FAttestationStatement;
import org.evdevia.login.jbo.u2f.PackedAttestationStatement;
import org.evdevia.login.jbo.u2f.PublicKeyCredential;
import org.evdevia.login.jbo.u2f.SafetyNetAttestationStatement;
import org.evdevia.login.jbo.u2f.SafetyNetPayload;
import org.evdevia.login.jbo.u2f.json.DeviceRegistryParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttestationObjectValidatorImpl implements AttestationObjectValidator {
	private static final Logger log = LoggerFactory.getLogger(AttestationObjectValidatorImpl.class);

	/**
	 * Static registries shared by all instances. The Chrome registry is queried with an
	 * AttestationCertInfo for self attestation, and the SafetyNet registry with a string
	 * identifier.
	 */
	private static final DeviceRegistry safetyNetRegistry;
	private static final DeviceRegistry chromeRegistry;

	static {
		try {
			// An IOException is rethrown unchecked, so a resource that fails to parse makes class
			// initialisation fail and leaves the class unusable.
			safetyNetRegistry = DeviceRegistryParser.parseJson(
					AttestationObjectValidatorImpl.class.getResourceAsStream("safetynet-metadata.json"));
		} catch (IOException e) {
			throw new RuntimeException("SafetyNet device registry could not be instantiated.", e);
		}
		try {
			chromeRegistry = DeviceRegistryParser.parseJson(
					AttestationObjectValidatorImpl.class.getResourceAsStream("chrome-metadata.json"));
		} catch (IOException e) {
			throw new RuntimeException("Chrome device registry could not be instantiated.", e);
		}
	}

	/**
	 * Identifiers looked up in the SafetyNet registry. The fingerprint one is the default, and it
	 * is replaced by the hardware token one when the evaluation type lists HARDWARE_BACKED.
	 */
	private final static String idGoogleFingerprint = "1.3.6.1.4.1.11129.999.1";
	private final static String idGoogleHardwareToken = "1.3.6.1.4.1.11129.999.2";

	/**
	 * Null until setCertValidator is called. Any path that reaches it before then fails with a
	 * NullPointerException.
	 */
	private AttestationCertValidator certValidator;

	public void setCertValidator(AttestationCertValidator certValidator) {
		this.certValidator = certValidator;
	}

	/**
	 * A null chain means self attestation: the device is found in the Chrome registry by AAGUID,
	 * and authData followed by clientDataHash is verified with the credential key itself. With a
	 * chain, certValidator checks the chain, the same bytes are verified with the first
	 * certificate, and the chain validator's result is returned unchanged.
	 */
	protected AttestationResult validatePackedAttestationStatement(byte[] clientDataHash, AttestationObject attestationObject,
			PackedAttestationStatement pa) throws Exception {
		X509Certificate[] chain = pa.getCertificateChain();
		if (chain == null) {
			// Self attestation, if no certificate chain is present.
			AuthenticatorData authData = attestationObject.parseAuthData();
			PubKeyInfo pubKeyInfo = authData.getAttestedCredentialData().getCredentialPublicKey();
			// A single entry holding the AAGUID under that extension identifier, so that an
			// AttestationCertInfo can be built without any certificate.
			Map<String, Object> extensionValues = Collections.singletonMap("1.3.6.1.4.1.45724.1.1.4",
					authData.getAttestedCredentialData().getAaguid());
			AttestationCertInfo aci = new AttestationCertInfo(extensionValues, pubKeyInfo);
			DeviceInfo di = chromeRegistry.selectDevice(aci);
			// An unknown device rejects self attestation outright instead of returning a result
			// with no device.
			if (di == null)
				throw new SecurityException("Device for self attestation [" + aci + "] could not be found.");
			// Validate packed signature
			Signature sig = Signature.getInstance(pubKeyInfo.getJceAlgorithm());
			sig.initVerify(pubKeyInfo.getPublicKey());
			// The order is raw authData bytes first, then the hash. Swapping them would verify a
			// different message and fail.
			sig.update(attestationObject.getAuthData());
			sig.update(clientDataHash);
			boolean verified = sig.verify(pa.getSignature());
			if (!verified)
				throw new SecurityException("Error verifying packed self attestation signature for [" + aci + "].");
			return new AttestationResult(aci, chromeRegistry.getIdentifier(), di, chromeRegistry.getVendorInfo(),
					AttestationType.SELF);
		} else {
			AttestationResult result = this.certValidator.validateCertificateChain(pa.getAlgorithm(),
					pa.getCertificateChain());
			// Index 0 is the certificate whose key made the signature; it is used only after the
			// whole chain has passed validation.
			X509Certificate attestationCert = pa.getCertificateChain()[0];
			// The algorithm name comes from the key info parsed by certValidator, not from the
			// statement's own algorithm field.
			Signature sig = Signature.getInstance(result.getAttestationCertInfo().getPubKeyInfo()
					.getJceAlgorithm());
			sig.initVerify(attestationCert);
			sig.update(attestationObject.getAuthData());
			sig.update(clientDataHash);
			boolean verified = sig.verify(pa.getSignature());
			if (!verified)
				throw new SecurityException("Error verifying packed attestation statement signature for ["
						+ result.getAttestationCertInfo() + "].");
			return result;
		}
	}

	/**
	 * Rebuilds the signed U2F registration message as a zero byte, rpIdHash, clientDataHash,
	 * credential id and encoded credential key, then verifies it with the attestation certificate.
	 * The certificate key must be on P-256. The credential key is cast to ECPublicKey, so a non-EC
	 * credential key fails with ClassCastException before any signature check.
	 */
	protected AttestationResult validateFidoU2FAttestationStatement(byte[] clientDataHash, AttestationObject attestationObject,
			FidoU2FAttestationStatement pa) throws Exception {
		AttestationResult result = this.certValidator.validateCertificateChain(pa.getAlgorithm(),
				pa.getCertificateChain());
		X509Certificate attestationCert = pa.getCertificateChain()[0];
		AuthenticatorData authData = attestationObject.parseAuthData();
		AttestedCredentialData acd = authData.getAttestedCredentialData();
		ECPublicKey ecKey = (ECPublicKey) acd.getCredentialPublicKey().getPublicKey();
		AttestationCertInfo aci = result.getAttestationCertInfo();
		if (aci.getPubKeyInfo().getCurve() != CurveType.P_256) {
			throw new SecurityException("fido-u2f attestation statement certificate [" + aci
					+ "] has a public key, which is not a P-256 curve.");
		}
		// The credential key's point W is encoded with the certificate's curve, which the check
		// above has fixed to P-256.
		byte[] ecEncoded = BCTools.encodePoint(aci.getPubKeyInfo().getCurve(), ecKey.getW());
		Signature sig = Signature.getInstance(aci.getPubKeyInfo().getJceAlgorithm());
		sig.initVerify(attestationCert);
		// new byte[1] holds the single value 0.
		sig.update(new byte[1]); // reserved byte
		sig.update(authData.getRpIdHash());
		sig.update(clientDataHash);
		sig.update(acd.getCredentialId());
		sig.update(ecEncoded);
		boolean verified = sig.verify(pa.getSignature());
		if (!verified)
			throw new SecurityException("Error verifying fido-u2f attestation statement signature for ["
					+ aci + "].");
		return result;
	}

	/**
	 * The chain is validated as a server chain for the host attest.android.com. The payload nonce
	 * must equal SHA-256 of authData and clientDataHash, and the signature payload is verified
	 * with the first certificate. The registry entry is then chosen from the evaluation type.
	 */
	protected AttestationResult validateSafetyNetAttestationStatement(byte[] clientDataHash, AttestationObject attestationObject,
			SafetyNetAttestationStatement pa) throws Exception {
		this.certValidator.validateServerCertificateChain(pa.getCertificateChain(), "attest.android.com");
		X509Certificate attestationCert = pa.getCertificateChain()[0];
		AttestationCertInfo aci = this.certValidator.parseCertificate(pa.getAlgorithm(), attestationCert);
		SafetyNetPayload payload = pa.getPayload();
		if (log.isDebugEnabled())
			log.debug("SafetyNetPayload=[{}]", payload);
		AuthenticatorData authData = attestationObject.parseAuthData();
		if (log.isDebugEnabled())
			log.debug("SafetyNet authData = [{}]", authData);
		// Example: for authData A and hash H, the expected nonce is the 32-byte SHA-256 of A
		// followed by H, compared byte for byte with the payload nonce.
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		sha256.update(attestationObject.getAuthData());
		sha256.update(clientDataHash);
		byte[] nonce = sha256.digest();
		if (!Arrays.equals(payload.getNonce(), nonce))
			throw new SecurityException("safetynet attestation statement for [" + aci
					+ "] has invalid nonce value.");

		Signature sig = Signature.getInstance(aci.getPubKeyInfo().getJceAlgorithm());
		sig.initVerify(attestationCert);
		// The signature covers only the signature payload. Its tie to this registration rests on
		// the nonce comparison above, so that comparison must stay before the result is returned.
		sig.update(pa.getSignaturePayload());
		boolean verified = sig.verify(pa.getSignature());
		if (!verified) {
			throw new SecurityException("Error verifying fido-u2f attestation statement signature for ["
					+ aci + "].");
		}
		String et = pa.getPayload().getEvaluationType();
		String id = idGoogleFingerprint;
		if (et != null) {
			// Example: "BASIC, HARDWARE_BACKED" is split into "BASIC" and "HARDWARE_BACKED", which
			// selects the hardware token id. A null value or no exact, case-sensitive match keeps
			// the fingerprint id.
			String[] tokens = et.trim().split("\\s*,\\s*");
			for (String token : tokens)
				if ("HARDWARE_BACKED".equals(token))
					id = idGoogleHardwareToken;
		}
		DeviceInfo di = safetyNetRegistry.selectDevice(id);
		return new AttestationResult(aci, safetyNetRegistry.getIdentifier(), di,
				safetyNetRegistry.getVendorInfo(), AttestationType.CERTIFICATE);
	}

	@Override
	public AttestationResult validateAttestation(byte[] clientData, AttestationObject attestationObject) throws Exception {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		byte[] clientDataHash = sha256.digest(clientData);
		AttestationStatement attStmt = attestationObject.getAttStmt();
		String fmt = attStmt.getFormat();
		AttestationResult result;
		if ("packed".contentEquals(fmt))
			result = this.validatePackedAttestationStatement(clientDataHash, attestationObject,
					(PackedAttestationStatement) attStmt);
		else if ("fido-u2f".contentEquals(fmt))
			result = this.validateFidoU2FAttestationStatement(clientDataHash, attestationObject,
					(FidoU2FAttestationStatement) attStmt);
		else if ("android-safetynet".contentEquals(fmt))
			result = this.validateSafetyNetAttestationStatement(clientDataHash, attestationObject,
					(SafetyNetAttestationStatement) attStmt);
		else
			throw new SecurityException("Unsupported attestation format [" + fmt + "].");
		return result;
	}

	@Override
	public AttestationResult validateAttestation(PublicKeyCredential attestationCredential) throws Exception {
		byte[] credentialId = attestationCredential.getId();
		AuthenticatorAttestationResponse resp = (AuthenticatorAttestationResponse) attestationCredential.getResponse();
		AttestationObject attObj = resp.parseAttestationObject();
		AttestationResult ret = this.validateAttestation(resp.getClientData(), attObj);
		if (!Arrays.equals(credentialId, attObj.parseAuthData().getAttestedCredentialData().getCredentialId()))
			throw new SecurityException(
					"Credential IDs do not match in the attestation response for [" + ret + "].");
		return ret;
	}
}
