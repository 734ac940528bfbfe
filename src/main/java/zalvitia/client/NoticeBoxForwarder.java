package zalvitia.client;

import android.content.Context;

import app.model.timetable.ClassSchedule;

import java.util.List;

/**
 * Holds a client, a context and ignoreFinishAll. Each onTimetable call becomes a showNoticeBox call
 * with these held values placed before the received arguments.
 */
public final class NoticeBoxForwarder implements TimetableListener {
    public final ZalviTiaClientInterfaceImpl client;
    public final Context context;
    public final boolean ignoreFinishAll;

    public NoticeBoxForwarder(
        final ZalviTiaClientInterfaceImpl client,
        final Context context,
        final boolean ignoreFinishAll
    ) {
        this.client = client;
        this.context = context;
        this.ignoreFinishAll = ignoreFinishAll;
    }

    @Override
    public final void onTimetable(
        final String resultCode,
        final String resultMsg,
        final List<ClassSchedule> timetable
    ) {
        client.showNoticeBox(context, ignoreFinishAll, resultCode, resultMsg, timetable);
    }
}
