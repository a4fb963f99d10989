/*
 * Holds a WebAuthn attestation object decoded from CBOR. parse reads the top-level map, keeps the
 * raw authData bytes and picks an attestation statement parser by the fmt string. The
 * authenticator data is decoded only on the first call to parseAuthData and is then cached.
 */
package org.evdevia.login.jbo.u2f;

import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

import java.util.Map;

import org.evdevia.login.jbo.common.Helpers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttestationObject {
  private static final Logger log = LoggerFactory.getLogger(AttestationObject.class);

  private final byte[] authData;
  private final AttestationStatement attStmt;
  
  /**
   * Lazily filled cache that stays null until parseAuthData succeeds.
   */
  private AuthenticatorData parsedAuthData;
  
  public static AttestationObject parse(final byte[] cborData) throws Exception {
    final CBORMapper mapper = CBORMapper.builder().build();
    final ObjectReader reader = mapper.readerFor(Map.class);
    final Map<String, Object> top = reader.readValue(cborData);
    if(log.isDebugEnabled())
      log.debug("AttestationObject.parse: top = {}", top);
    // The casts assume a CBOR byte string, a map and a text string. A value of another type throws
    // ClassCastException, and a missing key gives null.
    final byte[] authData = (byte[])top.get("authData");
    @SuppressWarnings("unchecked")
    final Map<String, Object> attStmtItem = (Map<String, Object>)top.get("attStmt");
    final String attStmtFmt = (String)top.get("fmt");
    final AttestationStatement attStmt;
    // Only the packed, fido-u2f and android-safetynet formats are handled. Any other fmt,
    // including a missing one, is rejected.
    if("packed".equals(attStmtFmt))
      attStmt = PackedAttestationStatement.fromCbor(attStmtItem);
    else if("fido-u2f".equals(attStmtFmt))
      attStmt = FidoU2FAttestationStatement.fromCbor(attStmtItem);
    else if("android-safetynet".equals(attStmtFmt))
      attStmt = SafetyNetAttestationStatement.fromCbor(attStmtItem);
    else
      throw new IllegalArgumentException("Unsupported attestation statement format [" + attStmtFmt 
        + "] in attestation object.");
    return new AttestationObject(authData, attStmt);
  }

  public AttestationObject(final byte[] authData, final AttestationStatement attStmt) {
    this.authData = authData;
    this.attStmt = attStmt;
  }
  
  
  public byte[] getAuthData() {
    return authData;
  }
  
  /**
   * Parse the {@link #authData} of this object and return as an {@link AuthenticatorData} object.
   * 
   * @return The {@link #authData} attribute parsed into an {@link AuthenticatorData} object, or {@code null}
   *    if {@link #authData} was {@code null}.
   */
  public AuthenticatorData parseAuthData() throws Exception {
    if(authData == null)
      return null;
    
    // If parsing throws, nothing is cached and the next call tries again.
    if(parsedAuthData == null)
      parsedAuthData = AuthenticatorData.parse(authData);
    
    return parsedAuthData;
  }
  
  
  public AttestationStatement getAttStmt() {
    return attStmt;
  }

  @Override
  public String toString() {
    return "AttestationObject [authData=" + Helpers.formatHex(authData) + ", attStmt=" + attStmt + "]";
  }

}
