/*
 * Wraps remote calls to the "hsas", "hsbs" and "hrpi" services behind typed static methods,
 * casting each untyped result to the type the caller expects. The write operations (sync, forced
 * settlement, delete, recalculation) each run their remote call inside a new transaction: they
 * commit on success, mark rollback on failure and always close the handle. Read and query methods
 * just pass their call through, with no transaction and no exception wrapping. The only state the
 * methods share is the logger.
 */
package kd.swc.hpdi.business.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 服务接口工具类
 *
 */
public class HPDIServiceUtils {

    /**
     * Used only by the transactional methods, to log a failure with its stack trace before it is
     * rethrown or dropped.
     */
    private final static Log logger = LogFactory.getLog(HPDIServiceUtils.class);


    /**
     * 增、改同步数据
     *
     * @param params : 同步参数，其中 data 为数据列表
     * @return : 同步结果
     */
    public static Map<String, Object> synBizData(Map<String, Object> params) {

        // requiresNew opens a transaction that is separate from any caller transaction, so this
        // sync commits or rolls back on its own whatever the caller later does.
        TXHandle rt = TX.requiresNew();
        Map<String, Object> rtnMap;
        int size = 0;
        try {
            // 记录当前时间
            long time = System.currentTimeMillis();
            // Needs "data" to be a List: if it is missing or of another type, the
            // NullPointerException or ClassCastException is caught below and reported as a
            // KDBizException.
            size = ((List) params.get("data")).size();
            // The whole params map, not just the data list, goes to the remote method as its
            // single argument. The result cast is unchecked.
            rtnMap = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas", "IBizDataService", "synBizData", new Object[]{params});
            // Reached only when the remote call returned without throwing.
            rt.commit();
        } catch (Exception e) {
            // Marking rollback before close in finally makes close discard the work instead of
            // committing it.
            rt.markRollback();
            logger.error("HPDIServiceUtils-synBizData-error...", e);
            // The rethrown exception keeps only the original message, under an empty error code,
            // so the stack trace above is the only record of the cause.
            throw new KDBizException(new ErrorCode("", e.getMessage()), new Object[0]);
        } finally {
            // Runs on both paths, so the transaction handle is never left open.
            rt.close();
        }
        // rtnMap is always assigned here, because the catch block always throws.
        return rtnMap;
    }

	/**
	 * 查询使用期间
	 */
	public static Map<String, Object> queryUsagePeriod(Map<String, Object> paramMap) {
        // No transaction: this query runs in the caller's context, and remote exceptions reach the
        // caller unwrapped.
        return (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas", "IBizDataService", "queryUsagePeriod", new Object[]{paramMap});
    }

	/**
	 * 查询薪酬核算支付节点
	 * @param paramMap 参数
	 * @return 返回结果
	 */
	public static Map<String,Object> queryPayNodeTime(Map<String, Object> paramMap){
        return (Map<String, Object>)SWCMServiceUtils.invokeSWCService("hsas", "IHSASService", "queryPayNodeTime", new Object[] {paramMap});
	}

    /**
     * 批量查询薪酬核算支付节点
     * @param params 参数
     * @return 返回结果
     */
    public static Map<String,Object> queryPayNodeTimes(List<Map<String, Object>> params){
        // Sends the whole list in one remote call, as one argument, rather than one call per map.
        return (Map<String, Object>)SWCMServiceUtils.invokeSWCService("hsas", "IHSASService", "queryPayNodeTimes", new Object[] {params});
    }

	/**
	 * 强制结算
	 */
	public static Map<String, Object> updateBlsed(Map<String, Object> paramMap) {
		TXHandle rt = TX.requiresNew();
		Map<String, Object> rtnMap;
		try {
			// 记录当前时间
			long time = System.currentTimeMillis();
			// Same commit, rollback and close pattern as synBizData, but with no check on the
			// shape of the parameters.
			rtnMap = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas", "IBizDataService", "updateBlsed", new Object[]{paramMap});
			rt.commit();
		} catch (Exception e) {
			rt.markRollback();
			logger.error("HPDIServiceUtils-updateBlsed-error...", e);
			throw new KDBizException(new ErrorCode("", e.getMessage()), new Object[0]);
		} finally {
			rt.close();
		}
		return rtnMap;
	}

	/**
	 * 查询使用次数
	 */
	public static Map<String, Object> queryUsageCount(Map<String, Object> paramMap)  {
		  return (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas", "IBizDataService", "queryUsageCount", new Object[]{paramMap});
	}

    /**
     * 根据删除的数据包,删除对应的业务数据
     * @param paramMap
     *
     */
	public static Map<String,Object> deleteBizData(Map<String, Object> paramMap){
        // The same transaction pattern, delegating to the remote method delBizData.
        TXHandle rt = TX.requiresNew();
        Map<String, Object> rtnMap = null;
        try {

            // 记录当前时间
            long time = System.currentTimeMillis();
            //业务组件接口删除业务数据
            rtnMap = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsas", "IBizDataService", "delBizData", new Object[]{paramMap});
            rt.commit();

        } catch (Exception e) {
            rt.markRollback();
            logger.error("HPDIServiceUtils-deleteBizData-error...", e);
            throw new KDBizException(new ErrorCode("", e.getMessage()), new Object[0]);
        } finally {
            rt.close();
        }
        return rtnMap;
    }

	/**
	 * 根据回算的数据包,回算对应的业务数据
	 * @param paramMap
	 *
	 */
	public static Map<String,Object> deleteBizDataForCircle(Map<String, Object> paramMap){
		// The remote rollBackBizData call gets its own new transaction, like the other write
		// operations.
		TXHandle rt = TX.requiresNew();
		Map<String, Object> rtnMap = null;
		try {

			// 记录当前时间
			long time = System.currentTimeMillis();
			//业务组件接口回算业务数据
			rtnMap = (Map<String,Object>)SWCMServiceUtils.invokeSWCService("hsas", "IBizDataService", "rollBackBizData", new Object[] {paramMap});
			rt.commit();

		} catch (Exception e) {
			rt.markRollback();
			logger.error("HPDIServiceUtils-deleteBizDataForCircle-error...", e);
			throw new KDBizException(new ErrorCode("", e.getMessage()), new Object[0]);
		} finally {
			rt.close();
		}
		return rtnMap;
	}

    /**
     * 获取业务数据规则
     *
     * @param filter
     * @return
     */
    public static Map<String, Object> getBizDataRuleObj(QFilter filter) {
        return (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSService", "getBizDataRuleObj", new Object[]{filter});
    }

    /**
     * 获取业务数据唯一标识
     *
     * @param codePrefix : 编码前缀
     * @param count : 数量
     * @return :
     */
    public static List<String> getBizDataCodes(String codePrefix, int count) {
        // count is boxed into the argument array. The remote service decides how codes are built
        // from the prefix.
        return (List<String>) SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSBizDataCodeService", "getBizDataCodes", new Object[]{codePrefix, count});
    }


    /**
     * 自定义查询动态条件
     * @param selectFields - 查询字段
     * @param filter - 查询条件
     * @param entityName - 实体名称
     * @return - 查询结果
     */
    public static DynamicObject[] listFieldsFilterInfo(String selectFields, QFilter filter, String entityName){
        // Every hrpi call in this class goes through invokeHRMPService rather than
        // invokeSWCService. selectFields, filter and entityName are forwarded unchanged.
        return (DynamicObject[]) SWCMServiceUtils.invokeHRMPService("hrpi", "IHRPIPersonSyncService", "listFieldsFilterInfo", new Object[]{selectFields, filter, entityName});
    }

    /**
     * 查询员工组织关系
     * @param person
     * @return
     */
    public static List<Map<String,Object>> listEmpOrgrels(List<Long> person){
        // Sends the full id list in one remote call.
        return  (List<Map<String,Object>>) SWCMServiceUtils.invokeHRMPService("hrpi", "IHRPIDepempService", "listEmpOrgrels", new Object[]{person});
    }

    /**
     * 查询员工组织关系数据
     * @param person
     * @return
     */
    public static List<Map<String, Object>> listDataEmpOrgrels(List<Long> person) {
        return  (List<Map<String,Object>>) SWCMServiceUtils.invokeHRMPService("hrpi", "IHRPIDepempService", "listDataEmpOrgrels", new Object[]{person});
    }

    /**
     * 根据ID获取项目组数据
     * @param ids - 项目组ID
     */
    public static Map<String, Object> getBizItemGroupData(List<Long> ids){
        return  (Map<String,Object>) SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSService", "getBizItemGroupData", new Object[]{ids});
    }


    public static DynamicObject[] getBizItemGroupById(List<Long> ids){
        // Takes the same id list as getBizItemGroupData but returns entity objects instead of a
        // map.
        return  (DynamicObject[]) SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSService", "getBizItemGroupById", new Object[]{ids});
    }

    /**
     * 根据使用期间ID查询期间实体列表
     */
    public static DynamicObject[] queryPeriodData(List<Long> usagePeriodIds){
        // A pass-through with no transaction. The array is cast directly from the remote result.
        return (DynamicObject[]) SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSService", "queryPeriodData", new Object[]{usagePeriodIds});
    }
}
