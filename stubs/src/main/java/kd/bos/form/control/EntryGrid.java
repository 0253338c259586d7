// Stand-in for the host platform: the grid of an entry.
package kd.bos.form.control;

public class EntryGrid extends Control {
    public void selectRows(int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
    }

    public int[] getSelectRows() {
        int row = view.getModel().getEntryCurrentRowIndex(key);
        return row < 0 ? new int[0] : new int[]{row};
    }
}
