package com.paypal.retail.emv;

import java.io.ByteArrayOutputStream;

/**
 * Helpful utilities for the encoding and decoding of values using the BER-TLV method.
 */
public final class BEREncodingUtils {

  public static class EncodedTag {
    /** The numeric value of the tag */
    public int value;

    /** The number of bytes required to represent the tag */
    public int length;
  }

  public static class EncodedLength {
    /** The numeric value specified by the length */
    public int length;

    /** The number of bytes used to encode the length */
    public int lengthOfEncoding;
  }

  public static EncodedTag readTag(byte[] buffer, int index) {
    EncodedTag tag = new EncodedTag();

    tag.length = 1;
    for (int i = index; i < buffer.length; i++) {
      int b = buffer[i] & 0xff;
      tag.value = (tag.value << 8) + b;

      // We are continuing so long as it's the first byte and its low five bits are 0x1f, or it's not the first byte and the 0x80 is set.
      if ((i == index && (b & 0x1f) != 0x1f) || (i != index && (b & 0x80) == 0)) {
        break;
      }
      tag.length++;
    }
    return tag;
  }

  /**
   * Writes the tag's bytes most significant first, so 0x9F02 is written as 9F then 02. A tag of
   * zero or below writes nothing.
   */
  public static void writeTag(ByteArrayOutputStream output, int tag) {
    // First, reverse the bytes.
    int value = 0;
    while (tag > 0) {
      value = (value << 8) + (tag & 0xff);
      tag = tag >> 8;
    }
    while (value > 0) {
      output.write(value & 0xff);
      value = value >> 8;
    }
  }

  /**
   * Short form is one byte under 0x80. Otherwise the low seven bits count the big-endian length
   * bytes that follow: 81 C8 gives 200 with lengthOfEncoding 2, and 82 01 2C gives 300 with 3.
   */
  public static EncodedLength readLength(byte[] buffer, int index) {
    EncodedLength length = new EncodedLength();

    length.lengthOfEncoding = 1;
    int l = buffer[index++] & 0xff;
    if ((l & 0x80) == 0x80) {
      int bytes = l & 0x7f;
      // index already points past the first byte, so this throws unless all the length bytes are
      // in the buffer.
      if (index + bytes > buffer.length) {
        throw new IllegalArgumentException("Malformed TLV packet.");
      }

      length.lengthOfEncoding += bytes;
      for (int i = 0; i < bytes; i++) {
        length.length = (length.length << 8) + (buffer[index++] & 0xff);
      }
    }
    else {
      length.length = l;
    }

    return length;
  }

  /**
   * At most two long-form length bytes are written, hence the 0xFFFF limit.
   */
  public static void writeLength(ByteArrayOutputStream output, int length) {
    if (length > 0xffff) {
      throw new IllegalArgumentException("Length too long for TLV format.");
    }

    // Short form.
    if (length <= 127) {
      output.write(length);
    }
    // Is it a 16 bit or 8 bit long form?
    // Long form, 16 bits.
    else if (length > 0xff) {
      output.write(0x82);
      output.write((length >> 8) & 0xff);
      output.write(length & 0xff);
    }
    // Long form, 8 bits.
    else {
      output.write(0x81);
      output.write(length);
    }
  }

  /**
   * Calculate the Longitudinal Redundancy Check of the given buffer.
   *
   * @param buffer the byte to calculate the longitudinal redundancy check of.
   * @return the longitudinal redundancy check
   */
  public static int longitudinalRedundancyCheck(byte[] buffer) {
    return longitudinalRedundancyCheck(buffer, 0, buffer.length);
  }

  /**
   * Calculate the Longitudinal Redundancy Check of the given buffer.
   *
   * @param buffer the byte to calculate the longitudinal redundancy check of.
   * @param startIndex the buffer index to start at
   * @param endIndex the index to finish at
   * @return the longitudinal redundancy check
   */
  public static int longitudinalRedundancyCheck(byte[] buffer, int startIndex, int endIndex) {
    // XOR of bytes from startIndex up to but not including endIndex, stopping at the buffer end.
    // An empty range gives 0, and the result is always 0 to 255.
    int lrc = 0;
    for (int i = startIndex; i < buffer.length && i < endIndex; i++) {
      lrc = lrc ^ (buffer[i] & 0xff);
    }
    return lrc;
  }

  /**
   * Given an array of bytes, generate a lowercase hex string.
   *
   * @param buffer the array to covert to hex
   * @return a hex string
   */
  public static String hex(byte[] buffer) {
    StringBuffer hexString = new StringBuffer();
    for (int i = 0; i < buffer.length; i++) {
      // Adding 0x100 forces three hex digits so the last two keep a leading zero: 0x0A becomes
      // "10a", kept as "0a".
      hexString.append(Integer.toHexString(0x100 + (buffer[i] & 0xFF)).substring(1, 3));
    }
    return hexString.toString();
  }

  /**
   * Convert a hex string to a byte array.
   *
   * @param hexString the string to convert to an array
   * @return the array of bytes
   */
  public static byte[] hexToBytes(String hexString) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    hexToBytes(output, hexString);
    return output.toByteArray();
  }

  /**
   * Convert a hex string to a byte array.
   *
   * @param output the stream to write the bytes to
   * @param hexString the string to convert to an array
   */
  public static void hexToBytes(ByteArrayOutputStream output, String hexString) {
    int len = hexString.length();
    if ((len % 2) != 0) {
      throw new IllegalArgumentException("Hex string must be a multiple of 2");
    }
    for (int i = 0; i < len; i += 2) {
      // Character.digit accepts both upper and lower case digits.
      output.write((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
    }
  }
}
