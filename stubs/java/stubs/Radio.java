/*
 * Stand-in for the phone's SMS radio, which Robolectric lacks: the telephony SMS service ("isms")
 * that SmsManager asks for the subscription before it splits a text, incoming SMS delivered as the
 * radio delivers them (an SMS_RECEIVED broadcast carrying GSM SMS-DELIVER PDUs). What the app
 * sends goes to Robolectric's SmsManager, which keeps it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.robolectric.shadows.ShadowServiceManager;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

public class Radio {
	private Radio() {
	}

	/**
	 * Registers the SMS service that SmsManager looks up (one subscription, id 1); nothing has been
	 * sent yet.
	 */
	public static void install() {
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		final Binder binder = new Binder();
		ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> {
					String name = method.getName();
					if (name.equals("asBinder")) {
						return binder;
					}
					if (name.equals("getPreferredSmsSubscription")) {
						return 1;
					}
					Class<?> r = method.getReturnType();
					if (r == boolean.class) {
						return false;
					}
					if (r == int.class || r == long.class || r == short.class || r == byte.class) {
						return r == long.class ? (Object) 0L : (Object) 0;
					}
					return null;
				});
		binder.attachInterface(sms, "com.android.internal.telephony.ISms");
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
	}

	/** An SMS from this number arrives, as the radio hands it to the apps. */
	public static void deliverSms(Context context, String from, String text) {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { deliverPdu(from, text) });
		intent.putExtra("format", "3gpp");
		context.sendBroadcast(intent);
	}

	/** A GSM SMS-DELIVER PDU (no SMSC, UCS-2 text of at most 70 characters). */
	static byte[] deliverPdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00); // no SMSC address
		out.write(0x04); // SMS-DELIVER, no more messages
		boolean international = from.startsWith("+");
		String digits = international ? from.substring(1) : from;
		out.write(digits.length());
		out.write(international ? 0x91 : 0x81);
		writeSemiOctets(out, digits);
		out.write(0x00); // protocol identifier
		out.write(0x08); // UCS-2
		Calendar c = Calendar.getInstance();
		writeSemiOctets(out, String.format("%02d%02d%02d%02d%02d%02d00", c.get(Calendar.YEAR) % 100,
				c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		out.write(body.length);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
		for (int i = 0; i < digits.length(); i += 2) {
			int lo = digits.charAt(i) - '0';
			int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			out.write((hi << 4) | lo);
		}
	}
}
