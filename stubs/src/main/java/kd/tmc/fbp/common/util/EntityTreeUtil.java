// Replacement for the treasury base library: builds the field tree of an entity from its metadata for the expression dialogs.
package kd.tmc.fbp.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.tree.TreeNode;

public class EntityTreeUtil {
    /**
     * One node for the entity and one per header field; an entry gives a node with its fields below it when the option
     * reads entries. The primary key, entries not read, rows' keys and fields of other types go to the non-fields.
     */
    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        EntityFieldTreeResult result = new EntityFieldTreeResult();
        DynamicObjectType type = option.getEntityType();
        result.getNodes().add(new TreeNode("", type.getName(), type.getName()));
        addFields(type, type.getName(), "", option, result);
        return result;
    }

    private static void addFields(DynamicObjectType type, String parentId, String prefix, EntityFieldTreeOption option,
                                  EntityFieldTreeResult result) {
        for (IDataEntityProperty item : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            String name = prefix + property.getName();
            if (property.isEntry()) {
                if (option.isReadEntryEntity()) {
                    result.getNodes().add(new TreeNode(parentId, name, property.getName()));
                    addFields(property.getItemType(), name, name + ".", option, result);
                } else {
                    result.getNonFields().add(name);
                }
            } else if ("id".equals(property.getName()) || "seq".equals(property.getName())
                    || (option.getFieldType() != null && !option.getFieldType().contains(property.getKind()))) {
                result.getNonFields().add(name);
            } else {
                result.getNodes().add(new TreeNode(parentId, name, property.getName()));
            }
        }
    }

    /** Links the flat nodes by parent id and gives the root (the node whose parent is not among them). */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new HashMap<>();
        nodes.forEach(n -> byId.put(n.getId(), n));
        TreeNode root = null;
        for (TreeNode node : nodes) {
            TreeNode parent = byId.get(node.getParentid());
            if (parent == null || parent == node) {
                root = root == null ? node : root;
            } else {
                parent.addChild(node);
            }
        }
        return root;
    }
}
