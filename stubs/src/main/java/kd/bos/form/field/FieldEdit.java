// Stand-in for the host platform: a field control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        view.setMustInput(key, mustInput);
    }

    public boolean isMustInput() {
        return view.isMustInput(key);
    }
}
