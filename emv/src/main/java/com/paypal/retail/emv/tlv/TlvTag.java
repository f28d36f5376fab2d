package com.paypal.retail.emv.tlv;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each constant pairs a tag number with the way its value is decoded. Several constants share a
 * number: 0x84 (DfNameAscii, DfNameRaw), 0x9f6b (CardCvmLimit, Track2), 0x9f66
 * (TerminalTransactionQualifiers, Track2UnpredictableNumberAndAttackCounterPosition) and 0x9f67
 * (MsdOffset, Track2NumberOfATCDigits). The one declared first becomes the default for parsed
 * data, and TaggedValueCollection adds the others as aliases. Moving a constant can therefore
 * change how card data is decoded.
 */
public enum TlvTag {
    /**
     * The actual amount the cardholder pays for the transaction.  This is the amount that
     * appears on the cardholder’s monthly statement.
     */
    AmountAuthorized(0x9f02, ValueEncodingFormat.Numeric),

    /**
     * The portion of the short file identifier that indicates the files to be read
     */
    ApplicationFileLocator(0x94, ValueEncodingFormat.BinaryVariableLength),

    /**
     * Contains the AID component defined in ISO/IEC 7816-5 as follows: 'RID'
     * (5 bytes) + 'PIX' (0 to 11 bytes)
     */
    ApplicationIdentifier(0x4f, ValueEncodingFormat.BinaryVariableLength),

    /**
     * This field defines the specific capabilities of the payment system.
     * The length field of the Application Interchange Profile is always 2.
     */
    ApplicationInterchangeProfile(0x82, ValueEncodingFormat.Binary2),

    /**
     * Mnemonic associated with the AID according to ISO/IEC 7816-5
     */
    ApplicationLabel(0x50, ValueEncodingFormat.AlphaWithSpace),

    /**
     * Indicates the priority or priority class of an application. This Data Object
     * contains a single binary byte, a first nibble ignored for priority class, and a second.
     * nibble valued 1 to 15, lowest value first, where ‘0’ is used when the priority is not defined:
     * <p/>
     * Priority_of_Appli = ‘001x’ —>, no brake in case of multiple matches, So the Terminal
     * automatically selects the application with the highest priority (final selection) [Priority For Automatic Final Selection AFS]
     * . ‘1xxx’ —> brake in case of multiple matches., final selection requires Cardholder selection
     * <p/>
     *  ‘x001’ —> when several applications have the same Highest Priority, the one with the longest DF
     * Name (AID in total, therefore including the RID and PIX) is started first (else BE0, BE1, etc...)
     */
    ApplicationPriorityIndicator(0x87, ValueEncodingFormat.Binary1),

    /**
     * A series of TLVs containing application facts.
     */
    ApplicationTemplate(0x61, ValueEncodingFormat.Tlv),

    /**
     * Counter maintained by the card application that counts transactions.
     */
    ApplicationTransactionCounter(0x9f36, ValueEncodingFormat.Binary2),

    /**
     * The Card Authentication Related Data is data that is defined for use within a particular
     * cryptogram version.
     */
    CardAuthenticationRelatedData(0x9f69, ValueEncodingFormat.Dol),

    /**
     * Cardholder verification limit reported by the card.
     */
    CardCvmLimit(0x9f6b, ValueEncodingFormat.BinaryVariableLength),

    /**
     * Name of the card holder
     */
    CardholderName(0x5f20, ValueEncodingFormat.AlphaWithSpace),

    /**
     * Extended name of the card holder.
     */
    CardholderNameExtended(0x9f0b, ValueEncodingFormat.AlphaWithSpace),

    /**
     * Transaction qualifiers reported by the card.
     */
    CardTransactionQualifiers(0x9f6c, ValueEncodingFormat.Binary2),

    /**
     * ASCII version of the DfName.
     */
    DfNameAscii(0x84, ValueEncodingFormat.Alpha),

    /**
     * RAW byte version of the DfName.
     */
    DfNameRaw(0x84, ValueEncodingFormat.BinaryVariableLength),

    /**
     * Identifies the FCI Proprietary Template, for coding based on ISO/IEC 7816-5.
     * This is the core data collection for stuff after application selection.
     */
    FciProprietaryTemplate(0xa5, ValueEncodingFormat.Tlv),

    /**
     * FCI Proprietary data.
     */
    FciProprietaryData(0xbf0c, ValueEncodingFormat.Tlv),

    /**
     * Indicates the code table according to ISO/IEC 8859 to be used for displaying the Application Preferred Name.
     */
    IssuerCodeTableIndex(0x9f11, ValueEncodingFormat.Numeric),

    /**
     * Identifies language combinations by using one or more standard language codes
     * ISO 639 Alpha 2, defined in ISO/IEC 639, listed in order of the cardholder’s
     * preference
     */
    LanguagePreference(0x5f2d, ValueEncodingFormat.Alpha),

    /**
     * Indicates mobile support.
     */
    MobileSupportIndicator(0x9f7e, ValueEncodingFormat.Binary1),

    /**
     * Indicates the offset from the beginning of the Magstripe profile record.
     */
    MsdOffset(0x9f67, ValueEncodingFormat.BinaryVariableLength),

    /**
     * The Processing Data Object List is a concatenation of entries of the following format, not
     * separated by any delimiter or padding.
     */
    ProcessingDataObjectList(0x9f38, ValueEncodingFormat.Dol),

    /**
     * Indicates the country of the terminal, represented according to ISO 3166.
     * Identifies the country by using the unambiguous numeric representation.
     * The codes are listed in ISO 3166-1.
     */
    TerminalCountryCode(0x9f1a, ValueEncodingFormat.Numeric),

    /**
     * Captures the MSD and Cdcvm capabilities of the reader for pre-terminal message processing.
     */
    TerminalTransactionQualifiers(0x9f66, ValueEncodingFormat.BinaryVariableLength),

    /**
     * Just a printable range of characters on the magstripe.
     * Contents depend on where you are in the transaction as the data might be encrypted.
     */
    Track1(0x56, ValueEncodingFormat.Alpha),

    /**
     * If the card has a dynamic CVC value for track 1 in the MSD profile.
     * Stored identically as TRACK_2_CVC_3.
     */
    Track1Cvc3(0x9f60, ValueEncodingFormat.Binary2),

    /**
     * The position of the undecoded CVC value for track 1.  The reader must
     * preserve the order of the undecoded bytes and write zeros
     * (a blank nibble) in place of the non-displayed numbers digits.
     */
    Track1Cvc3Position(0x9f62, ValueEncodingFormat.BinaryVariableLength),

    /**
     * Number of UN & ATC digits shown on Track1
     */
    Track1NumberOfATCDigits(0x9f64, ValueEncodingFormat.Binary1),

    /**
     * All TRACK_J_* values are put together in the same TLV in the order specific in this tag.
     * The meaning of some of the values can't be determined by this but this information is used for
     * providing undecoded data from track2 and track1 to a host.
     */
    Track1UnpredictableNumberAndAttackCounterPosition(0x9f63, ValueEncodingFormat.BinaryVariableLength),

    /**
     * Just a printable range of characters on the magstripe
     */
    Track2(0x9f6b, ValueEncodingFormat.Numeric),

    /**
     * Card Verification Code.  Used for offline validation.
     */
    Track2Cvc3(0x9f61, ValueEncodingFormat.Binary2), // Only if the magstripe is dynamic.

    /**
     * The position of the undecoded CVC value.  The reader must
     * preserve the order of the undecoded bytes and write zeros
     * (a blank nibble) in place of the non-displayed numbers digits.
     */
    Track2Cvc3Position(0x9f65, ValueEncodingFormat.BinaryVariableLength),

    /**
     * Number of UN & ATC digits shown on Track2
     */
    Track2NumberOfATCDigits(0x9f67, ValueEncodingFormat.Binary1),

    /**
     * All TRACK_J_* values are put together in the same TLV in the order specific in this tag.
     * The meaning of some of the values can't be determined by this but this information is used for
     * providing undecoded data from track2 and track1 to a host.
     */
    Track2UnpredictableNumberAndAttackCounterPosition(0x9f66, ValueEncodingFormat.BinaryVariableLength),

    /**
     * Indicates the currency code of the transaction according to ISO 4217.
     */
    TransactionCurrencyCode(0x5f2a, ValueEncodingFormat.Numeric),

    /**
     * Value to provide variability and uniqueness to the generation of a cryptogram
     */
    UnpredictableNumber(0x9f6a, ValueEncodingFormat.BinaryVariableLength),

    /**
     * In case we find a tag that we don't recognize.
     */
    UnknownTag(Integer.MAX_VALUE, ValueEncodingFormat.BinaryVariableLength),

    /**
     * Tag used to identify PayPal cards.  This is a PayPal specific value and does not apply to
     * standard cards.
     */
    PayPalTapIdentifier(0xDF01, ValueEncodingFormat.AlphaNumeric);

    /**
     * UnknownTag uses Integer.MAX_VALUE as its number, not a real tag. Parsed unknown tags keep
     * their real number in their own rawTagValue, never here.
     */
    private int number;
    private ValueEncodingFormat valueFormat;

    /**
     * An enum constructor cannot read the static lookup map because the constants are built before
     * statics are initialised. That is why the map is filled in the static block below.
     */
    TlvTag(int tagNumber, ValueEncodingFormat valueFormat) {
        number = tagNumber;
        this.valueFormat = valueFormat;
    }

    /**
     * Maps each tag number to every tag defined with that number, in declaration order.
     */
    private static final Map <Integer, List<TlvTag>> lookup =
            new HashMap <Integer, List<TlvTag>>();
    static {
        // EnumSet.allOf iterates in declaration order. Each list therefore lists tags in the order
        // they appear above, and valueOf depends on that.
        for (TlvTag tag : EnumSet.allOf(TlvTag.class)){
            List<TlvTag> existing = lookup.get(tag.number);

            if(existing == null) {
                existing = new ArrayList<TlvTag>();
                lookup.put(tag.number, existing);
            }

            // A repeated number is appended to the existing list rather than replacing it, so no
            // constant is lost from the lookup.
            existing.add(tag);
        }
    }

    /**
     * Never returns null. A shared number gives the first declared tag, for example 0x9f6b gives
     * CardCvmLimit and 0x84 gives DfNameAscii.
     */
    public static TlvTag valueOf(int code) {
        List<TlvTag> tags = lookup.get(code);

        // Tag numbers we haven't defined map to UnknownTag.
        if (tags == null)
            return TlvTag.UnknownTag;

        // Return the default.
        return tags.get(0);
    }

    /**
     * For a known number this returns the lookup's own list, so changing it would change every
     * later lookup. An unknown number gets a new list holding only UnknownTag, never an empty
     * list.
     */
    public static List<TlvTag> valuesOf(int code) {
        List<TlvTag> tags = lookup.get(code);

        // Tag numbers we haven't defined map to UnknownTag.
        if (tags == null) {
            tags = new ArrayList<TlvTag>();
            tags.add(TlvTag.UnknownTag);
        }

        return tags;
    }

    /**
     * This is the declared number, not the number read from a card, for UnknownTag.
     */
    public int getNumber() {
        return number;
    }

    /**
     * Decides which branch TaggedValue.resolve takes, and so the Java type it returns.
     */
    public ValueEncodingFormat getValueFormat() {
        return valueFormat;
    }
}
