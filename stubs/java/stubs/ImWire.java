/*
 * Wire format of the stand-in IM server (ImServer): the operator's IM link as the app frames it.
 * All numbers little-endian. A frame is int32 total length (these 4 bytes included), int16 service,
 * int16 command, int16 serial, int16 response code, int8 tag (2 = body is int32 length + zlib),
 * UTF key, int8 forward, UTF destination, body. UTF/varbin = int16 length + bytes; a Property =
 * int32 count + count x (int32 key + varbin UTF-8 text). After the key exchange each direction is
 * one RC4 keystream over whole frames.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final class ImWire {
	/** Bodies at least this long go out compressed, as the app sends its own. */
	static final int COMPRESS_FROM = 1024;

	private ImWire() {
	}

	static final class Frame {
		int sid;
		int cid;
		int serial;
		int code = 200;
		String key = "";
		byte[] body = new byte[0];

		Frame(int sid, int cid, int serial) {
			this.sid = sid;
			this.cid = cid;
			this.serial = serial;
		}

		@Override
		public String toString() {
			return "[" + sid + "/" + cid + " serial " + serial + " code " + code + " body " + body.length + "]";
		}
	}

	/** Reads a frame's fields and body. */
	static final class In {
		private final byte[] b;
		private int p;

		In(byte[] b) {
			this.b = b;
		}

		int remaining() {
			return b.length - p;
		}

		private void need(int n) throws EOFException {
			if (n < 0 || b.length - p < n) {
				throw new EOFException();
			}
		}

		int u8() throws EOFException {
			need(1);
			return b[p++] & 0xff;
		}

		int u16() throws EOFException {
			need(2);
			int v = (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
			p += 2;
			return v;
		}

		int i32() throws EOFException {
			need(4);
			int v = (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
			p += 4;
			return v;
		}

		int peekI32() throws EOFException {
			int v = i32();
			p -= 4;
			return v;
		}

		long i64() throws EOFException {
			long lo = i32() & 0xffffffffL;
			long hi = i32() & 0xffffffffL;
			return lo | hi << 32;
		}

		byte[] bytes(int n) throws EOFException {
			need(n);
			byte[] r = new byte[n];
			System.arraycopy(b, p, r, 0, n);
			p += n;
			return r;
		}

		byte[] rest() throws EOFException {
			return bytes(remaining());
		}

		byte[] varbin() throws EOFException {
			return bytes(u16());
		}

		String utf() throws EOFException {
			return text(varbin());
		}

		String[] utfs() throws EOFException {
			int n = i32();
			if (n < 0) {
				throw new EOFException();
			}
			String[] r = new String[n];
			for (int i = 0; i < n; i++) {
				r[i] = utf();
			}
			return r;
		}

		Map<Integer, String> prop() throws EOFException {
			int n = i32();
			if (n < 0) {
				throw new EOFException();
			}
			Map<Integer, String> r = new LinkedHashMap<Integer, String>();
			for (int i = 0; i < n; i++) {
				int key = i32();
				r.put(key, utf());
			}
			return r;
		}

		Map<String, Map<Integer, String>> mapProp() throws EOFException {
			int n = i32();
			if (n < 0) {
				throw new EOFException();
			}
			Map<String, Map<Integer, String>> r = new LinkedHashMap<String, Map<Integer, String>>();
			for (int i = 0; i < n; i++) {
				String key = utf();
				r.put(key, prop());
			}
			return r;
		}
	}

	/** Builds a body. */
	static final class Out {
		private final ByteArrayOutputStream b = new ByteArrayOutputStream();

		Out u8(int v) {
			b.write(v);
			return this;
		}

		Out i16(int v) {
			b.write(v & 0xff);
			b.write((v >>> 8) & 0xff);
			return this;
		}

		Out i32(int v) {
			for (int i = 0; i < 4; i++) {
				b.write((v >>> (8 * i)) & 0xff);
			}
			return this;
		}

		Out i64(long v) {
			for (int i = 0; i < 8; i++) {
				b.write((int) (v >>> (8 * i)) & 0xff);
			}
			return this;
		}

		Out raw(byte[] v) {
			b.write(v, 0, v.length);
			return this;
		}

		Out varbin(byte[] v) {
			i16(v.length);
			return raw(v);
		}

		Out utf(String s) {
			return varbin(s == null ? new byte[0] : ImWire.bytes(s));
		}

		Out utfs(String[] v) {
			i32(v.length);
			for (String s : v) {
				utf(s);
			}
			return this;
		}

		Out ints(int[] v) {
			i32(v.length);
			for (int i : v) {
				i32(i);
			}
			return this;
		}

		Out prop(Map<Integer, String> p) {
			i32(p.size());
			for (Map.Entry<Integer, String> e : p.entrySet()) {
				i32(e.getKey());
				utf(e.getValue());
			}
			return this;
		}

		byte[] bytes() {
			return b.toByteArray();
		}
	}

	static String text(byte[] b) {
		try {
			return new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] bytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The whole frame, length included, compressing a large body. */
	static byte[] encode(Frame f) {
		return encode(f, true);
	}

	/**
	 * The whole frame; with compress false the body stays plain (a frame carried inside a 12/2
	 * notify, which the app hands on without inflating).
	 */
	static byte[] encode(Frame f, boolean compress) {
		byte[] body = f.body;
		int tag = 0;
		if (compress && body.length >= COMPRESS_FROM) {
			Deflater deflater = new Deflater();
			deflater.setInput(body);
			deflater.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!deflater.finished()) {
				int n = deflater.deflate(buf);
				z.write(buf, 0, n);
			}
			deflater.end();
			body = new Out().i32(f.body.length).raw(z.toByteArray()).bytes();
			tag = 2;
		}
		Out out = new Out().i32(0).i16(f.sid).i16(f.cid).i16(f.serial).i16(f.code).u8(tag).utf(f.key).u8(0)
				.utf("").raw(body);
		byte[] frame = out.bytes();
		int len = frame.length;
		frame[0] = (byte) len;
		frame[1] = (byte) (len >>> 8);
		frame[2] = (byte) (len >>> 16);
		frame[3] = (byte) (len >>> 24);
		return frame;
	}

	/** A frame from the bytes after its length field; a compressed body comes back inflated. */
	static Frame decode(byte[] rest) throws IOException {
		In in = new In(rest);
		Frame f = new Frame(in.u16(), in.u16(), (short) in.u16());
		f.code = (short) in.u16();
		int tag = in.u8();
		f.key = in.utf();
		in.u8();
		in.utf();
		f.body = in.rest();
		if (tag == 2) {
			In zin = new In(f.body);
			int length = zin.i32();
			Inflater inflater = new Inflater();
			inflater.setInput(zin.rest());
			byte[] out = new byte[Math.max(length, 0)];
			int n = 0;
			try {
				while (n < out.length && !inflater.finished() && !inflater.needsInput()) {
					n += inflater.inflate(out, n, out.length - n);
				}
			} catch (DataFormatException e) {
				throw new IOException(e);
			} finally {
				inflater.end();
			}
			if (n < out.length) {
				byte[] cut = new byte[n];
				System.arraycopy(out, 0, cut, 0, n);
				out = cut;
			}
			f.body = out;
		}
		return f;
	}

	/** RC4 keystream, one per direction. */
	static final class Rc4 {
		private final int[] s = new int[256];
		private int i;
		private int j;

		Rc4(byte[] key) {
			for (int k = 0; k < 256; k++) {
				s[k] = k;
			}
			int jj = 0;
			for (int k = 0; k < 256; k++) {
				jj = (jj + s[k] + (key[k % key.length] & 0xff)) & 0xff;
				int t = s[k];
				s[k] = s[jj];
				s[jj] = t;
			}
		}

		void apply(byte[] data, int off, int len) {
			for (int k = off; k < off + len; k++) {
				i = (i + 1) & 0xff;
				j = (j + s[i]) & 0xff;
				int t = s[i];
				s[i] = s[j];
				s[j] = t;
				data[k] ^= (byte) s[(s[i] + s[j]) & 0xff];
			}
		}
	}
}
