/*
 * Holds a whole option menu: the vu, instance and language strings and the ordered list of groups.
 * Gson fills these from the JSON fields of the same names, or a caller builds the menu through the
 * add and set methods.
 */
package de.rendavia.mticket.options;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OptionStructure {

    private String vu;
    private String instance;
    private String language;
    private List<OptionGroup> groups;

    /**
     * Gson uses this constructor, so a JSON object without groups still ends with an empty list.
     */
    public OptionStructure() {
        groups = new ArrayList<>();
    }

    public void addAllOptionGroups(Collection<OptionGroup> optionGroups) {
        groups.addAll(optionGroups);
    }

    public void addOptionGroup(OptionGroup optionGroup) {
        groups.add(optionGroup);
    }

    public String getInstance() {
        return instance;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Returns the live list, so changes made through it alter this structure.
     */
    public List<OptionGroup> getOptionGroups() {
        return groups;
    }

    public String getVU() {
        return vu;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setVU(String vu) {
        this.vu = vu;
    }

    @Override
    public String toString() {
        return "OptionStructure{" +
                "vu='" + vu + '\'' +
                ", instance='" + instance + '\'' +
                ", language='" + language + '\'' +
                ", groups=" + groups +
                '}';
    }
}
