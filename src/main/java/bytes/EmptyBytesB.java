/*
 * Same shape as EmptyBytesA: a ByteData subclass with ByteDecoder-decoded empty-string defaults.
 */
package bytes;

final class EmptyBytesB extends ByteData {

    EmptyBytesB(final byte[] data) {
        super(data);
    }

    @Override
    protected final byte[] defaultBytes() {
        return ByteDecoder.decode("");
    }
}
