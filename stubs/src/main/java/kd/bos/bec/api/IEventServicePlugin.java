// Stand-in for the platform's IEventServicePlugin: a business-event plug-in; standin.Host.raiseEvent calls it.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent event);
}
