/*
 * Decodes WebAuthn authenticator data: a 32-byte relying party ID hash, one flags byte, a
 * four-byte big-endian signature counter, then optional attested credential data. parse checks the
 * length before each fixed field and tracks its offset in a ParsePosition that it shares with
 * AttestedCredentialData.parse. Trailing bytes are logged and not kept. The flag constants are bit
 * masks tested by the is methods and by formatFlags.
 */
package org.evdevia.login.jbo.u2f;

import java.text.ParsePosition;
import java.util.Arrays;

import org.evdevia.login.jbo.common.Helpers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticatorData {
  private static final Logger log = LoggerFactory.getLogger(AuthenticatorData.class);
  
  public static final int FLAG_UP = 0x01;  // Bit 0
  public static final int FLAG_UV = 0x04;  // Bit 2
  public static final int FLAG_AT = 0x40;  // Bit 6
  public static final int FLAG_ED = 0x80;  // Bit 7
  
  private final byte[] rpIdHash;
  /**
   * Flags byte read as unsigned, 0 to 255.
   */
  private final int flags;
  /**
   * Held as a long so the unsigned 32-bit counter never turns negative, e.g. bytes FF FF FF FF
   * give 4294967295.
   */
  private final long signCount;
  private final AttestedCredentialData attestedCredentialData; // optional
  
  
  public static AuthenticatorData parse(final byte[] in) throws Exception {
    final ParsePosition pos = new ParsePosition(0);
    
    // 32 byte rpIdHash
    if(pos.getIndex() + 32 > in.length)
      throw new IllegalArgumentException("Authenticator Data of length [" + in.length 
          + "] is too short for 32-byte rpIdHash.");
    final byte[] rpIdHash = Arrays.copyOfRange(in, pos.getIndex(), pos.getIndex() + 32);
    pos.setIndex(pos.getIndex() + 32);
    
    // 1 byte flags
    if(pos.getIndex() + 1 > in.length)
      throw new IllegalArgumentException("Authenticator Data of length [" + in.length 
          + "] is too short for 1-byte flags.");
    // The & 0xff stops a set high bit, as with FLAG_ED, from sign-extending into a negative int.
    final int flags = in[pos.getIndex()] & 0xff;
    pos.setIndex(pos.getIndex() + 1);
    
    // 4 byte signCount
    if(pos.getIndex() + 4 > in.length)
      throw new IllegalArgumentException("Authenticator Data of length [" + in.length 
          + "] is too short for 4-byte signCount.");
    // Big-endian assembly, e.g. bytes 00 00 01 02 give 258.
    final long signCount = (((long)in[pos.getIndex()] & 0xff) << 24) 
        |  (((long)in[pos.getIndex() + 1] & 0xff) << 16) 
        |  (((long)in[pos.getIndex() + 2] & 0xff) << 8) 
        |  ((long)in[pos.getIndex() + 3] & 0xff);
    pos.setIndex(pos.getIndex() + 4);
    
    // If AT is set but no bytes follow, this stays null rather than causing a failure.
    AttestedCredentialData attestedCredentialData = null;
    // Attested credential data is parsed only when the AT flag says it is there. That parse must
    // advance pos.
    if((flags & FLAG_AT) != 0 && pos.getIndex() < in.length)
      attestedCredentialData = AttestedCredentialData.parse(in, pos, in.length - pos.getIndex());
    
    // Whatever remains is only logged, whether or not it is extension data; the ED flag is not
    // checked here.
    if(pos.getIndex() < in.length) {
      log.warn("Ignoring [{}] bytes of extension data", in.length - pos.getIndex());
    }
    
    return new AuthenticatorData(rpIdHash, flags, signCount, attestedCredentialData);
  }

  public AuthenticatorData(final byte[] rpIdHash, int flags, final long signCount, final AttestedCredentialData attestedCredentialData) {
    this.rpIdHash = rpIdHash;
    this.flags = flags;
    this.signCount = signCount;
    this.attestedCredentialData = attestedCredentialData;
  }
  
  /**
   * Get the {@link #rpIdHash} field, the hash of the ID of the Relying Party.
   */
  public byte[] getRpIdHash() {
    return rpIdHash;
  }
  
  /**
   * Get the combined flags in {@link #flags}.
   * 
   * @return the combined flags in {@link #flags}.
   */
  public int getFlags() {
    return flags;
  }
  
  /**
   * Names the set flags in the order UP, UV, AT, ED, joined by a vertical bar, e.g. 0x45 gives
   * UP|UV|AT. No set flags give an empty string.
   */
  public String formatFlags() {
    final StringBuffer sb = new StringBuffer();
    if(isUserPresent())
      sb.append("UP");
    if(isUserVerified()) {
      if(sb.length() > 0)
        sb.append("|");
      sb.append("UV");
    }
    if(isAttestedCredentialDataPresent()) {
      if(sb.length() > 0)
        sb.append("|");
      sb.append("AT");
    }
    if(isExtensionDataPresent()) {
      if(sb.length() > 0)
        sb.append("|");
      sb.append("ED");
    }
    return sb.toString();
  }
  
  public boolean isUserPresent() {
    return (flags & FLAG_UP) != 0;
  }

  public boolean isUserVerified() {
    return (flags & FLAG_UV) != 0;
  }

  public boolean isAttestedCredentialDataPresent() {
    return (flags & FLAG_AT) != 0;
  }

  public boolean isExtensionDataPresent() {
    return (flags & FLAG_ED) != 0;
  }
  
  
  public long getSignCount() {
    return signCount;
  }
  
  public AttestedCredentialData getAttestedCredentialData() {
    return attestedCredentialData;
  }

  @Override
  public String toString() {
    return "AuthenticatorData [rpIdHash=" + Helpers.formatHex(rpIdHash) + ", flags=" 
      + formatFlags() + ", signCount=" + signCount + ", attestedCredentialData=" 
      + attestedCredentialData + "]";
  }

}
