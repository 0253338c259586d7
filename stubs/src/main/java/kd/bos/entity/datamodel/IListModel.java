// Stand-in for the host platform: the data model of a list control.
package kd.bos.entity.datamodel;

public interface IListModel {
    String getEntityId();
}
