/*
 * Holds the client's shared constants: 16-bit request IDs sent to the server, the result codes it
 * returns, one-byte sub-command codes for device, calibration and video operations, string keys,
 * two-state and three-state status flags, and the charset and response timeout for server traffic.
 * Every member is a static final primitive or String initialised with a literal, so javac copies
 * each value into the classes that use it. After changing a value, every class that uses it must
 * be recompiled too. Several numeric values are shared between constants, so a value alone does
 * not always name one constant.
 */
package keli.sensor.client.instrument.utils;

/**
 * 用来保存创建应用程序所需的配置参数
 */
public class Parameters
{
	/**客户端通用请求**/
	public static final int CMD_CODE_LOGIN = 0X2001;					//登录
	/**
	 * The 0x20xx request IDs run in order from login at 0X2001 up to 0X200E; the GPRS data and
	 * parameter requests use a separate 0x10xx range.
	 */
	public static final int CMD_CODE_READ_GPRS_BASE_INFO = 0X2002;		//获取通道基本信息
	public static final int CMD_CODE_READ_GPRS_DETAIL_INFO = 0X2003;	//读取通道详细信息
	public static final int CMD_CODE_READ_GPRS_DATA = 0X1003;			//读取GPRS数据
	public static final int CMD_CODE_READ_GPRS_PARA = 0X10FE;			//处理读取参数数据 
	public static final int CMD_CODE_WRITE_GPRS_PARA = 0X10FF;			//处理写参数请求
	public static final int CMD_CODE_READ_SMALL_USER_BASE_INFO = 0X2004;	//读取小用户信息表
	public static final int CMD_CODE_READ_SMALL_USER_DETAIL_INFO = 0X2005;	//读取小用户信息表
	public static final int CMD_CODE_DELETE_COMMON_USER = 0X2006;		//通用小用户删除
	public static final int CMD_CODE_MODIFY_COMMON_USER = 0X2007;		//修改用户信息
	public static final int CMD_CODE_MODIFY_PASSWORD = 0X2008;			//修改密码
	
	public static final int CMD_CODE_COMMIT_FEEDBACK = 0X2009;			//提交反馈信息
	public static final int CMD_CODE_WRITE_REMARK_INFO = 0X200A;		//写备注
	public static final int CMD_CODE_WRITE_SMS_PHONE = 0X200B; 			//写推送报警手机号
	public static final int CMD_CODE_READ_SMS_PHONE = 0X200C; 			//读取推送报警手机号
	public static final int CMD_CODE_READ_SERVICE_DEADLINE = 0X200D; 	//读取维保期限
	public static final int CMD_CODE_WRITE_SERVICE_DEADLINE = 0X200E; 	//写维保期限
	public static final int CMD_CHECK_DEVICE_DUE_USER = 0X2011; 	//检测设备是否在用户通道中
	
	public static final int CMD_CODE_SEARCH_ALM_HISTORY = 0X2103; 		//查询报警历史记录
	public static final int CMD_CODE_SEARCH_HENG_HISTORY = 0X2104;		//检索大屏历史记录
	
	/**报修反馈相关**/
	public static final int CMD_CODE_READ_REPAIR_ORDER_INFO = 0X210B;		//获取报修信息
	public static final int CMD_CODE_WRITE_REPAIR_ORDER_INFO = 0X210C;		//写报修反馈信息
	public static final int CMD_CODE_DELETE_REPAIR_ORDER_INFO = 0X210D;		//删除报修反馈信息
	
	/**
	 * Has the same value as CMD_CODE_START_SERVICE. A Java switch cannot have case labels for
	 * both, and a received 0X2108 cannot be mapped back to just one of them.
	 */
	public static final int CMD_CODE_SUBMIT_SERVICE = 0X2108; 			//维保记录提交
	public static final int CMD_CODE_START_SERVICE = 0X2108;			//开始维修保养
	public static final int CMD_CODE_END_SERVICE = 0X2109;				//结束维修保养
	public static final int CMD_CODE_SYNC_SERVICE_INFO = 0X2107;		//同步设备数据信息

	public static final int CMD_CODE_SEEK_SERVICE = 0X210A;				//查找设备
	
	public static final int CMD_DEVICE_DATA_CALCULATE = 0X210E;			//校准数据智能算法发送
	
	/**
	 * 0X2044 (feedback history, further down), 0X2045 and 0X2046 form their own small block apart
	 * from the 0x20xx and 0x21xx sequences above.
	 */
	public static final int CMD_WRITE_LOGO = 0X2046;  					//小用户logo图片
	
	public static final int CMD_TRANSFER_DEVICE = 0X2045;  				//转移设备
	
	/**错误码**/
	public static final int CMD_ERR_CODE_00 = 0X0000;	//成功
	/**
	 * Result codes 0X0000 to 0X000B are consecutive, but the illegal-input code is 0X0081. A range
	 * test of 0 to 0x0B therefore does not cover every code here.
	 */
	public static final int CMD_ERR_CODE_01 = 0X0001;	//用户名或密码错误
	public static final int CMD_ERR_CODE_02 = 0X0002;	//GPRS地址或者终端序列号错误
	public static final int CMD_ERR_CODE_03 = 0X0003;	//没有权限修改密码
	public static final int CMD_ERR_CODE_04 = 0X0004;	//保存密码出错
	public static final int CMD_ERR_CODE_05 = 0X0005;	//读GPRS出错
	public static final int CMD_ERR_CODE_06 = 0X0006;	//用户名无效
	public static final int CMD_ERR_CODE_07 = 0X0007;	//超过数据库大小（信息过多）
	public static final int CMD_ERR_CODE_08 = 0X0008;	//读GPRS出错未找到对应份记录的第一条
	public static final int CMD_ERR_CODE_09 = 0X0009;	//无法获取数据
	public static final int CMD_ERR_CODE_0A = 0X000A;	//后台没有此用户信息
	public static final int CMD_ERR_CODE_0B = 0X000B;	//数据库内部错误
	
	public static final int CMD_ERR_CODE_81 = 0X0081;	//输入参数非法
	
	
	/**
	 * Has the same value as CMD_CODE_WRITE_GPRS_PARA, so the two cannot both be case labels in one
	 * switch.
	 */
	public static final int CMD_VIDEO = 0X10FF;			//视频请求相关服务请求ID
	
	public static final int ALM_ADDR_DEVICE = 0X80;
	public static final int ALM_ADDR_SERVER = 0XFF;
	
	public static final int ALM_ADDR_WX3 = 0X81;
	
	public static final String ALM_MSG_EXTRA = "alm_msg_info";
	
	public static final String HENG_MSG_EXTRA = "heng_msg_info";
	
	public static final String SMALL_USER_EXTRA = "common_user_extra";
	
	public static final String SYNC_ERR_MSG = "sync_err_msg";
	
	/**
	 * The texts of the SMALL_USER_* keys start with common_user, not small_user; code that matches
	 * a key by its literal text must use the text shown here.
	 */
	public static final String SMALL_USER_NAME = "common_user_name";
	public static final String SMALL_USER_PASSWORD = "common_user_password";
	
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_GPRS_SN = "gprs_sn";
	public static final String EXTRA_GPRS_ADDR = "gprs_addr";
	
	//socket返回超时
	public static final int SERVER_RESPONSE_OVER_TIME = 5000;
	
	//统一通用编码
	public static final String SERVER_CHARSET = "GBK";
	
	
	/**
	 * Success is 1 and failure is 2. An int that was never set stays 0 and matches neither flag.
	 */
	public static final int OPERATE_DEVICE_SUCCESS = 1;	//操作设备成功标志
	public static final int OPERATE_DEVICE_FAIL = 2;  //操作设备失败标志
	
	public static final int WRITE_DEVICE_PARA_SUCCESS = 1;
	public static final int WRITE_DEVICE_PARA_FAIL = 2;
	/**
	 * The one-byte codes repeat across groups: 0x01 is used for lock, bind-operate and
	 * recovery-steal, and 0x02 for unlock, read paras, read remark, write PC paras and video guest
	 * open. A byte value alone therefore cannot be mapped back to one constant.
	 */
	public static final byte COMMAND_CODE_LOCK_DEVICE = 0x01;		//锁定设备命令码
	public static final byte COMMAND_CODE_UNLOCK_DEVICE = 0x02;	//解锁命令码
	public static final byte COMMAND_CODE_WRITE_PARAS = 0x03;  //写参数命令码
	public static final byte COMMAND_CODE_READ_PARAS = 0x02;		//读参数命令码
	public static final byte COMMAND_CODE_BIND_OPERATE = 0x01;		//设备绑定命令码
	
	public static final byte COMMAND_CODE_BIND = 0X05;			//绑定
	public static final byte COMMAND_CODE_RECOVERY = 0X06;		//恢复
	public static final byte COMMAND_CODE_OPERATE_DEVICE = 0X04;
	public static final byte COMMAND_CODE_RECOVERY_STEAL = 0X01; //恢复盗用
	public static final byte COMMAND_CODE_READ_REMARK_INFO = 0X02; //读备注
	public static final byte COMMAND_CODE_WRITE_REMARK_PARAS = 0X04; //写备注
	public static final byte COMMAND_CODE_WRITE_RJ45_PARAS = 0X03; 	//写485参数 以太网也写这
	public static final byte COMMAND_CODE_WRITE_PC_PARAS = 0X02; 	//写PC标氧信息
	public static final byte COMMAND_CODE_WRITE_PRINT_PARAS = 0X05; 	//写打印信息
	
	/**
	 * Follows directly after the read range 0X07 to 0X0C below.
	 */
	public static final byte COMMAND_CODE_READ_STEAL_AND_OPENSHELL_STATE = 0X0D;	//读取报警状态信息
	
	//标定协议
	public static final byte COMMAND_CODE_READ_STANDARD_PARAS = 0X07; 	//读取标定参数
	/**
	 * The read codes 0X07 to 0X0C are consecutive. The matching write codes for PC, 485 and print
	 * settings are 0X02, 0X03 and 0X05 instead.
	 */
	public static final byte COMMAND_CODE_READ_SENSOR_PARAS = 0X08; 	//读取传感器参数
	public static final byte COMMAND_CODE_READ_PRINT_PARAS = 0X09; 		//读取打印信息
	public static final byte COMMAND_CODE_READ_PC_PARAS = 0X0A; 		//读取PC标氧信息
	public static final byte COMMAND_CODE_READ_RJ45_PARAS = 0X0B;		//读取485参数 以太网也读这
	public static final byte COMMAND_CODE_READ_CLOCK_PARA = 0X0C; 		//读取时钟参数
	
	//视频协议
	public static final byte VIDEO_GUEST_CHECK = 0X01; //查询用户连接情况，连接关闭或未连接
	public static final byte VIDEO_GUEST_OPEN = 0X02; //打开用户连接
	public static final byte VIDEO_GUEST_CLOSE = 0X03; //关闭用户连接
	public static final byte VIDEO_HOST = 0X70; //视频命令码
	
	public static final int SECOND_USER_OFFLINE = 0;
	public static final int SECOND_USER_ONLINE = 1;
	/**
	 * 设备状态
	 */
	public static final int DEVICE_WORK_NOMAL = 0;
	public static final int DEVICE_WORK_INNOMAL = 1;
	
	public static final int DEVICE_OFFLINE = 0; //离线
	/**
	 * As in the other 0/1 pairs here, 0 is the value an int field holds by default, so a field
	 * that is never assigned equals DEVICE_OFFLINE.
	 */
	public static final int DEVICE_ONLINE = 1;	//在线
	
	/**
	 * 设备长时间离线标志
	 */
	public static final int DEVICE_NORMAL_ONLINE = 0; //常规上线
	public static final int DEVICE_LONG_OFFLINE = 1;  //长时间离线
	
	/**
	 * 维保用户登录标志
	 */
	public static final int SECOND_USER_LOGIN_PHONE = 0;
	public static final int SECOND_USER_LOGIN_PC = 1;
	
	/**
	 * 设备维护状态
	 */
	public static final int REPAIR_AND_PROTECTION_NOT = 0;
	/**
	 * This is a three-state value (0, 1, 2), not a boolean flag.
	 */
	public static final int REPAIR_AND_PROTECTION_ING = 1;
	public static final int REPAIR_AND_PROTECTION_REPAIRING = 2;
	
	public static final int CHECK_DELAY_TIME = 100;
	public static final int CHECK_PERIOD_TIME = 1000;
	
	//传感器类型
	public static final int SENSOR_TYPE_DEFAULT = 0;
	/**
	 * The sensor type values run from 0 for the default type to 3 for SENSOR_TYOE_K.
	 */
	public static final int SENSOR_TYPE_C = 1;
	public static final int SENSOR_TYPE_E = 2;
	public static final int SENSOR_TYOE_K = 3;
	
	/**
	 * Each K9W code is the matching COMMAND_CODE_* value plus 0x30. For example, reading print
	 * info is 0X09 + 0x30 = 0X39, and reading standard paras is 0X07 + 0x30 = 0X37.
	 */
	public static final byte K9W_CODE_READ_PRINT_PARAS = 0X39; 		//读取打印信息
	public static final byte K9W_CODE_WRITE_PC_PARAS = 0X32;
	public static final byte K9W_CODE_WRITE_PRINT_PARAS = 0X35;
	public static final byte K9W_CODE_READ_PC_PARAS = 0X3A; 		//读取PC标氧信息

	public static final byte K9W_CODE_READ_STANDARD_PARAS = 0X37; 	//读取标定参数	

	public static final int CMD_READ_FEEDBACK_HISTORY = 0X2044; 	//查询技术支持反馈历史记录
	
	
	/**
	 * These unit strings are lower case; compare them with the same case.
	 */
	public static final String UNIT_T = "t";
	public static final String UNIT_KG = "kg";
}
