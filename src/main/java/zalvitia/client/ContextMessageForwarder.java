package zalvitia.client;

import android.content.Context;

import app.model.timetable.ClassSchedule;

import java.util.List;

/**
 * Holds a client, a context and a notify flag. Each onTimetable call becomes a showNoticeBox call
 * with these held values placed before the received arguments.
 */
public final class ContextMessageForwarder implements TimetableListener {
    public final ZalviTiaClientInterfaceImpl client;
    public final Context context;
    public final boolean notify;

    public ContextMessageForwarder(
        final ZalviTiaClientInterfaceImpl client,
        final Context context,
        final boolean notify
    ) {
        this.client = client;
        this.context = context;
        this.notify = notify;
    }

    @Override
    public final void onTimetable(
        final String resultCode,
        final String resultMsg,
        final List<ClassSchedule> timetable
    ) {
        client.showNoticeBox(context, notify, resultCode, resultMsg, timetable);
    }
}
