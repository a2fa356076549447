/*
 * Adapts a ReadableByteChannel to a byte-at-a-time InputStream through a 4096-byte buffer, which
 * is refilled only after every buffered byte has been returned.
 */
package jalvotra.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class ChannelInputStream extends InputStream {

    ReadableByteChannel rbc;
    ByteBuffer bb = ByteBuffer.allocate(4096);
    int avl = 0;
    int offset = 0;

    public ChannelInputStream(ReadableByteChannel rbc) {
        this.rbc = rbc;
        // Marks position 0, so each reset in read makes the refill write from the start of the
        // array, where offset begins reading.
        bb.mark();
    }

    @Override
    public int read() throws IOException {
        if (avl == 0) {
            bb.reset();
            // the channel reports end of stream as -1; keep the count non-negative
            avl = Math.max(rbc.read(bb), 0);
            offset = 0;
        }
        // Treats a read of zero bytes as end of stream as well.
        if (avl == 0) {
            return -1;
        }
        --avl;
        return bb.array()[offset++] & 0xFF;
    }

    @Override
    public int available() {
        return avl;
    }

    @Override
    public void close() throws IOException {
        rbc.close();
    }
}
