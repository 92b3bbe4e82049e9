package kd.swc.hpdi.common.constants;

/**
 * 业务数据常量
 */
public class BizDataConstants {

    /** 薪资参数：业务数据控制参数 */
    public static final Long CFG_ID = 1L;
}
