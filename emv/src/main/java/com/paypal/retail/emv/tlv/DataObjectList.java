package com.paypal.retail.emv.tlv;

import com.paypal.retail.emv.BEREncodingUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A Data Object list is a sequence of tag/length pairs without values.  This is just used
 * for communicating to the card telling it what data to return to the reader in its
 * subsequent response message.
 */
/*
 A data object list is a concatenation of entries, not separated by any delimiter or padding.
 Each entry contains information to build one command data field data object <Tag,Len>.

 The Simple-TLV format of data objects used by the terminal is:
 <Tag,Len,Val>
 where
 ¬ Tag uniquely identifies a data element within an application
 ¬ Len indicates the number of bytes for the Val (length expected)
 ¬ Val specifies a data value, or a set of data objects in Constructed-TLV format
 */
public class DataObjectList {
    private List<TaggedLength> tags = new ArrayList<TaggedLength>();

    public DataObjectList() {
    }

    /**
     * Parses back-to-back tag/length entries with no value bytes between them. A buffer under 2
     * bytes, including an empty one, is rejected before any entry is read.
     */
    public DataObjectList(byte[] data) {
        if (data.length < 2)
            throw new IllegalArgumentException("Malformed DOL.");

        int nextTagIndex = 0;

        while (nextTagIndex < data.length) {
            // Each entry consumes only its tag and length bytes. A truncated last entry throws
            // from TaggedLength rather than being skipped.
            TaggedLength tv = new TaggedLength(data, nextTagIndex);

            // Scoot up the byte array by the bytes used for the tag and length.
            nextTagIndex += tv.getTotalLength();

            tags.add(tv);
        }
    }

    /**
     * Matches by tag number, and the first match wins. Every unknown tag reports UnknownTag's
     * number, so an unknown tag cannot be found by its raw number here.
     */
    public TaggedLength getTag(int tagNumber) {
        if (tags == null)
            return null;

        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).getTag().getNumber() == tagNumber) {
                return tags.get(i);
            }
        }

        // Nope, not found.
        return null;
    }

    public TaggedLength getTag(TlvTag tag) {
        return getTag(tag.getNumber());
    }

    public void add(TlvTag tag, int length) {
        tags.add(new TaggedLength(tag, length));
    }

    /**
     * Writes rawTagValue rather than the enum's number, so an unknown tag read from a card is
     * written back with its own number.
     */
    public byte[] getBytes() {
        ByteArrayOutputStream dolOutput = new ByteArrayOutputStream();

        for (int i = 0; i < tags.size(); i++) {
            BEREncodingUtils.writeTag(dolOutput, tags.get(i).getRawTagValue());
            BEREncodingUtils.writeLength(dolOutput, tags.get(i).getLength());
        }

        return dolOutput.toByteArray();
    }
}
