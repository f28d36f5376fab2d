/*
 * Holds a card's response APDU as a tagged-value collection plus a template tag and the two status
 * bytes. It can be built from explicit values or parsed from raw bytes, and getBytes rebuilds the
 * raw form. The two-argument constructor marks the response as status-only, so no template or data
 * is written.
 */
package com.paypal.retail.emv.apdu;

import com.paypal.retail.emv.BEREncodingUtils;
import com.paypal.retail.emv.tlv.TaggedValueCollection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ApduResponse extends TaggedValueCollection {
  private int templateId;
  private int sw1;
  private int sw2;

  private boolean _hasData = true;

  public ApduResponse(int templateId, int sw1, int sw2) {
    this.templateId = templateId;
    this.sw1 = sw1;
    this.sw2 = sw2;
  }
  public ApduResponse(int sw1, int sw2) {
    this._hasData = false;
    this.sw1 = sw1;
    this.sw2 = sw2;
  }
  public ApduResponse(int templateId) {
    this(templateId, 0x90, 0x00);
  }

  /**
   * The last two bytes are always SW1 and SW2. Byte 0 is the template and byte 1 the data length,
   * which must equal the total minus 4: a 6-byte buffer needs byte 1 to be 2, and bytes 2 and 3
   * are then parsed as TLV.
   */
  public ApduResponse(byte[] buffer) {
    sw2 = buffer[buffer.length - 1] & 0xFF;
    sw1 = buffer[buffer.length - 2] & 0xFF;

    // Is there any chance of TLV data?
    if(buffer.length == 2) {
      this._hasData = false;
    } else {
      if (buffer.length < 4) {
        throw new IllegalArgumentException("Invalid response.");
      }

      if (buffer[1] != buffer.length - 4) {
        throw new IllegalArgumentException("Invalid response length.");
      }

      if (buffer[1] > 0) {
        byte[] tlv = new byte[buffer[1]];
        System.arraycopy(buffer, 2, tlv, 0, tlv.length);
        parse(tlv);
      }
      templateId = buffer[0] & 0xFF;
    }
  }

  @Override
  public byte[] getBytes() throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    if(_hasData) {
      output.write(templateId);

      byte[] tlv = super.getBytes();
      BEREncodingUtils.writeLength(output, tlv.length);
      output.write(tlv);
    }
    output.write(sw1);
    output.write(sw2);

    return output.toByteArray();
  }

  /**
   * Only 90 00 counts as success.
   */
  public boolean isSuccess() {
    return sw1 == 0x90 && sw2 == 0x00;
  }

  public int getTemplateId() {
    return templateId;
  }
  public int getSw1() {
    return sw1;
  }
  public int getSw2() {
    return sw2;
  }
  public boolean is_hasData() {
    return _hasData;
  }
}
