package unnamed;

/** This space intentionally left blank.
 */

final class ReaderHelper {}
