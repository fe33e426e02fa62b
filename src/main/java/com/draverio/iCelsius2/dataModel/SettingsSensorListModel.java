/*
 * Plain holder filled through its setters; both fields start as empty strings and stay non-null
 * unless a setter is given null.
 */
package com.draverio.iCelsius2.dataModel;

/**
 * A sensor the remote server lists for the signed-in account: its id and the note given to it.
 */
public class SettingsSensorListModel {
    private String id = "";
    private String name = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
