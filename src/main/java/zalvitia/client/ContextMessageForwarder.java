package zalvitia.client;

import android.content.Context;

import app.model.timetable.ClassSchedule;

import java.util.List;

/**
 * Holds a client, a context and a notify flag. Each onMessages call becomes a showNoticeBox call
 * with these held values placed before the received arguments.
 */
public final class ContextMessageForwarder implements ListListener {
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
    public final void onMessages(
        final String apiUrl,
        final String type,
        final List<ClassSchedule> list
    ) {
        client.showNoticeBox(context, notify, apiUrl, type, list);
    }
}
