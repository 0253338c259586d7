// Replacement for the treasury base library: what a field tree of an entity is built from.
package kd.tmc.fbp.common.util;

import java.util.Set;

import kd.bos.entity.MainEntityType;

public class EntityFieldTreeOption {
    private MainEntityType entityType;
    private boolean readEntryEntity;
    private ExpressionType exprType;
    /** The field types the tree lists (metadata types such as "text", "decimal"); null lists all. */
    private Set<String> fieldType;

    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public ExpressionType getExprType() {
        return exprType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    public Set<String> getFieldType() {
        return fieldType;
    }

    public void setFieldType(Set<String> fieldType) {
        this.fieldType = fieldType;
    }
}
