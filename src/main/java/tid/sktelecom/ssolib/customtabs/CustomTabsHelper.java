package tid.sktelecom.ssolib.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tid.sktelecom.ssolib.common.SsoLog;

/**
 * Chrome Custom Tabs 를 실행할 수 있는 크롬을 조사한다.
 */

public class CustomTabsHelper {

    /**
     * Only a non-null result is effectively cached. While this stays null, every call repeats the
     * package lookup.
     */
    private static String cachedPackageName;

    public static String getPackageNameToUse(Context ctx){
        return getPackageNameToUse( ctx, "android.support.customtabs.action.CustomTabsService");
    }

    /**
     * Crome Custom Tabs Service(링크 공유용) 설정 패키지 이름을 조사한다.
     *
     * @param context
     * @param customTabsServiceName 서비스명
     * @return
     */
    public static String getPackageNameToUse (Context context, String customTabsServiceName){
        if (cachedPackageName != null) { // 캐쉬된 패키지 이름을 반환 (웬만하면 변경 X)
            return cachedPackageName;
        }

        // 안드로이드 버전 확인하여 로그 남기기
        SsoLog.debug(SsoLog.getTag(), "os version:" + Build.VERSION.RELEASE + ", api level : " + Build.VERSION.SDK_INT);
        try {
            // Level 21 and above.
            if(Build.VERSION.SDK_INT > 20) { //android 5.0 이상
                resolveBrowserPackage(context, customTabsServiceName);

            } else if( Build.VERSION.RELEASE.compareTo("4.4.3") > 0 ) { // android 4.4 (kitkat)
                resolveBrowserPackage(context, customTabsServiceName);
            } else {
                // not supported
                cachedPackageName = null;
            }
        } catch(Exception e) {
            SsoLog.error(SsoLog.getTag(), e.getMessage());
            cachedPackageName = null;
        }

        return cachedPackageName;
    }

    /**
     * 사용가능한 Custom Tabs Chromium 패키지를 얻는다.
     * @param context 현재 콘텍스트
     * @param resolvedActivityList 기본 브라우져(자신이 브라우져를 가질 때) 등 findEntriesFromIntent() 수행하여 발견되는 실제 동작할 수 있는 activity 인탠트
     * @return 서포트 브라우져 패키지 리스트
     */
    private static List<String> getCustomTabsPackages(Context context
            , List<ResolveInfo> resolvedActivityList
            , String customTabsServiceName) {
        // Keeps only packages that also resolve the given service action. Order follows the
        // activity list.
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<String> supportingCustomTabs = new ArrayList<>();
        Intent serviceIntent;
        for (ResolveInfo resolveInfo : resolvedActivityList) {
            serviceIntent = new Intent();
            serviceIntent.setAction(customTabsServiceName);
            serviceIntent.setPackage(resolveInfo.activityInfo.packageName);
            SsoLog.debug(SsoLog.getTag(), "info.activityInfo.packageName:" + resolveInfo.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                SsoLog.debug(SsoLog.getTag(), "supportingCustomTabs add : " + resolveInfo.activityInfo.packageName);
                supportingCustomTabs.add(resolveInfo.activityInfo.packageName);
            } else {
                SsoLog.debug(SsoLog.getTag(), "Unable to start service Intent : " + resolveInfo.activityInfo.packageName);
            }
        }
        return supportingCustomTabs;
    }

    /**
     * True when some handler for the intent declares both a data authority and a data path,
     * meaning an app bound to specific URLs. On a RuntimeException this returns false.
     */
    private static boolean hasSpecializedHandler( Context context, Intent intent) {
        try{
            List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
            if (activities == null || activities.size() == 0) {
                return false;
            }
            for (ResolveInfo info : activities) {
                IntentFilter filter = info.filter;
                if (filter == null) {
                    continue;
                }
                // A filter without an authority or a path counts as a generic handler and is
                // skipped.
                if (filter.countDataAuthorities() == 0 || filter.countDataPaths() == 0) {
                    continue;
                }
                if (info.activityInfo == null) {
                    continue;
                }
                return true;
            }
        } catch (RuntimeException e) {
            Log.e("CustomTabsHelper", "Runtime exception while getting specialized handlers");
        }
        return false;
    }

    /**
     * Crome Custom Tabs 설정 패키지 이름을 조사한다.
     *
     * @param context 현재 콘텍스트
     * @param serviceIntent 브라우져 조사용 서비스 인텐트 액션명
     */
    private static void resolveBrowserPackage(Context context, String serviceIntent) {
        SsoLog.debug(SsoLog.getTag(), "getInAppBrowserName context info : " + context);

        PackageManager pm = context.getApplicationContext().getPackageManager();

        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        String defaultViewHandlerPackageName = null;

        // The default handler is used below only if it also appears in the supporting list.
        ResolveInfo appInfo = pm.resolveActivity(webIntent, 0);
        if (appInfo != null){
            defaultViewHandlerPackageName = appInfo.activityInfo.packageName;
            SsoLog.debug(SsoLog.getTag(), "defaultViewHandlerPackageName:" + defaultViewHandlerPackageName);
        }

        // action view 인텐트를 가지고 activity를 처리할 수 있는 인탠트 리스트를 얻는다.
        List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(webIntent, 0);

        // activity를 처리할 수 있는 인탠트 중에서 실제 최종으로 처리 가능한 인텐트 범위로 필터링한다.
        List<String> packagesSupportingCustomTabs = getCustomTabsPackages(context, resolvedActivityList, serviceIntent);

        // Selection order: none gives null; exactly one wins; then the default handler, when no
        // specialized handler exists; then Chrome. Otherwise the field stays null, as it was on
        // entry.
        if (packagesSupportingCustomTabs.isEmpty()) {
            cachedPackageName = null;
        } else if (packagesSupportingCustomTabs.size() == 1) {
            cachedPackageName = packagesSupportingCustomTabs.get(0);
        } else if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
                && !hasSpecializedHandler(context, webIntent)
                && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
            cachedPackageName = defaultViewHandlerPackageName;
        } else if (packagesSupportingCustomTabs.contains("com.android.chrome")) {
            cachedPackageName = "com.android.chrome";
        }
    }
}
