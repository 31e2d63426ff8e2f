/*
 * Realm-persisted, serializable record of one network connection, with a NetworkType enum listing
 * FTP, WEBDAV and SMB. Each of its nine underscore fields has a realmGet$/realmSet$ pair from the
 * proxy interface, and equals, hashCode and toString read through those getters rather than the
 * fields, so a subclass overriding them supplies its own values. Two configs count as equal when
 * their titles match.
 */
package tv.renlera.fxconverter.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.tv_renlera_fxconverter_model_NetworkConfigRealmProxyInterface;

import java.io.Serializable;
import java.util.Objects;

public class NetworkConfig extends RealmObject implements Serializable, tv_renlera_fxconverter_model_NetworkConfigRealmProxyInterface {
    public String _title;
    public String _type;
    public String _host;
    public String _user;
    public String _pw;
    public int _port;
    public String _path;
    public String _encoding;
    public boolean _passive;

    public enum NetworkType {
        FTP, WEBDAV, SMB
    }

    public NetworkConfig() {
        // Realm proxies need their object context injected on creation
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Requires the exact same runtime class, so a proxy subclass and a plain instance with the
     * same title are not equal; the receiver's title must be non-null or this throws
     * NullPointerException, while a null title on the argument just gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        NetworkConfig that = (NetworkConfig) obj;
        return realmGet$_title().equals(that.realmGet$_title());
    }

    /**
     * Hashes the title alone to match equals; a null title hashes to 31 instead of throwing.
     */
    @Override
    public int hashCode() {
        return Objects.hash(realmGet$_title());
    }

    @Override
    public String toString() {
        return "NetworkConfig{" +
            "_title='" + realmGet$_title() + '\'' +
            ", _type='" + realmGet$_type() + '\'' +
            ", _host='" + realmGet$_host() + '\'' +
            ", _user='" + realmGet$_user() + '\'' +
            ", _pw='" + realmGet$_pw() + '\'' +
            ", _port=" + realmGet$_port() +
            ", _path='" + realmGet$_path() + '\'' +
            ", _encoding='" + realmGet$_encoding() + '\'' +
            ", _passive=" + realmGet$_passive() +
            '}';
    }

    /**
     * Each getter and setter below reads or writes the matching plain field; the rest of the class
     * reaches every value through them.
     */
    @Override
    public String realmGet$_encoding() {
        return this._encoding;
    }

    @Override
    public String realmGet$_host() {
        return this._host;
    }

    @Override
    public boolean realmGet$_passive() {
        return this._passive;
    }

    @Override
    public String realmGet$_path() {
        return this._path;
    }

    @Override
    public int realmGet$_port() {
        return this._port;
    }

    @Override
    public String realmGet$_pw() {
        return this._pw;
    }

    @Override
    public String realmGet$_title() {
        return this._title;
    }

    @Override
    public String realmGet$_type() {
        return this._type;
    }

    @Override
    public String realmGet$_user() {
        return this._user;
    }

    @Override
    public void realmSet$_encoding(String value) {
        this._encoding = value;
    }

    @Override
    public void realmSet$_host(String value) {
        this._host = value;
    }

    @Override
    public void realmSet$_passive(boolean value) {
        this._passive = value;
    }

    @Override
    public void realmSet$_path(String value) {
        this._path = value;
    }

    @Override
    public void realmSet$_port(int value) {
        this._port = value;
    }

    @Override
    public void realmSet$_pw(String value) {
        this._pw = value;
    }

    @Override
    public void realmSet$_title(String value) {
        this._title = value;
    }

    @Override
    public void realmSet$_type(String value) {
        this._type = value;
    }

    @Override
    public void realmSet$_user(String value) {
        this._user = value;
    }
}
