package com.pribenia.technology.solutions.smart.manager.battery.saver.modelobject;

/**
 * A user file in the User data lists. size is a display string and modifiedtime the file's
 * modification time in epoch milliseconds; checked marks it for deletion.
 */
public class UserDataModel {
    String name, path, size, modifiedtime;
    boolean checked;

    public UserDataModel(String name, String path, String size, String modifiedtime) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.modifiedtime = modifiedtime;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getSize() {
        return size;
    }

    public String getModifiedtime() {
        return modifiedtime;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
