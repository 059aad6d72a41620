import java.io.IOException;
import java.io.InputStream;

/**
 * filters wrapping an InputStream that strips away the
 * messy netcat packet headers.
 */
public class NCPacketInputStream extends InputStream {


    /**
     * The source must be positioned at the start of a packet header; no echoed text may precede
     * it.
     */
    public NCPacketInputStream(InputStream source)
    {
        fSource = source;
    }

    public int read() throws IOException
    {
        // A zero count means the previous packet is used up, so 16-byte headers are consumed
        // until one announces a payload.
        while (fPayloadRemaining == 0) {
            if (readHeader() < 0)
                return -1;
        }
        fPayloadRemaining--;
        return fSource.read();
    }

    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int numRead = 0;
        while (numRead < len)
        {
            if (fPayloadRemaining == 0) {
                if (readHeader() < 0) {
                    if (numRead > 0)
                        break;
                    return -1;
                }
            }
            // Never read past the current packet, or bytes of the next header would leak into the
            // payload.
            int count = fPayloadRemaining < len - numRead ? fPayloadRemaining : len - numRead;
            int result = fSource.read(b, numRead + off, count);
            if (result >= 0) {
                numRead += result;
                fPayloadRemaining -= result;
            }
            else if (numRead <= 0) {
                return -1;
            }
            else
                break;
        }
        return numRead;
    }

    private int readHeader() throws IOException
    {
        // The header is 16 bytes: 8 skipped, a 4-byte length, then 4 more skipped.
        if (fSource.skip(8) < 8)
            return -1;
        fPayloadRemaining = 0;
        // payload length is stored as a little-endian 32-bit value
        for (int i = 0; i < 4; i++) {
            int c = fSource.read();
            if (c < 0)
                return c;
            // Each byte enters at the top and earlier bytes shift down, so after four reads the
            // first byte is lowest; bytes 10 00 00 00 give 16.
            fPayloadRemaining = (fPayloadRemaining >>> 8) | ((c & 0xFF) << 24);
        }
        if (fSource.skip(4) < 4)
            return -1;
        // Any non-negative value means success; callers test only for a negative result.
        return 0x10;
    }

    private int fPayloadRemaining = 0;
    private InputStream fSource;
}
