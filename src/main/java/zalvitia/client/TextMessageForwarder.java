package zalvitia.client;

import app.model.timetable.ClassSchedule;

import java.util.List;

/**
 * Holds a client and a key/value pair. Each onMessages call reports them through sendStatistics,
 * ahead of the received arguments.
 */
public final class TextMessageForwarder implements ListListener {
    public final ZalviTiaClientInterfaceImpl client;
    public final String key;
    public final String value;

    public TextMessageForwarder(
        final ZalviTiaClientInterfaceImpl client,
        final String key,
        final String value
    ) {
        this.client = client;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void onMessages(
        final String apiUrl,
        final String type,
        final List<ClassSchedule> list
    ) {
        client.sendStatistics(key, value, apiUrl, type, list);
    }
}
