/*
 * Base for the port-setup option lists. A subclass supplies its option texts and whether one or
 * many may be chosen, and the constructor turns the texts into OptionItems in array order. Lookup
 * by id compares against each item's getValue.
 */
package com.rennebex.netbox.portsetup.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public abstract class Dropdown {

    public enum DropdownType {
        MULTI,
        SINGLE
    }

    protected List<OptionItem> items;

    public abstract String[] getOptions();
    public abstract DropdownType getType();

    public Dropdown() {
        // getOptions runs from this base constructor, before any subclass field is initialized, so
        // it must build its result without them.
        items = createItems();
    }

    public int size() {
        return items.size();
    }

    public OptionItem getByIndex(int position) {
        return items.get(position);
    }

    public Optional<OptionItem> getItem(int id) {
        return items.stream().filter(i -> i.getValue() == id).findFirst();
    }

    public String getText(int id) {
        Optional<OptionItem> optionItem = getItem(id);

        if (optionItem.isPresent()) {
            return optionItem.get().getText();
        }
        return "";
    }

    public void setSelected(int id) {
        // Clears every flag first, so an id that matches nothing leaves no item selected.
        items.forEach(i -> i.setSelected(false));

        Optional<OptionItem> option = getItem(id);
        if (option.isPresent()) {
            option.get().setSelected(true);
        }
    }

    public List<OptionItem> getItems() {
        // Returns the list itself, so changes made through it show in the dropdown.
        return items;
    }

    private List<OptionItem> createItems() {
        final String[] options = getOptions();
        final int size = options.length;

        List<OptionItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new OptionItem(i, options[i]));
        }

        return items;
    }
}
