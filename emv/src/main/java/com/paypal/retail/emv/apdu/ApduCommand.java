/*
 * Builds an ISO 7816-4 command APDU in two stages. The Builder holds CLA, INS, P1, P2 and the
 * emptyData flag, and build copies them into the command. The append methods then add bytes to the
 * command data, and getBytes lays out the header, then Lc and the data when there is data, then a
 * final Le byte. Appends only accumulate and getBytes never clears them, so each call returns the
 * header plus everything appended so far.
 */
package com.paypal.retail.emv.apdu;

import com.paypal.retail.emv.BEREncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A command APDU (ISO 7816-4) to send to a card.
 */
public class ApduCommand {
  private int commandClass;
  private int instruction;
  private int p1;
  private int p2;
  private boolean emptyData;
  private ByteArrayOutputStream data = new ByteArrayOutputStream();

  private ApduCommand(Builder builder) {
    this.commandClass = builder.commandClass;
    this.instruction = builder.instruction;
    this.p1 = builder.p1;
    this.p2 = builder.p2;
    this.emptyData = builder.emptyData;
  }

  public static Builder builder() {
    return new Builder();
  }

  public ApduCommand appendAscii(String text) throws IOException {
    // getBytes with a charset name declares UnsupportedEncodingException, an IOException, which is
    // why this method also throws IOException. Characters outside ASCII become '?'.
    return appendBytes(text.getBytes("US-ASCII"));
  }

  public ApduCommand appendBytes(byte[] bytes) throws IOException {
    data.write(bytes);
    return this;
  }

  public ApduCommand appendHex(String hex) throws IOException {
    return appendBytes(BEREncodingUtils.hexToBytes(hex));
  }

  /**
   * CLA INS P1 P2, then Lc and the command data when there is data, then Le 00 asking for all the
   * data the card has. A command built with emptyData sends no data field.
   */
  public byte[] getBytes() {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a header value of 0x1a4 is
    // written as a4.
    output.write(commandClass);
    output.write(instruction);
    output.write(p1);
    output.write(p2);
    // With emptyData set, appended bytes are held but never sent.
    if (!emptyData && data.size() > 0) {
      // Lc is a single byte holding the data size. For example, appending 8300 to 80 a8 00 00
      // gives 80a80000 02 8300 00.
      output.write(data.size());
      output.write(data.toByteArray(), 0, data.size());
    }
    // Le 00 is always written, even with no data field, as in a READ RECORD of 00b2030c00.
    output.write(0x00);

    return output.toByteArray();
  }

  public static class Builder {
    private int commandClass;
    private int instruction;
    private int p1;
    private int p2;
    private boolean emptyData;

    public Builder commandClass(int commandClass) {
      this.commandClass = commandClass;
      return this;
    }
    public Builder instruction(int instruction) {
      this.instruction = instruction;
      return this;
    }
    public Builder p1(int p1) {
      this.p1 = p1;
      return this;
    }
    public Builder p2(int p2) {
      this.p2 = p2;
      return this;
    }
    public Builder emptyData(boolean emptyData) {
      this.emptyData = emptyData;
      return this;
    }

    public ApduCommand build() {
      return new ApduCommand(this);
    }
  }
}
