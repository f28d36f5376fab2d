package com.paypal.retail.emv.tlv;

import com.paypal.retail.emv.BEREncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A value that contains a tag, length, and value or in other words a tagged value.
 */
public class TaggedValue {
    private TlvTag tag;
    private int rawTagValue;
    private int totalLength;
    private byte[] value;
    private Object resolvedValue;

    // Used when reading from a buffer of sequentially encoded data.
    public TaggedValue(byte[] buffer, int offset) {
        parse(buffer, offset);
    }

    // For creating a tagged value that points to the same underlying space.
    // This is called when a tag value can be interpreted as more than one tag.
    public TaggedValue(TlvTag tag, TaggedValue source) {
        // The value array is shared with source, not copied, so a change to its bytes shows in
        // both. The bytes are identical, so totalLength carries over unchanged.
        this.tag = tag;
        this.rawTagValue = source.rawTagValue;
        this.value = source.value;
        this.totalLength = source.totalLength;
    }

    // For creating new TLVs.
    public TaggedValue(TlvTag tag, byte[] value) {
        // value must not be null. totalLength is the header plus the value: a two-byte tag, a
        // one-byte length and 6 value bytes give 9.
        this.tag = tag;
        this.rawTagValue = tag.getNumber();
        this.value = value;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        BEREncodingUtils.writeTag(outputStream, rawTagValue);
        BEREncodingUtils.writeLength(outputStream, value.length);

        totalLength = value.length + outputStream.size();
    }

    /**
     * Reads one complete TLV at offset. Tag, length and value must all fit inside buffer, and at
     * least 2 bytes must remain from offset.
     */
    private void parse(byte[] buffer, int offset) {
        int tagLengthMinimum = 2;

        // Minimum TLV length is 2: a one-byte tag and a zero length.
        if (buffer.length - offset < tagLengthMinimum)
            throw new IllegalArgumentException("Malformed TLV packet.");

        rawTagValue = 0;
        int nextTagIndex = offset;

        // Read the tag value.  Intentionally allow this to raise out of bounds exceptions.
        // We could explicitly check for every value in case it spans multiple bytes.
        BEREncodingUtils.EncodedTag tagInfo = BEREncodingUtils.readTag(buffer, nextTagIndex);

        nextTagIndex += tagInfo.length;
        rawTagValue = tagInfo.value;

        tag = TlvTag.valueOf(rawTagValue);

        // There must still be room for the length.
        if (nextTagIndex >= buffer.length)
            throw new IllegalArgumentException("Malformed TLV packet.");

        // Now read the length.
        BEREncodingUtils.EncodedLength lenInfo = BEREncodingUtils.readLength(buffer, nextTagIndex);
        nextTagIndex += lenInfo.lengthOfEncoding;

        // Rejects a declared length that runs past the end of the buffer before anything is
        // copied.
        if (nextTagIndex + lenInfo.length > buffer.length) {
            throw new IllegalArgumentException("Malformed TLV packet.");
        }

        value = new byte[lenInfo.length];
        // Header plus value, so the caller can step to the next TLV. For example, tag 0x9f02,
        // length 6 and 6 value bytes make 9.
        totalLength = nextTagIndex - offset + lenInfo.length;

        System.arraycopy(buffer, nextTagIndex, value, 0, lenInfo.length);
    }

    public String getTagString() {
        return Integer.toHexString(rawTagValue);
    }

    /**
     * The result is cached only for the text, Binary2, Tlv, Dol and Numeric formats. Binary1 and
     * BinaryVariableLength are worked out on every call.
     */
    public Object resolve() {
        // Already resolved!
        if (resolvedValue != null)
            return resolvedValue;

        switch (tag.getValueFormat()) {
            case Alpha:
            case AlphaNumeric:
            case AlphaWithSpace:
                try {
                    resolvedValue = new String(value, "US-ASCII");
                    return resolvedValue;
                } catch (UnsupportedEncodingException ignored) {
                    throw new RuntimeException("The world has ended, US-ASCII is no longer supported.");
                }
            case Binary1:
                // Needs at least one value byte. The mask keeps the result in 0..255, so 0x80
                // gives 128, not -128.
                return value[0] & 0xff;

            case Binary2:
                // Run the two bytes into an integer.
                int cMSB = value[0] & 0xff;
                int cLSB = value[1] & 0xff;
                // Only the first two bytes are read, big-endian. For example, 0x01 0x02 gives 258.
                int cValue = (cMSB << 8) + cLSB;

                resolvedValue = cValue;
                return cValue;
            case BinaryVariableLength:
                // Returns the internal array itself. Changing it alters this TLV and any alias
                // that shares the same array.
                return value;
            case Tlv:
                // Parses the value as nested TLVs. A value shorter than 2 bytes throws.
                resolvedValue = new TaggedValueCollection(value);
                return resolvedValue;
            case Dol:
                resolvedValue = new DataObjectList(value);
                return resolvedValue;
            case Numeric:
                resolvedValue = BEREncodingUtils.hex(value);
                return resolvedValue;
            case CompressedNumeric:
                throw new RuntimeException();
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T resolveToType() {
        // The cast is unchecked. A wrong T fails with ClassCastException where the caller assigns
        // the result, not here.
        return (T) resolve();
    }

    public TlvTag getTag() {
        return tag;
    }

    public int getRawTagValue() {
        return rawTagValue;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public byte[] getValue() {
        return value;
    }
}
