/*
 * Deprecated outcome with two values, success and fail, that PromptTextEvent holds.
 */
package unnamed;

@Deprecated 
public enum PromptType {
	SUCCESS, FAIL
}
