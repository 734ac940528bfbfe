/*
 * Carries only a member id, which Gson maps from the member_id JSON key.
 */
package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MemberRef {
	@SerializedName("member_id")
	@Expose
	public String memberId;
}
