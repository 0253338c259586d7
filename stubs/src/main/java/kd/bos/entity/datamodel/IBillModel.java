// Stand-in for the host platform: the data model of a bill.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    void load(Object pkValue);
}
