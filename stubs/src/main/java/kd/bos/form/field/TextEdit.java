// Stand-in for the host platform: a text field.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    /** The field's button; clicking the field (FormView.click) reaches these listeners. */
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
