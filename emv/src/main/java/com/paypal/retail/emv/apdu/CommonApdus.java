/*
 * Static factories for common EMV command APDUs, each built with ApduCommand's builder and then
 * given its data field. SELECT takes the application name as ASCII or as raw AID bytes, and GET
 * PROCESSING OPTIONS takes the PDOL data as hex.
 */
package com.paypal.retail.emv.apdu;

import java.io.IOException;

public class CommonApdus {
  public static ApduCommand getSelectApplicationCommand(String filename) throws IOException {
    return ApduCommand.builder().instruction(0xA4).p1(0x04).build().appendAscii(filename);
  }

  public static ApduCommand getSelectApplicationCommand(byte[] aid) throws IOException {
    return ApduCommand.builder().instruction(0xA4).p1(0x04).build().appendBytes(aid);
  }

  public static ApduCommand getGetProcessingOptionsCommand(String pdol) throws IOException {
    return ApduCommand.builder().commandClass(0x80).instruction(0xA8).build().appendHex(pdol);
  }

  /**
   * P2 0x0C sets SFI 1 in its upper five bits, and its low bits 100 tell the card that P1 holds
   * the record number.
   */
  public static ApduCommand getReadRecordCommand(int recordNumber) throws IOException {
      return ApduCommand.builder().instruction(0xB2).p1(recordNumber).p2(0x0C).emptyData(true).build();
  }

}
