package kd.swc.hpdi.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 推送算薪服务
 */
public interface ITransSalaryService {

    /**
     * @param bizDataList 业务数据
     * @param operateType 操作环节（OperateStep 编码）
     */
    void transSalary(List<DynamicObject> bizDataList, String operateType);
}
