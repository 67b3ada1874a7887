/*
 * Holds one titled group of option items as read from JSON, with name and items filled by Gson and
 * the transient fields kept out of serialization. getItems is the access path the other methods
 * use, and it drops null entries in place unless setItems has marked the list as filtered. The
 * visibility checks ask each item about the given auth type.
 */
package de.rendavia.mticket.options;

import android.content.res.Resources;

import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.options.items.BaseOptionItem;
import de.rendavia.mticket.session.MobileShopAuthType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OptionGroup {

    private static final String TAG = "OptionGroup";
    private String name;
    private List<BaseOptionItem> items;

    private transient boolean mtFiltered = false;
    private transient CharSequence mtResolvedName;

    public OptionGroup() {
        items = new ArrayList<>();
    }

    public void addItem(BaseOptionItem item) {
        items.add(item);
    }

    public void addItems(BaseOptionItem... items) {
        for (BaseOptionItem item : items) {
            addItem(item);
        }
    }

    /**
     * Returns the item at that index, or null when the index is at or past the end of the list.
     */
    public BaseOptionItem getItem(int len) {
        List<BaseOptionItem> items = getItems();
        return (items.size() > len) ? items.get(len) : null;
    }

    public int getItemCount() {
        return getItems().size();
    }

    /**
     * For example a list read as [a, null, b] is left as [a, b], and a null list is replaced by an
     * empty one that is stored back into the field.
     */
    public List<BaseOptionItem> getItems() {
        List<BaseOptionItem> items = this.items;
        // we had to make sure that no null elements
        // are in our items list, because gson loads
        // them into the deserialized object.
        // But this is no problem if the object is filtered and would
        // only be made by the user
        if (!mtFiltered) {
            if (items == null) {
                items = new ArrayList<>();
                this.items = items;
            } else {
                for (Iterator<BaseOptionItem> i = items.iterator(); i.hasNext(); ) {
                    if (i.next() == null) {
                        i.remove();
                    }
                }
            }
        }
        return items;
    }

    public CharSequence getName() {
        return mtResolvedName == null ? name : mtResolvedName;
    }

    /**
     * True as soon as one item is visible for the auth type; a group with no items is never
     * visible.
     */
    public boolean isVisible(MobileShopAuthType authType) {
        for (BaseOptionItem item : getItems()) {
            if (item.isVisible(authType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the visible items to target in list order, keeping whatever target already holds.
     */
    public void putVisibleItems(List<? super BaseOptionItem> target, MobileShopAuthType authType) {
        for (BaseOptionItem item : getItems()) {
            if (item.isVisible(authType)) {
                target.add(item);
            }
        }
    }

    public void resolveName(Resources resources) {
        this.mtResolvedName = ResourceUtils.resolveStringOrCopy(resources, name);
    }

    /**
     * Marks the list as filtered, so getItems returns it untouched from then on, null included.
     */
    public void setItems(List<BaseOptionItem> items) {
        this.items = items;
        mtFiltered = true;
    }

    @Override
    public String toString() {
        return "OptionGroup{" +
                "header=" + name +
                " items=" + getItems() +
                '}';
    }
}
