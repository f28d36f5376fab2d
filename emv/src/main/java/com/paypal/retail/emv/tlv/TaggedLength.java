package com.paypal.retail.emv.tlv;

import com.paypal.retail.emv.BEREncodingUtils;

import java.io.ByteArrayOutputStream;

/**
 * Used in the build-up of data object list structures.
 * Is required to translate our enum of known tags into a structure that could be used on an actual card.
 * This will encode the tag and the expected length of the returned data.
 */
public class TaggedLength{
    private TlvTag tag;
    private int length;
    private int totalLength;
    private int rawTagValue;

    /**
     * The header size comes from encoding it. For example, the two-byte tag 0x9f02 with a one-byte
     * length of 6 gives a totalLength of 3.
     */
    public TaggedLength(TlvTag tag, int length){
        this.tag = tag;
        this.length = length;
        rawTagValue = tag.getNumber();
        totalLength = getBytes().length;
    }

    /**
     * Reads one tag/length entry at offset and needs at least 2 bytes from there. totalLength
     * records the bytes consumed so the caller can step to the next entry.
     */
    public TaggedLength(byte[] data, int offset) {
        int tagLengthMinimum = 2;

        // Minimum DOL entry length is 2: a one-byte tag and a one-byte length.
        if (data.length - offset < tagLengthMinimum)
            throw new IllegalArgumentException("Malformed DOL packet.");

        rawTagValue = 0;
        int nextTagIndex = offset;

        // Read the tag value.  Intentionally allow this to raise out of bounds exceptions.
        // We could explicitly check for every value in case it spans multiple bytes.
        BEREncodingUtils.EncodedTag tagInfo = BEREncodingUtils.readTag(data, nextTagIndex);

        nextTagIndex += tagInfo.length;
        rawTagValue = tagInfo.value;

        // Unrecognised numbers become UnknownTag, while rawTagValue keeps the number actually
        // read.
        tag = TlvTag.valueOf(rawTagValue);

        // There must still be room for the length.
        if (nextTagIndex >= data.length)
            throw new IllegalArgumentException("Malformed TLV packet.");

        // Now read the length.
        BEREncodingUtils.EncodedLength lenInfo = BEREncodingUtils.readLength(data, nextTagIndex);
        nextTagIndex += lenInfo.lengthOfEncoding;
        length = lenInfo.length;

        totalLength = nextTagIndex - offset;
    }

    /**
     * Encodes from rawTagValue and length, not from the tag field.
     */
    public byte[] getBytes(){
        ByteArrayOutputStream lenStream = new ByteArrayOutputStream();

        BEREncodingUtils.writeTag(lenStream, rawTagValue);
        BEREncodingUtils.writeLength(lenStream, length);

        return lenStream.toByteArray();
    }

    public TlvTag getTag() {
        return tag;
    }

    public void setTag(TlvTag tag) {
        this.tag = tag;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * This is only the tag and length bytes, because a DOL entry carries no value.
     */
    public int getTotalLength() {
        return totalLength;
    }

    public int getRawTagValue() {
        return rawTagValue;
    }
}
