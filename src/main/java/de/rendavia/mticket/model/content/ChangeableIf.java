/*
 * Base rule for whether a field's value is editable; ChangeableIfDeserializer picks a subclass
 * from the JSON.
 */
package de.rendavia.mticket.model.content;

/**
 * Decides whether the value of a view type can be changed by the user, from the "changeableif"
 * definition of its field.
 */
public abstract class ChangeableIf {

    /**
     * The JSON key and type values that ChangeableIfDeserializer reads.
     */
    public static final String TYPE = "type";
    public static final String TYPE_ALWAYS = "always";
    public static final String TYPE_NEVER = "never";

    /**
     * @return true if the value may be changed, otherwise false
     */
    public abstract boolean isChangeable();
}
