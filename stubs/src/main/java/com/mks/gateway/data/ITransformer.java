/*
 * Stand-in for the gateway toolkit's ITransformer: a transformation of mapped items.
 */
package com.mks.gateway.data;

public interface ITransformer {
}
