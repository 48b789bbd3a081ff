/*
 * Request with the fixed query "action=register" and no payload; the login argument is not kept.
 */
package unnamed;

public final class RegisterAction implements RouteRequest {
	
	public RegisterAction(StringBuffer login) {}
	
	public final String getQuery() {
		return "action=register";
	}
	
	public final ByteChunk payload() {
		return null;
	}
}
