/*
 * Public final subclass of CardReaderController that declares no members of its own.
 */
package unnamed;

public final class Device extends CardReaderController {
}
