package zalvitia.client;

public class ServerConfig {
    /**
     * All three URLs stay null until applyServerUrls runs.
     */
    public static String baseUrl;
    public static String webUrl;
    public static String apiUrl;
    public static int serverType = 2;

    /**
     * Requires ZalviTiaClientHolder to already hold an instance; before that, getInstance() returns
     * null here. Mode 0 is private mode. A missing key yields 3, which lands in the default
     * branch.
     */
    public static int getServerType() {
        return ZalviTiaClientHolder.getInstance()
            .getContext()
            .getSharedPreferences("meetusclient.server.config", 0)
            .getInt("server.type", 3);
    }

    public static void applyServerUrls() {
        // serverType is overwritten before the switch runs, so its initial 2 holds only until the
        // first call.
        switch (ServerConfig.serverType = getServerType()) {
            case 2:
                ServerConfig.baseUrl = "http://203.0.113.20:5000/";
                ServerConfig.webUrl  = "http://203.0.113.20:5000/";
                ServerConfig.apiUrl  = "http://203.0.113.20:25021";
                break;
            case 4:
                ServerConfig.baseUrl = "https://lms.staging.example/";
                ServerConfig.webUrl  = "https://lms.staging.example/";
                ServerConfig.apiUrl  = "https://api.staging.example";
                break;
            case 0:
                ServerConfig.baseUrl = "http://203.0.113.10/";
                ServerConfig.webUrl  = "http://203.0.113.10/";
                ServerConfig.apiUrl  = "http://203.0.113.10:8090/";
                break;
            default:
                // Any other stored type uses the production hosts.
                ServerConfig.baseUrl = "https://www.service.example/";
                ServerConfig.webUrl  = "https://www.service.example/";
                ServerConfig.apiUrl  = "https://api.service.example";
                break;
        }
        // together.local points the client at this machine's classroom server
        String local = System.getProperty("together.local");
        if (local != null) {
            ServerConfig.baseUrl = "http://" + local + ":18704/";
            ServerConfig.webUrl  = ServerConfig.baseUrl;
            ServerConfig.apiUrl  = "http://" + local + ":18703/";
        }
    }
}
