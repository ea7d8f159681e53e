package com.pellevan.XnGifBase;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an animated, looping GIF to the stream given to start. Each frame is mapped to a fixed
 * 256-colour palette (3 bits red, 3 green, 2 blue) and LZW-coded; the first frame sets the size.
 */
public class AnimatedGifEncoder {
	private OutputStream mOut;
	private int mDelay = 0;
	private int mWidth;
	private int mHeight;
	private boolean mFirstFrame = true;

	/** Frame delay in milliseconds. */
	public void setDelay(int ms) {
		mDelay = Math.round(ms / 10.0f);
	}

	/** Colour sampling quality: the fixed palette samples no colours, so it changes nothing. */
	public void setQuality(int quality) {
	}

	public boolean start(OutputStream os) {
		mOut = os;
		mFirstFrame = true;
		try {
			os.write("GIF89a".getBytes("US-ASCII"));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean addFrame(Bitmap bitmap) {
		if (mOut == null || bitmap == null)
			return false;
		try {
			if (mFirstFrame) {
				mWidth = bitmap.getWidth();
				mHeight = bitmap.getHeight();
				writeShort(mWidth);
				writeShort(mHeight);
				mOut.write(new byte[] { 0, 0, 0 });
				// Netscape looping extension, looping for ever
				mOut.write(new byte[] { 0x21, (byte) 0xff, 11 });
				mOut.write("NETSCAPE2.0".getBytes("US-ASCII"));
				mOut.write(new byte[] { 3, 1, 0, 0, 0 });
				mFirstFrame = false;
			}
			int[] pixels = new int[mWidth * mHeight];
			Bitmap frame = bitmap.getWidth() == mWidth && bitmap.getHeight() == mHeight ? bitmap
					: Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
			frame.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
			// Graphic control extension with the delay
			mOut.write(new byte[] { 0x21, (byte) 0xf9, 4, 0 });
			writeShort(mDelay);
			mOut.write(new byte[] { 0, 0 });
			// Image descriptor with a 256-entry local colour table
			mOut.write(0x2c);
			writeShort(0);
			writeShort(0);
			writeShort(mWidth);
			writeShort(mHeight);
			mOut.write(0x87);
			for (int i = 0; i < 256; i++) {
				mOut.write((i >> 5) * 255 / 7);
				mOut.write(((i >> 2) & 7) * 255 / 7);
				mOut.write((i & 3) * 255 / 3);
			}
			byte[] indexed = new byte[pixels.length];
			for (int i = 0; i < pixels.length; i++) {
				int c = pixels[i];
				indexed[i] = (byte) ((((c >> 16) & 0xff) >> 5) << 5 | (((c >> 8) & 0xff) >> 5) << 2 | (c & 0xff) >> 6);
			}
			writeLzw(indexed);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean finish() {
		if (mOut == null)
			return false;
		try {
			mOut.write(0x3b);
			mOut.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void writeShort(int value) throws IOException {
		mOut.write(value & 0xff);
		mOut.write((value >> 8) & 0xff);
	}

	// LZW state: output bits collected into 255-byte sub-blocks
	private final byte[] mBlock = new byte[255];
	private int mBlockSize;
	private int mBitBuffer;
	private int mBitCount;

	private int mCodeSize;
	private int mNext;

	private void writeLzw(byte[] indexed) throws IOException {
		final int clear = 256, end = 257;
		int[] table = new int[5003];
		int[] codes = new int[5003];
		mCodeSize = 9;
		mNext = 258;
		mBlockSize = mBitBuffer = mBitCount = 0;
		mOut.write(8);
		java.util.Arrays.fill(table, -1);
		emit(clear);
		int prefix = indexed.length > 0 ? indexed[0] & 0xff : 0;
		for (int i = 1; i < indexed.length; i++) {
			int c = indexed[i] & 0xff;
			int key = (prefix << 8) | c;
			int h = key % 5003;
			while (table[h] != -1 && table[h] != key)
				h = (h + 1) % 5003;
			if (table[h] == key) {
				prefix = codes[h];
				continue;
			}
			emit(prefix);
			if (mNext < 4096) {
				table[h] = key;
				codes[h] = mNext++;
			} else {
				emit(clear);
				java.util.Arrays.fill(table, -1);
				mCodeSize = 9;
				mNext = 258;
			}
			prefix = c;
		}
		emit(prefix);
		emit(end);
		if (mBitCount > 0)
			writeByte(mBitBuffer & 0xff);
		if (mBlockSize > 0)
			flushBlock();
		mOut.write(0);
	}

	/** Writes a code, then widens the codes once the table has outgrown them. */
	private void emit(int code) throws IOException {
		writeCode(code, mCodeSize);
		if (mNext >= (1 << mCodeSize) && mCodeSize < 12)
			mCodeSize++;
	}

	private void writeCode(int code, int size) throws IOException {
		mBitBuffer |= code << mBitCount;
		mBitCount += size;
		while (mBitCount >= 8) {
			writeByte(mBitBuffer & 0xff);
			mBitBuffer >>>= 8;
			mBitCount -= 8;
		}
	}

	private void writeByte(int b) throws IOException {
		mBlock[mBlockSize++] = (byte) b;
		if (mBlockSize == 255)
			flushBlock();
	}

	private void flushBlock() throws IOException {
		mOut.write(mBlockSize);
		mOut.write(mBlock, 0, mBlockSize);
		mBlockSize = 0;
	}
}
