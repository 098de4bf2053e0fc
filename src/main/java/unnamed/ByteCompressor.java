/*
 * Expands a gzip stream held in a byte array into its uncompressed bytes, entirely in memory.
 * decompress checks and skips the gzip header, sizes the output from the trailer, then decodes
 * deflate blocks one by one: stored blocks are copied directly, while fixed and dynamic blocks
 * build Huffman trees with buildHuffmanTree and pass them to inflateCodes. Every helper reads and
 * advances the same static input cursor and bit buffer and writes through the shared output
 * cursor, so one decompression must finish before another starts.
 */
package unnamed;

import java.io.IOException;

public final class ByteCompressor {
  
    /**
     * Input bytes, and the index of the next byte not yet loaded into the bit buffer.
     */
    private static byte[] input;
    private static int inputPos;

    /**
     * bitBuffer holds the byte currently being consumed; bitCount is how many of its low bits are
     * already used, with 0 meaning the next read loads a fresh byte.
     */
    private static int bitBuffer;
    private static int bitCount;

    /**
     * Sized from the trailer; outPos is both the write position and the base that back-references
     * count from.
     */
    private static byte[] output;
    private static int outPos;

    /**
     * Deflate length and distance tables, indexed by the length symbol minus 257 or by the
     * distance symbol; codeLengthOrder is the order in which code-length code lengths appear in a
     * dynamic block header.
     */
    private static byte[] lengthExtraBits;
    private static short[] lengthBase;
    private static byte[] distExtraBits;
    private static short[] distBase;
    private static byte[] codeLengthOrder;

    
    /**
     * Returns a new array of the size stated in the trailer and throws IOException on a bad magic,
     * method, size or block type; input that ends early throws ArrayIndexOutOfBoundsException from
     * the byte reads.
     */
    public static byte[] decompress(byte[] gziped) throws IOException {
        try {
            input = gziped;

            // gzip header
            if (readBits(16) != 0x8B1F || readBits(8) != 8) {
                throw new IOException("Invalid GZIP format");
            }

            int flags = readBits(8);
            // Skips the four-byte modification time and the two one-byte fields after the flags;
            // every read so far was whole bytes, so the bit reader is still byte-aligned.
            inputPos += 6;

            // skip extra data
            if ((flags & 0x04) != 0) {
                inputPos += readBits(16);
            }

            // skip filename
            if ((flags & 0x08) != 0) {
                while (input[inputPos++] != 0);
            }

            // skip comment
            if ((flags & 0x10) != 0) {
                while (input[inputPos++] != 0);
            }

            // skip CRC16
            if ((flags & 0x02) != 0) {
                inputPos += 2;
            }

            int savedPos = inputPos;
            // The last four bytes hold the uncompressed size, little-endian; two 16-bit reads
            // assemble it, and a value of 2^31 or more turns negative and is rejected below.
            inputPos = input.length - 4;
            int originalSize = readBits(16) | (readBits(16) << 16);
            // deflate expands each input byte to at most 1032 output bytes
            if (originalSize < 0 || (long) originalSize > (long) input.length * 1032L) {
                throw new IOException("Invalid GZIP size");
            }
            output = new byte[originalSize];
            inputPos = savedPos;

            lengthExtraBits = new byte[]{
                0, 0, 0, 0, 0, 0, 0, 0,
                1, 1, 1, 1, 2, 2, 2, 2,
                3, 3, 3, 3, 4, 4, 4, 4,
                5, 5, 5, 5, 0, 99, 99
            };

            lengthBase = new short[]{
                3, 4, 5, 6, 7, 8, 9, 10,
                11, 13, 15, 17, 19, 23, 27, 31,
                35, 43, 51, 59, 67, 83, 99, 115,
                131, 163, 195, 227, 258, 0, 0
            };

            distExtraBits = new byte[]{
                0, 0, 0, 0, 1, 1, 2, 2,
                3, 3, 4, 4, 5, 5, 6, 6,
                7, 7, 8, 8, 9, 9, 10, 10,
                11, 11, 12, 12, 13, 13
            };

            distBase = new short[]{
                1, 2, 3, 4, 5, 7, 9, 13,
                17, 25, 33, 49, 65, 97, 129, 193,
                257, 385, 513, 769, 1025, 1537, 2049, 3073,
                4097, 6145, 8193, 12289, 16385, 24577
            };

            codeLengthOrder = new byte[]{
                16, 17, 18, 0, 8, 7, 9, 6,
                10, 5, 11, 4, 12, 3, 13, 2,
                14, 1, 15
            };

            int blockType;
            int lastBlock = 0;

            // Each block starts with a final-block bit, then a two-bit type, both read least
            // significant bit first.
            do {
                lastBlock = readBits(1);
                blockType = readBits(2);

                if (blockType == 0) {
                    storedBlock();
                } else if (blockType == 1) {
                    fixedBlock();
                } else if (blockType == 2) {
                    dynamicBlock();
                } else {
                    throw new IOException("Invalid GZIP block");
                }
            } while (lastBlock == 0);

            return output;
        } finally {
            // Clears all static state, even after an exception, so the next call starts at byte 0
            // with an empty bit buffer and the large arrays can be collected.
            outPos = 0;
            bitCount = 0;
            bitBuffer = 0;
            inputPos = 0;

            codeLengthOrder = null;
            distExtraBits = null;
            lengthExtraBits = null;
            output = null;
            input = null;
            distBase = null;
            lengthBase = null;
        }
    }

    /**
     * Dropping the unused bits of the current byte aligns to the next byte boundary before the
     * 16-bit length; the complement that follows is read only to skip it.
     */
    private static void storedBlock() {
        bitCount = 0;
        int len = readBits(16);
        readBits(16); // one's complement of the length
        System.arraycopy(input, inputPos, output, outPos, len);
        inputPos += len;
        outPos += len;
    }

    /**
     * Fixed codes: literal/length symbols 0-143 use 8 bits, 144-255 use 9, 256-279 use 7 and
     * 280-287 use 8; all 32 distance symbols use 5 bits.
     */
    private static void fixedBlock() {

        byte[] fixedLengths = new byte[288];

        for (int i = 0; i < 144; i++) {
            fixedLengths[i] = 8;
        }
        for (int i = 144; i < 256; i++) {
            fixedLengths[i] = 9;
        }
        for (int i = 256; i < 280; i++) {
            fixedLengths[i] = 7;
        }
        for (int i = 280; i < 288; i++) {
            fixedLengths[i] = 8;
        }

        int[] literalTree = buildHuffmanTree(fixedLengths, 287);

        byte[] distLengths = new byte[32];
        for (int i = 0; i < distLengths.length; i++) {
            distLengths[i] = 5;
        }

        inflateCodes(literalTree, buildHuffmanTree(distLengths, 31));
    }

    private static void dynamicBlock() {

        // Header counts: literal/length codes (257-288), distance codes (1-32) and code-length
        // codes (4-19).
        int hlit = readBits(5) + 257;

        int hdist = readBits(5) + 1;

        int hclen = readBits(4) + 4;

        byte[] clLengths = new byte[19];

        // Positions past hclen in codeLengthOrder keep length 0, so those code-length symbols get
        // no code.
        for (int i = 0; i < hclen; i++) {
            clLengths[codeLengthOrder[i]] = (byte) readBits(3);
        }

        int[] clTree = buildHuffmanTree(clLengths, 18);
        // the literal/length and distance code lengths are one sequence: a repeat may run across both
        byte[] codeLengths = readCodeLengths(clTree, hlit + hdist);
        byte[] litLengths = new byte[hlit];
        byte[] distLengths = new byte[hdist];
        System.arraycopy(codeLengths, 0, litLengths, 0, hlit);
        System.arraycopy(codeLengths, hlit, distLengths, 0, hdist);

        inflateCodes(buildHuffmanTree(litLengths, hlit - 1), buildHuffmanTree(distLengths, hdist - 1));
    }

    /**
     * Decodes symbols until end-of-block (256). Symbols below 256 are literal bytes; those above
     * 256 index the length tables. For example, 266 gives index 9, base 13 plus one extra bit, so
     * a length of 13 or 14, and a distance symbol follows.
     */
    private static void inflateCodes(int[] literalTree, int[] distanceTree) {

        int sym;
        int length;
        int dist;

        while ((sym = decodeSymbol(literalTree)) != 256) {

            if (sym > 256) {
                sym -= 257;

                length = lengthBase[sym];
                byte extra = lengthExtraBits[sym];
                // readBits loads a byte even for a zero count at a byte boundary, so zero extra
                // bits must not be read.
                if (extra > 0) {
                    length += readBits(extra);
                }

                sym = decodeSymbol(distanceTree);
                dist = distBase[sym];
                extra = distExtraBits[sym];
                if (extra > 0) {
                    dist += readBits(extra);
                }

                // Copying byte by byte lets the source overlap the bytes being written: distance 1
                // with length 5 repeats the last byte five times.
                sym = outPos - dist;
                for (int i = 0; i < length; i++) {
                    output[outPos++] = output[sym + i];
                }
            } else {
                output[outPos++] = (byte) sym;
            }
        }
    }

    /**
     * Returns count bits, least significant first. Example: with bitCount 5 and count 6, the three
     * unused high bits of the current byte become bits 0-2, the next byte is loaded shifted left
     * by 3, and bitCount becomes 11 & 7 = 3.
     */
    private static int readBits(int count) {

        int result = (bitCount == 0) ? (bitBuffer = input[inputPos++] & 255) : (bitBuffer >> bitCount);

        for (int i = 8 - bitCount; i < count; i += 8) {
            result |= ((bitBuffer = input[inputPos++] & 255) << i);
        }

        bitCount = (bitCount + count) & 7;
        return result & ((1 << count) - 1);
    }

    /**
     * Walks the tree one input bit at a time: bit 0 follows the child index in the node's upper 16
     * bits and bit 1 the index in its lower 16 bits, until a leaf is reached, whose sign bit is
     * set and whose low 16 bits hold the symbol.
     */
    private static int decodeSymbol(int[] tree) {

        int v = tree[0];
        while (v >= 0) {
            if (bitCount == 0) {
                bitBuffer = input[inputPos++] & 255;
            }
            v = (bitBuffer & (1 << bitCount)) == 0 ? tree[v >> 16] : tree[v & 65535];
            bitCount = (bitCount + 1) & 7;
        }

        return v & 65535;
    }

    /**
     * Builds the canonical Huffman code for symbols 0..max from their code lengths (0 means
     * unused) as a flat array. Node 0 is the root, and a child index of 0 means the child does not
     * exist yet, which works because the root is never a child.
     */
    private static int[] buildHuffmanTree(byte[] bits, int max) {
        int[] code = new int[17];

        for (int i = 0; i < bits.length; i++) {
            code[bits[i]]++;
        }

        int sum = 0;
        code[0] = 0;
        int[] next = new int[17];
        // next[len] is the first code of each length. Example: lengths B=1, A=2, C=3, D=3 give
        // counts 1, 1, 2, so next[1]=0, next[2]=2, next[3]=6, and the codes are B=0, A=10, C=110,
        // D=111.
        for (int i = 1; i <= 16; i++) {
            next[i] = sum = ((sum + code[i - 1]) << 1);
        }

        int[] tree = new int[(max << 1) + 16];
        int index = 1;
        for (int i = 0; i <= max; i++) {
            byte len = bits[i];
            if (len != 0) {
                int v = 0;
                int key = next[len]++;
                // Codes are inserted from their most significant bit, the order in which
                // decodeSymbol reads them from the stream.
                for (int j = len - 1; j >= 0; j--) {
                    if ((key & (1 << j)) == 0) {
                        sum = tree[v] >> 16;
                        if (sum == 0) {
                            tree[v] |= (index << 16);
                            v = index++;
                        } else {
                            v = sum;
                        }
                    } else {
                        sum = tree[v] & 65535;
                        if (sum == 0) {
                            tree[v] |= index;
                            v = index++;
                        } else {
                            v = sum;
                        }
                    }
                }
                // The sign bit makes a leaf negative, which ends decodeSymbol's loop.
                tree[v] = i | (1 << 31);
            }
        }

        return tree;
    }
    
    /**
     * Decodes count code lengths with the code-length tree: 0-15 are lengths, 16 repeats the
     * previous length 3-6 times, 17 writes 3-10 zeros and 18 writes 11-138 zeros.
     */
    private static byte[] readCodeLengths(int[] clTree, int count) {
        byte[] codeLengths = new byte[count];

        int i = 0;
        int sym;
        int len = 0;

        while (i < count) {
            if ((sym = decodeSymbol(clTree)) >= 16) {
                int repeat;
                if (sym == 16) {
                    repeat = 3 + readBits(2);
                    sym = len;
                } else if (sym == 17) {
                    repeat = 3 + readBits(3);
                    sym = 0;
                } else {
                    repeat = 11 + readBits(7);
                    sym = 0;
                }
                while (repeat-- > 0) {
                    codeLengths[i++] = (byte) sym;
                }
            } else if (sym != 0) {
                codeLengths[i++] = (byte) sym;
            } else {
                // The array starts zeroed, so a zero length only advances the index.
                i++;
            }
            // previous code length, repeated by code 16
            len = sym;
        }

        return codeLengths;
    }
}
