package tv.renlera.fxconverter.ad;

/**
 * A screen with a title whose content can be shown, hidden and refreshed.
 */
public interface TitledScreen {
    String getTitle();

    void setNavigationEnabled(boolean flag);
    boolean isLoading();

    void refreshAds();

    void deleteSelected();

    void refreshThumbSetting();
}
