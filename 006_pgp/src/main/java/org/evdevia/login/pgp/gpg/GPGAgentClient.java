/*
 * Acts as a client for a gpg-agent reached over a Unix domain socket, using the Assuan line
 * protocol to decrypt session keys, sign hashes, look up keys and rank encryption keys. Each
 * command is built in the shared output buffer with putChars and quoteBinary, sent by
 * writeCommand, and answered through readAnswer. readAnswer returns unquoted per-line buffers,
 * which callers classify with getCommand. connect() must run first because it opens the
 * non-blocking channel, selector and buffers and consumes the agent greeting; close() releases
 * them. Decryption and signing are multi-step exchanges whose D lines carry S-expressions read by
 * parseStart, parseBinary, checkTag and checkEnd. All exchanges share one pair of buffers, so each
 * must finish before the next begins.
 */
package org.evdevia.login.pgp.gpg;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.net.UnixDomainSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.spec.EdECPoint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.evdevia.login.pgp.PGPHashAlgorithm;
import org.evdevia.login.pgp.PGPKeyHash;
import org.evdevia.login.pgp.PGPKeyId;
import org.evdevia.login.pgp.PGPKeyVault;
import org.evdevia.login.pgp.PGPPublicKey;
import org.evdevia.login.pgp.PGPPublicKeyType;
import org.evdevia.login.pgp.PGPVerifiedKey;
import org.evdevia.login.pgp.enc.PGPCryptor;
import org.evdevia.login.pgp.enc.PGPEncryptedSessionKeyData;
import org.evdevia.login.pgp.enc.PGPSessionKeyDecryptor;
import org.evdevia.login.pgp.helper.HexHelper;
import org.evdevia.login.pgp.helper.PGPFileHelper;
import org.evdevia.login.pgp.sign.PGPHashSigner;
import org.evdevia.login.pgp.sub.PGPDSASignatureData;
import org.evdevia.login.pgp.sub.PGPEdDSASignatureData;
import org.evdevia.login.pgp.sub.PGPKeyFlags;
import org.evdevia.login.pgp.sub.PGPRSASignatureData;
import org.evdevia.login.pgp.sub.PGPSignatureData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as both the session-key decryptor and the hash signer, so one agent connection handles
 * decryption, signing and the key ranking in selectKeys.
 */
public class GPGAgentClient implements PGPSessionKeyDecryptor, PGPHashSigner, Closeable {
	private static final Logger log = LoggerFactory.getLogger(GPGAgentClient.class);

	
	/**
	 * Escape sequences written by quoteBinary for '%', LF and CR, because an Assuan line ends at
	 * LF and '%' starts a hex escape; readAnswer decodes the same %XX form.
	 */
	private static final byte[] PERCENT_REPL = new byte[] {'%', '2', '5'};
	private static final byte[] NEWL_REPL = new byte[] {'%', '0', 'A'};
	private static final byte[] CR_REPL = new byte[] {'%', '0', 'D'};
	/**
	 * findKey compares an ERR code against this value to report a missing key as null instead of
	 * throwing.
	 */
	private static final int ERR_NOT_FOUND = 67108891; // GPG_ERR_NOT_FOUND

	/**
	 * Maximum wait for each select in readAnswer; the constructor sets 10000, and a change through
	 * the setter applies to the next read.
	 */
	private int timeoutMillis;
	private final SocketAddress sockAddr;
	/**
	 * obuf (1024 bytes) and ibuf (2048 bytes) are allocated by connect and nulled by close; a
	 * command longer than obuf makes put throw BufferOverflowException.
	 */
	private ByteBuffer obuf, ibuf;
	private SocketChannel sockChannel;
	private Selector selector;
	
	/**
	 * Appends a canonical S-expression atom "<len>:<bytes>", where len counts the raw bytes before
	 * escaping. Runs between special bytes are copied in bulk, and lidx marks the start of the
	 * pending run. Example: {'a','%','b'} becomes "3:a%25b".
	 */
	protected final void quoteBinary(byte[] data) throws IOException {
		String s=data.length+":";
		obuf.put(s.getBytes(StandardCharsets.UTF_8));
		int lidx=0;
		for(int i=0; i<data.length; i++) {
			byte b=data[i];
			byte[] repl=null;
			if(b=='%')
				repl=PERCENT_REPL;
			else if(b=='\n')
				repl=NEWL_REPL;
			else if(b=='\r')
				repl=CR_REPL;
			if(repl != null) {
				if(lidx<i) {
					obuf.put(data, lidx, i-lidx);
				}
				obuf.put(repl);
				lidx=i+1;
			}
		}
		// Flushes the run after the last special byte; with no special bytes this is the whole
		// array.
		if(lidx<data.length)
			obuf.put(data, lidx, data.length-lidx);
	}

	protected final void quoteString(String s) throws IOException {
		quoteBinary(s.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Casts each char straight to a byte, so it only suits ASCII keywords, hex digits and
	 * separators, not arbitrary text.
	 */
	protected final void putChars(String s) {
		for(int i=0; i<s.length(); i++) {
			obuf.put((byte)s.charAt(i));
		}
	}
	
	/**
	 * Flips obuf so it spans the built command; the debug dump reads up to 256 bytes and then
	 * rewinds to 0 so the whole command is still sent. Callers must clear obuf before building the
	 * next command.
	 */
	protected void writeCommand() throws IOException {
		obuf.flip();
		if(log.isDebugEnabled()) {
			if(obuf.limit()>256) {
				byte[] tmp=new byte[256];
				obuf.get(tmp);
				log.debug("partial dump{}", HexHelper.formatHexBlock(tmp));
			}
			else {
				byte[] tmp=new byte[obuf.limit()];
				obuf.get(tmp);
				log.debug("full dump{}", HexHelper.formatHexBlock(tmp));
				
			}
			obuf.position(0);
		}
		// A non-blocking write may accept only part of the buffer, so writing repeats until
		// nothing remains.
		while(obuf.hasRemaining()) {
			int n=sockChannel.write(obuf);
			if(log.isDebugEnabled())
				log.debug("Wrote {}/{} bytes", n, obuf.limit());
		}
	}
	
	/**
	 * Returns the bytes before the first space, or the whole line, and moves the position past
	 * that space so getTrailer or getErrorCode read the rest. Example: "ERR 42 text" gives "ERR"
	 * with position 4. The copy uses absolute indexes, so the position move does not affect it.
	 */
	protected final static String getCommand(ByteBuffer line) {
		int i=0;
		while(i<line.limit() && line.get(i)!=' ') i++;
		byte[] tmp=new byte[i];
		line.position(i==line.limit()?i:i+1);
		line.get(0,tmp);		
		return new String(tmp,StandardCharsets.UTF_8);
	}

	/**
	 * Reads decimal digits from the current position up to the next space or the end, then leaves
	 * the position after that space. Example: after getCommand on "ERR 42 text", this returns 42
	 * and getTrailer yields "text".
	 */
	protected final static int getErrorCode(ByteBuffer line) {
		int i=line.position();
		int ret=0;
		while(i<line.limit()) {
			int c=0xff&line.get(i);
			if(c==' ')
				break;
			if(c<'0' || c>'9')
				throw new IllegalArgumentException("Received non-digit in error code.");
			ret=10*ret+(c-'0');
			i++;
		}
		if(i==line.position()) {
			throw new IllegalArgumentException("Received no digit in error code.");			
		}
		line.position(i==line.limit()?i:i+1);		
		return ret;
	}

	/**
	 * Copies from position to limit with an absolute get, so the buffer position stays unchanged.
	 */
	protected final static String getTrailer(ByteBuffer line) {
		byte[] tmp=new byte[line.limit()-line.position()];
		line.get(line.position(),tmp);		
		return new String(tmp,StandardCharsets.UTF_8);
	}
	
	/**
	 * Collects reply lines until a terminating OK, ERR or INQUIRE line, which is included in the
	 * result. Index i scans ibuf and more bytes are read only when i reaches the received data.
	 * Each LF-terminated line is unquoted into its own buffer, and the consumed bytes are
	 * compacted away so scanning restarts at 0.
	 */
	protected final List<ByteBuffer> readAnswer() throws IOException {
		List<ByteBuffer> ret=new ArrayList<>();
		ibuf.clear();
		int i=0, lstart=0;
		while(i<ibuf.capacity()) {
			if(i>=ibuf.position()) {
				if(log.isDebugEnabled())
					log.debug("Reading from position [{}], last line start is [{}]...", ibuf.position(), lstart);
				// A select result of zero means the timeout expired with nothing to read.
				if(selector.select(timeoutMillis)==0)
					throw new EOFException("gpg-agent did not send data within ["+timeoutMillis+"ms].");
				if(log.isDebugEnabled())
					log.debug("After select.");
				// Selected keys must be cleared by hand, otherwise the next select would not
				// report the channel as ready again.
				selector.selectedKeys().clear(); // We want to reuse the selector immediately
				int n=sockChannel.read(ibuf);
				if(log.isDebugEnabled())
					log.debug("After read: n={},position={},limit={}",n,ibuf.position(),ibuf.limit());
			}
			if(ibuf.get(i)=='\n') {
				ByteBuffer line=ByteBuffer.allocate(i-lstart);
				if(log.isDebugEnabled())
					log.debug("Found LF: lineStart={}, i={}",lstart,i);
				for(int j=lstart; j<i; j++) {
					byte b=ibuf.get(j);
					// Each %XX escape becomes one byte, and j skips both hex digits; for example
					// "%0A" yields 10.
					if(b=='%') {
						int ch1=ibuf.get(++j);
						int ch2=ibuf.get(++j);
						int code=(HexFormat.fromHexDigit(ch1)<<4);
						code|=HexFormat.fromHexDigit(ch2);
						if(log.isDebugEnabled())
							log.debug("Unquote:%{}{}={}", (char)ch1,(char)ch2,code);
						line.put((byte)code);
					}
					else
						line.put(b);
				}
				line.limit(line.position());
				String cmd=getCommand(line);				
				// getCommand moved the position, so it is reset so that callers can parse the line
				// from its start.
				line.position(0);
				ret.add(line);
	        	if(log.isDebugEnabled())
	        		log.debug("Found line: len={}, cmd={}", line.limit(), cmd);        	
				// Drops the consumed line: the limit marks the end of received data, the position
				// is set after the LF, and compact shifts leftovers to the front, so the position
				// equals the leftover count.
				ibuf.limit(ibuf.position());
				ibuf.position(i+1);            
				ibuf.compact();
				ibuf.limit(ibuf.capacity());
				i=lstart=0;
				// A terminating line ends the answer, so any bytes already received after it would
				// belong to no request; i is 0 here, so the check demands zero leftovers.
				if("OK".equals(cmd) || "ERR".equals(cmd) || "INQUIRE".equals(cmd)) {
					if(i!=ibuf.position()) {
						throw new IllegalStateException("Extra characters in GPG agent socket after ["+cmd+"] command line.");
					}
					break;
				}
			}
			i++;
		}
		// The loop normally leaves only by break, so reaching capacity means a line did not fit in
		// 2048 bytes.
		if(i>=ibuf.capacity()) { // Buffer exceeded without LF
			throw new BufferOverflowException();
		}
		return ret;
	}

	/**
	 * Accepts S status lines, which are only logged, and OK; ERR, INQUIRE or any other line throws
	 * with req in the message.
	 */
	protected void checkSimpleAnswer(String req) throws IOException {
		List<ByteBuffer> lines=readAnswer();
		for(ByteBuffer line: lines) {
			String cmd=getCommand(line);
			if("S".equals(cmd)) {
				log.info("Received [S {}] upon {}.", getTrailer(line), req);
			}
			else if("ERR".equals(cmd)) {
				throw new IllegalStateException("Received [ERR "+getTrailer(line)+"] upon "+req+".");
			}
			else if(!"OK".equals(cmd)) {
				throw new IllegalStateException("Received invalid answer ["+cmd+"] upon "+req+".");
			}
		}
	}
	
	/**
	 * Consumes one byte, which must be the opening bracket of a list.
	 */
	protected final void parseStart(ByteBuffer line) {
		byte b=line.get();
		if(b!='(')
			throw new NumberFormatException("Assuan data structure does not start with opening bracket.");		
	}
	
	/**
	 * Reads an atom "<len>:<bytes>" and returns its bytes; a ')' is consumed and yields null to
	 * mark the end of a list. Example: "5:value" returns the five bytes of "value".
	 */
	protected final byte[] parseBinary(ByteBuffer line) {
		int len=0;
		byte b=line.get();
		if(b==')')
			return null;
		if(b>='0' && b<='9') {
			while(b>='0' && b<='9') {
				len=len*10+(b-'0');
				b=line.get();
			}
			if(b!=':')
				throw new NumberFormatException("No colon after Assuan length specification.");
			byte[] ret=new byte[len];
			line.get(ret);
			return ret;
		}
		else {
			throw new NumberFormatException("Non-digit in Assuan length specification.");
		}
	}

	protected final String parseString(ByteBuffer line) {
		byte[] bytes=parseBinary(line);
		if(bytes==null)
			return null;
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Reads the next atom as a string and requires it to equal expectedTag; a closing bracket
	 * gives null and fails the check.
	 */
	protected void checkTag(ByteBuffer line, String expectedTag, String ctxt) {
		String tag=parseString(line);
		if(!expectedTag.equals(tag))
			throw new IllegalStateException("Received invalid tag ["+tag+"] upon "+ctxt+".");	
	}
	
	/**
	 * Requires the next byte to be ')' and consumes it, closing the current list.
	 */
	protected void checkEnd(ByteBuffer line, String ctxt) {
		byte[] eod=parseBinary(line);
		if(eod!=null)
			throw new IllegalStateException("Received garbage after data structure upon "+ctxt+".");	
	}
	
	/**
	 * Stores only the address and the default timeout; no I/O happens until connect.
	 */
	public GPGAgentClient(UnixDomainSocketAddress sockAddr) {
		this.sockAddr=sockAddr;
		timeoutMillis=10000;
	}
	
	public GPGAgentClient(String socketPath) throws IOException {
		this(UnixDomainSocketAddress.of(socketPath));
	}
	
	public GPGAgentClient(Path socketPath) throws IOException {
		this(UnixDomainSocketAddress.of(socketPath));
	}
	
	/**
	 * Builds $XDG_RUNTIME_DIR/gnupg/S.gpg-agent without connecting, and throws
	 * NoSuchElementException when the variable is unset.
	 */
	public static GPGAgentClient getDefault() throws IOException {
		String xdgDir=System.getenv("XDG_RUNTIME_DIR");
		if(xdgDir==null)
			throw new NoSuchElementException("XDG_RUNTIME_DIR is not configured.");
		return new GPGAgentClient(Path.of(xdgDir, "gnupg", "S.gpg-agent"));
	}
	
	public boolean isConnected() {
		return sockChannel!=null;
	}
	
	/**
	 * Does nothing if a channel is already open. The connect itself blocks, then the channel
	 * switches to non-blocking reads driven by the selector. The buffers must exist before the
	 * greeting is read. Any failure, including an ERR greeting, runs close() in the finally block,
	 * so isConnected stays false.
	 */
	public void connect() throws IOException {
		if(isConnected()) {
			if(log.isDebugEnabled())
				log.debug("GPGAgentClient already connected.");
			return;
		}
		boolean success=false;
		try {
			this.sockChannel=SocketChannel.open(sockAddr);
			log.info("Successfully connected to [{}]", sockAddr);
			sockChannel.configureBlocking(false);
			selector=Selector.open();
			sockChannel.register(selector, SelectionKey.OP_READ);
			obuf=ByteBuffer.allocate(1024);
			ibuf=ByteBuffer.allocate(2048);
			checkSimpleAnswer("startup");
			success=true;
		}
		finally {
			if(!success)
				close();
		}
	}
	
	protected void checkConnected() {
		if(sockChannel == null)
			throw new IllegalStateException("GPGAgentClient not connected.");
	}
	
	/**
	 * Runs SETKEY with the keygrip, then PKDECRYPT, answers the agent's INQUIRE CIPHERTEXT with a
	 * D line plus END, and reads back a D "(value ...)" reply. For RSA the returned value is
	 * unpadded into the key. For ECDH it is turned into a shared-secret digest that unwraps the
	 * key.
	 */
	public byte[] decryptAESKey(PGPPublicKey pub, PGPEncryptedSessionKeyData keyData) throws Exception {
		checkConnected();
		PGPKeyHash keyGrip=GPGKeyGrip.calculateKeyGrip(pub);
		byte[] wrapped=keyData.getWrapped(pub);
		
		byte[] ecdhPoint;
		
		// A null ecdhPoint marks the RSA case for both later branches.
		if(keyData.getFormat() == PGPPublicKeyType.RSA) 
			ecdhPoint=null;
		else if(keyData.getFormat() == PGPPublicKeyType.ECDH) {
			ecdhPoint=keyData.encodeECPoint(pub);
		}
		else
			throw new IllegalArgumentException("Unsupported encryption format ["+keyData.getFormat()+"].");
		

		obuf.clear();
		putChars("SETKEY ");
		putChars(keyGrip.getHex());
		putChars("\n");
		log.info("Writing [SETKEY {}].", keyGrip.getHex());
		writeCommand();
		checkSimpleAnswer("SETKEY");
		obuf.clear();
		putChars("PKDECRYPT\n");
		log.info("Writing [PKDECRYPT].");
		writeCommand();
		// readAnswer stops at INQUIRE, so this list should end with INQUIRE CIPHERTEXT; a bare OK
		// is rejected by the final else.
		List<ByteBuffer> lines=readAnswer();
		for(ByteBuffer line: lines) {
			String cmd=getCommand(line);
			if("S".equals(cmd)) {
				log.info("Received [S {}] upon PKDECRYPT.", getTrailer(line));
			}
			else if("ERR".equals(cmd)) {
				throw new IllegalStateException("Received [ERR "+getTrailer(line)+"] upon PKDECRYPT.");
			}										
			else if("INQUIRE".equals(cmd)) {
				String what=getTrailer(line);
				if(!"CIPHERTEXT".equals(what))
					throw new IllegalStateException("Received invalid INQUIRE answer ["+what+"] upon PKDECRYPT.");
			}
			else {				
				throw new IllegalStateException("Received invalid answer ["+cmd+"] upon PKDECRYPT.");
			}
		}
		obuf.clear();
		// RSA builds "D (7:enc-val(5:flags5:pkcs1)(3:rsa(1:a<n>:<wrapped>)))"; ECDH builds "D
		// (7:enc-val(4:ecdh(1:s<n+1>:<n><wrapped>)(1:e<m>:<point>)))".
		putChars("D (");
		quoteString("enc-val");
		putChars("(");
		if(ecdhPoint == null) {
			quoteString("flags");
			quoteString("pkcs1");
			putChars(")(");
			quoteString("rsa");
			putChars("(");
			quoteString("a");
			quoteBinary(wrapped);
		}
		else {
			quoteString("ecdh");
			putChars("(");
			quoteString("s");
			// The ECDH "s" value puts the wrapped length in one prefix byte before the data;
			// lengths above 72 are refused.
			if(wrapped.length>72)
				throw new IllegalStateException("Only up to 72 bytes of wrapped AES data supported.");
			byte[] tmp=new byte[wrapped.length+1];
			tmp[0] = (byte)wrapped.length;
			System.arraycopy(wrapped, 0, tmp, 1, wrapped.length);
			quoteBinary(tmp);
			putChars(")(");
			quoteString("e");
			quoteBinary(ecdhPoint);
		}
		// quoteBinary escaped LF, CR and '%' so that binary data cannot end the D line early; END
		// closes the inquiry.
		putChars(")))\nEND\n");
		log.info("Sending [{}] bytes of encrypted data upon INQUIRE.", wrapped.length);
		writeCommand();
		lines=readAnswer();
		byte[] ret=null;
		for(ByteBuffer line: lines) {
			String cmd=getCommand(line);
			if("S".equals(cmd)) {
				log.info("Received [S {}] upon PKDECRYPT answer.", getTrailer(line));
			}
			else if("ERR".equals(cmd)) {
				throw new IllegalStateException("Received [ERR "+getTrailer(line)+"] upon PKDECRYPT answer.");
			}										
			else if("D".equals(cmd)) {
				// Only one D line is accepted; the expected reply is "(5:value<n>:<bytes>)".
				if(ret!=null)
					throw new IllegalStateException("Received duplicate data upon PKDECRYPT answer.");
				parseStart(line);
				checkTag(line,"value","PKDECRYPT answer");
				byte[] data=parseBinary(line);
				checkEnd(line,"PKDECRYPT answer");
				if(ecdhPoint == null)
					ret=PGPCryptor.unpadAES256Key(data);
				else {
					if(log.isDebugEnabled())
						log.debug("Received shared secret of [{}] bytes.", data.length);
					byte[] sharedSecretDigest=keyData.decodeECSharedSecret(pub, data);
					ret=PGPCryptor.decryptAES256KeyECDH(keyData, pub, sharedSecretDigest);
				}				
			}										
			else if("OK".equals(cmd)) {
			}
			else
				throw new IllegalStateException("Received invalid answer ["+cmd+"] upon PKDECRYPT answer.");
		}
		if(ret == null)
			throw new IllegalStateException("Received no data upon PKDECRYPT answer.");
		log.info("Successfully decrypted [{}] bytes of data.", ret.length);

		return ret;
	}
	

	@Override
	public SecretKey decryptSessionKey(PGPPublicKey pub, PGPEncryptedSessionKeyData keyData) throws Exception {
		// Wraps the raw key bytes from decryptAESKey as an AES SecretKeySpec.
		return new SecretKeySpec(decryptAESKey(pub, keyData), "AES");
	}
	
	
	/**
	 * Selects the key with SIGKEY, passes the algorithm tag and hex hash with SETHASH, then reads
	 * PKSIGN's D line "(7:sig-val(<alg>...))" and builds the signature object for rsa, eddsa or
	 * ecdsa.
	 */
	public PGPSignatureData signHash(PGPKeyHash keyGrip, PGPHashAlgorithm hashAlgorithm, byte[] hash) throws IOException {
		checkConnected();
		obuf.clear();
		putChars("SIGKEY ");
		putChars(keyGrip.getHex());
		putChars("\n");
		log.info("Writing [SIGKEY {}].", keyGrip.getHex());
		writeCommand();
		checkSimpleAnswer("SIGKEY");
		
		// SETHASH <algonumber> <hexstring>
		obuf.clear();
		putChars("SETHASH ");
		putChars(hashAlgorithm.getTag()+" ");
		putChars(HexHelper.formatHex(hash));
		putChars("\n");
		log.info("Writing [SETHASH {} {}].", hashAlgorithm.getTag(), HexHelper.formatHex(hash));
		writeCommand();
		checkSimpleAnswer("SETHASH");

		obuf.clear();
		putChars("PKSIGN\n");
		log.info("Writing [PKSIGN].");
		writeCommand();
		List<ByteBuffer> lines=readAnswer();
		PGPSignatureData ret=null;
		for(ByteBuffer line: lines) {
			String cmd=getCommand(line);
			if("S".equals(cmd)) {
				log.info("Received [S {}] upon PKSIGN answer.", getTrailer(line));
			}
			else if("ERR".equals(cmd)) {
				throw new IllegalStateException("Received [ERR "+getTrailer(line)+"] upon PKSIGN answer.");
			}										
			else if("D".equals(cmd)) {
				if(ret!=null)
					throw new IllegalStateException("Received duplicate data upon PKSIGN answer.");
				parseStart(line);
				checkTag(line,"sig-val","PKDECRYPT answer");
				parseStart(line);
				String alg=parseString(line);
				// Parses "(1:s<n>:<sig>)" as an unsigned integer; the two checkEnd calls close the
				// s list and the rsa list.
				if("rsa".equals(alg)) {
					parseStart(line);
					checkTag(line,"s","PKDECRYPT/rsa");
					ret=new PGPRSASignatureData(new BigInteger(1, parseBinary(line)));
					checkEnd(line,"PKDECRYPT/rsa/s");
					checkEnd(line,"PKDECRYPT/rsa");
				}
				else if("eddsa".equals(alg)) {
					parseStart(line);
					checkTag(line,"r","PKDECRYPT/eddsa");
					byte[] r=parseBinary(line);
					checkEnd(line,"PKDECRYPT/eddsa/r");
					parseStart(line);
					checkTag(line,"s","PKDECRYPT/eddsa");
					byte[] s=parseBinary(line);
					checkEnd(line,"PKDECRYPT/eddsa/s");
					AtomicInteger primeBytes=new AtomicInteger();
					EdECPoint rp=PGPFileHelper.parseEdECPointNoPfx(r, primeBytes);
					BigInteger sp=PGPFileHelper.parseEdECScalar(s,primeBytes.get());
					ret=new PGPEdDSASignatureData(rp,primeBytes.get(),sp);
					checkEnd(line,"PKDECRYPT/eddsa");
				}
				else if("ecdsa".equals(alg)) {
					parseStart(line);
					checkTag(line,"r","PKDECRYPT/ecdsa");
					byte[] r=parseBinary(line);
					checkEnd(line,"PKDECRYPT/ecdsa/r");
					parseStart(line);
					checkTag(line,"s","PKDECRYPT/ecdsa");
					byte[] s=parseBinary(line);
					checkEnd(line,"PKDECRYPT/ecdsa/s");
					// r and s are read as unsigned big-endian integers.
					ret=new PGPDSASignatureData(new BigInteger(1,r), new BigInteger(1,s));
					checkEnd(line,"PKDECRYPT/ecdsa");					
				}
				else
					throw new IllegalStateException("Received invalid algorithm ["+alg+"] upon PKDECRYPT answer.");
			}										
			else if("OK".equals(cmd)) {
			}
			else
				throw new IllegalStateException("Received invalid answer ["+cmd+"] upon PKDECRYPT answer.");
		}
		if(ret == null)
			throw new IllegalStateException("Received no data upon PKDECRYPT answer.");

		return ret;
	}
	
	@Override
	public PGPSignatureData signHash(PGPPublicKey pub, PGPHashAlgorithm hashAlgorithm, byte[] hash) throws Exception {
		// Computes the keygrip from the public key and delegates to the keygrip overload.
		PGPKeyHash keyGrip=GPGKeyGrip.calculateKeyGrip(pub);
		return signHash(keyGrip,hashAlgorithm,hash);
	}
	
	
	
	/**
	 * KEYINFO --list sends one S line per key, and each trailer is parsed by GPGKeyInfo.ofSpec; if
	 * the agent holds no keys the list is empty.
	 */
	public List<GPGKeyInfo> listKeys() throws IOException {
		checkConnected();
		obuf.clear();
		putChars("KEYINFO --list\n");
		log.info("Writing [KEYINFO --list].");
		writeCommand();
		List<ByteBuffer> lines=readAnswer();
		List<GPGKeyInfo> ret=new ArrayList<>();
		for(ByteBuffer line: lines) {
			String cmd=getCommand(line);
			if("S".equals(cmd)) {
				ret.add(GPGKeyInfo.ofSpec(getTrailer(line)));
			}
			else if("ERR".equals(cmd)) {
				throw new IllegalStateException("Received [ERR "+getTrailer(line)+"] upon KEYINFO.");
			}										
			else if("OK".equals(cmd)) {
			}
			else
				throw new IllegalStateException("Received invalid answer ["+cmd+"] upon KEYINFO.");
		}
		log.info("Got [{}] KEYINFOs.", ret.size());
		return ret;
	}
	
	/**
	 * Status lines from LEARN are only logged; an ERR throws.
	 */
	public void learnCard() throws IOException {
		checkConnected();
		obuf.clear();
		putChars("LEARN\n");
		log.info("Writing [LEARN].");
		writeCommand();
		checkSimpleAnswer("LEARN");
	}

	public GPGKeyInfo findKey(PGPPublicKey pub) throws Exception {
		PGPKeyHash keyGrip=GPGKeyGrip.calculateKeyGrip(pub);
		return findKey(keyGrip);
	}

	/**
	 * Returns null when the agent answers with ERR_NOT_FOUND, and any other ERR throws. If several
	 * S lines arrive, the last one wins.
	 */
	public GPGKeyInfo findKey(PGPKeyHash keyGrip) throws IOException {
		checkConnected();
		obuf.clear();
		putChars("KEYINFO ");
		putChars(keyGrip.getHex());
		putChars("\n");
		log.info("Writing [KEYINFO {}].", keyGrip.getHex());
		writeCommand();
		List<ByteBuffer> lines=readAnswer();
		GPGKeyInfo ret=null;
		for(ByteBuffer line: lines) {
			String cmd=getCommand(line);
			if("S".equals(cmd)) {
				ret=GPGKeyInfo.ofSpec(getTrailer(line));
				log.info("Found Key with keyGrip [{}], type [{}] and flags {}.", ret.getKeyGrip().getHex(),ret.getType(),ret.getFlags());
			}
			else if("ERR".equals(cmd)) {
				// getCommand already moved past "ERR ", so this reads the code and getTrailer then
				// yields only the description.
				int err=getErrorCode(line);
				if(err==ERR_NOT_FOUND)
					log.info("Key with keyGrip [{}] could not be found.", keyGrip.getHex());
				else
					throw new IllegalStateException("Received [ERR "+err+" "+getTrailer(line)+"] upon KEYINFO.");
			}										
			else if("OK".equals(cmd)) {
			}
			else
				throw new IllegalStateException("Received invalid answer ["+cmd+"] upon KEYINFO.");
		}
		return ret;
	}

	public int getTimeoutMillis() {
		return timeoutMillis;
	}

	public void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public SocketAddress getSockAddr() {
		return sockAddr;
	}
	
	
	/**
	 * Can be called repeatedly. Nulling the fields makes isConnected false so that connect can
	 * reopen. Close errors are logged, not thrown, and the selector is only closed while a channel
	 * was open.
	 */
	@Override
	public void close() {
		if(sockChannel!=null) {
			try {
				sockChannel.close();
			}
			catch(IOException e) {
				log.warn("Error closing GPG client socket channel", e);
			}
			sockChannel=null;
			if(selector!=null) {
				try {
					selector.close();
				}
				catch(IOException e) {
					log.warn("Error closing GPG client selector", e);
				}				
			}
			selector=null;
			obuf=null;
			ibuf=null;
		}
	}
	
	
	/**
	 * Orders keys by descending priority, then by later expiry first, so sorting puts preferred
	 * keys at the front.
	 */
	private static class KeyWithPriority implements Comparable<KeyWithPriority> {
		private int priority;
		private final PGPVerifiedKey key;
		
		public KeyWithPriority(int priority, PGPVerifiedKey key) {
			this.priority = priority;
			this.key = key;
		}
		
		public int getPriority() {
			return priority;
		}
		public PGPVerifiedKey getKey() {
			return key;
		}
	
		@Override
		public int compareTo(KeyWithPriority kp) {
			// Example: priorities 3 and 1 put 3 first; with equal priorities the operands are
			// swapped, which reverses the natural expiry order.
			if(priority != kp.getPriority())
				return (priority>kp.getPriority())?-1:1;
			return kp.key.getExpiry().compareTo(key.getExpiry());
		}
	}

	/**
	 * For each key id, fetches the encryption key from the vault and finds it in the agent by
	 * keygrip, skipping keys that are missing or disabled. A Token adds 2 and AvailableOnCard adds
	 * 1, giving 3, 2, 1 or 0. Each id issues one KEYINFO exchange, so the client must be
	 * connected.
	 */
	@Override
	public List<PGPVerifiedKey> selectKeys(PGPKeyVault keyVault, Collection<PGPKeyId> keyIds) throws Exception {
		List<KeyWithPriority> keysWithPriority=new ArrayList<>();
		for(PGPKeyId keyId: keyIds) {
			PGPVerifiedKey key=keyVault.getKeyForUsage(keyId, PGPKeyFlags.encryptCommunication);
			if(key == null) {
				log.info("Could not find encryption key with ID [{}] in key vault.",keyId);
				continue;
			}
			PGPPublicKey pub=key.getPublicKey();
			PGPKeyHash keyGrip=GPGKeyGrip.calculateKeyGrip(pub);
			GPGKeyInfo keyInfo=findKey(keyGrip);
			if(keyInfo == null) {
				log.info("Could not find key with keyGrip [{}].",keyGrip);
				continue;
			}
			if(keyInfo.getFlags().contains(GPGKeyFlag.Disabled)) {
				log.info("Key with keyGrip [{}] has been disabled, skipping it.",keyGrip);
				continue;				
			}
			int priority=0;
			if(keyInfo.getType() == GPGKeyType.Token)
				priority+=2;
			if(keyInfo.getFlags().contains(GPGKeyFlag.AvailableOnCard))
				priority+=1;
			log.info("Key with keyGrip [{}] has priority [{}] and expiry [{}].",keyGrip,priority,key.getExpiry());
			keysWithPriority.add(new KeyWithPriority(priority,key));
		}
		// Collections.sort is stable, so keys that compare equal keep the order of keyIds.
		Collections.sort(keysWithPriority);
		return keysWithPriority.stream().map(k -> k.getKey()).collect(Collectors.toList());
	}

}
