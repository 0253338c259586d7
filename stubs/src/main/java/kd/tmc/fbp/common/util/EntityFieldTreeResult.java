// Replacement for the treasury base library: the nodes of an entity's field tree and the properties left out of it.
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class EntityFieldTreeResult {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> nonFields = new LinkedHashSet<>();

    /** The nodes as a flat list: the entity first, then each field under its entity or entry by parent id. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The names of the properties that are no fields of an expression. */
    public Set<String> getNonFields() {
        return nonFields;
    }
}
