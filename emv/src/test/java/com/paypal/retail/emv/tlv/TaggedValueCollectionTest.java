/*
 * Tests TaggedValueCollection and DataObjectList against raw hex. Unknown tags are kept with their
 * own number and written back, a DOL is read into tag/length pairs and built from them, and
 * truncated or overlong data is rejected. Round trips through getBytes check that parsing and then
 * writing returns the input byte for byte.
 */
package com.paypal.retail.emv.tlv;

import org.junit.Test;

import static com.paypal.retail.emv.BEREncodingUtils.hex;
import static com.paypal.retail.emv.BEREncodingUtils.hexToBytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

public class TaggedValueCollectionTest {

    @Test
    public void keepsAnUnknownTagWithItsOwnNumber() throws Exception {
        // The input holds two TLVs: 9f0a, length 02, value 0001; and 5f2d, length 02, the ASCII
        // letters "en".
        TaggedValueCollection tlvs = new TaggedValueCollection(hexToBytes("9f0a020001" + "5f2d02656e"));

        assertArrayEquals(hexToBytes("0001"), (byte[]) tlvs.getTagValue(TlvTag.UnknownTag));
        // The unknown tag is filed under UnknownTag, so a lookup by its raw number 0x9f0a finds
        // nothing. getRawTagValue keeps 0x9f0a so that getBytes can write the tag back unchanged.
        assertEquals(0x9f0a, tlvs.getTag(TlvTag.UnknownTag).getRawTagValue());
        assertNull(tlvs.getTag(0x9f0a));
        assertEquals("en", tlvs.getTagValue(TlvTag.LanguagePreference));
        assertEquals("UnknownTag (0x9f0a) = 0001\nLanguagePreference (0x5f2d) = en\n", tlvs.toString());
        assertEquals("9f0a020001" + "5f2d02656e", hex(tlvs.getBytes()));
    }

    @Test
    public void writesASharedTagOnce() throws Exception {
        // Tag 84 is read under DfNameRaw and, as ApduTest shows, under DfNameAscii too. getBytes
        // must still emit it only once, so the output equals the input.
        TaggedValueCollection tlvs = new TaggedValueCollection(hexToBytes("8407a0000000031010" + "9f6b03123456"));

        assertArrayEquals(hexToBytes("a0000000031010"), (byte[]) tlvs.getTagValue(TlvTag.DfNameRaw));
        assertEquals("8407a0000000031010" + "9f6b03123456", hex(tlvs.getBytes()));
    }

    @Test
    public void readsADataObjectListFromAPdol() {
        // The 9f38 value is 0c (12) bytes long: four 3-byte entries, namely 9f66 04, 9f02 06, 5f2a
        // 02 and 9f1a 02. A DOL entry has a tag and a length but no value.
        TaggedValueCollection fci = new TaggedValueCollection(hexToBytes("9f380c" + "9f6604" + "9f0206" + "5f2a02" + "9f1a02"));
        DataObjectList pdol = fci.getTypedValue(TlvTag.ProcessingDataObjectList);

        assertEquals(4, pdol.getTag(TlvTag.TerminalTransactionQualifiers).getLength());
        assertEquals(6, pdol.getTag(0x9f02).getLength());
        assertEquals(2, pdol.getTag(TlvTag.TerminalCountryCode).getLength());
        // A tag the list does not name gives null.
        assertNull(pdol.getTag(TlvTag.UnpredictableNumber));
        // getBytes writes only the list body, without the surrounding 9f38 and its length.
        assertEquals("9f6604" + "9f0206" + "5f2a02" + "9f1a02", hex(pdol.getBytes()));
    }

    @Test
    public void buildsADataObjectList() {
        DataObjectList dol = new DataObjectList();
        dol.add(TlvTag.AmountAuthorized, 6);
        dol.add(TlvTag.TransactionCurrencyCode, 2);

        assertEquals("9f0206" + "5f2a02", hex(dol.getBytes()));
    }

    @Test
    public void readsADataObjectListEndingInAOneByteTagOrALongLength() {
        // The single-byte tags 9a and 9c at the end must be read correctly. The long-form length
        // 81c8 gives 200.
        assertEquals("9f0206" + "9a03" + "9c01", hex(new DataObjectList(hexToBytes("9f0206" + "9a03" + "9c01")).getBytes()));
        assertEquals(200, new DataObjectList(hexToBytes("9f0281c8")).getTag(0x9f02).getLength());
    }

    @Test
    public void rejectsMalformedData() {
        // Rejected in order: 8401 claims one byte but has none; 8405 claims 5 bytes over 4; a
        // trailing 9f02 has no length; a DOL tag has no length; and a second DOL entry is cut off
        // after its tag.
        assertThrows(IllegalArgumentException.class, () -> new TaggedValueCollection(hexToBytes("8401")));
        assertThrows(IllegalArgumentException.class, () -> new TaggedValueCollection(hexToBytes("840501020304")));
        assertThrows(IllegalArgumentException.class, () -> new TaggedValueCollection(hexToBytes("870101" + "9f02")));
        assertThrows(IllegalArgumentException.class, () -> new DataObjectList(hexToBytes("9f02")));
        assertThrows(IllegalArgumentException.class, () -> new DataObjectList(hexToBytes("9f0206" + "9f02")));
    }
}
