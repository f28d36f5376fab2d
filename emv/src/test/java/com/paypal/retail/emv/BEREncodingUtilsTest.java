/*
 * Pins BEREncodingUtils' byte-level behaviour: one- and two-byte tags, short- and long-form
 * lengths with their limits, the XOR check value, and hex conversion in both directions. Each test
 * calls the static helpers directly and compares hex strings, so a change in byte order or letter
 * case fails as a string mismatch.
 */
package com.paypal.retail.emv;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

import static com.paypal.retail.emv.BEREncodingUtils.hex;
import static com.paypal.retail.emv.BEREncodingUtils.hexToBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class BEREncodingUtilsTest {

  @Test
  public void readsAndWritesTagsInShortAndLongForm() {
    BEREncodingUtils.EncodedTag shortTag = BEREncodingUtils.readTag(hexToBytes("8407"), 0);
    assertEquals(0x84, shortTag.value);
    assertEquals(1, shortTag.length);

    // Starting at offset 1 skips the leading 00. In BER, a first tag byte of 9f has all five low
    // bits set, so the next byte 02 belongs to the tag, giving 0x9f02 with length 2.
    BEREncodingUtils.EncodedTag longTag = BEREncodingUtils.readTag(hexToBytes("009f0206"), 1);
    assertEquals(0x9f02, longTag.value);
    assertEquals(2, longTag.length);

    ByteArrayOutputStream output = new ByteArrayOutputStream();
    BEREncodingUtils.writeTag(output, 0x9f02);
    BEREncodingUtils.writeTag(output, 0x84);
    assertEquals("9f0284", hex(output.toByteArray()));
  }

  @Test
  public void readsAndWritesLengthsInShortAndLongForm() {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    BEREncodingUtils.writeLength(output, 0x7f);
    BEREncodingUtils.writeLength(output, 200);
    BEREncodingUtils.writeLength(output, 300);
    // 0x7f fits the short form as the single byte 7f. 200 is written as 81 c8, where 81 means one
    // length byte follows. 300 (0x012c) is written as 82 01 2c.
    assertEquals("7f81c882012c", hex(output.toByteArray()));

    byte[] buffer = hexToBytes("7f81c882012c00");
    BEREncodingUtils.EncodedLength length = BEREncodingUtils.readLength(buffer, 0);
    assertEquals(0x7f, length.length);
    assertEquals(1, length.lengthOfEncoding);
    length = BEREncodingUtils.readLength(buffer, 1);
    assertEquals(200, length.length);
    assertEquals(2, length.lengthOfEncoding);
    length = BEREncodingUtils.readLength(buffer, 3);
    assertEquals(300, length.length);
    assertEquals(3, length.lengthOfEncoding);
  }

  @Test
  public void rejectsLengthsItCannotEncodeOrRead() {
    // 0x10000 is the first value that needs more than two length bytes, and writeLength rejects
    // it. The encoding 8201 announces two length bytes but only one follows.
    assertThrows(IllegalArgumentException.class,
        () -> BEREncodingUtils.writeLength(new ByteArrayOutputStream(), 0x10000));
    assertThrows(IllegalArgumentException.class, () -> BEREncodingUtils.readLength(hexToBytes("8201"), 0));
  }

  @Test
  public void computesTheLongitudinalRedundancyCheck() {
    assertEquals(0x01 ^ 0x02 ^ 0xf0, BEREncodingUtils.longitudinalRedundancyCheck(hexToBytes("0102f0")));
    // The range overload covers indices 1 up to but not including 3. It therefore XORs only 02 and
    // f0, leaving out the 01 before and the ff after.
    assertEquals(0x02 ^ 0xf0, BEREncodingUtils.longitudinalRedundancyCheck(hexToBytes("0102f0ff"), 1, 3));
  }

  @Test
  public void convertsHexBothWays() {
    assertEquals("000aff", hex(new byte[] {0x00, 0x0a, (byte) 0xff}));
    // Mixed-case input parses, output is always lower case, and an odd number of digits is
    // rejected.
    assertEquals("000aff", hex(hexToBytes("000AfF")));
    assertThrows(IllegalArgumentException.class, () -> hexToBytes("abc"));
  }
}
