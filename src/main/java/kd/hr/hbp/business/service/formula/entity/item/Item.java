/*
 * An item of the formula editor: its category, id, display name and a unique code. TreeNodeItem
 * extends it with the tree links.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.io.Serializable;

public class Item implements Serializable {

    /**
     * A fixed value keeps serialized items readable across builds while the field set stays the
     * same.
     */
    private static final long serialVersionUID = 3518270943672015648L;

    private String itemCategory;
    private String id;
    private String name;
    private String uniqueCode;

    /**
     * Leaves all four fields null until the setters fill them.
     */
    public Item() {
    }

    /**
     * Arguments come in the order category, id, name, unique code, and are stored without checks,
     * so any of them may be null.
     */
    public Item(String itemCategory, String id, String name, String uniqueCode) {
        this.itemCategory = itemCategory;
        this.id = id;
        this.name = name;
        this.uniqueCode = uniqueCode;
    }

    public String getItemCategory() {
        return itemCategory;
    }

    public void setItemCategory(String itemCategory) {
        this.itemCategory = itemCategory;
    }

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

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }
}
