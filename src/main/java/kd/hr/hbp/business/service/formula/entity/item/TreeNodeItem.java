/*
 * Holds an item placed in a tree, adding a parent link, parent display name, expand, child and
 * visibility flags, and a separate node display name to the inherited Item data. Every constructor
 * except the no-argument one passes category, id, name and a unique code up to Item before setting
 * its own fields.
 */
package kd.hr.hbp.business.service.formula.entity.item;

/**
 * 树节点Item。
 */
public class TreeNodeItem extends Item {

    private static final long serialVersionUID = -8352266196121516092L;

    private String  parentId;
    private String  parentName;
    private boolean isExpand;
    private boolean hasChild;
    /**
     * Nodes start visible, while the expand and child flags start false.
     */
    private boolean isShow = true;
    private String  treeNodeShowName;     //树节点名称。

    public TreeNodeItem() {
        super();
    }

    public TreeNodeItem(String itemCategory, String id, String parentId, String name) {
        // The four-argument form assumes the node has children.
        this(itemCategory, id, parentId, name, true);
    }

    public TreeNodeItem(String itemCategory, String id, String parentId, String name, boolean hasChild) {
        // The id is passed again as the unique code, so both hold the same value.
        super(itemCategory, id, name, id);
        this.parentId = parentId;
        this.hasChild = hasChild;
    }

    public TreeNodeItem(String itemCategory, String id, String parentId, String name, String uniqueCode) {
        super(itemCategory, id, name, uniqueCode);
        // Unlike the four-argument constructor, this one leaves hasChild false.
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public String getTreeNodeShowName() {
        return treeNodeShowName;
    }

    public void setTreeNodeShowName(String treeNodeShowName) {
        this.treeNodeShowName = treeNodeShowName;
    }
}
