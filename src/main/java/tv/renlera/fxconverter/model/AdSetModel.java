/*
 * Groups one AdTypeInfo per named slot (list, exit, player, output, progress, settings, option),
 * each pairing an admob and a fab entry; callers read and set the public fields directly.
 */
package tv.renlera.fxconverter.model;

public class AdSetModel {
    public AdTypeInfo list;
    public AdTypeInfo exit;
    public AdTypeInfo player;
    public AdTypeInfo output;
    public AdTypeInfo progress;
    public AdTypeInfo settings;
    public AdTypeInfo option;

    @Override
    public String toString() {
        return "AdSetModel{" +
                "list=" + list +
                ", exit=" + exit +
                ", player=" + player +
                ", output=" + output +
                ", progress=" + progress +
                '}';
    }
}
