package tid.sktelecom.ssolib.model;

/**
 * A parsed result that finishes itself once JsonUtil has filled its fields.
 */
public interface SSOBaseResult {
	void postProcess();
}
