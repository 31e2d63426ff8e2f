/*
 * Plain data holder for one ad entry: a key, an order value and an enable flag, all printed by
 * toString.
 */
package tv.renlera.fxconverter.model;

public class AdInfo {
    public String key;
    public int order;
    public boolean enable;

    @Override
    public String toString() {
        return "AdInfo{" +
                "key='" + key + '\'' +
                ", order=" + order +
                ", enable=" + enable +
                '}';
    }
}
