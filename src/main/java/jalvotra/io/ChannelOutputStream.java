/*
 * Adapts a WritableByteChannel to the OutputStream API, wrapping each byte or byte range in a
 * ByteBuffer and handing it to the channel.
 */
package jalvotra.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class ChannelOutputStream extends OutputStream {

    WritableByteChannel wbc;

    public ChannelOutputStream(WritableByteChannel wbc) {
        this.wbc = wbc;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(b, off, len);
        // A channel may write fewer bytes than remain, or none at all, so writing repeats until
        // the buffer is empty.
        while (bb.hasRemaining()) {
            wbc.write(bb);
        }
    }
}
