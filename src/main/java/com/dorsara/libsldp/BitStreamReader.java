/*
 * Reads bits most-significant first from a byte array, keeping a byte position and a bit offset
 * within that byte as shared state. Each read method first asks canRead whether the requested bits
 * end within length bytes, throws BitStreamReaderException if not, and then moves the position
 * through advance. readByte and readBits join bits that span two bytes using the two mask tables,
 * and readExpGolomb and readSignedExpGolomb decode Exp-Golomb codes on top of them. All calls
 * share one position, so values must be read in the order they appear in the stream.
 */
package com.dorsara.libsldp;

class BitStreamReader {
    /**
     * lowBitMasks[k] keeps the bits from offset k to the end of a byte, and highBitMasks[k] keeps
     * the top k bits; for example, highBitMasks[3] is 224, binary 11100000.
     */
    static final int[] lowBitMasks = {255, 127, 63, 31, 15, 7, 3, 1};
    static final int[] highBitMasks = {0, 128, 192, 224, 240, 248, 252, 254, 255};

    byte[] data;
    int length;

    int bytePos = 0;    // current byte
    int bitPos = 0;     // current bit in current byte. 0 is the highest bit.

    /** Consume byte as unsigned 8 bit
     */
    static int toUnsigned(byte b) {return b & 0xff; }

    BitStreamReader(byte[] inData, int dataLength) {
        data = inData;
        length = dataLength;
    }

    int readByte() throws BitStreamReaderException {
        if (!canRead(8)) {
            throw new BitStreamReaderException();
        }
        int res = toUnsigned(data[bytePos]);
        if (bitPos != 0) {
            // With a bit offset, say 3, this joins the low 5 bits of this byte, shifted up 3, with
            // the top 3 bits of the next byte; canRead(8) has already ensured that next byte
            // exists, and bitPos stays unchanged.
            res = ((res & lowBitMasks[bitPos]) << bitPos) +
                    ((toUnsigned(data[bytePos + 1]) & highBitMasks[bitPos]) >> (8 - bitPos));
            ++bytePos;
        }
        else {
            ++bytePos;
        }

        return res;
    }

    /***
     * Advance BitStreamReader pointer by specified bit number
     * @param bitsToAdvance Number of bits to advance
     */
    void advance(int bitsToAdvance) {
        // Nothing here checks bounds, so callers check canRead first; for example, bytePos 0,
        // bitPos 6 plus 5 bits gives bitPos 11, which folds to bytePos 1, bitPos 3.
        bytePos += bitsToAdvance / 8;
        bitPos += bitsToAdvance % 8;
        bytePos += bitPos / 8;
        bitPos %= 8;

    }

    // returns bit value: 0 or 1
    int readBit() throws BitStreamReaderException {
        if (!canRead(1)) {
            throw new BitStreamReaderException();
        }

        int res = ((toUnsigned(data[bytePos]) >> (7 - bitPos)) & 1);
        advance(1);
        return res;
    }

    /**
     * Counts of zero or less are refused, and a read may end exactly at length only when it
     * finishes on a byte boundary.
     */
    boolean canRead(int bitsNum) {
        if (bitsNum <= 0) {
            return false;
        }

        int newBytePos = bytePos + (bitsNum / 8);
        int newBitPos = bitPos + (bitsNum % 8);

        newBytePos += newBitPos / 8;
        newBitPos %= 8;
        if (newBytePos <= length) {
            return (newBytePos < length) || (newBitPos == 0);
        }
        else {
            return false;
        }
    }

    /**
     * Counts at most 32 leading zeros, and 32 throws; n zeros then a one are followed by n suffix
     * bits, and the result is 2^n - 1 + suffix, so 00101 gives n 2, suffix 1, result 4.
     */
    int readExpGolomb() throws BitStreamReaderException {
        int numZeroBits = 0;
        int bit = readBit();

        // read leading zero bits
        while (bit == 0 && numZeroBits <= 31) {
            ++numZeroBits;
            bit = readBit();
        }

        if (bit != 0 && numZeroBits <= 31) {
            int l = numZeroBits;

            // read following l bits
            int res = 0;

            // Whole bytes are taken first, each shifted above the bits still to come, and readBits
            // takes the remaining 1 to 7 bits.
            while (l >= 8) {
                res += readByte() << (l - 8);
                l -=8;
            }
            if (l > 0) {
                res += readBits(l);
            }

            res += (1 << numZeroBits) - 1;
            return res;

        }
        else {
            throw new BitStreamReaderException();
        }
    }

    /**
     * Handles l from 1 to 8, because highBitMasks is indexed by l and has 9 entries.
     */
    int readBits(int l) throws BitStreamReaderException{
        if (!canRead(l)) {
            throw new BitStreamReaderException();
        }

        int res;
        int firstByte = toUnsigned(data[bytePos]);
        if (bitPos != 0) {
            if (l > 8 - bitPos) {
                int nextByteBits = l - (8 - bitPos);

                // For example, with bitPos 6 and l 4, the low 2 bits of this byte are shifted up 2
                // and joined with the top 2 bits of the next byte.
                res = (( firstByte & lowBitMasks[bitPos]) << (nextByteBits)) +
                        ((toUnsigned(data[bytePos + 1]) & highBitMasks[nextByteBits]) >> (8 - nextByteBits));
                advance(l);
            }
            else {
                // The bits fit in this byte; with bitPos 2 and l 3, the masks keep offsets 2 to 4,
                // and the shift by 3 brings them down.
                res = (firstByte & lowBitMasks[bitPos] & highBitMasks[bitPos + l]) >> (8 - bitPos - l);
                advance(l);

            }
        }
        else {
            res = ((firstByte & highBitMasks[l]) >> (8 - l));
            advance(l);

        }
        return res;
    }

    // read signed Exp Golomb
    int readSignedExpGolomb() throws BitStreamReaderException {
        // Odd codes map to positives and even codes to negatives: 1 gives 1, 2 gives -1, 3 gives
        // 2, 4 gives -2.
        int ev = readExpGolomb();
        if (ev == 0) {
            return 0;
        }
        int exp = ev / 2;
        if ((ev & 1) == 0) {
            return -exp;
        } else {
            return exp + 1;
        }
    }

    /**
     * The bounds check makes a skip past the end, or of zero bits, throw instead of moving the
     * position.
     */
    void skipBits(int i) throws BitStreamReaderException {
        if (!canRead(i)) {
            throw new BitStreamReaderException();
        }
        advance(i);
    }

    static class BitStreamReaderException extends Exception {}
}
