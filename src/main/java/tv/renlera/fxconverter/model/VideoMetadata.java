/*
 * Realm-persisted, serializable record for one video file or folder: paths, display names, MIME
 * type, size, dates, duration and played progress. Only the underscore fields have
 * realmGet$/realmSet$ accessors; the other public fields are per-object extras given defaults in
 * the constructor. Equality and hashing use the full path alone, and isDirectory tells folder
 * records from file records by which display name is set.
 */
package tv.renlera.fxconverter.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.tv_renlera_fxconverter_model_VideoMetadataRealmProxyInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VideoMetadata extends RealmObject implements Serializable, tv_renlera_fxconverter_model_VideoMetadataRealmProxyInterface {
    public String _fullPath;
    public String _displayDirName;
    public String _dirPath;
    public String _displayFileName;
    public String _mimeType;
    public long _duration;
    public long _date;
    public long _modifiedDate;
    public long _size;

    public boolean _fromLocal;
    /**
     * _playedPercent has accessors but is not printed by toString.
     */
    public long _playedTimeSec;
    public int _playedPercent;

    /**
     * These fields have no realmGet$/realmSet$ pair and are read and written directly; the
     * constructor sets them to false, null or empty lists.
     */
    public boolean isExternalVideo;
    public String customSubPath;

    public List<String> networkSubExtentionList;
    public ArrayList<String> networkSubPathList;
    public String defaultSubPath;

    public VideoMetadata() {
        // Realm proxies need their object context injected on creation
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Goes through the setter rather than the field so a subclass overriding the accessor
        // records the default; new records start with _fromLocal true.
        realmSet$_fromLocal(true);
        isExternalVideo = false;
        customSubPath = null;
        // Both lists start empty, not null, so callers can add to them or iterate right after
        // construction.
        networkSubExtentionList = new ArrayList<>();
        networkSubPathList = new ArrayList<>();
        defaultSubPath = null;
    }

    /**
     * Identity is the full path alone; Objects.equals makes two entries with null paths equal
     * instead of throwing. instanceof lets a stored entry's Realm proxy subclass equal a plain one.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof VideoMetadata)) return false;
        VideoMetadata that = (VideoMetadata) obj;
        return Objects.equals(realmGet$_fullPath(), that.realmGet$_fullPath());
    }

    /**
     * Hashes the full path alone, consistent with equals; a null path hashes to 31.
     */
    @Override
    public int hashCode() {
        return Objects.hash(realmGet$_fullPath());
    }

    /**
     * Folder when a directory name is set but no file name: _displayFileName null with
     * _displayDirName "Movies" gives true; both null gives false.
     */
    public boolean isDirectory() {
        return (realmGet$_displayFileName() == null && realmGet$_displayDirName() != null);
    }

    /**
     * Omits _playedPercent, isExternalVideo, customSubPath and defaultSubPath, labels
     * networkSubExtentionList as existSubExtentionList, and ends with a newline so records printed
     * in sequence start on separate lines.
     */
    @Override
    public String toString() {
        return "VideoMetadata{" +
                "_fullPath='" + realmGet$_fullPath() + '\'' +
                ", _displayDirName='" + realmGet$_displayDirName() + '\'' +
                ", _dirPath='" + realmGet$_dirPath() + '\'' +
                ", _displayFileName='" + realmGet$_displayFileName() + '\'' +
                ", _mimeType='" + realmGet$_mimeType() + '\'' +
                ", _duration=" + realmGet$_duration() +
                ", _date=" + realmGet$_date() +
                ", _modifiedDate=" + realmGet$_modifiedDate() +
                ", _size=" + realmGet$_size() +
                ", _fromLocal=" + realmGet$_fromLocal() +
                ", _playedTimeSec=" + realmGet$_playedTimeSec() +
                ", existSubExtentionList=" + networkSubExtentionList +
                ", networkSubPathList=" + networkSubPathList +
                '}' + '\n';
    }

    /**
     * Each accessor below reads or writes its matching plain field; equals, hashCode, isDirectory
     * and toString use these accessors instead of the fields.
     */
    @Override
    public long realmGet$_date() {
        return this._date;
    }

    @Override
    public String realmGet$_dirPath() {
        return this._dirPath;
    }

    @Override
    public String realmGet$_displayDirName() {
        return this._displayDirName;
    }

    @Override
    public String realmGet$_displayFileName() {
        return this._displayFileName;
    }

    @Override
    public long realmGet$_duration() {
        return this._duration;
    }

    @Override
    public boolean realmGet$_fromLocal() {
        return this._fromLocal;
    }

    @Override
    public String realmGet$_fullPath() {
        return this._fullPath;
    }

    @Override
    public String realmGet$_mimeType() {
        return this._mimeType;
    }

    @Override
    public long realmGet$_modifiedDate() {
        return this._modifiedDate;
    }

    @Override
    public int realmGet$_playedPercent() {
        return this._playedPercent;
    }

    @Override
    public long realmGet$_playedTimeSec() {
        return this._playedTimeSec;
    }

    @Override
    public long realmGet$_size() {
        return this._size;
    }

    @Override
    public void realmSet$_date(long value) {
        this._date = value;
    }

    @Override
    public void realmSet$_dirPath(String value) {
        this._dirPath = value;
    }

    @Override
    public void realmSet$_displayDirName(String value) {
        this._displayDirName = value;
    }

    @Override
    public void realmSet$_displayFileName(String value) {
        this._displayFileName = value;
    }

    @Override
    public void realmSet$_duration(long value) {
        this._duration = value;
    }

    @Override
    public void realmSet$_fromLocal(boolean value) {
        this._fromLocal = value;
    }

    @Override
    public void realmSet$_fullPath(String value) {
        this._fullPath = value;
    }

    @Override
    public void realmSet$_mimeType(String value) {
        this._mimeType = value;
    }

    @Override
    public void realmSet$_modifiedDate(long value) {
        this._modifiedDate = value;
    }

    @Override
    public void realmSet$_playedPercent(int value) {
        this._playedPercent = value;
    }

    @Override
    public void realmSet$_playedTimeSec(long value) {
        this._playedTimeSec = value;
    }

    @Override
    public void realmSet$_size(long value) {
        this._size = value;
    }
}
