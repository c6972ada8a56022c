/*
 * Replacement for the app's REST server (stand-in, test code only): the media it serves.
 * Rules:
 * - uploaded base64 images (avatar_image, bg_image, image, choiceA_image, choiceB_image) are decoded and kept
 *   in memory as /media/<n>.jpg; /media/<n>_big.jpg serves the same bytes;
 * - placeholder icons are made in code, one solid shape each: a flag is a filled rectangle in a colour taken
 *   from the country code (/media/flag/<code>.png), a category icon is a filled circle, coloured when "on"
 *   and grey when "off" (/media/category/<id>_on.png, _off.png), an award icon is a filled diamond per level
 *   (/media/award/<level>.png: 0 grey, 1 bronze, 2 silver, 3 gold).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Images {

	private static final int SIZE = 32;
	private static final int[] CATEGORY_COLOURS = { 0xE53935, 0x1E88E5, 0x43A047, 0xFB8C00, 0x8E24AA, 0x00ACC1, 0xD81B60, 0x6D4C41 };
	private static final int[] AWARD_COLOURS = { 0x9E9E9E, 0xCD7F32, 0xC0C0C0, 0xFFD700 };

	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private int next = 0;

	/** Decodes a base64 image and returns its rel path, or "" when there is none. */
	synchronized String store(String base64) {
		if (base64 == null || base64.trim().isEmpty()) return "";
		byte[] bytes = Base64.getMimeDecoder().decode(base64.trim());
		next++;
		uploads.put(String.valueOf(next), bytes);
		return "/media/" + next + ".jpg";
	}

	static String big(String rel) {
		return rel.isEmpty() ? "" : rel.replace(".jpg", "_big.jpg");
	}

	/** The bytes for a /media/ path, or null. */
	synchronized byte[] get(String path) {
		String name = path.substring("/media/".length());
		if (name.startsWith("flag/")) return png(rectangle(colour(name.substring(5).replace(".png", ""))));
		if (name.startsWith("category/")) {
			String[] parts = name.substring(9).replace(".png", "").split("_");
			int id = Integer.parseInt(parts[0]);
			int on = CATEGORY_COLOURS[Math.abs(id) % CATEGORY_COLOURS.length];
			return png(circle(parts.length > 1 && parts[1].equals("on") ? on : 0xBDBDBD));
		}
		if (name.startsWith("award/")) {
			int level = Integer.parseInt(name.substring(6).replace(".png", ""));
			return png(diamond(AWARD_COLOURS[Math.max(0, Math.min(3, level))]));
		}
		return uploads.get(name.replace("_big", "").replace(".jpg", ""));
	}

	static String contentType(byte[] bytes) {
		return bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G' ? "image/png" : "image/jpeg";
	}

	private static int colour(String code) {
		int h = code.hashCode() * 0x9E3779B1;
		return (h & 0xFFFFFF) | 0x202020;
	}

	private static int[] rectangle(int rgb) {
		int[] px = new int[SIZE * SIZE];
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				px[y * SIZE + x] = y >= 6 && y < SIZE - 6 ? 0xFF000000 | rgb : 0;
		return px;
	}

	private static int[] circle(int rgb) {
		int[] px = new int[SIZE * SIZE];
		double r = SIZE / 2.0;
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++) {
				double dx = x + 0.5 - r, dy = y + 0.5 - r;
				px[y * SIZE + x] = dx * dx + dy * dy <= (r - 1) * (r - 1) ? 0xFF000000 | rgb : 0;
			}
		return px;
	}

	private static int[] diamond(int rgb) {
		int[] px = new int[SIZE * SIZE];
		int c = SIZE / 2;
		for (int y = 0; y < SIZE; y++)
			for (int x = 0; x < SIZE; x++)
				px[y * SIZE + x] = Math.abs(x - c) + Math.abs(y - c) < c ? 0xFF000000 | rgb : 0;
		return px;
	}

	/** A SIZE x SIZE RGBA PNG of the given ARGB pixels. */
	private static byte[] png(int[] argb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < SIZE; y++) {
				z.write(0);
				for (int x = 0; x < SIZE; x++) {
					int p = argb[y * SIZE + x];
					z.write(p >> 16);
					z.write(p >> 8);
					z.write(p);
					z.write(p >>> 24);
				}
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			int32(ihdr, SIZE);
			int32(ihdr, SIZE);
			ihdr.write(new byte[] { 8, 6, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
		int32(out, data.length);
		byte[] t = type.getBytes("US-ASCII");
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int32(out, (int) crc.getValue());
	}

	private static void int32(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
