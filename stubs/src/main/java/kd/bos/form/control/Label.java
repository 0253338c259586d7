// Stand-in for the host platform: a label; the text set is recorded for reading.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        view.setText(key, text);
    }

    public String getText() {
        return view.getText(key);
    }
}
