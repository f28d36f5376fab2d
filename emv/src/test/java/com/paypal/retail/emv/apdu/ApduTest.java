/*
 * Tests ApduResponse parsing and building, and the commands CommonApdus makes, all checked through
 * hex strings. A response is a template tag wrapping TLV data, followed by the two status bytes.
 * The tests walk nested templates through typed collections, read status words with no data,
 * round-trip a built response, and reject lengths that disagree with the bytes that follow.
 */
package com.paypal.retail.emv.apdu;

import com.paypal.retail.emv.tlv.TaggedValueCollection;
import com.paypal.retail.emv.tlv.TlvTag;

import org.junit.Test;

import static com.paypal.retail.emv.BEREncodingUtils.hex;
import static com.paypal.retail.emv.BEREncodingUtils.hexToBytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ApduTest {
  // A SELECT response: template 6F holding the DF name (84) and an FCI template (A5) whose
  // BF0C data holds one application template (61) with its AID, label and priority.
  private static final String SELECT_RESPONSE = "6f2f"
      + "840e325041592e5359532e4444463031"
      + "a51d" + "bf0c1a" + "6118"
      + "4f07a0000000041010" + "500a4d415354455243415244" + "870101"
      + "9000";

  @Test
  public void parsesASelectResponse() {
    ApduResponse response = new ApduResponse(hexToBytes(SELECT_RESPONSE));

    assertTrue(response.isSuccess());
    assertEquals(0x90, response.getSw1());
    assertEquals(0x00, response.getSw2());
    assertEquals(0x6f, response.getTemplateId());
    // Both lookups read the same 84 value. DfNameAscii yields a String and DfNameRaw yields raw
    // bytes, so the tag's declared format decides the returned type.
    assertEquals("2PAY.SYS.DDF01", response.getTagValue(TlvTag.DfNameAscii));
    assertArrayEquals("2PAY.SYS.DDF01".getBytes(), (byte[]) response.getTagValue(TlvTag.DfNameRaw));
    // A tag absent from the response gives null rather than an exception.
    assertNull(response.getTagValue(TlvTag.UnknownTag));

    // Each getTypedValue step descends one template level: A5, then BF0C, then 61.
    TaggedValueCollection fci = response.getTypedValue(TlvTag.FciProprietaryTemplate);
    TaggedValueCollection data = fci.getTypedValue(TlvTag.FciProprietaryData);
    TaggedValueCollection application = data.getTypedValue(TlvTag.ApplicationTemplate);
    assertEquals("a0000000041010", hex((byte[]) application.getTagValue(TlvTag.ApplicationIdentifier)));
    assertEquals("MASTERCARD", application.getTagValue(TlvTag.ApplicationLabel));
    // The one-byte priority value 01 comes back as the Integer 1, not as a byte array.
    assertEquals(1, application.getTagValue(TlvTag.ApplicationPriorityIndicator));
    // toString writes one line per tag (its name, hex number and decoded value) in the order the
    // tags were read.
    assertEquals("ApplicationIdentifier (0x4f) = a0000000041010\n"
        + "ApplicationLabel (0x50) = MASTERCARD\n"
        + "ApplicationPriorityIndicator (0x87) = 1\n", application.toString());
  }

  @Test
  public void readsStatusWordsWithoutData() {
    // Two bytes alone are only SW1 and SW2; 6a82 is not 9000, so isSuccess is false and no data is
    // held.
    ApduResponse response = new ApduResponse(hexToBytes("6a82"));

    assertFalse(response.isSuccess());
    assertFalse(response.is_hasData());
    assertEquals(0x6a, response.getSw1());
    assertEquals(0x82, response.getSw2());
  }

  @Test
  public void buildsAResponseAndReadsItBack() throws Exception {
    ApduResponse built = new ApduResponse(0x77);
    built.add(TlvTag.ApplicationInterchangeProfile, hexToBytes("1980"));
    built.add(TlvTag.ApplicationFileLocator, hexToBytes("08010100"));
    byte[] bytes = built.getBytes();
    // The body is 82 02 1980 (4 bytes) plus 94 04 08010100 (6 bytes), 10 in all, hence 770a.
    // getBytes then appends the 9000 success status.
    assertEquals("770a" + "82021980" + "940408010100" + "9000", hex(bytes));

    ApduResponse read = new ApduResponse(bytes);
    assertEquals(0x77, read.getTemplateId());
    // Tag 82 decodes to the int 0x1980, while 94 stays as bytes.
    assertEquals(0x1980, read.getTagValue(TlvTag.ApplicationInterchangeProfile));
    assertEquals("08010100", hex((byte[]) read.getTagValue(TlvTag.ApplicationFileLocator)));
  }

  @Test
  public void rejectsMalformedResponses() {
    // Both 6f9000 and a template claiming 05 bytes with only 3 (870101) behind it are refused.
    assertThrows(IllegalArgumentException.class, () -> new ApduResponse(hexToBytes("6f9000")));
    assertThrows(IllegalArgumentException.class, () -> new ApduResponse(hexToBytes("6f05" + "870101" + "9000")));
  }

  @Test
  public void buildsTheCommonCommands() throws Exception {
    // The command is 00 a4 04 00, then Lc 0e for the 14 characters of the name, the name itself,
    // and Le 00.
    assertEquals("00a404000e325041592e5359532e444446303100",
        hex(CommonApdus.getSelectApplicationCommand("2PAY.SYS.DDF01").getBytes()));
    assertEquals("00a4040007a000000004101000",
        hex(CommonApdus.getSelectApplicationCommand(hexToBytes("a0000000041010")).getBytes()));
    assertEquals("80a8000002830000", hex(CommonApdus.getGetProcessingOptionsCommand("8300").getBytes()));
    // The record number 3 goes in P1. There is no data, so no Lc is written, only Le 00.
    assertEquals("00b2030c00", hex(CommonApdus.getReadRecordCommand(3).getBytes()));
  }
}
