/*
 * Decoder choices that PlayerControl.getDecodeMode returns.
 */
package tv.renlera.fxconverter.ad;

public enum DecoderType {
    HW, HWP, SW
}
