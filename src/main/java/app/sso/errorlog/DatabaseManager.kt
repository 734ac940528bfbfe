package app.sso.errorlog

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.callback.ProgressListener
import app.log.AppUtils
import app.log.Logger
import com.skt.tid.common.data.ConvertData
import com.skt.tid.common.data.ErrorList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * @class public class DatabaseManager
 *
 * ①SSO 에러로그 DB생성 및 관리함수 Class
 */
class DatabaseManager(context: Context) {

    /**
     * Every launch from this scope runs on a background thread, so the ProgressListener is also
     * called off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private val dbName = "SSOErrorDB"
    private val dbVersion = 1
    /**
     * The table is kept at 99 rows before each insert, so it holds at most 100 rows. rowLimit
     * (100) lets one read return the whole table.
     */
    private val maxLogRows = 99
    private val rowLimit = (maxLogRows + 1).toString()

    /**
     * _id is the rowid alias, so a new row gets an id above the current maximum. Ordering by _id
     * therefore follows insertion order.
     */
    private val createTableSql = "CREATE TABLE IF NOT EXISTS error_table (" +
            "_id INTEGER PRIMARY KEY," +
            "error_text TEXT, " +
            "create_date VARCHAR(30))";

    private val dropTableSql = "DROP TABLE IF EXISTS error_table";

    // 에러 테이블 명
    private val lockObj = "error_table"

    // Context 객체
    private val appContext = context

    // Error Log OpenHelper 클래스 객체 생성
    private val dbHelper = ErrorLogOpenHelper(appContext)

    /**
     * @fn public suspend fun selectErrorLog(): ConvertData?
     *
     * ②삭제할 ErrorLog 조회
     *
     * @return ConvertData?
     *
     ****************************************************/
    suspend fun selectErrorLog(): ConvertData? = coroutineScope {
        // async inherits the caller's dispatcher, and queryLogs blocks on disk I/O, so call this
        // from a background dispatcher.
        val deferredJob = async { queryLogs() }

        val result = deferredJob.await()
        result
    }

    /**
     * @fn public fun deleteErrorLogsByList(idList: String, callback: ProgressListener)
     *
     * ③sender가 보낸 id list를 기반으로 error 로그를 삭제함
     *
     * @param idList 삭제할 데이터 리스트
     * @param callback 삭제 completion
     *
     ****************************************************/
    fun deleteErrorLogsByList(idList: String, callback: ProgressListener) {
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // An empty list reports -1 without opening the database. Any other input reports
                // 1, even if the delete failed.
                if(idList.isNotEmpty()) {
                    deleteLogs(idList)
                } else {
                    -1
                }
            }
            // The callback runs on an IO thread.
            callback.onProgress(result)
        }
    }

    /**
     * @fn public suspend fun insertErrorLog(log: String): Int
     *
     * ④ErrorLog 테이블에 에러로그 저장
     *
     * @param log 저장할 에러로그
     * @return Int
     *
     ****************************************************/
    suspend fun insertErrorLog(log: String): Int = coroutineScope {
        val deferredJob = async { insertLog(log) }
        val result = deferredJob.await()
        result
    }

    /**
     * @fn private fun queryLogs(): ConvertData?
     *
     * ⑤Error Log 조회
     *
     * @return ConvertData?
     *
     ****************************************************/
    private fun queryLogs(): ConvertData? {
        var ret: ConvertData? = null
        val idList = ArrayList<Int>()
        val errorList = ArrayList<ErrorList>()

        try {
            // Each method closes the database inside this lock, so no other method of this class
            // can be using the handle when it closes.
            synchronized(lockObj) {

                // 읽기용 데이터베이스 핸들러 생성
                val readDb = dbHelper.readableDatabase
                val targetCols = arrayOf("_id", "error_text")

                // DB에서 데이터 읽기
                val cursor = readDb?.query(
                    "error_table",
                    targetCols,
                    null,
                    null,
                    null,
                    null,
                    "_id",
                    rowLimit
                ) ?: return null

                while (cursor.moveToNext()) {
                    val id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
                    val item = cursor.getString(cursor.getColumnIndexOrThrow("error_text"))

                    // 에러로그 객체로 전환
                    val error = AppUtils.parseErrorList(item)

                    // The id is kept even when the text fails to parse, so unparseable rows are
                    // still returned for deletion.
                    idList.add(id)

                    if (error != null) {
                        errorList.add(error)
                    }
                }

                // 조회한 에러 로그가 있으면, ID값과 error로그들을 Class에 담아 return
                if (idList.size > 0 && errorList.size > 0) {
                    val ip = AppUtils.getLocalIpAddress()
                    val timestamp = AppUtils.currentDateTime()

                    ret = ConvertData(
                        idList,
                        errorList,
                        ip,
                        timestamp
                    )
                }

                cursor.close()

                // 사용할 Database을 닫음
                readDb.close();
            }
        } catch (e: Exception) {
            Logger.error(Logger.getTag(), e.message)
        }
        return ret
    }

    /**
     * @fn private fun deleteLogs(logIdList: String): Int
     *
     * ⑥sender가 보낸 id list를 기반으로 error 로그를 삭제함
     *
     * @param logIdList 삭제할 error 로그 리스트
     * @return Int
     *
     ****************************************************/
    private fun deleteLogs(logIdList: String): Int {
        synchronized(lockObj) {
            try {
                // 쓰기 가능한 데이터베이스 핸들러 생성
                val writeDb = dbHelper.writableDatabase

                // 삭제할 id 목록을 바인딩 인자로 전달
                val ids = logIdList.split(",").map { it.trim() }
                // There is one bound "?" per id. For example, "3, 5,7" gives ["3","5","7"] and
                // "?,?,?".
                val placeholders = ids.joinToString(",") { "?" }

                // DB에서 데이터 삭제
                val cursor =
                    writeDb.rawQuery("DELETE FROM error_table WHERE _id IN ($placeholders)", ids.toTypedArray())

                // 쿼리가 실행되도록 커서를 끝까지 이동
                while (cursor.moveToNext()) {
                }

                cursor.close()

                // 사용할 Database을 닫음
                writeDb.close();

            } catch (e: Exception) {
                Logger.error(Logger.getTag(), e.message)
            }
        }
        return 1
    }

    /**
     * @fn private fun insertLog(logText: String): Int
     *
     * ⑦ErrorLog 테이블에 에러로그 저장
     *
     * @param logText 저장할 에러로그
     * @return Int
     *
     ****************************************************/
    private fun insertLog(logText: String): Int {
        // 최근 99개를 제외한 오래된 에러로그를 삭제함
        this.trimOldLogs()

        // Trimming runs first, even for empty text.
        if (logText.isNotEmpty()) {
            try {
                synchronized(lockObj) {
                    // 현재 날짜를 변환.
                    val date = Date()
                    // This format gives 23 characters, which fits create_date VARCHAR(30).
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                    val createDate = sdf.format(date)

                    // 쓰기 가능한 데이터베이스 핸들러 생성
                    val writeDb = dbHelper.writableDatabase

                    // 에러로그 데이터 저장
                    val values = ContentValues().apply {
                        put("error_text", logText)
                        put("create_date", createDate)
                    }

                    // Database에 접근하여 저장하고, 몇번째 row인지 return
                    val returnValue = writeDb?.insert("error_table", null, values)

                    Logger.debug(Logger.getTag(), "insertedRow:$returnValue")

                    // 사용할 Database을 닫음
                    writeDb?.close()

                    // insert returns -1 on failure. 0 means empty text or an exception.
                    return returnValue?.toInt() ?: 0;
                }
            } catch (je: Exception) {
                Logger.error(Logger.getTag(), je.message)
            }
        }
        return 0
    }

    /**
     * @fn private fun trimOldLogs()
     *
     * 최근 99개의 로그만 남기고, 그보다 오래된 로그를 삭제
     *
     ****************************************************/
    private fun trimOldLogs() {
        // 로그 삭제
        synchronized(lockObj) {
            try {
                // 쓰기 가능한 데이터베이스 핸들러 생성
                val writeDb = dbHelper.writableDatabase

                // ErrorLog 테이블이 없다면, 해당 테이블 생성
                writeDb.execSQL(createTableSql)

                // 최근 99개를 제외한 과거의 에러로그 삭제
                val cursor = writeDb
                    .rawQuery(
                        "DELETE FROM error_table " +
                                "WHERE _id " +
                                "<= (SELECT _id " +
                                "FROM (select * from error_table order by _id DESC limit " + maxLogRows + ", 1) " +
                                "A)", null
                    )

                // 쿼리가 실행되도록 커서를 끝까지 이동
                while (cursor.moveToNext()) {
                }

                cursor.close()

                // 사용할 Database을 닫음
                writeDb.close()
            } catch (e: Exception) {
                Logger.error(Logger.getTag(), e.message)
            }
        }
    }

    /**
     * @class inner class ErrorLogOpenHelper
     * @extends SQLiteOpenHelper
     *
     * ErrorLog OpenHelper 클래스
     *
     * @param context 컨텍스트 객체
     ****************************************************/
    inner class ErrorLogOpenHelper(context: Context) :

        SQLiteOpenHelper(
            context, //다른 클래스에서 함수를 호출할 때 지정한 컨텍스트(Context)입니다.
            dbName, //데이터베이스 이름입니다.
            null, //커서(SQLite 조회 결과를 association array 형태로 바꿔 주는 클래스) 팩토리입니다, 보통 null을 지정합니다.
            dbVersion, //데이터 베이스 버전입니다.
        ) {
        /**
         * @fn public override fun onCreate(db: SQLiteDatabase)
         *
         * ErrorLog 테이블 생성 쿼리
         *
         * @param db 우리가 사용할 Database를 param으로 넘겨 받음.
         *
         ****************************************************/
        override fun onCreate(db: SQLiteDatabase) {
            // onUpgrade drops the table before this, so a version change discards every stored
            // log.
            db.execSQL(createTableSql)
            Logger.debug(Logger.getTag(), "Create Table completed")
        }

        /***
         * @fn Upgrade관련 override method
         *
         * ErrorLog 테이블을 초기화
         *
         * @param db 우리가 사용할 Database를 param으로 넘겨 받음.
         * @param oldVersion 변경전 Database 버전
         * @param newVersion 변경 후 Database 버전
         *
         ****************************************************/
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // ErrorLog 테이블 삭제
            db.execSQL(dropTableSql)
            // 새로 ErrorLOg 테이블 생성
            onCreate(db)
        }
    }
}
