package io.realm;

/**
 * Stands for the interface that Realm's annotation processor generates for model.VideoMetadata (part of
 * the file-backed Realm replacement in stubs/): its realmGet$/realmSet$ pairs are the stored fields.
 */
public interface tv_renlera_fxconverter_model_VideoMetadataRealmProxyInterface {
    long realmGet$_date();
    String realmGet$_dirPath();
    String realmGet$_displayDirName();
    String realmGet$_displayFileName();
    long realmGet$_duration();
    boolean realmGet$_fromLocal();
    String realmGet$_fullPath();
    String realmGet$_mimeType();
    long realmGet$_modifiedDate();
    int realmGet$_playedPercent();
    long realmGet$_playedTimeSec();
    long realmGet$_size();
    void realmSet$_date(long value);
    void realmSet$_dirPath(String value);
    void realmSet$_displayDirName(String value);
    void realmSet$_displayFileName(String value);
    void realmSet$_duration(long value);
    void realmSet$_fromLocal(boolean value);
    void realmSet$_fullPath(String value);
    void realmSet$_mimeType(String value);
    void realmSet$_modifiedDate(long value);
    void realmSet$_playedPercent(int value);
    void realmSet$_playedTimeSec(long value);
    void realmSet$_size(long value);
}
