package io.realm;

/**
 * Stands for the interface that Realm's annotation processor generates for model.NetworkConfig (part of
 * the file-backed Realm replacement in stubs/): its realmGet$/realmSet$ pairs are the stored fields.
 */
public interface tv_renlera_fxconverter_model_NetworkConfigRealmProxyInterface {
    String realmGet$_encoding();
    String realmGet$_host();
    boolean realmGet$_passive();
    String realmGet$_path();
    int realmGet$_port();
    String realmGet$_pw();
    String realmGet$_title();
    String realmGet$_type();
    String realmGet$_user();
    void realmSet$_encoding(String value);
    void realmSet$_host(String value);
    void realmSet$_passive(boolean value);
    void realmSet$_path(String value);
    void realmSet$_port(int value);
    void realmSet$_pw(String value);
    void realmSet$_title(String value);
    void realmSet$_type(String value);
    void realmSet$_user(String value);
}
