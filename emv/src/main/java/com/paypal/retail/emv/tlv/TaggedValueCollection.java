package com.paypal.retail.emv.tlv;

import com.paypal.retail.emv.BEREncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TaggedValueCollection {
    protected List<TaggedValue> tlvs;

    public TaggedValueCollection() {
        tlvs = new ArrayList<TaggedValue>();
    }

    // Used to parse a stream of data received from a card.
    public TaggedValueCollection(byte[] buffer) {
        // Empty or shorter than 2 bytes throws IllegalArgumentException.
        parse(buffer);
    }

    // You can manually construct your own collection as well.
    public void add(TaggedValue tv) {
        tlvs.add(tv);
    }

    public void add(TlvTag tag, byte[] value) {
        tlvs.add(new TaggedValue(tag, value));
    }

    protected void parse(byte[] buffer) {
        // Starts a fresh list, so parsing never appends to earlier entries.
        tlvs = new ArrayList<TaggedValue>();
        int tagLengthMinimum = 2;

        // Minimum TLV length is 2: a one-byte tag and a zero length.
        if (buffer.length < tagLengthMinimum)
            throw new IllegalArgumentException("Malformed TLV packet.");

        int nextOffset = 0;

        // We'll keep looking for TLVs as long as there's data.
        while (nextOffset < buffer.length) {
            TaggedValue tv = new TaggedValue(buffer, nextOffset);

            // For a known number, this is the declaration-ordered list of every tag sharing it.
            // For an unknown number, it holds only UnknownTag.
            List<TlvTag> tags = TlvTag.valuesOf(tv.getTag().getNumber());

            // We may need to enumerate more than one identifier for the same tag value.
            // For example, DfNameAscii can also be DfNameRaw.
            for (int i = 0; i < tags.size(); i++) {
                // Aliases are added before the parsed entry and share its value array. So for
                // 0x84, the DfNameRaw entry sits ahead of DfNameAscii.
                if(tags.get(i) != tv.getTag())
                    tlvs.add(new TaggedValue(tags.get(i), tv));
            }

            // Scoot up the byte array by the bytes used for the tag, length and value.
            nextOffset += tv.getTotalLength();

            tlvs.add(tv);
        }
    }

    /**
     * Returns the first entry with that number, which for a shared number is an alias. Unknown
     * tags all carry UnknownTag's number.
     */
    public TaggedValue getTag(int tagNumber) {
        if (tlvs == null)
            return null;

        for (int i = 0; i < tlvs.size(); i++) {
            if (tlvs.get(i).getTag().getNumber() == tagNumber)
                return tlvs.get(i);
        }

        // Nope, not found.
        return null;
    }

    /**
     * Compares enum identity, so an exact tag is found even when others share its number.
     */
    public TaggedValue getTag(TlvTag tag) {
        if (tlvs == null)
            return null;

        for (int i = 0; i < tlvs.size(); i++) {
            if (tlvs.get(i).getTag() == tag)
                return tlvs.get(i);
        }

        // Nope, not found.
        return null;
    }

    /**
     * null means the tag is absent. It is also returned when resolve gives null.
     */
    public Object getTagValue(TlvTag tag) {
        final TaggedValue tagObject = getTag(tag);

        if(tagObject == null)
            return null;

        return tagObject.resolve();
    }

    /**
     * The cast is unchecked, so a wrong T fails at the caller's assignment.
     */
    public <T> T getTypedValue(TlvTag tag){
        final TaggedValue tagObject = getTag(tag);

        if(tagObject == null)
            return null;

        return tagObject.resolveToType();
    }

    /**
     * This is the live list, so changes to it change this collection.
     */
    public List<TaggedValue> getTlvs() {
        return tlvs;
    }

    @Override
    public String toString() {
        if (tlvs == null)
            return "Empty TLV Collection";

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < tlvs.size(); i++) {
            TaggedValue t = tlvs.get(i);
            TlvTag tag = t.getTag();

            // Tag we know about?
            if(tag != null){
                sb.append(tag.name()).append(" (0x").append(t.getTagString()).append(") = ");

                Object v = t.resolve();

                if (v == null) {
                    sb.append("<null>");
                } else if (v instanceof byte[]){
                    sb.append(BEREncodingUtils.hex((byte[])v));
                }
                else {
                    sb.append(v.toString());
                }
            }
            else{
                sb.append("Unknown tag (").append(t.getTagString()).append(')');
                sb.append(" = ").append(BEREncodingUtils.hex(t.getValue()));
            }

            sb.append('\n');
        }

        return sb.toString();
    }

    public byte[] getBytes() throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Write out each TLV according to their stored type.
        for (int i = 0; i < tlvs.size(); i++) {
            TaggedValue tagValue = tlvs.get(i);

            byte[] tagBytes = tagValue.getValue();

            // An alias shares its number and value array with the entry after it, which is written.
            if (i + 1 < tlvs.size() && tlvs.get(i + 1).getValue() == tagBytes
                    && tlvs.get(i + 1).getRawTagValue() == tagValue.getRawTagValue())
                continue;

            // Uses the raw number, so unknown tags keep their original number on output.
            BEREncodingUtils.writeTag(outputStream, tagValue.getRawTagValue());
            BEREncodingUtils.writeLength(outputStream, tagBytes != null ? tagBytes.length : 0);

            outputStream.write(tagBytes);
        }

        // Return the byte array.
        return outputStream.toByteArray();
    }
}
