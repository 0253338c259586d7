// Stand-in for the host platform: one choice of a drop-down.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private LocaleString caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** Two choices are the same when they have the same value and caption. */
    @Override
    public boolean equals(Object other) {
        return other instanceof ComboItem && java.util.Objects.equals(value, ((ComboItem) other).value)
                && java.util.Objects.equals(String.valueOf(caption), String.valueOf(((ComboItem) other).caption));
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(value, String.valueOf(caption));
    }
}
