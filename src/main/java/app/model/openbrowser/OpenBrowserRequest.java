package app.model.openbrowser;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A page's request to open an address in the browser.
 */
public class OpenBrowserRequest {
    @SerializedName("open_browser")
    @Expose
    public String openBrowser;
}
