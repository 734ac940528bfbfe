/*
 * Copies the layout ids of the com.skt.prod.together R class into constants, so SDK code can refer
 * to its layouts through one class. Each constant has the same name as its resource, so renaming a
 * layout means changing both places.
 */
package zalvitia.client.sdk.core;

import com.skt.prod.together.R;

/**
 * The SDK's layouts.
 */
public final class LayoutIds {
    /**
     * Each right-hand side must exist in R.layout; a removed or renamed layout stops this class
     * from compiling.
     */
    public static final int meetusclient_activity_meetusclient_web = R.layout.meetusclient_activity_meetusclient_web;
    /**
     * The constant's spelling follows the resource name as it stands; changing one without the
     * other breaks the build.
     */
    public static final int meetusclient_activity_meetusclinet_view = R.layout.meetusclient_activity_meetusclinet_view;
    public static final int meetusclient_activity_notice_box = R.layout.meetusclient_activity_notice_box;
    public static final int meetusclient_activity_student_notice = R.layout.meetusclient_activity_student_notice;
    public static final int meetusclient_activity_teacher_notice = R.layout.meetusclient_activity_teacher_notice;
    public static final int meetusclient_activity_user_login = R.layout.meetusclient_activity_user_login;
    public static final int meetusclient_dialog_message = R.layout.meetusclient_dialog_message;
    public static final int meetusclient_view_holder_eldanor_view = R.layout.meetusclient_view_holder_eldanor_view;
    public static final int meetusclient_view_meetusclient_web = R.layout.meetusclient_view_meetusclient_web;
    public static final int meetusclient_view_message = R.layout.meetusclient_view_message;
}
