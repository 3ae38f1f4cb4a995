/*
 * Stand-in for the gateway toolkit's StructuralConflictLog: the structure changed on both sides.
 */
package com.mks.gateway.mapper.merge;

public class StructuralConflictLog {
}
