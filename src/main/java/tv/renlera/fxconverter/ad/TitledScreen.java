package tv.renlera.fxconverter.ad;

/**
 * A screen with a title whose rows can be selected and deleted, and whose ads and thumbnails can
 * be refreshed.
 */
public interface TitledScreen {
    String getTitle();

    void selectAll(boolean selected);
    boolean isLoading();

    void refreshAds();

    void deleteSelected();

    void refreshThumbSetting();
}
