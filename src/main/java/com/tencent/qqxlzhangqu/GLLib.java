/*
 * Static runtime helpers for the program: endian-aware byte array access, string decoding, an LZMA
 * decoder, fixed-point trigonometry with 256 steps per turn, seeded random numbers, a resource
 * pack reader, text tables, record store saving, and key and touch input state. Pack reading keeps
 * one open stream with a running byte position. packOpen reads the header and the current
 * sub-pack's offset table, packSeek moves to a resource (reopening the stream to go backwards or
 * to change sub-pack), and the load methods read it, unpacking LZMA-flagged data through
 * lzmaOutput. Text loading reads a count, an offset table and raw bytes, then decodes every string
 * once into an array. The constructor must run before init, initMath before sin, cos, cot or
 * atan2, and touches from the UI thread wait in a queue until applyTouches runs at a frame's
 * start.
 */
package com.tencent.qqxlzhangqu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

public class GLLib {

	/**
	 * The one open pack stream; packPosition counts the bytes taken from it so that packSkipTo can
	 * tell whether to skip forward or reopen and start again.
	 */
	private static InputStream packStream;
	private static int packPosition;
	private static short packResourceCount;
	/**
	 * One more entry than the current sub-pack has resources, so entry i + 1 minus entry i is the
	 * stored size of resource i, including its leading compression byte.
	 */
	private static int[] packOffsets;
	private static short packSubPackCount;
	/**
	 * First global resource index of each sub-pack; packSeek maps an index to the last sub-pack
	 * whose start is not above it.
	 */
	private static short[] packSubPackStart;
	private static int packSubPack;
	private static boolean packCompressed;
	private static byte[] skipBuffer;
	/**
	 * 11-bit adaptive probabilities for the range decoder, allocated for each decompression and
	 * released afterwards; 1024 stands for even odds.
	 */
	private static short[] lzmaProbs;
	/**
	 * Raw text bytes and their offset table exist only while loading; cacheText turns them into
	 * textStrings and drops them.
	 */
	private static byte[] textData;
	private static int[] textOffsets;
	private static String[] textStrings;
	private static RecordStore recordStore;
	public static Handler handler;
	static int initState;
	static long frameTime;
	public static int frameCounter;
	public static long startTime;
	public static int gameState;
	public static int nextState;
	public static int previousState;
	public static GLLib instance;
	static byte[] keyStates;
	static byte[] previousKeyStates;
	static byte[] keyQueueCodes;
	static byte[] keyQueueStates;
	static Random random;
	public static Context context;
	static int packCompressionType;
	/**
	 * Range decoder state: the compressed input and read position, the current range and code, and
	 * lzmaOutput, which receives the unpacked bytes and is taken by the caller afterwards.
	 */
	static byte[] lzmaInput;
	static int lzmaInputLength;
	static long lzmaRange;
	static long lzmaCode;
	static int lzmaInputEnd;
	static byte[] lzmaOutput;
	static int lzmaInputPos;
	static int textCount;
	private static Hashtable keyMap;
	private static Hashtable keyMapAlt;
	private static int[] sinTable;
	private static int[] auxTable;
	private static int[] atanTable;
	private static String packName;
	public static Graphics graphics = null;
	private static Graphics currentGraphics = null;
	public static Graphics backGraphics = null;
	private static int screenWidth = 480;
	private static int screenHeight = 320;
	private static int frameRate = 16;
	/**
	 * Computed after frameRate in declaration order: 1000 / 16 gives 62 ms.
	 */
	private static int frameInterval = 1000 / GLLib.frameRate;
	private static int lastKeyCode = -1;
	private static Image bufferImage = null;
	private static Graphics bufferGraphics = null;
	private static boolean useBuffer = true;
	static int frameSkip = 0;
	static boolean keysEnabled = true;
	private static int pointerPressedX = -1;
	private static int pointerPressedY = -1;
	private static int pointerReleasedX = -1;
	private static int pointerReleasedY = -1;
	private static int pointerX = -1;
	private static int pointerY = -1;
	private static boolean pointerDown = false;
	private static boolean pointerEnabled = true;
	static int lastKeyPressed = -9999;
	static short keyQueueSize = 0;
	static int lastKeyReleased = -9999;
	/**
	 * With 256 steps per turn these are 64, 128, 192 and 256; the mask in sin relies on ANGLE_360
	 * being a power of two.
	 */
	static final int ANGLE_90 = degreesToAngle(90);
	static final int ANGLE_180 = degreesToAngle(180);
	static final int ANGLE_270 = degreesToAngle(270);
	static final int ANGLE_360 = degreesToAngle(360);
	private static final int RADIANS_TO_DEGREES = fixedDiv(46080, 804);
	private static final int DEGREES_TO_ANGLE = fixedDiv(256, 360);
	static int[][] rectBuffer = new int[2][2];
	// when set, the LZMA decoder yields the thread every lzmaThrottleInterval steps
	private static boolean lzmaThrottle = false;
	/**
	 * The counter climbs to the interval, then one step yields (or sleeps lzmaSleepTime ms when
	 * positive) and restarts it at 0, so an interval of 10 pauses once every 11 symbols. With the
	 * throttle on, an interval of 0 or less aborts decoding and leaves lzmaOutput null.
	 */
	private static int lzmaThrottleInterval = 0;
	private static int lzmaThrottleCounter = 0;
	private static int lzmaSleepTime = 0;
	/**
	 * Counts bytes taken through readFully and the readStream helpers; the pack array readers zero
	 * it first and add it to packPosition afterwards, because those helpers do not touch
	 * packPosition.
	 */
	private static int bytesRead = 0;
	static String textEncoding = "UTF-8";
	private static boolean decodeAborted = false;
	private long lastFrameTime;

	/**
	 * initState becomes -1 so that init allocates the key state; the instance is kept because
	 * openResource and openPackFromBytes call instance methods through it.
	 */
	public GLLib() {
		instance = this;
		initState = -1;
		initKeyMap();
		startTime = getTime();
		lastFrameTime = startTime;
	}

	// ------------------------------------------------------------------------------------------------------------
	// byte array access

	static byte readByte(byte[] data, int offset) {
		return data[offset];
	}

	static int readUnsignedByte(byte[] data, int offset) {
		return readByte(data, offset) & 0xff;
	}

	/**
	 * Little-endian: bytes 0x34, 0x12 give 0x1234. The unsigned variants mask the sign-extended
	 * result back into 0 to 65535.
	 */
	static short readShortLE(byte[] data, int offset) {
		int low = data[offset] & 0xff;
		return (short) ((data[offset + 1] & 0xff) << 8 | low);
	}

	static int readUnsignedShortLE(byte[] data, int offset) {
		return readShortLE(data, offset) & 0xffff;
	}

	static int readIntLE(byte[] data, int offset) {
		int value = data[offset] & 0xff;
		value = (data[offset + 1] & 0xff) << 8 | value;
		value = value | (data[offset + 2] & 0xff) << 16;
		return value | (data[offset + 3] & 0xff) << 24;
	}

	static long readLongLE(byte[] data, int offset) {
		long value = data[offset] & 0xff;
		value |= (long) (data[offset + 1] & 0xff) << 8;
		value |= (long) (data[offset + 2] & 0xff) << 16;
		value |= (long) (data[offset + 3] & 0xff) << 24;
		value |= (long) (data[offset + 4] & 0xff) << 32;
		value |= (long) (data[offset + 5] & 0xff) << 40;
		value |= (long) (data[offset + 6] & 0xff) << 48;
		return value | (long) (data[offset + 7] & 0xff) << 56;
	}

	static byte readByteBE(byte[] data, int offset) {
		return data[offset];
	}

	// distance from start to end in a ring buffer of the given size
	static int ringDistance(int start, int end, int size) {
		// Example: start 6 and end 2 in a buffer of 8 give (8 - 6) + 2 = 4; equal indices give 0.
		if (start < end) {
			return end - start;
		} else if (start > end) {
			return (size - start) + (end + 0);
		} else {
			return 0;
		}
	}

	static int readUnsignedByteBE(byte[] data, int offset) {
		return readByteBE(data, offset) & 0xff;
	}

	static short readShortBE(byte[] data, int offset) {
		// Big-endian: bytes 0x12, 0x34 give 0x1234.
		int high = (data[offset] & 0xff) << 8;
		return (short) (data[offset + 1] & 0xff | high);
	}

	static int readUnsignedShortBE(byte[] data, int offset) {
		return readShortBE(data, offset) & 0xffff;
	}

	static int readIntBE(byte[] data, int offset) {
		int value = (data[offset] & 0xff) << 24;
		value = (data[offset + 1] & 0xff) << 16 | value;
		value = value | (data[offset + 2] & 0xff) << 8;
		return value | data[offset + 3] & 0xff;
	}

	// packet data is big-endian, like the length prefix that TCP.receive reads
	static short readShort(byte[] data, int offset) {
		return readShortBE(data, offset);
	}

	static int readUShort(byte[] data, int offset) {
		return readUnsignedShortBE(data, offset);
	}

	static int readInt(byte[] data, int offset) {
		return readIntBE(data, offset);
	}

	static int readUByte(byte[] data, int offset) {
		return readUnsignedByte(data, offset);
	}

	static String readString(byte[] data, int offset, int length, String encoding) {
		return decodeString(data, offset, length, encoding);
	}

	/**
	 * The write helpers return the offset just past the bytes written, so calls can be chained to
	 * fill a buffer.
	 */
	static int writeShort(byte[] data, int offset, short value) {
		return writeShortBE(data, offset, value);
	}

	static int writeInt(byte[] data, int offset, int value) {
		return writeIntBE(data, offset, value);
	}

	static int writeByte(byte[] data, int offset, byte value) {
		data[offset] = value;
		return offset + 1;
	}

	static int writeLongLE(byte[] data, int offset, long value) {
		data[offset++] = (byte) (value & 0xffL);
		data[offset++] = (byte) (value >>> 8 & 0xffL);
		data[offset++] = (byte) (value >>> 16 & 0xffL);
		data[offset++] = (byte) (value >>> 24 & 0xffL);
		data[offset++] = (byte) (value >>> 32 & 0xffL);
		data[offset++] = (byte) (value >>> 40 & 0xffL);
		data[offset++] = (byte) (value >>> 48 & 0xffL);
		data[offset++] = (byte) (value >>> 56 & 0xffL);
		return offset;
	}

	static int writeShortLE(byte[] data, int offset, short value) {
		data[offset++] = (byte) (value & 0xff);
		data[offset++] = (byte) (value >>> 8 & 0xff);
		return offset;
	}

	static int writeByteBE(byte[] data, int offset, byte value) {
		data[offset] = value;
		return offset + 1;
	}

	static int writeShortBE(byte[] data, int offset, short value) {
		data[offset++] = (byte) (value >>> 8 & 0xff);
		data[offset++] = (byte) (value & 0xff);
		return offset;
	}

	static int writeIntLE(byte[] data, int offset, int value) {
		data[offset++] = (byte) (value & 0xff);
		data[offset++] = (byte) (value >>> 8 & 0xff);
		data[offset++] = (byte) (value >>> 16 & 0xff);
		data[offset++] = (byte) (value >>> 24 & 0xff);
		return offset;
	}

	static int writeIntBE(byte[] data, int offset, int value) {
		data[offset++] = (byte) (value >>> 24 & 0xff);
		data[offset++] = (byte) (value >>> 16 & 0xff);
		data[offset++] = (byte) (value >>> 8 & 0xff);
		data[offset++] = (byte) (value & 0xff);
		return offset;
	}

	static void arrayCopy(Object src, int srcPos, Object dest, int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	// copies between ring buffers, wrapping around their ends
	static boolean ringCopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
		// Returns false and copies nothing when length exceeds either array. A run passing the end
		// of src is split into two recursive copies, the second starting at src index 0 and at the
		// destination point where the first ended, taken modulo dest.length; a run passing the end
		// of dest continues at dest index 0.
		boolean copied = false;
		int srcLength = src.length;
		int destLength = dest.length;
		if (length <= srcLength && length <= destLength) {
			if (srcPos + length <= srcLength) {
				if (destPos + length <= destLength) {
					System.arraycopy(src, srcPos, dest, destPos, length);
				} else {
					System.arraycopy(src, srcPos, dest, destPos, destLength - destPos);
					System.arraycopy(src, destLength - destPos + srcPos, dest, 0, length - (destLength - destPos));
				}
			} else {
				ringCopy(src, srcPos, dest, destPos, srcLength - srcPos);
				ringCopy(src, 0, dest, (srcLength - srcPos + destPos) % destLength, length - (srcLength - srcPos));
			}
			copied = true;
		}
		return copied;
	}

	/**
	 * Only grows: when size exceeds the bytes in use, the live region from start is copied to
	 * index 0 of a new array, so the caller's start becomes 0 and its end the old used count.
	 * Otherwise the same array comes back.
	 */
	static byte[] growBuffer(byte[] buffer, int start, int end, int size) {
		int used = ringDistance(start, end, buffer.length);
		if (size > used) {
			byte[] grown = new byte[size];
			ringCopy(buffer, start, grown, 0, used);
			buffer = grown;
		}
		return buffer;
	}

	// ------------------------------------------------------------------------------------------------------------
	// strings

	static String decodeString(byte[] data, int offset, int length, String encoding) {
		// Null data or a length of 0 or less gives null. The three named encodings are decoded
		// here; any other name goes to the platform String constructor, and a name it rejects
		// leaves the result null.
		String result;
		if (data != null && length > 0) {
			if (encoding.equals("UTF-8")) {
				result = decodeUTF8(data, offset, length);
			} else if (encoding.equals("UTF-16LE")) {
				result = decodeUTF16(data, offset, length, true);
			} else if (encoding.equals("UTF-16BE")) {
				result = decodeUTF16(data, offset, length, false);
			} else {
				result = null;
				try {
					result = new String(data, offset, length, encoding);
				} catch (Exception e) {
				}
			}
		} else {
			result = null;
		}
		return result;
	}

	static String decodeUTF16(byte[] data, int offset, int length, boolean littleEndian) {
		// Two bytes per char; an odd trailing byte is dropped.
		int count = length >> 1;
		char[] chars = new char[count];
		for (int n = 0; n < count; n++) {
			if (littleEndian) {
				chars[n] = (char) ((data[(n << 1) + offset] & 0xff | (data[(n << 1) + offset + 1] & 0xff) << 8) & 0xffff);
			} else {
				chars[n] = (char) (((data[(n << 1) + offset] & 0xff) << 8 | data[(n << 1) + offset + 1] & 0xff) & 0xffff);
			}
		}
		return new String(chars, 0, count);
	}

	static String decodeUTF8(byte[] data, int offset, int length) {
		// Handles one-, two- and three-byte sequences: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
		// A stray continuation byte, a four-byte lead or a sequence cut off by the end turns the
		// whole result into an empty string rather than a partial one.
		char[] chars = new char[length];
		int end = offset + length;
		int count = 0;
		String result;
		while (offset < end) {
			if ((data[offset] & 0x80) == 0) {
				chars[count] = (char) data[offset];
				offset++;
				count++;
				continue;
			}
			// offset + 2 < end keeps both continuation bytes inside the slice before they are
			// read.
			if ((data[offset] & 0xe0) == 224 && offset + 2 < end && (data[offset + 1] & 0xc0) == 128 && (data[offset + 2] & 0xc0) == 128) {
				chars[count] = (char) ((data[offset] & 0xf) << 12 | (data[offset + 1] & 0x3f) << 6 | data[offset + 2] & 0x3f);
				offset += 3;
				count++;
				continue;
			}
			if ((data[offset] & 0xc0) != 192 || offset + 1 >= end || (data[offset + 1] & 0xc0) != 128) {
				result = "";
				return result;
			}
			chars[count] = (char) ((data[offset] & 0x1f) << 6 | data[offset + 1] & 0x3f);
			offset += 2;
			count++;
		}
		result = new String(chars, 0, count);
		return result;
	}

	/**
	 * cacheText decodes the strings once at load time, so the encoding has to be set before
	 * loadText or loadTextMerged for it to apply.
	 */
	static final void setTextEncoding(String encoding) {
		GLLib.textEncoding = encoding;
	}

	// ------------------------------------------------------------------------------------------------------------
	// LZMA decoder

	private static int decodeBit(int index) {
		// Range decoder step: bound splits the range in proportion to the chance of a 0. A 0 keeps
		// the lower part and moves the probability a 32nd of the way toward 2048; a 1 takes the
		// upper part and moves it toward 0. Once range falls below 2^24 another input byte is
		// shifted in to keep 32 bits of precision.
		long bound = (lzmaRange >> 11) * lzmaProbs[index];
		int bit;
		if (lzmaCode < bound) {
			lzmaRange = bound;
			lzmaProbs[index] += 2048 - lzmaProbs[index] >> 5;
			if (lzmaRange < 16777216L) {
				lzmaCode = lzmaCode << 8 | lzmaReadByte();
				lzmaRange <<= 8;
			}
			bit = 0;
		} else {
			lzmaRange -= bound;
			lzmaCode -= bound;
			lzmaProbs[index] -= lzmaProbs[index] >> 5;
			if (lzmaRange < 16777216L) {
				lzmaCode = lzmaCode << 8 | lzmaReadByte();
				lzmaRange <<= 8;
			}
			bit = 1;
		}
		return bit;
	}

	private static int decodeMatchedLiteral(int index, byte matchByte) {
		int symbol = 1;
		do {
			// While decoded bits agree with the byte at the last match distance, its bits select
			// one of two extra probability sets (256 or 512 slots past the plain ones); after the
			// first disagreement the rest is read as a plain literal. The result is 256 to 511,
			// and callers keep the low 8 bits.
			int matchBit = matchByte >> 7 & 1;
			matchByte <<= 1;
			int bit = decodeBit((matchBit + 1 << 8) + index + symbol);
			symbol = symbol << 1 | bit;
			if (matchBit != bit) {
				for (; symbol < 256; symbol = decodeBit(symbol + index) | symbol << 1) {
				}
				return symbol;
			}
		} while (symbol < 256);
		return symbol;
	}

	private static int decodeBitTree(int index, int numBits) {
		int symbol = 1;
		for (int n = numBits; n > 0; n--) {
			symbol = decodeBit(symbol + index) + (symbol << 1);
		}
		// The walk keeps a leading 1 above the decoded bits, removed by the subtraction: 3 bits
		// read as 1, 0, 1 give 0b1101 - 8 = 5.
		return symbol - (1 << numBits);
	}

	private static int decodeLiteral(int index) {
		int symbol = 1;
		do {
			symbol = decodeBit(symbol + index) | symbol << 1;
		} while (symbol < 256);
		return symbol;
	}

	private static int decodeLength(int index, int posState) {
		// Two choice bits pick a 3-bit low tree for each posState (0 to 7), a 3-bit middle tree
		// for each posState (8 to 15) or one shared 8-bit tree (16 to 271); the caller adds 2,
		// giving lengths 2 to 273.
		return decodeBit(index + 0) == 0 ? decodeBitTree(index + 2 + (posState << 3), 3)
				: decodeBit(index + 1) == 0 ? decodeBitTree(index + 130 + (posState << 3), 3) + 8
						: decodeBitTree(index + 258, 8) + 16;
	}

	private static int decodeDirectBits(int numBits) {
		// Bits at even odds with no probabilities, worked on local copies of range and code that
		// are written back at the end.
		long range = GLLib.lzmaRange;
		long code = GLLib.lzmaCode;
		int result = 0;
		for (; numBits > 0; numBits--) {
			range >>= 1;
			result <<= 1;
			if (code >= range) {
				code -= range;
				result |= 1;
			}
			if (range < 16777216L) {
				range <<= 8;
				code = code << 8 | lzmaReadByte();
			}
		}
		GLLib.lzmaRange = range;
		GLLib.lzmaCode = code;
		return result;
	}

	private static int decodeReverseBitTree(int index, int numBits) {
		int m = 1;
		int result = 0;
		// Least significant bit first: reading 1, 1, 0 for 3 bits gives 0b011 = 3.
		for (int n = 0; n < numBits; n++) {
			int bit = decodeBit(index + m);
			m = (m << 1) + bit;
			result |= bit << n;
		}
		return result;
	}

	/**
	 * Past the end of the input it sets lzmaInputEnd and supplies 255 instead of failing, so
	 * decoding always runs to outSize.
	 */
	private static int lzmaReadByte() {
		int value;
		if (lzmaInputPos == lzmaInputLength) {
			lzmaInputEnd = 1;
			value = 255;
		} else {
			value = lzmaInput[lzmaInputPos++] & 0xff;
		}
		return value;
	}

	/**
	 * Range starts at 2^32 - 1 and the first five input bytes are shifted into code.
	 */
	private static void lzmaInit(byte[] input, int inputLength) {
		GLLib.lzmaInput = input;
		GLLib.lzmaInputLength = inputLength;
		lzmaInputPos = 0;
		lzmaInputEnd = 0;
		lzmaCode = 0L;
		lzmaRange = 4294967295L;
		for (int n = 0; n < 5; n++) {
			lzmaCode = lzmaCode << 8 | lzmaReadByte();
		}
	}

	private static final void lzmaYield() {
		try {
			if (lzmaSleepTime <= 0) {
				Thread.yield();
			} else {
				Thread.sleep(lzmaSleepTime);
			}
		} catch (Exception e) {
		}
	}

	private static void lzmaDecode(int probsSize, int literalContextBits, int literalPosBits, int posBits, byte[] input, int outSize) {
		int inputLength = input.length;
		// 1846 fixed slots followed by 768 literal slots for each of the 2^(lc + lp) literal
		// contexts: lc 3 and lp 0 give 6144 + 1846 = 7990.
		int probCount = (768 << literalContextBits + literalPosBits) + 1846;
		short[] probs = lzmaProbs;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int outPos = 0;
		int posMask = (1 << posBits) - 1;
		int literalPosMask = (1 << literalPosBits) - 1;
		// probsSize must be at least twice probCount, as lzmaDecompress passes; otherwise nothing
		// is decoded and lzmaOutput keeps what the caller allocated.
		if (probsSize >= probCount << 1) {
			for (int n = 0; n < probCount; n++) {
				probs[n] = 1024;
			}
			lzmaInit(input, inputLength);
			if (lzmaThrottle) {
				lzmaThrottleCounter = 0;
			}
			// state is the 0 to 11 history of recent packet kinds, with values below 7 following a
			// literal; afterMatch makes the next literal a matched literal.
			int state = 0;
			int prevByte = 0;
			int afterMatch = 0;
			while (outPos < outSize) {
				if (lzmaThrottle) {
					if (lzmaThrottleInterval <= 0) {
						lzmaOutput = null;
						return;
					}
					if (lzmaThrottleCounter >= lzmaThrottleInterval) {
						lzmaYield();
						lzmaThrottleCounter %= lzmaThrottleInterval;
					} else {
						lzmaThrottleCounter++;
					}
				}
				int posState = outPos & posMask;
				int nextPos;
				int distance;
				// A 0 at (state << 4) + posState is a literal and a 1 a match; the next bit, at
				// state + 192, tells a repeated distance from a new one.
				if (decodeBit((state << 4) + 0 + posState) != 0) {
					int length;
					if (decodeBit(state + 192) == 1) {
						// A 0 at state + 204 reuses rep0: either a single byte or, when the next
						// bit is 1, a full copy that falls through to the length decode with the
						// reps as they were.
						if (decodeBit(state + 204) == 0) {
							if (decodeBit((state << 4) + 240 + posState) == 0) {
								// short rep: a single byte from the last distance
								state = state < 7 ? 9 : 11;
								prevByte = lzmaOutput[outPos - rep0] & 0xff;
								lzmaOutput[outPos] = (byte) prevByte;
								outPos++;
								afterMatch = 1;
								// continue skips the shared tail at the loop's end, so the rep
								// distances stay unchanged.
								continue;
							}
						} else {
							// Bits at state + 216 and state + 228 pick rep1, rep2 or rep3; the
							// chosen one moves to rep0 and those ahead of it shift back one place.
							int repDistance;
							if (decodeBit(state + 216) == 0) {
								repDistance = rep1;
							} else {
								if (decodeBit(state + 228) == 0) {
									repDistance = rep2;
								} else {
									repDistance = rep3;
									rep3 = rep2;
								}
								rep2 = rep1;
							}
							rep1 = rep0;
							rep0 = repDistance;
						}
						// The chosen distance is then moved out of rep0 and the reps shifted
						// forward, so the shared tail puts it back in front: choosing rep1 from a,
						// b, c, d ends as b, a, c, d, and rep0 leaves a, b, c, d.
						length = decodeLength(1332, posState);
						state = state < 7 ? 8 : 11;
						distance = rep0;
						rep0 = rep1;
						rep1 = rep2;
						rep2 = rep3;
					} else {
						state = state < 7 ? 7 : 10;
						length = decodeLength(818, posState);
						// The slot tree is chosen by the length before the +2, capped at 3, so
						// lengths 2, 3, 4 and 5 or more use separate 64-entry trees starting at
						// 432.
						distance = decodeBitTree(((length < 4 ? length : 3) << 6) + 432, 6);
						if (distance >= 4) {
							// Slots 4 and up carry extra bits: slot 9 gives directBits 3 and base
							// (1 | 2) << 3 = 24, read with a reverse tree as 24 to 31. Slots 14
							// and up read directBits - 4 plain bits above 4 reverse-tree bits at
							// 802.
							int directBits = (distance >> 1) - 1;
							int base = (distance & 1 | 2) << directBits;
							if (distance < 14) {
								distance = decodeReverseBitTree(base + 688 - distance - 1, directBits) + base;
							} else {
								distance = (decodeDirectBits(directBits - 4) << 4) + base + decodeReverseBitTree(802, 4);
							}
						}
						// Kept one above the decoded value so that outPos - distance points
						// straight at the source byte.
						distance++;
					}
					length += 2;
					// Copies byte by byte, so a distance shorter than the length repeats freshly
					// written output; the copy stops early at outSize, and nextPos ends one past
					// the last byte written.
					while (true) {
						prevByte = lzmaOutput[outPos - distance] & 0xff;
						nextPos = outPos + 1;
						lzmaOutput[outPos] = (byte) prevByte;
						if (--length <= 0 || nextPos >= outSize) {
							break;
						}
						outPos = nextPos;
					}
					afterMatch = 1;
				} else {
					// The top lc bits of the previous byte and the low lp bits of the position
					// pick a 768-slot table: lc 3, lp 0 and a previous byte of 0xA5 give 5 * 768 +
					// 1846 = 5686.
					int probBase = (((prevByte & 0xff) >> 8 - literalContextBits) + ((outPos & literalPosMask) << literalContextBits)) * 768 + 1846;
					state = state < 4 ? 0 : state < 10 ? state - 3 : state - 6;
					if (afterMatch != 0) {
						prevByte = decodeMatchedLiteral(probBase, lzmaOutput[outPos - rep0]) & 0xff;
						afterMatch = 0;
					} else {
						prevByte = decodeLiteral(probBase) & 0xff;
					}
					nextPos = outPos + 1;
					lzmaOutput[outPos] = (byte) prevByte;
					// Shifts the reps so that the shared tail restores a, b, c, d: a literal
					// leaves the rep distances as they were.
					int savedRep2 = rep2;
					rep2 = rep3;
					distance = rep0;
					rep0 = rep1;
					rep1 = savedRep2;
				}
				outPos = nextPos;
				// Shared tail for literals and matches: distance goes in front of the old rep0,
				// rep1 and rep2. After a new match with reps a, b, c, d this gives the new
				// distance, a, b, c; the other branches shift first so they come out right.
				int savedRep1 = rep1;
				rep1 = rep0;
				rep0 = distance;
				rep3 = rep2;
				rep2 = savedRep1;
			}
		}
	}

	// header: 5 property bytes followed by the 4-byte little-endian unpacked size
	public static void lzmaDecompress(byte[] header, byte[] data) {
		int[] properties = new int[5];
		for (int n = 0; n < 5; n++) {
			properties[n] = header[n] & 0xff;
		}
		int outSize = 0;
		for (int n = 0; n < 4; n++) {
			outSize += (header[n + 5] & 0xff) << (n << 3);
		}
		// The property byte d splits into pb = d / 45, lp = (d % 45) / 9 and lc = d % 9: 93 gives
		// pb 2, lp 0 and lc 3.
		int posBits = properties[0] / 45;
		properties[0] %= 45;
		int literalPosBits = properties[0] / 9;
		int literalContextBits = properties[0] % 9;
		int probCount = (768 << literalContextBits + literalPosBits) + 1846;
		// The result stays in lzmaOutput for the caller to take; the probabilities and the input
		// reference are released once decoding ends.
		lzmaOutput = new byte[outSize];
		lzmaProbs = new short[probCount];
		lzmaDecode(probCount * 2, literalContextBits, literalPosBits, posBits, data, outSize);
		lzmaProbs = null;
		lzmaInput = null;
		gc();
	}

	private static void decompressStream(InputStream stream, int size) {
		// size counts the 13-byte header together with the compressed bytes after it.
		byte[] header = new byte[13];
		byte[] data = new byte[size - 13];
		readFully(stream, header, 0, 13);
		readFully(stream, data, 0, size - 13);
		lzmaDecompress(header, data);
	}

	public static void decompressBytes(byte[] packed) {
		byte[] header = new byte[13];
		byte[] data = new byte[packed.length - 13];
		System.arraycopy(packed, 0, header, 0, 13);
		System.arraycopy(packed, 13, data, 0, data.length);
		lzmaDecompress(header, data);
	}

	// ------------------------------------------------------------------------------------------------------------
	// mathematics

	static final int toFixed(int value) {
		// 8 fractional bits: 3 becomes 768.
		return value << 8;
	}

	static final int degreesToAngle(int degree) {
		// Integer division on 256 steps per turn: 45 degrees gives 32 and 100 gives 71.
		return (degree * 256) / 360;
	}

	static final int cos(int angle) {
		// cos(a) is sin(64 - a); a negative difference is wrapped by the mask in sin.
		return sin(ANGLE_90 - angle);
	}

	static int sin(int angle) {
		// Negative angles wrap through the mask too (-90 degrees is 270), so the sign is kept.
		int x = angle;
		x = (ANGLE_360 - 1) & x;

		// sinTable needs entries 0 to 64, since every quadrant folds onto the first: 160 gives
		// -sinTable[32] and 200 gives -sinTable[56].
		if (x <= ANGLE_90) {
			return sinTable[x];

		} else if (x < ANGLE_180) {
			return sinTable[ANGLE_180 - x];

		} else if (x <= ANGLE_270) {
			return -sinTable[x - ANGLE_180];

		} else {
			return -sinTable[ANGLE_360 - x];
		}
	}

	/**
	 * cos over sin in 8-bit fixed point, whatever scale sinTable uses; Integer.MAX_VALUE stands in
	 * where the sine is 0, leaving the bracket at 90 degrees open.
	 */
	static int cot(int angle) {
		int sinValue = sin(angle);
		if (sinValue == 0) {
			return Integer.MAX_VALUE;
		} else {
			return toFixed(cos(angle)) / sinValue;
		}
	}

	static final int abs(int value) {
		return Math.abs(value);
	}

	private static int findAngle(int from, int to, int ratio) {
		int angle;
		for (angle = from; angle < to; angle++) {
			// This scans for the angle whose tangent (the cotangent of 90 degrees less it) bracket
			// holds ratio. If none matches, it falls back to the axis bounding the searched quadrant, or to 0.
			if (cot(ANGLE_90 - angle) <= ratio && ratio < cot(ANGLE_90 - angle - 1)) {
				return angle;
			}
		}
		if (from != ANGLE_90 && to != ANGLE_90) {
			if (from != ANGLE_270 && to != ANGLE_270) {
				angle = 0;
			} else {
				angle = ANGLE_270;
			}
		} else {
			angle = ANGLE_90;
		}
		return angle;
	}

	/**
	 * Needs the sine table. y * 256 / x is the slope in 8-bit fixed point; the axes return fixed
	 * angles without a search, and y = 0 with x > 0 leaves 0.
	 */
	static int angleFromSlope(int x, int y) {
		int angle = 0;
		if (x > 0) {
			if (y > 0) {
				angle = findAngle(0, ANGLE_90, y * 256 / x);
			} else if (y != 0) {
				angle = findAngle(ANGLE_270, ANGLE_360, y * 256 / x);
			}
		} else if (x == 0) {
			if (y > 0) {
				angle = ANGLE_90;
			} else if (y != 0) {
				angle = ANGLE_270;
			}
		} else {
			angle = y > 0 ? findAngle(ANGLE_90, ANGLE_180, y * 256 / x)
					: y == 0 ? ANGLE_180 : findAngle(ANGLE_180, ANGLE_270, y * 256 / x);
		}
		return angle;
	}

	static int atan2(int x, int y) {
		if (atanTable == null) {
			// Built on the first call: entry i is the angle whose tangent is i / 256, covering
			// slopes 0 to 1, that is 0 to 32 angle steps.
			atanTable = new int[257];
			for (int i = 0; i < 257; ++i) {
				atanTable[i] = angleFromSlope(256, i);
			}
		}

		int ret = 0;
		// Each octant is reduced to a ratio of at most 1, keeping the index within 0 to 256, and
		// then mirrored: x 100, y 50 reads atanTable[128]; x -100, y 50 gives 128 -
		// atanTable[128].
		if (x == 0) {
			if (y > 0) {
				ret = GLLib.ANGLE_90;
			} else if (y != 0) {
				ret = GLLib.ANGLE_270;
			}
		} else if (x > 0) {
			if (y >= 0) {
				if (x >= y) {
					ret = atanTable[(y * 256) / x];
				} else {
					ret = GLLib.ANGLE_90 - atanTable[(x * 256) / y];
				}
			} else {
				if (x >= -y) {
					ret = ANGLE_360 - atanTable[((-y) * 256) / x];
				} else {
					ret = atanTable[(x * 256) / (-y)] + GLLib.ANGLE_270;
				}
			}
		} else {
			if (y >= 0) {
				if (-x >= y) {
					ret = GLLib.ANGLE_180 - atanTable[(y * 256) / (-x)];
				} else {
					ret = atanTable[((-x) * 256) / y] + GLLib.ANGLE_90;
				}
			} else {
				if (-x >= -y) {
					ret = atanTable[((-y) * 256) / (-x)] + GLLib.ANGLE_180;
				} else {
					ret = GLLib.ANGLE_270 - atanTable[((-x) * 256) / (-y)];
				}
			}
		}
		return ret;
	}

	// 8-bit fixed point division, rounded
	static int fixedDiv(int a, int b) {
		// Shifts a left by 9 (8 fraction bits plus one for rounding), divides, adds 1 and halves:
		// fixedDiv(256, 360) is (131072 / 360 + 1) >> 1 = 182, about 0.711.
		return (int) (((long) a << 8 << 1) / b + 1L) >> 1;
	}

	static final int max(int a, int b) {
		return Math.max(a, b);
	}

	static final int min(int a, int b) {
		return Math.min(a, b);
	}

	/**
	 * True only when every bit of flags is set: 0b1011 with 0b0011 is true, with 0b0110 false.
	 */
	static final boolean hasFlags(int value, int flags) {
		return (value & flags) == flags;
	}

	/**
	 * A negative id leaves that table null. sin, cos, cot and atan2 index sinTable, so this runs
	 * before any of them.
	 */
	static void initMath(String name, int sinTableId, int auxTableId) {
		packOpen(name);
		if (sinTableId >= 0) {
			sinTable = packReadIntArray(sinTableId);
		} else {
			sinTable = null;
		}
		if (auxTableId >= 0) {
			auxTable = packReadIntArray(auxTableId);
		} else {
			auxTable = null;
		}
		packClose();
	}

	// ------------------------------------------------------------------------------------------------------------
	// random

	static final void setRandomSeed(long seed) {
		if (random == null) {
			random = new Random(seed);
		} else {
			random.setSeed(seed);
		}
	}

	/**
	 * random stays null until setRandomSeed runs, which init does.
	 */
	static final int randomInt() {
		return random.nextInt();
	}

	/**
	 * Gives min up to but not including max when max > min, and max itself when they are equal:
	 * min 3, max 8 and a draw of 17 give 3 + 17 % 5 = 5.
	 */
	static int randomRange(int min, int max) {
		if (max != min) {
			int rand = random.nextInt();
			if (rand < 0) {
				rand *= -1;
			}
			max = min + rand % (max - min);
		}
		return max;
	}

	// ------------------------------------------------------------------------------------------------------------
	// streams

	static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
		// Loops because one read may return fewer bytes than asked; an exception ends the loop.
		// The requested length is returned and added to bytesRead either way.
		int remaining = length;
		while (remaining > 0) {
			try {
				int read = stream.read(buffer, offset, remaining);
				remaining -= read;
				offset += read;
				continue;
			} catch (Exception e) {
			}
			break;
		}
		bytesRead += length;
		return length;
	}

	static int readStreamByte(InputStream stream) throws IOException {
		// Only reads that return a byte (not -1 at end) count toward bytesRead.
		int value = stream.read();
		if (value >= 0) {
			bytesRead++;
		}
		return value;
	}

	static int readStreamShort(InputStream stream) throws IOException {
		return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8;
	}

	static int readStreamInt(InputStream stream) throws IOException {
		return readStreamByte(stream) & 0xff | (readStreamByte(stream) & 0xff) << 8
				| ((readStreamByte(stream) & 0xff) << 16 | (readStreamByte(stream) & 0xff) << 24);
	}

	// header byte: high nibble is the element size, bit 3 selects a 16-bit count
	static int[] readIntArray(InputStream stream) {
		// Header 0x18 means type 1 (signed 16-bit values) with a 16-bit count; 0x05 means type 0
		// (signed bytes) with an 8-bit count, and type 2 or above reads 32-bit values. A failure
		// midway returns a partly filled array; null comes only when it fails before the count is
		// known.
		int n = 0;
		int[] values = null;
		try {
			int header = readStreamByte(stream);
			int type = header >> 4;
			int count;
			if ((header & 8) != 0) {
				count = readStreamShort(stream);
			} else {
				count = readStreamByte(stream);
			}
			values = new int[count];
			if (type == 0) {
				for (; n < count; n++) {
					values[n] = (byte) readStreamByte(stream);
				}
			} else if (type == 1) {
				for (; n < count; n++) {
					values[n] = (short) readStreamShort(stream);
				}
			} else {
				for (; n < count; n++) {
					values[n] = readStreamInt(stream);
				}
			}
		} catch (Exception e) {
		}
		return values;
	}

	/**
	 * Same layout as readIntArray, except that any type above 0 reads 16-bit values.
	 */
	static short[] readShortArray(InputStream stream) {
		int n = 0;
		short[] values = null;
		try {
			int header = readStreamByte(stream);
			int type = header >> 4;
			int count;
			if ((header & 8) != 0) {
				count = readStreamShort(stream);
			} else {
				count = readStreamByte(stream);
			}
			values = new short[count];
			if (type == 0) {
				for (; n < count; n++) {
					values[n] = (byte) readStreamByte(stream);
				}
			} else {
				for (; n < count; n++) {
					values[n] = (short) readStreamShort(stream);
				}
			}
		} catch (Exception e) {
		}
		return values;
	}

	public InputStream createInputStream(byte[] data) {
		return new ByteArrayInputStream(data);
	}

	public InputStream getResourceAsStream(String name) {
		InputStream stream;
		try {
			// Asset paths carry no leading slash, so one is removed; a failed open returns null.
			if (name.charAt(0) == '/') {
				name = name.substring(1);
			}
			stream = context.getAssets().open(name);
		} catch (IOException e) {
			debugError("can't open " + name);
			stream = null;
		}
		return stream;
	}

	private static InputStream openResource(String name) {
		return instance.getResourceAsStream(name);
	}

	// ------------------------------------------------------------------------------------------------------------
	// pack files

	private static void readSubPackOffsets() {
		// The stream must sit at the offset table. With 10 resources and sub-packs starting at 0
		// and 6, sub-pack 0 reads 7 offsets and sub-pack 1 reads 5.
		int count;
		if (packSubPack == packSubPackCount - 1) {
			count = packResourceCount - packSubPackStart[packSubPack];
		} else {
			count = packSubPackStart[packSubPack + 1] - packSubPackStart[packSubPack];
		}
		packOffsets = new int[count + 1];
		for (int n = 0; n < count + 1; n++) {
			packOffsets[n] = packReadInt();
		}
	}

	/**
	 * Same header parsing as packOpen, on a supplied stream named "extra"; a backward seek or a
	 * sub-pack change reopens by that name through the assets.
	 */
	static void openPackStream(InputStream stream) {
		packClose();
		packName = "extra";
		packStream = stream;
		packResourceCount = (short) packReadShort();
		packSubPackCount = (short) packReadShort();
		packSubPackStart = new short[packSubPackCount];
		for (int n = 0; n < packSubPackCount; n++) {
			packSubPackStart[n] = (short) packReadShort();
		}
		packSubPack = 0;
		readSubPackOffsets();
	}

	static void openPackFromBytes(byte[] data) {
		openPackStream(instance.createInputStream(data));
	}

	/**
	 * Does nothing when this name is already current, even if its stream was closed; packSeek
	 * reopens such a stream. Otherwise it reads the resource count, the sub-pack count, each
	 * sub-pack's first index and then sub-pack 0's offset table, in that order.
	 */
	static void packOpen(String name) {
		if (GLLib.packName == null || name.compareTo(GLLib.packName) != 0) {
			packClose();
			GLLib.packName = name;
			packStream = openResource(GLLib.packName);
			packResourceCount = (short) packReadShort();
			packSubPackCount = (short) packReadShort();
			packSubPackStart = new short[packSubPackCount];
			for (int n = 0; n < packSubPackCount; n++) {
				packSubPackStart[n] = (short) packReadShort();
			}
			packSubPack = 0;
			readSubPackOffsets();
		}
	}

	/**
	 * packName and packSubPack are kept so that a later packSeek can reopen the same file;
	 * packPosition returns to 0 to match a fresh stream.
	 */
	static void packClose() {
		if (packStream != null) {
			try {
				packStream.close();
			} catch (Exception e) {
			}
			packStream = null;
		}
		packPosition = 0;
		gc();
	}

	/**
	 * Returns 0 when the read throws and -1 at end of stream; packPosition advances either way.
	 */
	static int packReadByte() {
		int value = 0;
		try {
			value = packStream.read();
		} catch (Exception e) {
		}
		packPosition++;
		return value;
	}

	static int packReadShort() {
		return packReadByte() & 0xff | (packReadByte() & 0xff) << 8;
	}

	static int packReadInt() {
		return packReadByte() & 0xff | (packReadByte() & 0xff) << 8 | ((packReadByte() & 0xff) << 16 | (packReadByte() & 0xff) << 24);
	}

	/**
	 * Like readFully, but packPosition moves by the full requested length.
	 */
	static int packRead(byte[] buffer, int offset, int length) {
		int remaining = length;
		while (remaining > 0) {
			try {
				int read = packStream.read(buffer, offset, remaining);
				remaining -= read;
				offset += read;
				continue;
			} catch (Exception e) {
			}
			break;
		}
		packPosition += length;
		return length;
	}

	// positions the pack stream on a resource and returns its data size
	static int packSeek(int index) {
		int subPack;
		// Walks down to the last sub-pack whose start is not above index: starts 0 and 6 with
		// index 7 give sub-pack 1 and local index 1.
		for (subPack = packSubPackCount - 1; subPack >= 0 && packSubPackStart[subPack] > index; subPack--) {
		}
		if (packSubPack != subPack) {
			if (GLLib.packName.compareTo("extra") == 0) {
			}
			packSubPack = subPack;
			// Sub-pack 0 is reopened through packOpen with the name cleared, forcing its header to
			// be read again; later sub-packs are files named packName.n that begin directly with
			// their offset table.
			packClose();
			if (packSubPack == 0) {
				String name = GLLib.packName;
				GLLib.packName = null;
				packOpen(name);
			} else {
				packStream = openResource(GLLib.packName + "." + packSubPack);
				readSubPackOffsets();
			}
		} else if (packStream == null) {
			if (packSubPack == 0) {
				String name = GLLib.packName;
				GLLib.packName = null;
				packOpen(name);
			} else {
				packStream = openResource(GLLib.packName + "." + packSubPack);
			}
		}
		int local = index - packSubPackStart[packSubPack];
		// Offsets count from the start of the file, since packPosition includes the header bytes
		// read when it was opened.
		int offset = packOffsets[local];
		int size = packOffsets[local + 1] - packOffsets[local];
		packSkipTo(offset);
		packCompressed = false;
		if (size > 0) {
			// The first stored byte gives the compression: 127 or more marks LZMA data with type
			// value - 127. The returned size leaves that byte out.
			packCompressionType = packReadByte() & 0xff;
			if (packCompressionType >= 127) {
				packCompressionType -= 127;
				packCompressed = true;
			}
			size--;
		}
		return size;
	}

	static byte[] packReadData(int index) {
		return packLoadData(index, true);
	}

	/**
	 * A compressed resource is unpacked and taken from lzmaOutput, which is cleared for the next
	 * decode; if decoding throws, null is returned. With decompress false, compressed bytes come
	 * back as stored.
	 */
	static byte[] packLoadData(int index, boolean decompress) {
		byte[] data = null;
		int size = packSeek(index);
		if (packCompressed && decompress) {
			try {
				decompressStream(packStream, size);
				packPosition = size + packPosition;
				data = lzmaOutput;
				lzmaOutput = null;
			} catch (Exception e) {
			}
		} else {
			data = new byte[size];
			packRead(data, 0, data.length);
		}
		return data;
	}

	static void packSkipTo(int offset) {
		// Going backwards reopens the file and skips the whole offset from 0, because packClose
		// reset packPosition; going forwards skips only the difference.
		if (packPosition != offset) {
			if (packPosition > offset) {
				packClose();
				if (packSubPack == 0) {
					packStream = openResource(packName);
				} else {
					packStream = openResource(packName + "." + packSubPack);
				}
			} else {
				offset -= packPosition;
			}
			packSkip(offset);
		}
	}

	static void packSkip(int count) {
		// Skips by reading into a shared 256-byte scratch buffer, so packPosition stays in step
		// with the stream.
		if (count != 0) {
			if (skipBuffer == null) {
				skipBuffer = new byte[256];
			}
			for (; count > 256; count -= 256) {
				packRead(skipBuffer, 0, 256);
			}
			if (count > 0) {
				packRead(skipBuffer, 0, count);
			}
		}
	}

	static int[] packReadIntArray(int index) {
		// The first seek only learns packCompressed; compressed data is fetched by packReadData,
		// which seeks again and reopens because the type byte was already passed. Uncompressed
		// arrays are parsed straight from the stream, then bytesRead is added to packPosition.
		packSeek(index);
		bytesRead = 0;
		int[] values;
		if (packCompressed) {
			byte[] data = packReadData(index);
			values = readIntArray(new ByteArrayInputStream(data));
		} else {
			values = readIntArray(packStream);
			packPosition += bytesRead;
		}
		return values;
	}

	static short[] packReadShortArray(int index) {
		packSeek(index);
		bytesRead = 0;
		short[] values;
		if (packCompressed) {
			byte[] data = packReadData(index);
			values = readShortArray(new ByteArrayInputStream(data));
		} else {
			values = readShortArray(packStream);
			packPosition += bytesRead;
		}
		return values;
	}

	// ------------------------------------------------------------------------------------------------------------
	// texts

	private static int readTextData(InputStream stream) {
		// A count, then count end offsets (entry 0 stays 0), then the text bytes. Returns the
		// bytes consumed: count 3 with 20 text bytes gives 20 + (4 << 2) = 36, which
		// loadTextMerged adds to packPosition.
		try {
			textCount = readStreamInt(stream);
			textOffsets = new int[textCount + 1];
			for (int n = 1; n < textCount + 1; n++) {
				textOffsets[n] = readStreamInt(stream);
			}
			textData = new byte[textOffsets[textCount]];
			readFully(stream, textData, 0, textData.length);
		} catch (Exception e) {
		}
		return textData.length + (textCount + 1 << 2);
	}

	static void loadText(String fileName, int index) {
		// unloadText clears textStrings first, so cacheText's getString calls read the freshly
		// loaded raw data.
		unloadText();
		packOpen(fileName);
		packSeek(index);
		if (packCompressed) {
			byte[] data = packReadData(index);
			readTextData(new ByteArrayInputStream(data));
		} else {
			readTextData(packStream);
		}
		packClose();
		cacheText();
	}

	// loads two text resources and joins them into one table
	static void loadTextMerged(String fileName, int firstIndex, int secondIndex) {
		unloadText();
		packOpen(fileName);
		packSeek(firstIndex);
		if (packCompressed) {
			readTextData(new ByteArrayInputStream(packReadData(firstIndex)));
		} else {
			packPosition += readTextData(packStream);
		}
		int firstCount = GLLib.textCount;
		int[] firstOffsets = textOffsets;
		byte[] firstData = textData;
		unloadText();
		packSeek(secondIndex);
		if (packCompressed) {
			readTextData(new ByteArrayInputStream(packReadData(secondIndex)));
		} else {
			packPosition += readTextData(packStream);
		}
		int secondCount = GLLib.textCount;
		int[] secondOffsets = textOffsets;
		byte[] secondData = textData;
		// Moves the second table's offsets past the first's bytes: first {0, 4, 10} and second {0,
		// 3, 7} give {0, 13, 17}, merged as {0, 4, 10, 13, 17}.
		for (int n = 1; n < secondCount + 1; n++) {
			secondOffsets[n] += firstOffsets[firstCount];
		}
		unloadText();
		packClose();
		GLLib.textCount = firstCount + secondCount;
		textOffsets = new int[GLLib.textCount + 1];
		System.arraycopy(firstOffsets, 0, textOffsets, 0, firstOffsets.length);
		System.arraycopy(secondOffsets, 1, textOffsets, firstOffsets.length, secondOffsets.length - 1);
		textData = new byte[textOffsets[GLLib.textCount]];
		System.arraycopy(firstData, 0, textData, 0, firstData.length);
		System.arraycopy(secondData, 0, textData, firstData.length, secondData.length);
		cacheText();
	}

	static void unloadText() {
		if (textStrings != null) {
			for (int n = 0; n < textCount; n++) {
				textStrings[n] = null;
			}
			textStrings = null;
		}
		textOffsets = null;
		textData = null;
		textCount = 0;
	}

	static void cacheText() {
		// Decodes while textStrings is still null, so getString reads the raw data; only after the
		// loop is the array installed and the raw bytes dropped. Empty entries stay null.
		String[] strings = new String[textCount];
		for (int n = 0; n < textCount; n++) {
			strings[n] = getString(n);
		}
		textStrings = strings;
		textOffsets = null;
		textData = null;
		gc();
	}

	/**
	 * An empty entry, or an index that throws, gives null.
	 */
	static final String getStringFromData(int index) {
		String text = null;
		try {
			int length = textOffsets[index + 1] - textOffsets[index];
			if (length != 0) {
				text = decodeString(textData, textOffsets[index], length, textEncoding);
			}
		} catch (Exception e) {
		}
		return text;
	}

	static String getString(int index) {
		// After cacheText the index must be below textCount.
		return textStrings != null ? textStrings[index] : getStringFromData(index);
	}

	// ------------------------------------------------------------------------------------------------------------
	// record store

	static int saveRecord(String name, byte[] data) {
		return writeRecord(name, data, 0, data.length);
	}

	/**
	 * Each store holds a single record, id 1, overwritten by later saves. Returns 0 on success, 1
	 * on ProtocolException and 2 on any other exception, closing the store in every case.
	 */
	private static int writeRecord(String name, byte[] data, int offset, int length) {
		int result = 1;
		try {
			// keeps the checked catch below valid
			if (false) {
				throw (ProtocolException) null;
			}
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, offset, length);
			} else {
				recordStore.addRecord(data, offset, length);
			}
			return 0;
		} catch (ProtocolException e) {
			return result;
		} catch (Exception e) {
			return 2;
		} finally {
			closeRecordStore();
		}
	}

	public static int deleteRecord(String name) {
		// Returns 4 when the store was deleted, 5 on ResourceException and 6 on any other
		// exception.
		int result = 5;
		try {
			RecordStore.deleteStore(name);
			result = 4;
		} catch (ResourceException e) {
		} catch (Exception e) {
			result = 6;
		}
		return result;
	}

	static byte[] loadRecord(String name) {
		return readRecord(name);
	}

	private static void openRecordStore(String name) {
		// Errors are swallowed here; the callers' own catch blocks report the failure when
		// recordStore is then unusable.
		try {
			recordStore = RecordStore.open(name, true);
		} catch (Exception e) {
		}
	}

	private static void closeRecordStore() {
		if (recordStore != null) {
			try {
				recordStore.close();
			} catch (StateException e) {
			}
			recordStore = null;
		}
	}

	private static byte[] readRecord(String name) {
		// Returns the first record's bytes, or null when the store is empty or access fails.
		byte[] data = null;
		try {
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0) {
				data = recordStore.getRecord(1);
			}
		} catch (Exception e) {
			debugLog("ERROR! Failed reading from RMS: " + e);
		}
		closeRecordStore();
		return data;
	}

	// ------------------------------------------------------------------------------------------------------------
	// images and platform

	static final Image createRGBImage(int[] pixels, int width, int height, boolean withAlpha) {
		return Image.fromPixels(pixels, width, height, withAlpha);
	}

	public static final Image createImage(byte[] data, int offset, int length) {
		return Image.fromBytes(data, offset, length);
	}

	public static final Image loadImage(String name) {
		Image image = null;
		try {
			image = Image.fromAsset(name);
		} catch (Exception e) {
		}
		return image;
	}

	static final boolean platformRequest(String url) {
		// Opens the URL with an ACTION_VIEW intent; false is returned whether or not an activity
		// started.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(intent);
		} catch (Exception e) {
			debugLog("PlatformRequest.Failed with url " + url + " with exception " + e.getMessage());
		}
		return false;
	}

	static void debugLog(String message) {
	}

	static void debugError(String message) {
	}

	public static final void setVibrate(boolean enabled) {
	}

	// the paint of the screen's Graphics, which Font measures text with
	public Paint getPaint() {
		return graphics != null ? graphics.getPaint() : null;
	}

	static final long getTime() {
		return SystemClock.elapsedRealtime();
	}

	static final void gc() {
		System.gc();
	}

	// ------------------------------------------------------------------------------------------------------------
	// keys

	protected static byte getKeyIndex(int keyCode) {
		// keyMap is checked first, then keyMapAlt; an unknown code, or maps not yet created, give
		// 0.
		Integer code = new Integer(keyCode);
		byte key;
		if (keyMap == null) {
			key = 0;
		} else {
			Integer mapped = (Integer) keyMap.get(code);
			if (mapped != null) {
				key = mapped.byteValue();
			} else {
				Integer mappedAlt = (Integer) keyMapAlt.get(code);
				key = mappedAlt != null ? mappedAlt.byteValue() : (byte) 0;
			}
		}
		return key;
	}

	/**
	 * isKeyDown accepts any positive state and isKeyPressed only the value 1; both report false
	 * while keys are disabled.
	 */
	public static boolean isKeyDown(int key) {
		return keysEnabled && keyStates[key] > 0;
	}

	public static boolean isKeyPressed(int key) {
		return keysEnabled ? keyStates[key] == 1 : false;
	}

	static final void setKeysEnabled(boolean enabled) {
		GLLib.keysEnabled = enabled;
	}

	/**
	 * Both maps turn platform key codes into keyStates indices between 1 and 24; keyMap is
	 * consulted first.
	 */
	protected static void initKeyMap() {
		createKeyMaps();
		keyMap.put(new Integer(7), new Integer(6));
		keyMap.put(new Integer(8), new Integer(7));
		keyMap.put(new Integer(9), new Integer(1));
		keyMap.put(new Integer(10), new Integer(9));
		keyMap.put(new Integer(11), new Integer(3));
		keyMap.put(new Integer(12), new Integer(5));
		keyMap.put(new Integer(13), new Integer(4));
		keyMap.put(new Integer(14), new Integer(13));
		keyMap.put(new Integer(15), new Integer(2));
		keyMap.put(new Integer(16), new Integer(15));
		keyMap.put(new Integer(18), new Integer(17));
		keyMap.put(new Integer(17), new Integer(16));
		keyMap.put(new Integer(1), new Integer(18));
		keyMap.put(new Integer(2), new Integer(19));
		keyMap.put(new Integer(-8), new Integer(24));
		keyMapAlt.put(new Integer(23), new Integer(5));
		keyMapAlt.put(new Integer(19), new Integer(1));
		keyMapAlt.put(new Integer(20), new Integer(2));
		keyMapAlt.put(new Integer(21), new Integer(3));
		keyMapAlt.put(new Integer(22), new Integer(4));
	}

	public static void createKeyMaps() {
		keyMapAlt = new Hashtable();
		keyMap = new Hashtable();
	}

	public static void clearKeyQueue() {
		// Marks every slot empty with -1 and resets the size; does nothing before initKeyQueue
		// allocates the arrays.
		if (keyQueueStates != null && keyQueueCodes != null) {
			for (int i = 0; i < keyQueueStates.length; i++) {
				keyQueueStates[i] = -1;
				keyQueueCodes[i] = -1;
			}
			keyQueueSize = 0;
		}
	}

	public void initKeyQueue() {
		keyQueueCodes = new byte[10];
		keyQueueStates = new byte[10];
		keyQueueSize = 0;
		clearKeyQueue();
	}

	public static void clearKeys() {
		if (keyStates != null && previousKeyStates != null) {
			for (int index = 0; index < 25; ++index) {
				keyStates[index] = 0;
				previousKeyStates[index] = 0;
			}
		}
	}

	public static int getPressedKey() {
		// Scans from index 24 down, so when several keys hold state 1 the highest index wins; -1
		// when none does or keys are disabled.
		if (keysEnabled) {
			for (int index = 25; --index >= 0;) {
				if (keyStates[index] == 1)
					return index;
			}
		}
		return -1;
	}

	static byte[] getKeyStates() {
		return !keysEnabled ? null : keyStates;
	}

	// ------------------------------------------------------------------------------------------------------------
	// pointer

	protected static void resetPointerEvents() {
		// Drops the one-frame press and release events but keeps the position while the pointer is
		// held.
		if (!pointerDown) {
			pointerX = -1;
			pointerY = -1;
		}
		pointerReleasedX = -1;
		pointerReleasedY = -1;
		pointerPressedX = -1;
		pointerPressedY = -1;
	}

	public static void resetPointer() {
		pointerX = -1;
		pointerY = -1;
		pointerDown = false;
		pointerReleasedX = -1;
		pointerReleasedY = -1;
		pointerPressedX = -1;
		pointerPressedY = -1;
	}

	static boolean isPointerReleased() {
		return pointerReleasedX != -1 && pointerReleasedY != -1;
	}

	static boolean isPointerDown() {
		return pointerX != -1 && pointerY != -1;
	}

	static boolean isPointerPressed() {
		return pointerPressedX != -1 && pointerPressedY != -1;
	}

	static final int getPointerPressedX() {
		return pointerPressedX;
	}

	static final int getPointerPressedY() {
		return pointerPressedY;
	}

	static final int getPointerReleasedX() {
		return pointerReleasedX;
	}

	static final int getPointerReleasedY() {
		return pointerReleasedY;
	}

	static final int getPointerX() {
		return pointerX;
	}

	static final int getPointerY() {
		return pointerY;
	}

	// Touches arrive on the UI thread while a frame runs: they wait here (action, x, y) for the
	// next frame's start, so that the frame's end does not clear one that its update never saw.
	private static final int[] touchQueue = new int[3 * 16];
	private static int touchQueueSize = 0;

	protected void pointerPressed(int x, int y) {
		queueTouch(0, x, y);
	}

	protected void pointerReleased(int x, int y) {
		queueTouch(1, x, y);
	}

	protected void pointerDragged(int x, int y) {
		queueTouch(2, x, y);
	}

	private static void queueTouch(int action, int x, int y) {
		synchronized (touchQueue) {
			// a move after a move only moves the point
			if (action == 2 && touchQueueSize > 0 && touchQueue[touchQueueSize - 3] == 2) {
				touchQueueSize -= 3;
			}
			// At most 16 events fit; later ones are dropped until applyTouches drains the queue,
			// and replacing a trailing move keeps a long drag from filling it.
			if (touchQueueSize < touchQueue.length) {
				touchQueue[touchQueueSize++] = action;
				touchQueue[touchQueueSize++] = x;
				touchQueue[touchQueueSize++] = y;
			}
		}
	}

	/** At a frame's start: applies the queued touches, each press and each release in a frame of its own. */
	static void applyTouches() {
		synchronized (touchQueue) {
			int i = 0;
			for (boolean pressOrRelease = false; i < touchQueueSize; i += 3) {
				int action = touchQueue[i], x = touchQueue[i + 1], y = touchQueue[i + 2];
				// A second press or release ends this frame's batch and stays queued: move, press,
				// move, release applies the first three now and the release next frame.
				if (action != 2 && pressOrRelease) {
					break;
				}
				pressOrRelease |= action != 2;
				pointerX = action == 1 ? -1 : x;
				pointerY = action == 1 ? -1 : y;
				if (action == 1) {
					pointerReleasedX = x;
					pointerReleasedY = y;
					pointerPressedX = -1;
					pointerPressedY = -1;
				} else if (action == 0 && !pointerDown) {
					pointerPressedX = x;
					pointerPressedY = y;
				}
				pointerDown = action != 1;
			}
			// Moves the events not yet applied to the front of the queue.
			System.arraycopy(touchQueue, i, touchQueue, 0, touchQueueSize - i);
			touchQueueSize -= i;
		}
	}

	// ------------------------------------------------------------------------------------------------------------
	// initialisation

	protected void init() {
		// Runs once: the constructor set initState to -1 and this sets it to 0. The key arrays
		// have to exist before clearKeys, isKeyDown or getPressedKey use them.
		if (initState < 0) {
			screenWidth = 480;
			screenHeight = 320;
			keyStates = new byte[25];
			previousKeyStates = new byte[25];
			initKeyQueue();
			resetPointer();
			setRandomSeed(getTime());
			initState = 0;
			RecordStore.initRootPath();
		}
	}
}
