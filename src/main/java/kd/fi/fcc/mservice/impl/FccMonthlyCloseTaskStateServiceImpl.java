/*
 * Runs a month-end task state check by finding the business microservice registered for a check
 * item and calling it. executeCheck turns the caller's bizData into FccServiceBizData and derives
 * from it the application code, organization ID and period ID. It then loads the enabled
 * registration for the check item from fcc_taskstatesvcreg. The registration's cloud, app,
 * interface and method select the remote call, and buildResultMap reshapes the JSON reply into the
 * keys the platform reads. Lookup failures raise KDBizException directly, while any failure in the
 * remote call or in reading its reply is logged and rewrapped.
 */
package kd.fi.fcc.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fcc.business.dto.FccServiceBizData;
import kd.fi.fcc.mservice.api.FccFinancialQueryService;
import kd.fi.fcc.mservice.api.FccMonthlyCloseTaskStateService;
import kd.fi.fcc.mservice.helper.FccFinancialQueryServiceHelper;
import kd.fi.fcc.mservice.tools.BizTransferUtil;

/**
 * 月结任务状态检查服务接口实现
 */
public class FccMonthlyCloseTaskStateServiceImpl implements FccMonthlyCloseTaskStateService {

	private static final Log log = LogFactory.getLog(FccMonthlyCloseTaskStateServiceImpl.class);
	/**
	 * One shared instance serves every call, and executeCheck uses it only to resolve the period
	 * ID from the business data.
	 */
	private static final FccFinancialQueryService fccFinancialQueryService = new FccFinancialQueryServiceImpl();

	/**
	 * Registration entity that maps a check item number to the microservice to dispatch; the
	 * dotted FIELD_ constants below reach into the number of a referenced cloud and app.
	 */
	public static final String BASE_DATA_ENTITY = "fcc_taskstatesvcreg";

	public static final String FIELD_NUMBER = "number"; // 编码
	public static final String FIELD_BIZ_CLOUD_NUMBER = "bizcloud.number"; // 业务云
	public static final String FIELD_BIZ_APP_NUMBER = "bizapp.number"; // 业务应用
	public static final String FIELD_SERVICE_INTERFACE = "serviceinterface"; // 服务接口
	public static final String FIELD_SERVICE_METHOD = "servicemethod"; // 服务方法
	public static final String FIELD_ENABLE = "enable"; // 启用

	/**
	 * 输入参数key
	 */
	public static final String IN_BIZ_DATA = "bizData"; // 业务数据
	/**
	 * Keys read from fccServiceParam: bizData may arrive as an FccServiceBizData or a JSONObject,
	 * and checkItem must match a registration number.
	 */
	public static final String IN_CHECK_ITEM = "checkItem"; // 检查项

	/**
	 * 内部参数key
	 */
	public static final String PARAM_BIZ_APP_ID = "bizAppId"; // 业务系统ID
	public static final String PARAM_SUB_BIZ_APP_CODE = "subBizAppCode"; // 细分业务应用
	public static final String PARAM_ORG_ID = "orgId"; // 业务组织ID
	public static final String PARAM_PERIOD_ID = "periodId"; // 期间ID
	public static final String PARAM_OPERATION_ID = "operationId"; // 检查项ID

	/**
	 * 微服务结果key
	 */
	public static final String RESULT_EXECUTE_STATUS = "executeStatus"; // 执行状态
	/**
	 * Keys expected in the map the microservice returns; buildResultMap reads each one, and an
	 * absent key simply yields a null value.
	 */
	public static final String RESULT_EXECUTOR = "executor"; // 执行人
	public static final String RESULT_EXECUTE_START_TIME = "executeStartTime"; // 开始时间
	public static final String RESULT_EXECUTE_END_TIME = "executeEndTime"; // 结束时间
	public static final String RESULT_EXECUTION_TRACE_ID = "executionTraceId"; // 执行跟踪ID
	public static final String RESULT_ERR_MSG = "errMsg"; // 错误信息
	public static final String RESULT_ONLINE_VIEW_ID = "onlineViewId"; // 在线视图ID
	public static final String RESULT_BILL_FILTERS = "billFilters"; // 过滤条件
	public static final String RESULT_DETAIL_FORM_SHOW_PARAM = "detailFormShowParam"; // 明细表单显示参数

	/**
	 * 事件参数key
	 */
	public static final String OUT_EXECUTOR = "executor"; // 执行人
	/**
	 * These output keys are spelled the same as the matching RESULT_ keys, so the executor, times
	 * and trace ID reach the caller under unchanged names.
	 */
	public static final String OUT_EXECUTE_START_TIME = "executeStartTime"; // 开始时间
	public static final String OUT_EXECUTE_END_TIME = "executeEndTime"; // 结束时间
	public static final String OUT_EXECUTION_TRACE_ID = "executionTraceId"; // 执行跟踪ID

	/**
	 * 月结任务状态检查服务
	 *
	 * @param fccServiceParam 入参参数
	 * @return 检查结果
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> executeCheck(Map<String, Object> fccServiceParam) {
		FccServiceBizData bizData = parseBizData(fccServiceParam);
		String checkItem = (String) fccServiceParam.get(IN_CHECK_ITEM); // 调用方传入
		// The app number from the business data is turned into the application code that is sent
		// to the microservice as bizAppId.
		String bizApplCode = BizTransferUtil.trsAppNumToAppId(bizData.getAppId());
		String subBizAppCode = bizData.getSubAppId();
		// Organization and period are resolved locally, so the microservice receives IDs rather
		// than the numbers and names carried in bizData.
		Long bizOrgId = FccFinancialQueryServiceHelper.getBizOrg(bizData.getBizOrg());
		Long periodId = fccFinancialQueryService.getPeriodId(bizData);

		// 加载注册信息
		DynamicObject registration = loadEnabledRegistration(checkItem);

		// 根据检查项解析对应的微服务配置
		String cloudId = registration.getString(FIELD_BIZ_CLOUD_NUMBER);
		String appId = registration.getString(FIELD_BIZ_APP_NUMBER);
		String serviceInterface = registration.getString(FIELD_SERVICE_INTERFACE);
		String serviceMethod = registration.getString(FIELD_SERVICE_METHOD);

		// 构造微服务调用参数
		Map<String, Object> paramMap = new HashMap<>(8);
		// Only these four entries are sent, and the whole map is serialised into one JSON string
		// argument for the remote method.
		paramMap.put(PARAM_BIZ_APP_ID, bizApplCode);
		paramMap.put(PARAM_SUB_BIZ_APP_CODE, subBizAppCode);
		paramMap.put(PARAM_ORG_ID, bizOrgId);
		paramMap.put(PARAM_PERIOD_ID, periodId);

		// 调用微服务并获取检查结果
		Map<String, Object> microResult;
		try {
			// Cloud and app numbers are lower-cased for dispatch, and the reply is cast to String,
			// so a non-string reply fails here and ends up in the catch block.
			String resultStr = (String) DispatchServiceHelper.invokeBizService(
					cloudId.toLowerCase(),
					appId.toLowerCase(),
					serviceInterface,
					serviceMethod,
					new Object[]{JSONObject.toJSONString(paramMap)}
			);
			microResult = JSON.parseObject(resultStr, Map.class);
		} catch (Exception e) {
			// Everything in the try block, including a null registration field reaching
			// toLowerCase, is logged with its stack trace and rethrown as a KDBizException that
			// embeds the original message.
			log.error("FccMonthlyCloseTaskStateServiceError: 微服务调用错误: {}", e.getMessage(), e);
			throw new KDBizException(String.format(
					ResManager.loadKDString("月结任务状态检查服务执行错误：%1$s",
							"FccMonthlyCloseTaskStateServiceImpl_0", "fi-fcc-mservice"),
					e.getMessage()));
		}

		// 转换结果对象
		return buildResultMap(microResult);
	}

	/**
	 * 解析payload参数
	 *
	 * @param fccServiceParam 服务参数map
	 * @return FccServiceBizData
	 */
	private FccServiceBizData parseBizData(Map<String, Object> fccServiceParam) {
		// A bizData that is null or neither FccServiceBizData nor JSONObject fails with an
		// exception here, before any registration is read.
		Object bizData = fccServiceParam.get(IN_BIZ_DATA);
		if (bizData instanceof FccServiceBizData) {
			return (FccServiceBizData) bizData;
		} else {
			JSONObject bizDataObject = (JSONObject) bizData;
			return JSON.parseObject(bizDataObject.toJSONString(), FccServiceBizData.class);
		}
	}

	/**
	 * 加载注册，校验是否启用
	 *
	 * @param number 编码
	 * @return 注册
	 */
	private DynamicObject loadEnabledRegistration(String number) {
		// The registration is matched on its number alone, using the check item string exactly as
		// the caller passed it.
		QFilter[] filters = {new QFilter(FIELD_NUMBER, "=", number)};
		String selectFields = String.join(",", "id", FIELD_BIZ_CLOUD_NUMBER, FIELD_BIZ_APP_NUMBER,
				FIELD_SERVICE_INTERFACE, FIELD_SERVICE_METHOD, FIELD_ENABLE);

		// The selected fields are the ones executeCheck reads afterwards, so reading a new
		// property there also means adding it to selectFields.
		DynamicObject object = BusinessDataServiceHelper
				.loadSingleFromCache(BASE_DATA_ENTITY, selectFields, filters);
		// A missing registration and a disabled one raise different messages, and both are thrown
		// before the remote call, so executeCheck's catch does not wrap them.
		if (null == object) {
			throw new KDBizException(ResManager.loadKDString("月结任务状态检查服务未找到。",
					"FccMonthlyCloseTaskStateServiceImpl_1", "fi-fcc-mservice"));
		}
		if (!object.getBoolean(FIELD_ENABLE)) {
			throw new KDBizException(ResManager.loadKDString("该月结任务状态检查服务已停用。",
					"FccMonthlyCloseTaskStateServiceImpl_2", "fi-fcc-mservice"));
		}
		return object;
	}

	/**
	 * 构造返回给平台的结果Map
	 *
	 * @param microResult 微服务返回结果
	 * @return map结果
	 */
	private Map<String, Object> buildResultMap(Map<String, Object> microResult) {
		// A null reply yields an empty map rather than one with null-valued keys.
		Map<String, Object> out = new HashMap<>(8);
		if (microResult == null) {
			return out;
		}

		// 统一使用executeStatus
		out.put("status", microResult.get(RESULT_EXECUTE_STATUS));
		// The platform reads status and message under its own key names, taken from executeStatus
		// and errMsg.
		out.put("message", microResult.get(RESULT_ERR_MSG));

		// 处理formid和customparam
		// 如果onlineViewId不为空，customparam = billFilters
		// 如果onlineViewId为空，customparam = detailFormShowParam
		String onlineViewId = (String) microResult.get(RESULT_ONLINE_VIEW_ID);
		out.put("formid", onlineViewId);

		// With onlineViewId set, formid names that view and customparam carries billFilters; with
		// it null or empty, formid keeps that value and customparam carries detailFormShowParam
		// instead.
		if (StringUtils.isNotEmpty(onlineViewId)) {
			out.put("customparam", microResult.get(RESULT_BILL_FILTERS));
		} else {
			Object detailParam = microResult.get(RESULT_DETAIL_FORM_SHOW_PARAM);
			// A FormShowParameter object is reduced to its toString text, while any other value,
			// including a string or null, passes through unchanged.
			if (detailParam instanceof FormShowParameter) {
				out.put("customparam", detailParam.toString());
			} else {
				out.put("customparam", detailParam);
			}
		}

		out.put(OUT_EXECUTOR, microResult.get(RESULT_EXECUTOR));
		out.put(OUT_EXECUTE_START_TIME, microResult.get(RESULT_EXECUTE_START_TIME));
		out.put(OUT_EXECUTE_END_TIME, microResult.get(RESULT_EXECUTE_END_TIME));
		out.put(OUT_EXECUTION_TRACE_ID, microResult.get(RESULT_EXECUTION_TRACE_ID));

		return out;
	}
}
