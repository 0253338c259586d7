// Stand-in for the host platform: one base data value of an import row that is looked up.
package kd.bos.entity.datamodel;

public class BasedataItem {
    private final String entityNumber;
    private final String fieldKey;

    public BasedataItem(String entityNumber, String fieldKey) {
        this.entityNumber = entityNumber;
        this.fieldKey = fieldKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
