/*
 * Three edge constants, with ordinals zero to two in declared order.
 */
package unnamed;

enum Edge {
    NO_EDGE,
    RAISING,
    FALLING
}
