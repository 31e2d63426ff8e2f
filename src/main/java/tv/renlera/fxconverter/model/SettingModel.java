/*
 * One settings row: a name, a description, a view type and an untyped default value.
 */
package tv.renlera.fxconverter.model;

public class SettingModel {
    public String name;
    public String desc;
    /**
     * The only constructor overwrites this NORMAL default, so passing null leaves viewType null.
     */
    public SettingConst.ViewType viewType = SettingConst.ViewType.NORMAL;
    public Object defaultValue;

    public SettingModel(String name, String desc, SettingConst.ViewType viewType, Object defaultValue) {
        this.name = name;
        this.desc = desc;
        this.viewType = viewType;
        this.defaultValue = defaultValue;
    }
}
