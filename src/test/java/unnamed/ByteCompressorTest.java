package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/** ByteCompressor unpacks the gzip data that the server sends, as java.util.zip reads it. */
public class ByteCompressorTest {
    private long bits;
    private int count;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Writes a value's bits, lowest first, as deflate writes numbers. */
    private void bits(int value, int n) {
        bits |= (value & 0xFFFFFFFFL) << count;
        for (count += n; count >= 8; count -= 8) {
            out.write((int) bits);
            bits >>>= 8;
        }
    }

    /** Writes a Huffman code, highest bit first, as deflate writes codes. */
    private void code(int code, int n) {
        for (int i = n - 1; i >= 0; i--) {
            bits(code >> i & 1, 1);
        }
    }

    @Test
    public void aRepeatedCodeLengthMayRunFromTheLiteralsIntoTheDistances() throws Exception {
        byte[] data = "aaaa".getBytes("US-ASCII");
        out.write(new byte[] {0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 0xff});
        // one dynamic block: literals 'a' (length 1), end (2) and match length 3 (2); distances 0..3 (2 each)
        bits(1, 1);
        bits(2, 2);
        bits(258 - 257, 5);
        bits(4 - 1, 5);
        bits(18 - 4, 4);
        int[] order = {2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2}; // 16, 17, 18, 0, 8, ... 2, 14, 1
        for (int i = 0; i < order.length; i++) {
            bits(order[i], 3);
        }
        // code length codes: 1 = 00, 2 = 01, 16 = 10, 18 = 11
        code(3, 2);
        bits(97 - 11, 7); // 'a' - 1 zeros
        code(0, 2); // 'a': 1
        code(3, 2);
        bits(138 - 11, 7);
        code(3, 2);
        bits(20 - 11, 7); // up to the end code
        code(1, 2); // end: 2
        code(2, 2);
        bits(5 - 3, 2); // the previous length 5 times: match length 3, then the four distances
        code(0, 1); // 'a'
        code(3, 2); // length 3
        code(0, 2); // distance 1
        code(2, 2); // end
        bits(0, (8 - count) % 8); // to the byte
        CRC32 crc = new CRC32();
        crc.update(data);
        bits((int) crc.getValue(), 32);
        bits(data.length, 32);
        byte[] gzip = out.toByteArray();

        ByteArrayOutputStream read = new ByteArrayOutputStream();
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip));
        for (int b; (b = in.read()) >= 0;) {
            read.write(b);
        }
        assertArrayEquals(data, read.toByteArray());
        assertArrayEquals(data, ByteCompressor.decompress(gzip));
    }
}
