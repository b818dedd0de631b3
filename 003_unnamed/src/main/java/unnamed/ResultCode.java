/*
 * Result values an operation can report; only the constants are defined here.
 */
package unnamed;

public enum ResultCode {
	SUCCESS,
	FAIL,
	CANCEL,
	TIMEOUT,
	NOT_DEFINE,
	INVESTIGATE
}
