// Stand-in for the platform's internationalisation service interface (answered by standin.remote.InteService).
package kd.bos.inte.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInteService {

    DynamicObject getSysTimezone();
}
