/*
 * Turns a COSE public key, read as a CBOR map from len bytes at pos, into a Java PublicKey wrapped
 * in PubKeyInfo. Labels 1 to 4 give key type, key id, algorithm and key operations. The remaining
 * labels are mapped to COSEKeyTypeParameter for that key type and used to build an RSA, EC2 or OKP
 * key through the JCA KeyFactory. pos is read here but not moved.
 */
package org.evdevia.login.jbo.u2f;

import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.evdevia.login.jbo.bc.BCTools;
import org.evdevia.login.jbo.common.Algorithm;
import org.evdevia.login.jbo.common.CurveType;
import org.evdevia.login.jbo.common.Helpers;
import org.evdevia.login.jbo.common.KeyOperation;
import org.evdevia.login.jbo.common.KeyType;
import org.evdevia.login.jbo.common.PubKeyInfo;
import org.evdevia.login.jbo.cose.COSEKeyTypeParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialPublicKey {
  private static final Logger log = LoggerFactory.getLogger(CredentialPublicKey.class);
  
  
  public static final PubKeyInfo parse(final byte[] cborData, final ParsePosition pos, int len) throws Exception {
    final CBORMapper mapper = CBORMapper.builder().build();
    final ObjectReader reader = mapper.readerFor(Map.class);
    final Map<String, Object> top;
    // The stream covers only len bytes from pos. Map keys come back as strings, which is why the
    // lookups use "1", "2" and so on.
    try (final ByteArrayInputStream is = new ByteArrayInputStream(cborData, pos.getIndex(), len)) {
      top = reader.readValue(is);
    }
    if(log.isDebugEnabled())
      log.debug("CredentialPublicKey.parse: top = {}", top);
    
    // The casts assume that small CBOR integers decode as Integer.
    final KeyType keyType = KeyType.getByValue((Integer)top.get("1"));
    final String kid = Helpers.formatBase64((byte[])top.get("2"));
    final Algorithm algorithm = Algorithm.getByValue((Integer)top.get("3"));
    final KeyOperation[] keyOperations = CborHelpers.getKeyOpsArray(top, "4");
    
    Map<COSEKeyTypeParameter, Object> paramValues = new HashMap<>();
    for(Entry<String, Object> e : top.entrySet()) {
      // Labels 1 to 5 are common COSE key labels and are skipped. The rest, including negative
      // labels, are resolved against the key type.
      int n = Integer.parseInt(e.getKey());
      if(n >= 1 && n <= 5)
        continue;
      final COSEKeyTypeParameter parameter = COSEKeyTypeParameter.getByKeyTypeAndLabel(keyType, n);
      paramValues.put(parameter, e.getValue());
    }

    final CurveType ct;
    final PublicKey pubKey;
    switch(keyType) {
      case RSA: {
        // RSA n and e are unsigned big-endian magnitudes, hence signum 1. ct stays null because
        // RSA has no curve.
        final BigInteger n = new BigInteger(1, (byte[])paramValues.get(COSEKeyTypeParameter.RSA_N));
        final BigInteger e = new BigInteger(1, (byte[])paramValues.get(COSEKeyTypeParameter.RSA_E));
        final RSAPublicKeySpec pks = new RSAPublicKeySpec(n, e);
        final KeyFactory kf = KeyFactory.getInstance("RSA");
        ct = null;
        pubKey = kf.generatePublic(pks);
        break;
      }
      case EC2: {
        ct = CurveType.getByValue((Integer)paramValues.get(COSEKeyTypeParameter.EC2_CRV));
        final BigInteger  x = new BigInteger(1, (byte[])paramValues.get(COSEKeyTypeParameter.EC2_X));
        final Object yitem = paramValues.get(COSEKeyTypeParameter.EC2_Y);
        final ECPoint p;
        // A boolean y is the sign bit of a compressed point, which BCTools.decompressPoint
        // resolves from the curve and x. Otherwise y holds the full coordinate bytes.
        if(yitem instanceof Boolean) {
          final boolean ytilde = ((Boolean)yitem).booleanValue();
          p = BCTools.decompressPoint(ct, x, ytilde);
        } else {
          final BigInteger y = new BigInteger(1, (byte[])yitem);
          p = new ECPoint(x, y);
        }
        // Curve domain parameters are derived from the curve's JCE name through
        // AlgorithmParameters.
        final AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
        ap.init(new ECGenParameterSpec(ct.getJceType()));
        final ECParameterSpec ecps = ap.getParameterSpec(ECParameterSpec.class);
        final ECPublicKeySpec pks = new ECPublicKeySpec(p, ecps);
        final KeyFactory kf = KeyFactory.getInstance("EC");
        pubKey = kf.generatePublic(pks);
        break;
      }
      case OKP: {
        ct = CurveType.getByValue((Integer)paramValues.get(COSEKeyTypeParameter.OKP_CRV));
        // OKP curves are expected to have no JCE EC name, so a curve that has one is rejected.
        if(ct.getJceType() != null)
          throw new IllegalArgumentException("EC Curve [" + ct.getJceType() + "] specified, where EdEC curve expected.");
        byte[] x = (byte[])paramValues.get(COSEKeyTypeParameter.OKP_X);
        // x is the raw key. Its X.509 form wraps it under the curve's OID 1.3.101.110 to 113 for
        // X25519 (4), X448 (5), Ed25519 (6) and Ed448 (7).
        final AlgorithmIdentifier curveId = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.101." + (106 + ct.getValue())));
        // SubjectPublicKeyInfo DER-encodes the curve OID with the raw key so the JCA can read it
        // as an X.509 key spec.
        final X509EncodedKeySpec pks = new X509EncodedKeySpec(new SubjectPublicKeyInfo(curveId, x).getEncoded());
        final KeyFactory kf = KeyFactory.getInstance(ct.getJwkType());
        pubKey = kf.generatePublic(pks);
        break;
      }
      default:
        // Any other key type ends the parse with an exception.
        throw new IllegalArgumentException("Unsupported key type [" + keyType + "] specified.");
    }
    return new PubKeyInfo(kid, keyType, ct, algorithm, keyOperations, pubKey);
  }
}
