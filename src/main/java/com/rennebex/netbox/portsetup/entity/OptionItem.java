package com.rennebex.netbox.portsetup.entity;

/**
 * One entry of a dropdown: its value, its shown text and whether it is selected (false at first).
 */
public class OptionItem {
    private int value;
    private String text;
    private boolean selected;

    public OptionItem(int value, String text) {
        this.value = value;
        this.text = text;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
