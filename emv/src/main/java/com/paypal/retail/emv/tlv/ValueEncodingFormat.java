/*
 * Lists the ways a tag's value can be encoded; the enum has no behaviour of its own.
 */
package com.paypal.retail.emv.tlv;

/**
 * How the value of a tag is encoded, and so how TaggedValue.resolve decodes it.
 */
public enum ValueEncodingFormat {
    Alpha,
    AlphaNumeric,
    AlphaWithSpace,
    Binary1,
    Binary2,
    BinaryVariableLength,
    Tlv,
    Dol,
    Numeric,
    CompressedNumeric
}
