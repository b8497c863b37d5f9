/*
 * Builds its option list once, at construction, from the subclass's getOptions, and looks options
 * up by position or by integer value. Selection is stored on the items themselves.
 */
package com.rennebex.netbox.vperf.result.dropdown;

import com.rennebex.netbox.portsetup.entity.OptionItem;

import java.util.List;
import java.util.Optional;

public abstract class Dropdown {
    public enum DropdownType {
        MULTI, SINGLE
    }

    protected List<OptionItem> items;

    public Dropdown() {
        // getOptions runs inside the superclass constructor, so subclass fields are not yet
        // initialised when it is called; the list it returns is stored and used as is.
        items = createItems();
    }

    public int size() {
        return items.size();
    }

    public OptionItem getByIndex(int index) {
        return items.get(index);
    }

    public Optional<OptionItem> getItem(int value) {
        // Returns the first item with a matching value, so when values repeat, later items with
        // the same value are never found.
        return items.stream().filter(v -> v.getValue() == value).findFirst();
    }

    public String getText(int value) {
        Optional<OptionItem> item = getItem(value);
        if (item.isPresent()) {
            return item.get().getText();
        } else {
            // An unknown value gives an empty string, not null.
            return "";
        }
    }

    public void setSelected(int value) {
        // Every item is cleared first, so passing a value that no item has leaves nothing
        // selected.
        items.forEach(op -> op.setSelected(false));
        Optional<OptionItem> item = getItem(value);
        if (item.isPresent()) {
            item.get().setSelected(true);
        }
    }

    public List<OptionItem> getItems() {
        return items;
    }

    private List<OptionItem> createItems() {
        return getOptions();
    }

    public abstract List<OptionItem> getOptions();

    public abstract DropdownType getType();
}
