/*
 * Holds AdTypeInfo entries for the cast, secret, progress, reward and option slots; toString
 * prints only cast and secret.
 */
package tv.renlera.fxconverter.model;

public class IntersAdModel {
    public AdTypeInfo cast;
    public AdTypeInfo secret;
    public AdTypeInfo progress;
    public AdTypeInfo reward;
    public AdTypeInfo option;

    @Override
    public String toString() {
        return "IntersAdModel{" +
                "cast=" + cast +
                ", secret=" + secret +
                '}';
    }
}
