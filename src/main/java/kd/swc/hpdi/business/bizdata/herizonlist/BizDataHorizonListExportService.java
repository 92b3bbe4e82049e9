package kd.swc.hpdi.business.bizdata.herizonlist;

/**
 * 横向表记录 导出服务
 *
 */
public class BizDataHorizonListExportService {

}
