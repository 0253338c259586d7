// Stand-in for the host platform: the grid of an entry.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryGrid extends Control {
    private int[] selected;

    public void selectRows(int row) {
        view.entryRowsSelected(key);
        view.getModel().setEntryCurrentRowIndex(key, row);
    }

    /** A user selects several rows (check boxes); the first becomes the current row. */
    public void selectRows(int[] rows) {
        selected = rows.clone();
        if (rows.length > 0) {
            selectRows(rows[0]);
        }
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public int[] getSelectRows() {
        if (selected != null) {
            return selected.clone();
        }
        int row = view.getModel().getEntryCurrentRowIndex(key);
        return row < 0 ? new int[0] : new int[]{row};
    }

    /** Sorts the entry's rows by the field: 1 ascending, 2 descending. */
    public void setRowSort(String field, int sortType) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = view.getModel().getEntryEntity(key);
        java.util.List<kd.bos.dataentity.entity.DynamicObject> sorted = new java.util.ArrayList<>(rows);
        kd.bos.devhost.Query.sort(sorted, field + (sortType == 2 ? " desc" : ""));
        rows.clear();
        rows.addAll(sorted);
    }

    private final java.util.List<kd.bos.form.control.events.PackageDataListener> packageDataListeners = new java.util.ArrayList<>();

    public void addPackageDataListener(kd.bos.form.control.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(key));
    }

    /** What the user sees in a row's operation column (operations from the column's metadata, "operationcolumn:op1,op2"). */
    public java.util.List<kd.bos.form.operatecol.OperationColItem> packageOperationColumn(String columnKey, int row) {
        String spec = kd.bos.devhost.Metadata.form(view.getEntityId()).controls.get(columnKey);
        java.util.List<kd.bos.form.operatecol.OperationColItem> items = new java.util.ArrayList<>();
        for (String op : spec.substring(spec.indexOf(':') + 1).split(",")) {
            items.add(new kd.bos.form.operatecol.OperationColItem(op));
        }
        kd.bos.form.control.events.PackageDataEvent event = new kd.bos.form.control.events.PackageDataEvent(
                new OperationColumn(columnKey), view.getModel().getEntryRowEntity(key, row), items);
        new java.util.ArrayList<>(packageDataListeners).forEach(l -> l.packageData(event));
        return items;
    }
}
