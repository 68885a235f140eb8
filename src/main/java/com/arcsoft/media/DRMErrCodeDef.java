/*
 * Integer codes shared between the DRM and HLS layers. Positive values 1 to 11 name the operation
 * an event or result refers to, and 0 means success. The negative values form ranges: -1 to -15
 * for module, certificate and network failures, -16 to -27 for errors the server agent reports,
 * -28 for a failure to set the APK directory, and -41 to -50 for content decryption results. These
 * are plain int constants, not an enum, so callers compare raw values, and every value in the file
 * is distinct.
 */
package com.arcsoft.media;

/**
 *  HLS DRM 错误码
 * 
 */
public class DRMErrCodeDef {    
	
	/**
	 * 上层接口执行成功对应的id
	 */
	public static final int DRM_METHOD_INIT = 1;//初始化
	public static final int DRM_METHOD_DESTORY = 2;//销毁
	public static final int DRM_METHOD_SET_USER_INFO = 3;//SetDRMInfo传递的参数
	public static final int DRM_METHOD_RGST_REQUEST = 4;//注册
	public static final int DRM_METHOD_CHECK_RIGHTS = 5;//检查版权
	public static final int DRM_METHOD_UPDATE_RIGHTS = 6;//版权更新
	public static final int DRM_METHOD_DESCRAMBLE = 7;
	public static final int DRM_METHOD_GET_RIGHTS_INFO = 8;//获取版权信息
	public static final int DRM_METHOD_SET_DEVICEID = 9;//填入用户id
	/**
	 * Values 10 and 11 carry the HLS_ prefix but continue the same numbering as the DRM method
	 * ids, so none of the eleven ids collide.
	 */
	public static final int HLS_BITRATE_CHANGED = 10;//带宽变化
	public static final int HLS_METHOD_SET_APK_DIR = 11;//设置apk目录
	
	/**
	 * 模块执行的返回值
	 */
	public static final int MOD_SUCCESS = 0; 		/**< 正确 */
	/**
	 * Values -1 to -15 in sequence come from the local module and its network layer, separate from
	 * the agent range below.
	 */
	public static final int MOD_DA_FAILURE = -1; 	/**< 错误 */	
	public static final int NET_ERROR_CONNECT_FAILED = -2; 	/**< 网络连接错误 */
	public static final int NET_ERROR_SEND_FAILED = -3; 		/**< 网络发送错误 */	
	public static final int NET_ERROR_RECV_FAILED = -4; 		/**< 网络接收错误 */	
	public static final int NET_ERROR_URL_FAILED = -5; 		/**< URL错误 */	
	public static  final int MOD_LOCALCERT_NOEXIST = -6;         	/**< 客户端证书不存在 */
	public static  final int MOD_DALIB_SEMP_ERROR = -7;           	/**< 信号量错误 */
	public static  final int MOD_DALIB_SOCKET_ERROR = -8;         	/**< 网络错误 */
	public static  final int MOD_INVOKE_USERINFO_PARAMLEN_ERR = -9; /**< 注册的用户参数错误 */
	public static  final int MOD_INVOKE_RO_PARAMLEN_ERR = -10;       /**< RO的参数错误 */
	public static  final int MOD_INVOKE_RO_TYPE_ERR = -11;           /**< RO的类型错误(期望为OTA-RO,却是Stream-RO) */
	public static  final int MOD_OOB_DASIGNERR = -12;                /**< OTA RO验证签名错误 */
	public static  final int MOD_RO_DECRYPT_ERR = -13;               /**< 解密RO内容错误、或CEK解密错误 */
	public static  final int MOD_RO_SAVEFLASH_ERR = -14;             /**< 保存RO信息到FLASH错误 */
	public static  final int MOD_ALGORITHM_NOSUPPORT = -15;          /**< 不支持的算法 */

	/**
	 * -16~-22,-24~-27 均是返回给客户端的错误
	 */
	public static  final int AGENT_ERROR_DB_FAILED = -16;            /**< 数据库操作失败 */
	public static  final int AGENT_ERROR_AAA_FAILED = -17;           /**< AAA注册、登录、计费、日志查询操作失败 */
	public static  final int AGENT_ERROR_MAC_FAILED = -18;           /**< MAC计算、对称加密、解密等失败 */
	public static  final int AGENT_ERROR_CRC_FAILED = -19;           /**< CRC计算失败 */
	public static  final int AGENT_ERROR_ROOTCERT_FAILED = -20;      /**< 根证书不对、或根证书验证服务器证书失败 */
	public static  final int AGENT_ERROR_DEVICECERT_FAILED = -21;    /**< 服务器证书无效 */
	public static  final int AGENT_ERROR_DEVICECERT_OUTTIME = -22;   /**< 根证书或服务器证书过期 */
	/**
	 * No constant is defined for -23, so the agent range jumps from -22 to -24, as the block
	 * comment above states.
	 */
	public static  final int AGENT_ERROR_DEVICE_FREEZE = -24;         /**< 设备被冻结 */
	public static  final int AGENT_ERROR_DEVICE_INACTIVE = -25;       /**< 设备未激活 */
	public static  final int AGENT_ERROR_DEVICE_NOT_EXIST = -26;     /**< 无此设备 */
	public static  final int AGENT_ERROR_OTHER_FAILED = -27;         /**< 其它错误 */
	
	/**
	 * Sits just below the agent range, at -28, and is not one of the agent errors listed in the
	 * block comment.
	 */
	public static final int MOD_SET_APK_DIR_ERROR = -28;//设置APK目录错误
	
	/**
	 *  内容解密接口返回值定义
	 */
	public static final int DRM_DEC_NULL  = -41;       /**< 空指针 */
	public static final int DRM_DEC_NOTS = -42;		   /**< 非TS流 */
	public static final int DRM_DEC_FORMATERROR = -43; /**< 子码流缺失 */
	public static final int DRM_DEC_RIGHTERROR = -44;  /**< 无版权 */
	public static final int DRM_DEC_CHECKERROR = -45;  /**< 数字签名错误 */
	/**
	 * Stands apart at -50 after a gap from -45. Its own comment describes it as a warning that the
	 * stream was already authorised, not as a failure.
	 */
	public static final int DRM_DEC_WARNING = -50;     /**< 该TS流已被授权过,无需修改解密次数 */
}
