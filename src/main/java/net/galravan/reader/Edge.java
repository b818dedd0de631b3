/*
 * Three edge kinds a signal transition can be classed as, with NO_EDGE for none.
 */
package net.galravan.reader;

enum Edge {
     NO_EDGE,
     RAISING,
     FALLING
}
