/*
 * Bit flags for authenticator transports, with helpers that test single bits or render a mask as a
 * pipe-joined list of names. Each Integer overload treats null as no transports and returns false,
 * except format, which returns null.
 */
package org.evdevia.login.jbo.u2f;

public interface Transports {
	public static final int TRANSPORT_BLUETOOTH = 0x01;
	public static final int TRANSPORT_BLUETOOTH_LOW_ENERGY = 0x02;
	public static final int TRANSPORT_USB = 0x04;
	public static final int TRANSPORT_NFC = 0x08;
	public static final int TRANSPORT_USB_INTERNAL = 0x10;

	public static String format(Integer transports) {
		if (transports == null) {
			return null;
		}
		return format(transports.intValue());
	}
	
	/**
	 * Names are emitted in the fixed order Bluetooth, Bluetooth_LE, NFC, USB, USB_internal, which
	 * differs from bit order, so 0x0C gives "NFC|USB". Bits outside the five flags are ignored,
	 * and 0 yields an empty string.
	 */
	public static String format(int transports) {
		StringBuffer sb = new StringBuffer();
		if ((transports & TRANSPORT_BLUETOOTH) != 0) {
			sb.append("Bluetooth");
		}
		if ((transports & TRANSPORT_BLUETOOTH_LOW_ENERGY) != 0) {
			// A separator is added only after an earlier name, so a single flag yields no pipe.
			if (sb.length() > 0) {
				sb.append("|");
			}
			sb.append("Bluetooth_LE");
		}
		if ((transports & TRANSPORT_NFC) != 0) {
			if (sb.length() > 0) {
				sb.append("|");
			}
			sb.append("NFC");
		}
		if ((transports & TRANSPORT_USB) != 0) {
			if (sb.length() > 0) {
				sb.append("|");
			}
			sb.append("USB");
		}
		if ((transports & TRANSPORT_USB_INTERNAL) != 0) {
			if (sb.length() > 0) {
				sb.append("|");
			}
			sb.append("USB_internal");
		}
		return sb.toString();
	}

	public static boolean isTokenBluetooth(Integer transports) {
		return transports != null && isTokenBluetooth(transports.intValue());
	}

	public static boolean isTokenBluetoothLE(Integer transports) {
		return transports != null && isTokenBluetoothLE(transports.intValue());
	}

	public static boolean isTokenNFC(Integer transports) {
		return transports != null && isTokenNFC(transports.intValue());
	}

	public static boolean isTokenUSB(Integer transports) {
		return transports != null && isTokenUSB(transports.intValue());
	}

	public static boolean isTokenUSBInternal(Integer transports) {
		return transports != null && isTokenUSBInternal(transports.intValue());
	}

	/**
	 * Each int test checks one bit, so other set bits don't affect the result; 0x05 counts as both
	 * Bluetooth and USB.
	 */
	public static boolean isTokenBluetooth(int transports) {
		return (transports & TRANSPORT_BLUETOOTH) != 0;
	}

	public static boolean isTokenBluetoothLE(int transports) {
		return (transports & TRANSPORT_BLUETOOTH_LOW_ENERGY) != 0;
	}

	public static boolean isTokenNFC(int transports) {
		return (transports & TRANSPORT_NFC) != 0;
	}

	public static boolean isTokenUSB(int transports) {
		return (transports & TRANSPORT_USB) != 0;
	}

	public static boolean isTokenUSBInternal(int transports) {
		return (transports & TRANSPORT_USB_INTERNAL) != 0;
	}
}
