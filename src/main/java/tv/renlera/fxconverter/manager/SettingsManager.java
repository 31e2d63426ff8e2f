/*
 * Builds one table of settings per process from string resources. Each setting joins one of three
 * ordered groups (convert, normal, dev) and is indexed by its localized name, both to a
 * SettingModel holding its view type and default and to a Prefs key. Callers then pass that name.
 * The typed getters look up the key and the default, set picks the Prefs writer from the value's
 * runtime type, and SELECT settings list their enum constants through getOptions. Only names
 * registered in the constructor have a key and a model, so every lookup needs one of them.
 */
package tv.renlera.fxconverter.manager;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.renlera.fxconverter.MyApplication;
import tv.renlera.fxconverter.Prefs;
import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.model.SettingConst;
import tv.renlera.fxconverter.model.SettingModel;

/**
 * The settings that the setting screens list and the player, the converter and the lists read. A setting is named
 * by its (localized) setting_* string, and stored in Prefs under a stable key, so a change of language keeps it.
 * Choice settings hold enum constant names, which the readers valueOf.
 */
public class SettingsManager {
    private static SettingsManager instance;

    /**
     * Keyed by the resource string as resolved when the instance is built. Two settings whose
     * strings matched would share one entry here, while both would still be rows in their group.
     */
    private final Map<String, SettingModel> models = new HashMap<>();
    private final Map<String, String> keys = new HashMap<>();
    private final Map<String, Enum<?>[]> options = new HashMap<>();
    private final List<SettingModel> convert = new ArrayList<>();
    private final List<SettingModel> normal = new ArrayList<>();
    private final List<SettingModel> dev = new ArrayList<>();

    /**
     * Synchronized so that two threads making the first call still get a single instance.
     */
    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager(MyApplication.getInstance());
        }
        return instance;
    }

    private SettingsManager(Context context) {
        add(context, convert, R.string.setting_codec_select, SettingConst.ViewType.NORMAL, false, Prefs.codec);
        // Rows with a null key and a null default hold no value; they only appear as entries of
        // their group.
        add(context, convert, R.string.setting_codec_guide, SettingConst.ViewType.NORMAL, null, null);

        add(context, normal, R.string.setting_show_thumb, SettingConst.ViewType.CHECK, true, Prefs.showLocalThumb);
        add(context, normal, R.string.setting_continue, SettingConst.ViewType.CHECK, true, Prefs.continuePlayback);
        add(context, normal, R.string.setting_auto_next, SettingConst.ViewType.CHECK, true, Prefs.autoNext);
        add(context, normal, R.string.setting_speed, SettingConst.ViewType.NORMAL, SettingConst.PLAY_SPEED_NORMAL, Prefs.speed);
        // SELECT defaults are constant names, so getString returns text that valueOf on the same
        // enum accepts.
        add(context, normal, R.string.setting_screen_type, SettingConst.ViewType.SELECT, SettingConst.FitType.FRAME.name(), Prefs.fitType);
        add(context, normal, R.string.setting_seek_interval, SettingConst.ViewType.SELECT, SettingConst.SeekInterval.SEC10.name(), Prefs.seekInterval);
        add(context, normal, R.string.setting_auto_hide_controller, SettingConst.ViewType.CHECK, true, Prefs.autoHideController);
        add(context, normal, R.string.setting_system_ui_fix, SettingConst.ViewType.CHECK, false, Prefs.suiFix);
        add(context, normal, R.string.setting_show_touch_pointer, SettingConst.ViewType.CHECK, false, Prefs.showTouchPointer);
        add(context, normal, R.string.setting_show_subtitle, SettingConst.ViewType.CHECK, true, Prefs.showSub);
        add(context, normal, R.string.setting_subtitle_style, SettingConst.ViewType.SELECT, SettingConst.SubStyle.NORMAL.name(), Prefs.subStyle);
        add(context, normal, R.string.setting_subtitle_outline, SettingConst.ViewType.CHECK, true, Prefs.subOutline);
        add(context, normal, R.string.setting_subtitle_align, SettingConst.ViewType.NORMAL, SettingConst.SUBTITLE_ALIGN_CENTER, Prefs.subtitleAlign);
        add(context, normal, R.string.setting_del_history_thumb, SettingConst.ViewType.NORMAL, null, null);
        add(context, normal, R.string.setting_reset_value, SettingConst.ViewType.NORMAL, null, null);
        add(context, normal, R.string.setting_license, SettingConst.ViewType.NORMAL, null, null);
        add(context, normal, R.string.setting_homepage, SettingConst.ViewType.NORMAL, null, null);
        add(context, normal, R.string.rating, SettingConst.ViewType.NORMAL, null, null);
        add(context, normal, R.string.setting_version, SettingConst.ViewType.VERSION, "0", Prefs.version);

        add(context, dev, R.string.setting_dev_enable_opengl_render, SettingConst.ViewType.CHECK, false, Prefs.enableOpenglRender);

        // Only these three names have options, so getOptions needs one of them.
        options.put(context.getString(R.string.setting_screen_type), SettingConst.FitType.values());
        options.put(context.getString(R.string.setting_seek_interval), SettingConst.SeekInterval.values());
        options.put(context.getString(R.string.setting_subtitle_style), SettingConst.SubStyle.values());
    }

    private void add(Context context, List<SettingModel> group, int nameId, SettingConst.ViewType viewType, Object defaultValue, String key) {
        SettingModel model = new SettingModel(context.getString(nameId), null, viewType, defaultValue);
        group.add(model);
        models.put(model.name, model);
        keys.put(model.name, key);
    }

    /**
     * The rows of a group, one of R.array.setting.
     */
    public List<SettingModel> loadSettings(String group) {
        // Any string other than the convert or dev group name, an unknown one included, gets the
        // normal group. The returned lists are this manager's own, not copies.
        Context context = MyApplication.getInstance();
        if (group.equals(context.getString(R.string.setting_group_convert))) {
            return convert;
        } else if (group.equals(context.getString(R.string.setting_group_dev))) {
            return dev;
        }
        return normal;
    }

    public boolean getBoolean(String name) {
        // The cast must match the default's type given in add. setting_continue defaults to
        // Boolean true, so getBoolean works on it, while getString would throw ClassCastException.
        return Prefs.getBoolean(keys.get(name), (Boolean) models.get(name).defaultValue);
    }

    public String getString(String name) {
        return Prefs.getString(keys.get(name), (String) models.get(name).defaultValue);
    }

    public float getFloat(String name) {
        return Prefs.getFloat(keys.get(name), (Float) models.get(name).defaultValue);
    }

    public int getInt(String name) {
        return Prefs.getInt(keys.get(name), (Integer) models.get(name).defaultValue);
    }

    public void set(String name, Object value) {
        String key = keys.get(name);
        if (value instanceof Boolean) {
            Prefs.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            Prefs.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            Prefs.putInt(key, (Integer) value);
        } else {
            // Any other value is stored as text: FitType.FRAME becomes FRAME, and null becomes the
            // text null.
            Prefs.putString(key, String.valueOf(value));
        }
    }

    /**
     * The (value, label) choices of a SELECT setting.
     */
    public List<Pair<String, String>> getOptions(String name) {
        List<Pair<String, String>> list = new ArrayList<>();
        for (Enum<?> option : options.get(name)) {
            // Constants come in declaration order, each paired with its name as the value to
            // store.
            list.add(new Pair<>(option.name(), getDisplayName(option.name())));
        }
        return list;
    }

    public String getDisplayName(String value) {
        // SEC10 becomes 10 followed by the setting_enum_sec text. Any other name keeps its first
        // letter and lowercases the rest, so NORMAL becomes Normal; an empty value throws.
        if (value.startsWith("SEC")) {
            return value.substring(3) + MyApplication.getInstance().getString(R.string.setting_enum_sec);
        }
        return value.charAt(0) + value.substring(1).toLowerCase();
    }

    /**
     * All settings back to their defaults; the purchase state stays.
     */
    public void reset() {
        Prefs.clearAll();
    }
}
