/*
 * Stand-in for the maker's record reader, which can't be had: what a scan of a molecule file
 * leaves open, to be closed.
 */
package beldetia.marvin.io;

import java.io.Closeable;
import java.io.IOException;

public class MRecordReader implements Closeable {

    private final Closeable source;

    public MRecordReader(Closeable source) {
        this.source = source;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
