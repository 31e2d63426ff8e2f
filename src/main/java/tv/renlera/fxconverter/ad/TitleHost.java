/*
 * Lets a screen set the title text and its visibility.
 */
package tv.renlera.fxconverter.ad;

public interface TitleHost {
    void setTitle(CharSequence title);

    void setVisible(boolean b);
}
