/*
 * Declares the client contract that the rest of the package calls through: login, user and school
 * details, notices, group lists, statistics and activity control. The only state it holds is the
 * Context given at construction. ZalviTiaClientHolder creates the concrete
 * ZalviTiaClientInterfaceImpl and hands it out as this type.
 */
package zalvitia.client;

import android.content.Context;

/**
 * The constructor is package-private, so only classes in zalvitia.client can extend this.
 */
public abstract class ZalviTiaClient {
    public abstract String getConfigValue(String param);

    private Context context;
    /**
     * The body is empty, so calling this does nothing unless a subclass overrides it.
     */
    public void setUserType(final UserType userType) {
    }

    ZalviTiaClient(final Context context) {
        this.context = context;
    }
    /**
     * Returns the Context stored at construction. ServerConfig.getServerType reads the server
     * preferences through it.
     */
    public Context getContext() {
        return context;
    }
    public abstract void requestGroupList(ListCallback listCallback);
    public abstract androidx.appcompat.app.AppCompatActivity getTopActivity();
    public abstract void endStatistics(String faceScore, String statusCode);

    public abstract void startContentsStudentCheck(
        final String sendId,
        final String message,
        final TextCallback callback
    );

    public abstract String getUserName();
    public abstract void finishAll();
    public abstract String getSchoolName();
    public abstract String getSchoolKey();
    public abstract void startNotice(Context context, boolean ignoreFinishAll, TextCallback callback);
    public abstract String getUserToken();
    public abstract boolean isStudent();
    public abstract boolean isLoggedIn();
    public abstract boolean isTeacher();
    public abstract void startStatistics();
    public abstract String getMemberId();
    public abstract void putB2bMessage(String message);
    public abstract void startTeacherAdmin(Context context);
    public abstract void startContentCheck(String roomId);
    public abstract void startUserLogin(Context context, ValueCallback valueCallback, String authKeys);
    public abstract void autoUserLogin(
        final Context context,
        final ResultCallback callback
    );
    public abstract void startNoticeBox(Context context, boolean ignoreFinishAll);
}
