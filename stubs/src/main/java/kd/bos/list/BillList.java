// Stand-in for the host platform: a list control: its filter, the rows it loaded, the selection and its listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String entityId;
    private QFilter filter;
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();
    private int focusRow = -1;
    private int pageSize = Integer.MAX_VALUE;
    private ListModel listModel;
    private kd.bos.entity.list.QueryResult queryResult;
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
        this.listModel = new ListModel(entityId);
    }

    public String getBillFormId() {
        return entityId;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void refresh() {
        view.bindList(this);
    }

    /** The user sets how many rows a page shows; the list shows its first page (all rows by default). */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        refresh();
    }

    public int getPageSize() {
        return pageSize;
    }

    /** The view hands in the rows that the list loaded. */
    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
        selected.removeIf(i -> i >= rows.size());
        if (focusRow >= rows.size()) {
            focusRow = -1;
        }
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The list hands in what its provider's query found besides the rows. */
    public void setQueryResult(kd.bos.entity.list.QueryResult queryResult) {
        this.queryResult = queryResult;
    }

    public kd.bos.entity.list.QueryResult getQueryResult() {
        return queryResult;
    }

    public IListModel getListModel() {
        return listModel;
    }

    public void clearSelection() {
        selected.clear();
        focusRow = -1;
    }

    public void selectRows(int row) {
        selectRows(new int[]{row});
    }

    public void selectRows(int[] rowIndexes) {
        selected.clear();
        for (int row : rowIndexes) {
            if (row >= 0 && row < rows.size()) {
                selected.add(row);
            }
        }
        focusRow = selected.isEmpty() ? -1 : selected.get(0);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        selected.forEach(i -> result.add(row(i)));
        return result;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow < 0 ? null : row(focusRow);
    }

    public Object getFocusRowPkId() {
        return focusRow < 0 ? null : rows.get(focusRow).getPkValue();
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            result.add(row(i));
        }
        return result;
    }

    private ListSelectedRow row(int index) {
        DynamicObject record = rows.get(index);
        ListSelectedRow row = new ListSelectedRow(record.getPkValue());
        row.setRowKey(index);
        if (record.containsProperty("billno")) {
            row.setBillNo(record.getString("billno"));
        }
        return row;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return rowClickListeners;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }
}
