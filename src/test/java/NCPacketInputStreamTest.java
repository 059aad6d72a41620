/*
 * Checks that the packet input stream strips each 16-byte packet header and passes on only the
 * payloads, joined in order. It checks this both for a bulk read into one buffer and for
 * byte-by-byte reads, and expects -1 once the framed bytes run out. The packets helper builds that
 * framed input, and ProfileTest reuses it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class NCPacketInputStreamTest {

    /** Frames each payload behind a 16-byte header: 8 bytes, the little-endian length, 4 bytes. */
    static byte[] packets(String... payloads)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String payload : payloads) {
            byte[] body = payload.getBytes(StandardCharsets.UTF_8);
            byte[] header = new byte[16];
            // The non-length header bytes are 0x7F rather than zero, so any header byte that
            // leaked into the output would break the comparison.
            Arrays.fill(header, (byte) 0x7F);
            for (int i = 0; i < 4; i++)
                header[8 + i] = (byte) (body.length >>> (8 * i));
            out.writeBytes(header);
            out.writeBytes(body);
        }
        return out.toByteArray();
    }

    @Test
    public void stripsHeadersAcrossPacketsAndEndsWithMinusOne() throws Exception
    {
        String big = "x".repeat(300) + "\n";
        byte[] framed = packets("first\n", big, "last");
        byte[] expected = ("first\n" + big + "last").getBytes(StandardCharsets.UTF_8);

        InputStream bulk = new NCPacketInputStream(new ByteArrayInputStream(framed));
        byte[] buffer = new byte[4096];
        // One read is expected to return all 311 payload bytes (6 + 301 + 4), so the stream has to
        // cross packet boundaries within a single call.
        int count = bulk.read(buffer);
        assertArrayEquals(expected, Arrays.copyOf(buffer, count));
        assertEquals(-1, bulk.read(buffer));

        InputStream single = new NCPacketInputStream(new ByteArrayInputStream(framed));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int c = single.read(); c >= 0; c = single.read())
            bytes.write(c);
        assertArrayEquals(expected, bytes.toByteArray());
        assertEquals(-1, single.read());
    }
}
