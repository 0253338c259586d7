// Replacement for the treasury base library: data set helpers.
package kd.tmc.fbp.common.helper;

import kd.bos.algo.DataSet;

public class DataSetHelper {
    /** Two independent copies of the data set, so that it can be read twice. */
    public static DataSet[] copy(DataSet dataSet) {
        return new DataSet[]{dataSet.copy(), dataSet.copy()};
    }
}
