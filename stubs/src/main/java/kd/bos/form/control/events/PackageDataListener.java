// Stand-in for the host platform: hears the cells of a grid as they are packed for display.
package kd.bos.form.control.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
