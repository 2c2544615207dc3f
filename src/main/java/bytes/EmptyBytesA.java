/*
 * ByteData subclass whose default bytes come from ByteDecoder decoding an empty string.
 */
package bytes;

final class EmptyBytesA extends ByteData {

    EmptyBytesA(final byte[] data) {
        super(data);
    }

    @Override
    protected final byte[] defaultBytes() {
        return ByteDecoder.decode("");
    }
}
