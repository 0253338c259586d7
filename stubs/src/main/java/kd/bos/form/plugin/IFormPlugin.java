// Stand-in for the host platform: a form plug-in as the callbacks see it.
package kd.bos.form.plugin;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {
    void closedCallBack(ClosedCallBackEvent evt);

    void confirmCallBack(MessageBoxClosedEvent evt);
}
