package stubs.yubikey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;

import stubs.common.StandInServer;

/**
 * Stand-in for the YubiKey validation server (protocol 2.0, GET /wsapi/2.0/verify?id=&otp=&nonce=).
 * Its settings, a properties file: client.ID=base64 API key of each requestor id, and
 * token.PUBLICID=AESKEYHEX:PRIVATEIDHEX of each token. It decodes the OTP's modhex, decrypts it with
 * the token's AES key, checks the private id and CRC, refuses a counter it has seen (REPLAYED_OTP),
 * and signs its key=value answer with the client's API key (h, HMAC-SHA1).
 */
public class YubiKeyValidationServer extends StandInServer {
	private static final String MODHEX = "cbdefghijklnrtuv";

	private final Properties settings;
	private final Map<String, Integer> lastCounters = new HashMap<>();

	public YubiKeyValidationServer(int port, Properties settings) throws IOException {
		super(port, "/wsapi/2.0/verify");
		this.settings = settings;
		start();
	}

	@Override
	protected synchronized void handle(HttpExchange exchange) throws IOException {
		// Any h signature that comes with the request goes unchecked here, whereas the protocol
		// 2.0 verify service checks it and answers BAD_SIGNATURE on a mismatch; the optional
		// timestamp, sl and timeout parameters are ignored as well.
		Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
		Map<String, String> answer = new TreeMap<>();
		String otp = query.get("otp");
		String nonce = query.get("nonce");
		if (otp != null)
			answer.put("otp", otp);
		if (nonce != null)
			answer.put("nonce", nonce);
		answer.put("t", Instant.now().toString());
		String apiKey = settings.getProperty("client." + query.get("id"));
		if (apiKey == null)
			answer.put("status", "NO_SUCH_CLIENT");
		else if (otp == null || nonce == null || !nonce.matches("[A-Za-z0-9]{16,40}"))
			answer.put("status", "MISSING_PARAMETER");
		else
			answer.put("status", verify(otp));
		StringBuilder body = new StringBuilder();
		if (apiKey != null)
			body.append("h=").append(sign(apiKey, answer)).append("\r\n");
		answer.forEach((k, v) -> body.append(k).append('=').append(v).append("\r\n"));
		reply(exchange, 200, null, body.toString());
	}

	private String verify(String otp) {
		if (otp.length() < 32 + 2 || otp.length() > 32 + 16 || !otp.chars().allMatch(c -> MODHEX.indexOf(c) >= 0))
			return "BAD_OTP";
		String publicId = otp.substring(0, otp.length() - 32);
		String token = settings.getProperty("token." + publicId);
		if (token == null)
			return "BAD_OTP";
		byte[] plain;
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(token.substring(0, 32)), "AES"));
			plain = aes.doFinal(modhexDecode(otp.substring(publicId.length())));
		} catch (GeneralSecurityException e) {
			return "BACKEND_ERROR";
		}
		if (crc16(plain) != 0xf0b8 || !HexFormat.of().formatHex(plain, 0, 6).equals(token.substring(33)))
			return "BAD_OTP";
		int counter = (plain[6] & 0xff | (plain[7] & 0xff) << 8) << 8 | plain[11] & 0xff;
		if (counter <= lastCounters.getOrDefault(publicId, -1))
			return "REPLAYED_OTP";
		lastCounters.put(publicId, counter);
		return "OK";
	}

	private static byte[] modhexDecode(String modhex) {
		byte[] bytes = new byte[modhex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (MODHEX.indexOf(modhex.charAt(2 * i)) << 4 | MODHEX.indexOf(modhex.charAt(2 * i + 1)));
		return bytes;
	}

	/** The ISO 13239 CRC over all bytes; 0xf0b8 when the token's own CRC at the end matches. */
	private static int crc16(byte[] bytes) {
		int crc = 0xffff;
		for (byte b : bytes) {
			crc ^= b & 0xff;
			for (int i = 0; i < 8; i++)
				crc = (crc & 1) != 0 ? crc >> 1 ^ 0x8408 : crc >> 1;
		}
		return crc;
	}

	private static String sign(String apiKey, Map<String, String> answer) {
		StringBuilder data = new StringBuilder();
		answer.forEach((k, v) -> data.append(data.length() == 0 ? "" : "&").append(k).append('=').append(v));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(Base64.getDecoder().decode(apiKey), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the server: YubiKeyValidationServer PORT SETTINGS.properties */
	public static void main(String[] args) throws IOException {
		var settings = loadSettings(args[1]);
		var server = new YubiKeyValidationServer(Integer.parseInt(args[0]), settings);
		System.out.println("YubiKey validation server on port " + server.getPort());
	}
}
