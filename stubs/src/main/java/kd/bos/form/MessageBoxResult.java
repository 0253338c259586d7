// Stand-in for the host platform: the answer to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No;

    /** The platform's numeric code of the answer (Yes is 6, No is 7). */
    public int getValue() {
        switch (this) {
            case OK:
                return 1;
            case Cancel:
                return 2;
            case Yes:
                return 6;
            case No:
                return 7;
            default:
                return 0;
        }
    }
}
