package com.telnono.talkcards.core.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF (87a or 89a) into its frames: global and local colour tables, LZW data,
 * interlaced rows, transparency and the disposal of each frame before the next is drawn. Each
 * frame is the whole picture as it stands once that frame is drawn.
 *
 */
public class GIFDecoder {

	private static final String TAG = GIFDecoder.class.getSimpleName();

	/**
	 * GIF codes are at most 12 bits wide, so the code table never holds more than 4096 entries.
	 */
	private static final int MAX_CODES = 4096;

	private byte[] data;

	private int pos;

	private int width;

	private int height;

	private int[] globalColorTable;

	private int loopCount;

	private final ArrayList<Bitmap> frames = new ArrayList<Bitmap>();

	private final ArrayList<Integer> delays = new ArrayList<Integer>();

	// Graphic control of the next image: delay in milliseconds, transparent index and disposal.
	private int delay;

	private int transparentIndex;

	private int disposal;

	/**
	 * Reads and decodes a whole GIF from the stream, which is closed afterwards. Frames decoded
	 * before an error in the data are kept.
	 *
	 * @param is The stream with the GIF data.
	 */
	public void read(InputStream is) {
		// Resets the state of any earlier read, so one decoder can read several GIFs.
		frames.clear();
		delays.clear();
		loopCount = 1;
		delay = 0;
		transparentIndex = -1;
		disposal = 0;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			is.close();
			data = bytes.toByteArray();
			pos = 0;
			decode();
		} catch (IOException e) {
			Log.e(TAG, "Can't read the GIF: " + e);
		} catch (RuntimeException e) {
			Log.e(TAG, "Broken GIF data: " + e);
		}
		// Only the raw bytes are dropped; the frames and delays stay readable.
		data = null;
	}

	/**
	 * @return The first frame, or null when there is none.
	 */
	public Bitmap getBitmap() {
		return getFrame(0);
	}

	public int getFrameCount() {
		return frames.size();
	}

	/**
	 * @return The frame n, or null when there is no such frame.
	 */
	public Bitmap getFrame(int n) {
		return n >= 0 && n < frames.size() ? frames.get(n) : null;
	}

	/**
	 * @return The time the frame n stays on screen in milliseconds, or -1 when there is no such
	 *         frame.
	 */
	public int getDelay(int n) {
		return n >= 0 && n < delays.size() ? delays.get(n) : -1;
	}

	/**
	 * @return How many times the animation repeats: 0 for ever, as the NETSCAPE2.0 extension says;
	 *         1 (played once) when the GIF has no such extension.
	 */
	public int getLoopCount() {
		return loopCount;
	}

	private void decode() {
		// Data shorter than 6 bytes throws here and is logged as broken, leaving no frames.
		String signature = new String(data, 0, 6);
		if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
			throw new IllegalArgumentException("not a GIF: " + signature);
		}
		pos = 6;
		width = readShort();
		height = readShort();
		int packed = readByte();
		pos += 2; // background colour index and pixel aspect ratio
		// The low three bits give the size as 2 << n entries: n = 0 gives 2 colours, n = 7 gives
		// 256.
		globalColorTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;
		// One canvas for all frames, so each image is drawn over what the earlier ones left.
		int[] canvas = new int[width * height];
		// Data that ends without a trailer stops here. A block cut short throws instead, keeping
		// the frames already made.
		while (pos < data.length) {
			int block = readByte();
			if (block == 0x2C) {
				readImage(canvas);
			} else if (block == 0x21) {
				readExtension();
			} else {
				// 0x3B is the trailer; anything else ends the data as well.
				break;
			}
		}
	}

	private void readExtension() {
		int label = readByte();
		if (label == 0xF9) {
			readByte(); // block size, always 4
			int packed = readByte();
			// Bits 2 to 4: 2 clears the image's area afterwards, 3 restores the canvas as it was
			// before the image.
			disposal = (packed >> 2) & 7;
			// The delay is in hundredths of a second, so 20 becomes 200 ms.
			delay = readShort() * 10;
			int index = readByte();
			transparentIndex = (packed & 1) != 0 ? index : -1;
			skipSubBlocks();
		} else if (label == 0xFF) {
			int size = readByte();
			String application = new String(data, pos, size);
			pos += size;
			if (application.equals("NETSCAPE2.0")) {
				int blockSize;
				while ((blockSize = readByte()) > 0) {
					// Sub-block 1 holds the loop count as a little-endian short, where 0 means for
					// ever.
					if (data[pos] == 1 && blockSize >= 3) {
						loopCount = (data[pos + 1] & 0xFF) | ((data[pos + 2] & 0xFF) << 8);
					}
					pos += blockSize;
				}
			} else {
				skipSubBlocks();
			}
		} else {
			skipSubBlocks();
		}
	}

	/**
	 * Draws the next image onto the canvas, keeps the result as a frame, then disposes of the image
	 * as its graphic control says.
	 */
	private void readImage(int[] canvas) {
		int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
		int packed = readByte();
		int[] colorTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalColorTable;
		boolean interlaced = (packed & 0x40) != 0;
		int minCodeSize = readByte();
		byte[] pixels = decodeLzw(minCodeSize, readSubBlocks(), iw * ih);
		if (colorTable == null) {
			throw new IllegalArgumentException("no colour table");
		}

		// Only "restore to previous" needs the canvas as it was before this image.
		int[] before = disposal == 3 ? canvas.clone() : null;
		for (int row = 0; row < ih; row++) {
			int y = iy + (interlaced ? interlacedRow(row, ih) : row);
			// Rows and columns that fall outside the logical screen are clipped.
			if (y >= height) {
				continue;
			}
			for (int col = 0; col < iw && ix + col < width; col++) {
				int index = pixels[row * iw + col] & 0xFF;
				// A transparent pixel leaves the canvas as it is, and so does an index past the
				// end of a short table.
				if (index != transparentIndex && index < colorTable.length) {
					canvas[y * width + ix + col] = colorTable[index];
				}
			}
		}
		// The bitmap takes its own copy of the canvas, so later images and the disposal leave this
		// frame as it is.
		frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
		delays.add(delay);

		// Disposal of this image, before the next one is drawn.
		if (disposal == 2) {
			for (int y = iy; y < iy + ih && y < height; y++) {
				for (int x = ix; x < ix + iw && x < width; x++) {
					canvas[y * width + x] = 0;
				}
			}
		} else if (disposal == 3) {
			System.arraycopy(before, 0, canvas, 0, canvas.length);
		}
		// A graphic control applies to one image only. The next image starts with no delay, no
		// transparency and no disposal.
		delay = 0;
		transparentIndex = -1;
		disposal = 0;
	}

	/**
	 * Maps the n-th row of an interlaced image to its place: every 8th row from 0, every 8th from
	 * 4, every 4th from 2, then every 2nd from 1.
	 */
	private static int interlacedRow(int n, int rows) {
		int[] starts = { 0, 4, 2, 1 };
		int[] steps = { 8, 8, 4, 2 };
		for (int pass = 0; pass < 4; pass++) {
			// Rows in this pass, rounded up. For 10 rows the passes hold 2 (0, 8), 1 (4), 2 (2, 6)
			// and 5 (1 to 9).
			int inPass = (rows - starts[pass] + steps[pass] - 1) / steps[pass];
			if (n < inPass) {
				return starts[pass] + n * steps[pass];
			}
			n -= inPass;
		}
		return rows;
	}

	private static byte[] decodeLzw(int minCodeSize, byte[] input, int pixelCount) {
		byte[] out = new byte[pixelCount];
		// Codes below clear are literal colour indexes. With minCodeSize 2: clear is 4, end is 5,
		// the first new code is 6, and codes start 3 bits wide.
		int clear = 1 << minCodeSize, end = clear + 1;
		int[] prefix = new int[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		// Room for the longest string, plus the byte pushed for a code that is not yet in the
		// table.
		byte[] stack = new byte[MAX_CODES + 1];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		int codeSize = minCodeSize + 1, next = clear + 2, old = -1, written = 0;
		byte first = 0;
		// Counted in a long, so the bit count of a large input cannot overflow an int.
		long bits = (long) input.length * 8;
		// Stops at the end code, when the output is full, or when fewer bits than a whole code
		// remain. Pixels never written stay at index 0.
		for (long bit = 0; written < pixelCount && bit + codeSize <= bits;) {
			int code = 0;
			for (int i = 0; i < codeSize; i++, bit++) {
				// Codes are packed least significant bit first and may cross byte boundaries.
				code |= ((input[(int) (bit >> 3)] >> (bit & 7)) & 1) << i;
			}
			if (code == clear) {
				codeSize = minCodeSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			}
			if (code == end) {
				break;
			}
			// The first code after a clear is a literal and adds no table entry.
			if (old == -1) {
				first = suffix[code];
				out[written++] = first;
				old = code;
				continue;
			}
			int in = code, top = 0;
			if (code >= next) {
				// The code being defined right now: the previous string and its own first byte.
				stack[top++] = first;
				code = old;
			}
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code];
			stack[top++] = first;
			// The stack holds the string in reverse. Output beyond pixelCount is cut off.
			while (top > 0 && written < pixelCount) {
				out[written++] = stack[--top];
			}
			// Once the table is full, no entries are added and the width stays at 12 bits until a
			// clear.
			if (next < MAX_CODES) {
				prefix[next] = old;
				suffix[next] = first;
				next++;
				// The width grows when the next code no longer fits: with 3-bit codes, at code 8,
				// after which codes are 4 bits.
				if (next == (1 << codeSize) && codeSize < 12) {
					codeSize++;
				}
			}
			old = in;
		}
		return out;
	}

	private int[] readColorTable(int colors) {
		int[] table = new int[colors];
		for (int i = 0; i < colors; i++) {
			// An opaque ARGB colour from each RGB triple.
			table[i] = 0xFF000000 | readByte() << 16 | readByte() << 8 | readByte();
		}
		return table;
	}

	private byte[] readSubBlocks() {
		ByteArrayOutputStream blocks = new ByteArrayOutputStream();
		int size;
		// A zero-length block ends the run of sub-blocks.
		while ((size = readByte()) > 0) {
			blocks.write(data, pos, size);
			pos += size;
		}
		return blocks.toByteArray();
	}

	private void skipSubBlocks() {
		int size;
		while ((size = readByte()) > 0) {
			pos += size;
		}
	}

	private int readByte() {
		return data[pos++] & 0xFF;
	}

	private int readShort() {
		// Little-endian, as are all numbers in a GIF.
		return readByte() | readByte() << 8;
	}
}
