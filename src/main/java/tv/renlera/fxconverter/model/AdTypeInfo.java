/*
 * Pairs two AdInfo entries, admob and fab, for one slot, and toString prints both.
 */
package tv.renlera.fxconverter.model;

public class AdTypeInfo {
    public AdInfo admob;
    public AdInfo fab;

    @Override
    public String toString() {
        return "AdTypeInfo{" +
                "admob=" + admob +
                " fab=" + fab +
                '}';
    }
}
