/*
 * Describes one row of a file picker built from a File: either a normal entry named after the
 * file, with directory and file flags, or an up-folder entry labelled with "../". All state is
 * fixed in the constructor and only read through getters afterward.
 */
package tv.renlera.fxconverter.model;

import java.io.File;

public class FileChooserModel {

    private String displayName;
    private String fullPath;
    private boolean isDir;
    private boolean isFile;
    private boolean isUpFolder;

    public FileChooserModel(File file, boolean isUpFolder) {
        this.isUpFolder = isUpFolder;
        fullPath = file.getPath();

        // Splits the path on "/" and appends the last segment, so "/sdcard/Movies" gives
        // "../Movies"; for "/" split returns an empty array and the label is just "../".
        if (isUpFolder) {
            String[] splitPath = fullPath.split("/");
            StringBuilder retName = new StringBuilder();
            retName.append("../");
            if (splitPath.length > 0) {
                retName.append(splitPath[splitPath.length - 1]);
            }
            displayName = retName.toString();
        } else {
            // Only normal entries query the file; an up-folder entry leaves isDir and isFile
            // false.
            this.isDir = file.isDirectory();
            this.isFile = file.isFile();
            displayName = file.getName();
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFullPath() {
        return fullPath;
    }

    public boolean isDir() {
        return isDir;
    }

    public boolean isFile() {
        return isFile;
    }

    public boolean isUpFolder() {
        return isUpFolder;
    }

}
