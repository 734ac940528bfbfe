package tid.sktelecom.ssolib.common;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SsoLog {    


	// log Level 
	private enum LogLevel {
		DEBUG(0), 
		INFO(1), 
		ERROR(2), 
		WARN(3), 
		VERBOSE(4);

		private final int value;

		private LogLevel(int value) {
			this.value = value;
		}

	}

	private static int level = 1;
	
	/**
	 * 로그 태그
	 */
	private static String tag = "_SSOLib_";
	private static String loggerClassName;
	
	/**
	 * 로깅 여부 
	 */
	private static boolean enabled;
	private static boolean fileWrite;

	
	/**
	 * 성능 측정용 log tag
	 */
	private static String performanceTag = "_SSO_PERFORMANCE_";
	
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS: ", Locale.getDefault());

	/**
	 * @return 로그 태그 이름 String
	 *
	 */
	public static String getTag() {
		return tag;
	}

	/**
	 * debug level log 를 출력
	 * @param _msg 로그 메시지
	 */
	public static void debug(String _msg) {
		logInternal(LogLevel.DEBUG, getTag(), _msg);
	}
	
	/**
	 * debug level log 를 출력
	 * @param _tag 로그 태그 이름
	 * @param _msg 로그 메시지
	 */
	public static void debug(String _tag, String _msg) {
		logInternal(LogLevel.DEBUG, _tag, _msg);
	}


	/**
	 * 콤마로 구분된 호출 정보를 debug level 로 출력
	 */
	public static void logCall(String _tag, String _api, String result, String packageName, String etc) {
		String msg = "," + _api + "," + result + "," + packageName;
		logInternal(LogLevel.DEBUG, _tag, msg + "," + etc);
	}

	/**
	 * 호출 위치 정보를 메시지 앞에 붙여 출력
	 */
	private static void logInternal(LogLevel _type, String _tag, String _msg) {
		
		if (!enabled) { 
			return;
		}
		
		try {
			if (level > 0) {
				StackTraceElement[] st = Thread.currentThread().getStackTrace();

				String methodInfo = "";
				int stackCount = level;

				int startIndex = 0;
				int stPointer = 0;
				// 로거 클래스 바로 다음 frame 을 호출 위치로 사용
				for (int i = 0; i < st.length; i++) {
					if (stPointer == 0 && st[i].getClassName().equals(getLoggerClassName())) {
						stPointer++;
						continue;
					} else if (stPointer == 1 && !st[i].getClassName().equals(getLoggerClassName())) {
						startIndex = i;
						break;
					}
				}

				if (st.length - startIndex < stackCount) {
					stackCount = st.length - startIndex;
				}

				for (int i = startIndex; i < startIndex + stackCount; i++) {
					if (i == startIndex) {
						methodInfo = st[i].getClassName() + "::" + st[i].getMethodName() + "(" + st[i].getLineNumber() + ")";
					} else {
						methodInfo = methodInfo + " << " + st[i].getClassName() + "::" + st[i].getMethodName() + "(" + st[i].getLineNumber() + ")";
					}
				}

				if (methodInfo.length() > 0) {
					methodInfo = "[" + methodInfo + "] ";
					_msg =  methodInfo + _msg;
				}
			}
		} catch (Exception e) {
		}
		SsoLog.printToLogcat(_type, _tag, _msg);

	}
	
	/**
	 * 로깅 여부 설정 
	 */
	public static void setEnabled(boolean _enable) {
		enabled = _enable;
	}

	
	/**
	 * error level log 를 출력
	 * @param _msg 로그 메시지
	 */
	public static void error(String _msg) {
		logInternal(LogLevel.ERROR, getTag(), _msg);
	}
	
	/**
	 * error level log 를 출력
	 * @param _tag 로그 태그 이름
	 * @param _msg 로그 메시지
	 */
	public static void error(String _tag, String _msg) {
		logInternal(LogLevel.ERROR, _tag, _msg);
	}
	
	/**
	 * logcat 에 로그 출력 실행 
	 */
	private static void printToLogcat(LogLevel _type, String _tag, String _msg) {
		if (level <= 0 && (_msg == null || _msg.length() <= 0) ) {
			_msg = "TRACE_LOG";
		}
		switch (_type) {
		case ERROR:
			Log.e(_tag, _msg);
			break;
		case INFO:
			Log.i(_tag, _msg);
			break;
		case WARN:
			Log.w(_tag, _msg);
			break;
		case VERBOSE:
			Log.v(_tag, _msg);
			break;
		case DEBUG:
		default:
			Log.d(_tag, _msg);
		}
	}
	
	private static String logSuffix = null;
	
	public static void setFileWrite(boolean fileWrite) {
		SsoLog.fileWrite = fileWrite;
	}
	public static boolean isFileWrite() {
		return fileWrite;
	}
	public static void deleteLogFile() {
		if (isFileWrite()) {
			File file = new File(Environment.getExternalStorageDirectory() + File.separator+ "ssolog" +
					File.separator+ (logSuffix == null ? "" : logSuffix) + "_" + "sso.log");

			if (file.exists())
				file.delete();
		}
	}
	
	/**
	 * info level log 를 출력
	 * @param _msg 로그 메시지
	 */
	public static void info(String _msg) {
		logInternal(LogLevel.INFO, getTag(), _msg);
	}


	/**
	 * 로거의 클래스 명을 반환
	 * @return loggerClassName String
	 */
	private static String getLoggerClassName() {
		if (loggerClassName == null) {
			loggerClassName = new SsoLog().getClass().getName();
		}
		return loggerClassName;
	}
	
	/**
	 * warn level log 를 출력
	 * @param _msg 로그 메시지
	 */
	public static void warn(String _msg) {
		logInternal(LogLevel.WARN, getTag(), _msg);
	}
}
