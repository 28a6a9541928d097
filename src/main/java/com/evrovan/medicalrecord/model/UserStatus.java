package com.evrovan.medicalrecord.model;

/**
 * An identity the user can pick; selected is 1 for the current one.
 */
public class UserStatus {

    private String name;
    private int selected;

    public UserStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }
}
